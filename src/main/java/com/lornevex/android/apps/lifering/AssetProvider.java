/*
 * Answers openAssetFile by opening the asset that the URI's path names; every other operation
 * returns null or 0.
 */
package com.lornevex.android.apps.lifering;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the app's assets read-only at content://com.lornevex.android.apps.lifering/<asset path>,
 * for players such as JavaVideoActivity's VideoView.
 */
public class AssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // The path /en/videos/calc.mp4 becomes the asset name en/videos/calc.mp4 once its
            // leading slash is dropped; openFd also fails on assets stored compressed.
            return getContext().getAssets().openFd(uri.getPath().substring(1));
        } catch (IOException e) {
            // The method declares only FileNotFoundException, so the IOException is rewrapped with
            // the URI in its message.
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
