/*
 * Runs both jobs end to end the way a host app would, and prints each reported path with its file
 * size instead of asserting anything. The image named by the "image" system property serves as the
 * camera's photo. That same file is then handed to the picker job as a file URI. Permissions are
 * answered only for the camera job, because grants are kept by the shared test application.
 */
package com.bratafen.androidplugins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The host app's part, to see the plug-in work: Robolectric stands in for the device, and
 * PluginHost plays the device and its user. Its name keeps the plain test run from picking it up;
 * run it with: mvn -q test -Dtest=HostExample -Dimage=path/to/image.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	private static void print(String job, String path) {
		// File.length gives 0 for a missing file, so an empty path prints as "0 bytes" and does
		// not fail.
		System.out.println(job + ": " + path + " (" + new File(path).length() + " bytes)");
	}

	@Test
	public void run() throws Exception {
		// Without -Dimage the property is null, and the File constructor throws a
		// NullPointerException.
		File image = new File(System.getProperty("image"));

		Activity camera = PluginHost.start(CameraActivity.class, CameraActivity::StartActivity, path -> print("photo", path)).get();
		PluginHost.answerPermission(camera, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		PluginHost.answerPermission(camera, Manifest.permission.CAMERA, true);
		// The camera app writes the image where it was told to.
		ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream stream = camera.getContentResolver().openOutputStream(output)) {
			// The given image is copied unchanged, so the printed size of the photo should equal
			// the image's size.
			Files.copy(image.toPath(), stream);
		}
		shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);

		// Storage was granted for the photo, so the picker opens at once.
		Activity picker = PluginHost.start(OpenFileActivity.class, OpenFileActivity::StartActivity, path -> print("picked image", path)).get();
		ShadowActivity.IntentForResult getContent = shadowOf(picker).getNextStartedActivityForResult();
		// A file URI is handed back as the picked item, standing for what the picker would return.
		shadowOf(picker).receiveResult(getContent.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
	}
}
