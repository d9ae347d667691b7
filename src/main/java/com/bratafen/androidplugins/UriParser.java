/*
 * Turns a URI into a filesystem path by testing, in order, for a file scheme, the external storage
 * documents authority, the media documents authority and the media store authority. The first
 * match decides, and any other URI gives "". Document ids are split on their first colon into a
 * volume or kind and the rest. Media lookups go through queryDataColumn, which asks the content
 * resolver for the DATA column and reads it from the first row.
 */
package com.bratafen.androidplugins;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Turns a URI handed back by ACTION_GET_CONTENT before Android P into the path of the file it
 * stands for, or "" when none can be found.
 */
public class UriParser {

	private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";
	private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";

	public static String GetPathToFile(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}

		if (EXTERNAL_STORAGE_DOCUMENTS.equals(uri.getAuthority())) {
			// Document ids look like "primary:DCIM/photo.jpg"; only the primary volume has a known
			// directory.
			String[] idParts = DocumentsContract.getDocumentId(uri).split(":", 2);
			// With a limit of 2, an id with no colon leaves one part, and the length check turns
			// it away. "primary:DCIM/b.jpg" becomes the external storage directory joined with
			// "DCIM/b.jpg".
			if ("primary".equalsIgnoreCase(idParts[0]) && idParts.length == 2) {
				return new File(Environment.getExternalStorageDirectory(), idParts[1]).getPath();
			}
			return "";
		}

		if (MEDIA_DOCUMENTS.equals(uri.getAuthority())) {
			// Document ids look like "image:42", 42 being the row id in the media store's images.
			String[] idParts = DocumentsContract.getDocumentId(uri).split(":", 2);
			// Only images are looked up, and the kind is matched case-sensitively, so any other
			// kind gives "". The id is passed as a selection argument, not pasted into the clause.
			if ("image".equals(idParts[0]) && idParts.length == 2) {
				return queryDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media._ID + "=?", new String[]{idParts[1]});
			}
			return "";
		}

		// A media store URI names its own row, so no selection is given.
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && MediaStore.AUTHORITY.equals(uri.getAuthority())) {
			return queryDataColumn(context, uri, null, null);
		}

		return "";
	}

	private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		String[] projection = {MediaStore.MediaColumns.DATA};
		Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
		// The resolver gives null when it cannot reach a provider, and that counts as no path.
		if (cursor == null) {
			return "";
		}
		try {
			if (cursor.moveToFirst()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
				if (path != null) {
					return path;
				}
			}
			// Reached on an empty cursor or a null DATA value, and the finally block closes the
			// cursor on every return.
			return "";
		} finally {
			cursor.close();
		}
	}
}
