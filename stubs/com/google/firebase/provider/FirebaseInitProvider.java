// Stand-in for Firebase common (com.google.firebase:firebase-common): FirebaseInitProvider, the content
// provider the library merges into the manifest so that the default FirebaseApp exists before
// Application.onCreate. Kept with the FirebaseApp stand-in (same library; the real FirebaseApp needs the
// project's Firebase values). It must be declared in the app manifest (authority
// <applicationId>.firebaseinitprovider).
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.FirebaseApp;

public class FirebaseInitProvider extends ContentProvider {
    private static final String EMPTY_APPLICATION_ID_PROVIDER_AUTHORITY = "com.google.firebase.firebaseinitprovider";

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        if (info == null) throw new NullPointerException("FirebaseInitProvider ProviderInfo cannot be null.");
        if (EMPTY_APPLICATION_ID_PROVIDER_AUTHORITY.equals(info.authority)) {
            throw new IllegalStateException("Incorrect provider authority in manifest. Most likely due to a missing "
                    + "applicationId variable in application's build.gradle.");
        }
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        FirebaseApp.initializeApp(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
