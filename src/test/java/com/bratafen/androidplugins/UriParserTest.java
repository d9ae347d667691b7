/*
 * Checks each branch of UriParser.GetPathToFile against a fake media store that is registered
 * before every test. The fake knows a single image, id 42. A lookup by that id gives
 * STORED_IMAGE_PATH, and any other id gives an empty cursor, which the parser turns into "".
 * Document URIs are built with DocumentsContract so their ids come back as the parser reads them.
 */
package com.bratafen.androidplugins;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UriParserTest {

	private static final String STORED_IMAGE_ID = "42";
	private static final String STORED_IMAGE_PATH = "/storage/emulated/0/DCIM/Camera/IMG_42.jpg";

	/**
	 * Stands in for the media store: its images hold one row, found by its id in the URI or in an
	 * "_id=?" selection.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// A media store URI carries the id as its last segment with no selection. A media
			// document lookup passes the id as its only selection argument.
			String id = selection == null ? uri.getLastPathSegment() : selectionArgs[0];
			// Any other selection matches nothing, so a wrong where clause shows up as "".
			boolean byId = selection == null || selection.equals(MediaStore.Images.Media._ID + "=?");
			// The cursor has just the requested columns, so the one row holds only the DATA value.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (byId && STORED_IMAGE_ID.equals(id)) {
				cursor.addRow(new Object[]{STORED_IMAGE_PATH});
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Queries through this context reach the provider registered below.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUpMediaStore() {
		// The fake is registered under MediaStore.AUTHORITY, so queries on EXTERNAL_CONTENT_URI
		// and on image row URIs land here.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	private String path(Uri uri) {
		return UriParser.GetPathToFile(context, uri);
	}

	@Test
	public void fileUriGivesItsPath() {
		assertEquals("/sdcard/Pictures/a.jpg", path(Uri.parse("file:///sdcard/Pictures/a.jpg")));
	}

	@Test
	public void mediaStoreUriGivesItsDataColumn() {
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORED_IMAGE_ID);
		assertEquals(STORED_IMAGE_PATH, path(uri));
	}

	@Test
	public void mediaDocumentIsLookedUpInTheMediaStoresImages() {
		Uri uri = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + STORED_IMAGE_ID);
		assertEquals(STORED_IMAGE_PATH, path(uri));
	}

	@Test
	public void primaryExternalStorageDocumentIsUnderTheExternalStorageDirectory() {
		Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM/b.jpg");
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/b.jpg").getPath(), path(uri));
	}

	@Test
	public void unknownUrisAndMissingRowsGiveEmpty() {
		// An unknown authority falls through every branch.
		assertEquals("", path(Uri.parse("content://com.example.gallery/images/7")));
		// Id 7 is not stored, so the cursor is empty.
		assertEquals("", path(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		// A media document for an unstored id also gives an empty cursor.
		assertEquals("", path(DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:7")));
		// Only the primary volume is mapped, so any other volume gives "" without a query.
		assertEquals("", path(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "1A2B-3C4D:DCIM/b.jpg")));
	}
}
