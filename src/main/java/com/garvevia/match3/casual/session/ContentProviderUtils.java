package com.garvevia.match3.casual.session;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Calls a content provider through the resolver.
 */
public class ContentProviderUtils {
    /**
     * @return the provider's answer, or null when the provider can't be reached
     */
    public static Bundle call(Context context, Uri uri, String method, String arg, Bundle extras) {
        try {
            return context.getContentResolver().call(uri, method, arg, extras);
        } catch (SecurityException | IllegalStateException | IllegalArgumentException ignored) {
            return null;
        }
    }
}
