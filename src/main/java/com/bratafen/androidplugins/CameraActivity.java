/*
 * Takes one photo with the device camera and reports the saved file's path to a listener stored
 * statically. StartActivity stores the listener and starts this activity, and onStart opens the
 * camera once, guarded by isShown. startCameraIntent first asks for storage permission, then
 * camera permission; each grant re-enters it through onRequestPermissionsResult, while a denial
 * reports an empty string and finishes. The camera writes into a file in app-specific external
 * storage, exposed through a FileProvider URI. onActivityResult then reports that file's path on
 * success or an empty string otherwise, and finishes.
 */
package com.bratafen.androidplugins;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

public class CameraActivity extends Activity {

	private static final int IMAGE_CAPTURE_CODE = 1;
	private static final int REQUEST_WRITE_PERMISSION_CODE = 2;
	private static final int REQUEST_CAMERA_PERMISSION_CODE = 3;

	/**
	 * Static so the listener given to StartActivity before this activity exists reaches the new
	 * instance; a later StartActivity call replaces it.
	 */
	private static ResultListener resultListener;

	/**
	 * Prevents a second launch, since onStart runs again when the camera or a permission dialog
	 * returns.
	 */
	private boolean isShown = false;
	private File photoFile = null;

	private static final String IS_SHOWN_KEY = "IS_SHOWN";
	private static final String PHOTO_PATH_KEY = "PHOTO_PATH";

	public static void StartActivity(Activity activity, ResultListener resultListener) {
		CameraActivity.resultListener = resultListener;
		activity.startActivity(new Intent(activity, CameraActivity.class));
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the current orientation so the activity is less likely to be recreated while the
		// camera is in front.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		if (savedInstanceState != null) {
			isShown = savedInstanceState.getBoolean(IS_SHOWN_KEY);
			// The path is only saved once a photo file has been chosen
			String photoPath = savedInstanceState.getString(PHOTO_PATH_KEY);
			if (photoPath != null) {
				photoFile = new File(photoPath);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (photoFile != null) {
			outState.putString(PHOTO_PATH_KEY, photoFile.getPath());
			outState.putBoolean(IS_SHOWN_KEY, isShown);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!isShown) {
			startCameraIntent();
			// Set even when startCameraIntent only asked for a permission, because the flow then
			// continues from onRequestPermissionsResult, not from onStart.
			isShown = true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IMAGE_CAPTURE_CODE) {
			if (resultListener != null) {
				if (resultCode == Activity.RESULT_OK) {
					// The camera wrote the image into photoFile through EXTRA_OUTPUT, so the path
					// comes from that field rather than from data.
					resultListener.onResult(photoFile.getPath());
				} else {
					resultListener.onResult("");
				}
			}
			isShown = false;
			this.finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_WRITE_PERMISSION_CODE || requestCode == REQUEST_CAMERA_PERMISSION_CODE) {
			// An empty grantResults array is treated the same as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Re-checks both permissions, so once storage is granted, the camera permission is
				// requested next if it is still missing.
				startCameraIntent();
			} else {
				if (resultListener != null) {
					resultListener.onResult("");
				}
				this.finish();
			}
		}
	}

	private void startCameraIntent() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION_CODE);
			return;
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION_CODE);
			return;
		}

		// The file name is fixed, so each capture overwrites the previous photo.
		photoFile = new File(getExternalFilesDir(null), "camera_photo.jpg");
		// The authority is the package name plus ".fileprovider" and has to match a provider
		// declared for the app.
		Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", photoFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, IMAGE_CAPTURE_CODE);
	}
}
