/*
 * Tests OpenFileActivity, which asks for storage permission, opens an image picker and reports a
 * path. A picked image is copied to avatar_image.jpg in the app's external files dir, and that
 * copy's path is reported. A cancelled, refused or unreadable pick reports "". Results go through
 * the shadow's receiveResult, except in the pre-P case, where onActivityResult is called directly
 * and the picked file's own path is expected.
 */
package com.bratafen.androidplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenFileActivityTest {

	/**
	 * Arbitrary bytes, and the copy must match them exactly.
	 */
	private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 0, 7, 42};

	private final List<String> results = new ArrayList<>();

	private ActivityController<OpenFileActivity> start() {
		return PluginHost.start(OpenFileActivity.class, OpenFileActivity::StartActivity, results::add);
	}

	/** Starts the job as the host does and grants storage when it is asked for. */
	private OpenFileActivity startGranted() {
		OpenFileActivity activity = start().get();
		PluginHost.answerPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		return activity;
	}

	/** A content URI, as the picker hands back, for a file that may or may not exist. */
	private static Uri contentUri(Activity activity, String name) {
		// Only the path is used, so the URI can be built for a file that is never written.
		File file = new File(activity.getExternalFilesDir(null), name);
		return FileProvider.getUriForFile(activity, "com.bratafen.androidplugins.fileprovider", file);
	}

	private static void pick(Activity activity, int resultCode, Uri picked) {
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		// The picker must be limited to images.
		assertEquals("image/*", picker.intent.getType());
		shadowOf(activity).receiveResult(picker.intent, resultCode, new Intent().setData(picked));
	}

	@Test
	public void pickedImageIsCopiedAndItsPathReported() throws Exception {
		OpenFileActivity activity = startGranted();
		Uri picked = contentUri(activity, "picked.png");
		Files.write(new File(activity.getExternalFilesDir(null), "picked.png").toPath(), IMAGE);

		pick(activity, Activity.RESULT_OK, picked);

		assertEquals(1, results.size());
		File copy = new File(results.get(0));
		// The copy's name is fixed, whatever the picked file was called.
		assertEquals(new File(activity.getExternalFilesDir(null), "avatar_image.jpg"), copy);
		assertArrayEquals(IMAGE, Files.readAllBytes(copy.toPath()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelledPickerReportsEmpty() {
		OpenFileActivity activity = startGranted();

		// Cancelling hands back an intent whose data is null.
		pick(activity, Activity.RESULT_CANCELED, null);

		assertEquals(List.of(""), results);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deniedPermissionReportsEmptyAndFinishes() {
		OpenFileActivity activity = start().get();
		PluginHost.answerPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);

		assertEquals(List.of(""), results);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void contentThatCannotBeOpenedReportsEmpty() {
		OpenFileActivity activity = startGranted();

		// missing.png is never written, so opening its content fails.
		pick(activity, Activity.RESULT_OK, contentUri(activity, "missing.png"));

		assertEquals(List.of(""), results);
	}

	@Test
	public void recreationWhileThePickerIsOpenDoesNotOpenItAgain() {
		ActivityController<OpenFileActivity> controller = start();
		PluginHost.answerPermission(controller.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// Taking the picker launch off the record first means assertNotStarted sees only what the
		// recreated activity starts.
		ShadowActivity.IntentForResult picker = shadowOf(controller.get()).getNextStartedActivityForResult();

		OpenFileActivity recreated = controller.recreate().get();
		PluginHost.assertNotStarted(recreated, Intent.ACTION_GET_CONTENT);
		// The first launch's result reaches the recreated instance, which must still report and
		// finish.
		shadowOf(recreated).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);

		assertEquals(List.of(""), results);
		assertTrue(recreated.isFinishing());
	}

	@Test
	public void beforeAndroidPThePickedUriIsResolvedToItsPath() {
		OpenFileActivity activity = startGranted();
		File picked = new File(activity.getExternalFilesDir(null), "picked.png");

		// Robolectric's receiveResult fails once SDK_INT is changed, so the result is delivered
		// directly.
		int sdk = Build.VERSION.SDK_INT;
		// O_MR1 is the last level before P.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
		try {
			activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		} finally {
			// Restored in finally so that later tests see the real level even if the call throws.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}

		// Before P the picked file itself is reported, not a copy.
		assertEquals(List.of(picked.getPath()), results);
		assertTrue(activity.isFinishing());
	}
}
