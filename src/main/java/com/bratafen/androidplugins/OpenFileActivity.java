/*
 * Lets the user pick an image through the system content picker and reports a file path for it to
 * a listener stored statically. StartActivity sets the listener and starts this activity. onStart
 * opens the picker once, guarded by isShown, asking for storage permission first and resuming
 * through onRequestPermissionsResult once it is granted. On Android P and later the picked content
 * is copied into a fixed file in app-specific external storage and that copy's path is reported.
 * Earlier versions turn the URI into a path with UriParser. Cancellation, denial or a copy failure
 * report an empty string, and the activity then finishes.
 */
package com.bratafen.androidplugins;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OpenFileActivity extends Activity {

	private static final int GET_CONTENT_CODE = 1;
	private static final int REQUEST_WRITE_PERMISSION_CODE = 2;

	/**
	 * Static so the listener passed to StartActivity reaches the instance the system creates; a
	 * later call replaces it.
	 */
	private static ResultListener resultListener;

	boolean isShown = false;

	private static final String IS_SHOWN_KEY = "IS_SHOWN";

	public static void StartActivity(Activity activity, ResultListener resultListener) {
		OpenFileActivity.resultListener = resultListener;
		activity.startActivity(new Intent(activity, OpenFileActivity.class));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept across recreation, so a rotation while the picker is open does not open it again.
		if (savedInstanceState != null) {
			isShown = savedInstanceState.getBoolean(IS_SHOWN_KEY);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(IS_SHOWN_KEY, isShown);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!isShown) {
			showOpenFileDialog();
			// Set even when only the permission dialog was shown, since a grant continues from
			// onRequestPermissionsResult rather than from onStart.
			isShown = true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GET_CONTENT_CODE) {
			if (resultListener != null) {
				if (resultCode == Activity.RESULT_OK) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						try {
							Uri imageUri = data.getData();
							InputStream stream = getContentResolver().openInputStream(imageUri);
							// The file name is fixed, so each pick overwrites the previous copy.
							File imageFile = new File(getExternalFilesDir(null), "avatar_image.jpg");
							// Both streams are closed on an IOException as well.
							try (stream; FileOutputStream fos = new FileOutputStream(imageFile)) {
								// Copies in 8192-byte chunks; read returns -1 at the end of the
								// stream, and only readBytes bytes of each chunk are written.
								final int bufferSize = 8192;
								byte[] buffer = new byte[bufferSize];
								int readBytes;
								while ((readBytes = stream.read(buffer)) != -1) {
									fos.write(buffer, 0, readBytes);
								}
								fos.flush();
							}

							resultListener.onResult(imageFile.getPath());
						} catch (IOException e) {
							Log.e("avatar_sdk", e.getMessage());
							resultListener.onResult("");
						}
					} else {
						// Before P, whatever UriParser returns for the URI is passed to the
						// listener unchanged.
						String path = UriParser.GetPathToFile(this, data.getData());
						resultListener.onResult(path);
					}

				} else {
					resultListener.onResult("");
				}
			}
			this.finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_WRITE_PERMISSION_CODE) {
			// An empty grantResults array is treated the same as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showOpenFileDialog();
			} else {
				if (resultListener != null) {
					resultListener.onResult("");
				}
				this.finish();
			}
		}
	}

	private void showOpenFileDialog() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION_CODE);
			return;
		}

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");

		startActivityForResult(intent, GET_CONTENT_CODE);
	}
}
