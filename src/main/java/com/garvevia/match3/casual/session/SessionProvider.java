/*
 * A content provider used only as a channel for call(): two method names are routed to the
 * SessionManager singleton, and the data operations answer 0 or null. A call through the resolver
 * runs in the process that hosts the provider, so the count lives there whichever process the
 * caller runs in. Any other method name goes to ContentProvider's own call.
 */
package com.garvevia.match3.casual.session;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvevia.match3.casual.Match3Application;

/**
 * Receives the activity start and stop calls of SessionLifecycle and hands them to SessionManager.
 */
public class SessionProvider extends ContentProvider {
    /**
     * Callers must pass these exact strings; call() compares them with equals, so case matters.
     */
    private static final String METHOD_ON_ACTIVITY_START = "METHOD_ON_ACTIVITY_START";
    private static final String METHOD_ON_ACTIVITY_STOP = "METHOD_ON_ACTIVITY_STOP";

    @NonNull
    public static Uri createSessionContentUri() {
        return Uri.parse("content://" + Match3Application.getContext().getPackageName() + ".SessionProvider");
    }

    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // Each recognised method returns null, because the caller only needs its side effect on
        // the count.
        if (method.equals(METHOD_ON_ACTIVITY_START)) {
            SessionManager.getInstance().onActivityStart();
            return null;
        }
        if (method.equals(METHOD_ON_ACTIVITY_STOP)) {
            SessionManager.getInstance().onActivityStop();
            return null;
        }
        // The base implementation returns null for a method it doesn't know.
        return super.call(method, arg, extras);
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here; true reports that the provider loaded.
        return true;
    }

    // Data operations are unsupported; only call() carries information.
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }
}
