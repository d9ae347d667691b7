/*
 * Drives CameraActivity through PluginHost as a host would and checks what it reports to the
 * listener. It covers permissions answered in order, a taken or cancelled photo, a refused camera,
 * and recreation while the camera app is open. The listener appends to results, so each test
 * checks both how many reports came and what they hold. takePhoto plays the camera app: it writes
 * PHOTO through the content resolver to the EXTRA_OUTPUT URI before the result is delivered.
 */
package com.bratafen.androidplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	/**
	 * Arbitrary bytes, and the reported file must hold exactly these.
	 */
	private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

	/**
	 * JUnit builds a new instance for each test, so every test starts with an empty list.
	 */
	private final List<String> results = new ArrayList<>();

	private ActivityController<CameraActivity> start() {
		return PluginHost.start(CameraActivity.class, CameraActivity::StartActivity, results::add);
	}

	private static void grantAll() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	/** Writes the photo where the camera was told to, as the camera app does. */
	private static ShadowActivity.IntentForResult takePhoto(Activity activity) throws Exception {
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		// This fails unless the first activity started after the permissions is the image capture.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream stream = activity.getContentResolver().openOutputStream(output)) {
			stream.write(PHOTO);
		}
		return camera;
	}

	private void assertPhotoReported() throws Exception {
		assertEquals(1, results.size());
		File photo = new File(results.get(0));
		// The fixed name and the identical bytes show that the reported path is the file the
		// camera wrote to.
		assertEquals("camera_photo.jpg", photo.getName());
		assertArrayEquals(PHOTO, Files.readAllBytes(photo.toPath()));
	}

	@Test
	public void asksStorageThenCameraAndReportsThePhotosPath() throws Exception {
		CameraActivity activity = start().get();
		// answerPermission checks that each request asked for one permission alone, so answering
		// in this order also checks that storage is asked before the camera.
		PluginHost.answerPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		PluginHost.answerPermission(activity, Manifest.permission.CAMERA, true);

		shadowOf(activity).receiveResult(takePhoto(activity).intent, Activity.RESULT_OK, null);

		assertPhotoReported();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelledCameraReportsEmpty() throws Exception {
		// Granting before the start means no request is made, and the camera opens at once.
		grantAll();
		CameraActivity activity = start().get();

		shadowOf(activity).receiveResult(takePhoto(activity).intent, Activity.RESULT_CANCELED, null);

		assertEquals(List.of(""), results);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deniedPermissionReportsEmptyAndFinishes() {
		CameraActivity activity = start().get();
		PluginHost.answerPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		PluginHost.answerPermission(activity, Manifest.permission.CAMERA, false);

		assertEquals(List.of(""), results);
		assertTrue(activity.isFinishing());
		// A refused camera must not open the camera app.
		PluginHost.assertNotStarted(activity, MediaStore.ACTION_IMAGE_CAPTURE);
	}

	@Test
	public void recreationWhileTheCameraIsOpenKeepsThePhotoPath() throws Exception {
		grantAll();
		ActivityController<CameraActivity> controller = start();
		// The photo is written before recreation, so the new instance must still know where the
		// camera was told to write.
		ShadowActivity.IntentForResult camera = takePhoto(controller.get());

		CameraActivity recreated = controller.recreate().get();
		// The recreated activity waits for the first launch's result instead of launching the
		// camera again.
		PluginHost.assertNotStarted(recreated, MediaStore.ACTION_IMAGE_CAPTURE);
		shadowOf(recreated).receiveResult(camera.intent, Activity.RESULT_OK, null);

		assertPhotoReported();
	}
}
