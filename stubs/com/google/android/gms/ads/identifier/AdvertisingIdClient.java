package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

/**
 * Stand-in for Google Play services' AdvertisingIdClient, which no registry here serves.
 * It reads the device's advertising id from the setting Settings.Secure "advertising_id" and,
 * like the real client where Play services are missing, fails with an IOException when it is unset.
 */
public class AdvertisingIdClient {
    public static AdInfo getAdvertisingIdInfo(Context context) throws IOException {
        String id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        if (id == null) throw new IOException("advertising id unavailable");
        return new AdInfo(id);
    }

    public static final class AdInfo {
        private final String id;

        AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
