/*
 * Callback receiving a chosen file's path, or an empty string on failure.
 */
package com.bratafen.androidplugins;

public interface ResultListener {
	void onResult(String path);
}
