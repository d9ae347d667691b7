/*
 * Helpers that start a plug-in job and act as the system's permission dialog for the tests. start
 * builds a host activity, lets the job's static StartActivity launch from it, and builds the
 * launched activity from the recorded intent. answerPermission then replies to the last request
 * that activity made, so it must be called after the request it answers and once per request.
 * assertNotStarted drains the record of started activities, which leaves it empty for later
 * checks.
 */
package com.bratafen.androidplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Plays the host app and the device for the tests: nothing under Robolectric starts the plug-in's
 * activity or answers its permission requests.
 */
final class PluginHost {

	/** The target under which Activity.requestPermissions starts the system's dialog. */
	private static final String REQUEST_PERMISSIONS_WHO = "@android:requestPermissions:";

	/**
	 * Only static helpers, so no instances are made.
	 */
	private PluginHost() {}

	/** Calls StartActivity from a plain host Activity and builds the activity that it started. */
	static <T extends Activity> ActivityController<T> start(Class<T> type, BiConsumer<Activity, ResultListener> startActivity, ResultListener listener) {
		// FileProvider caches its roots statically, and each test has a new external files dir.
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		// setup takes the host to resumed, so it can start activities.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		startActivity.accept(host, listener);
		// Building with setup runs the job's activity to resumed, so a request it makes on start
		// is already recorded when this returns.
		return Robolectric.buildActivity(type, shadowOf(host).getNextStartedActivity()).setup();
	}

	/** Checks that the last request asked for permission alone, then answers it. */
	static void answerPermission(Activity activity, String permission, boolean grant) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// This fails if the request asked for several permissions at once or for a different one.
		assertArrayEquals(new String[]{permission}, request.requestedPermissions);
		if (grant) {
			// The application grants the permission as well, so later permission checks agree with
			// the answer. A refusal leaves the permission ungranted.
			shadowOf(activity.getApplication()).grantPermissions(permission);
		}
		int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		// Answered the way the system does, so the activity may ask again afterwards; a direct
		// onRequestPermissionsResult leaves the request open and the next one is refused.
		Intent answer = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
		// The requestPermissions target sends this result to onRequestPermissionsResult rather
		// than onActivityResult.
		shadowOf(activity).internalCallDispatchActivityResult(REQUEST_PERMISSIONS_WHO, request.requestCode, Activity.RESULT_OK, answer);
	}

	/** Started activities are recorded for the whole application, so all of them are looked at. */
	static void assertNotStarted(Activity activity, String action) {
		ShadowActivity.IntentForResult started;
		// Each call takes the next entry off the record, so the loop ends on null and leaves
		// nothing for later calls.
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			assertNotEquals(action, started.intent.getAction());
		}
	}
}
