package com.garvevia.match3.casual.cuid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Provide fixed user cuid and get real-time gaid.<br>
 * <p>
 * <i>Because of dependent on google sdk, please do not use if not google play.</i>
 * <p>
 * The characteristics of cuid system:
 * <ol>
 *   <li>The cuid is preferentially used for the one-off, come from gaid.</li>
 *   <li>The gaid may be nonexistent.</li>
 *   <li>The gaid may be force-cleared by user, have one-off lifetime.</li>
 *   <li>The cuid is kept once generated, even if the gaid changes.</li>
 * </ol>
 * The example for cuid of log or use:
 * <pre>
 * ContentResolver cr = context.getContentResolver();
 * if (cuid.isEmpty()) {
 *     Bundle got = cr.call(Uri.parse("content://{package_name}.IDsProvider"), "m_get", null, null);
 *     cuid = got.getString("cuid", "");
 * }
 * return cuid;
 * </pre>
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public class IDsProvider extends ContentProvider {
    // Method name accepted by call(); any other name falls through to the base class.
    private static final String METHOD_GET = "m_get";
    private static final String KEY_CUID = "cuid";
    private static final String KEY_CUID_TYPE = "cuid_t";
    private static final String KEY_GAID = "gaid";

    // Retries while the resolver returns null, with one more attempt after the loop, so up to four
    // calls.
    private static final int FORCE_CALL_MAX_COUNT = 3;

    // Highest count of "-0+" groups appended; builds patterns from "0+" up to six zero runs.
    private static final int MAX_RE_SIZE = 5;
    private static final List<String> INVALID_VALUES =
            Collections.unmodifiableList(Arrays.asList("", "null", "others", "unknown", "none"));
    private static final Pair<String, String> INVALID_RE = new Pair<>("0+", "-0+");

    // Single thread, so gaid refresh, provider calls and callback delivery run in submission
    // order.
    static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    // Cached after the first call, so a later context with another package name gets the first
    // uri.
    private static Uri uri;

    private SharedPreferences sp;

    private final Object lock = new Object();
    private String cuid = "";
    private CUIDType cuidType = CUIDType.NULL;
    private String gaid = "";

    /**
     * @return return content uri of the provider
     * can be used by {@link android.content.ContentResolver#call(Uri, String, String, Bundle)}
     */
    @NonNull
    public static Uri createContentUri(@NonNull Context context) {
        if (uri != null) return uri;
        return uri = Uri.parse("content://" + context.getPackageName() + ".IDsProvider");
    }

    @NonNull
    @WorkerThread
    private static String doGetGoogleAdId(Context context) {
        String gaid = "";
        try {
            AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            String adId = adInfo.getId();
            if (adId != null) {
                gaid = adId;
            }
        } catch (Throwable ignored) {
        }
        return gaid;
    }

    @NonNull
    private SharedPreferences getSp(@NonNull Context context) {
        if (sp != null) return sp;
        return sp = context.getSharedPreferences(context.getPackageName() + ".IDs", Context.MODE_PRIVATE);
    }

    // Rejects null, placeholder words in any case, and all-zero ids such as "0000" or
    // "00000000-0000-0000".
    private static boolean isValid(@Nullable String value) {
        if (value == null) return false;
        for (String s : INVALID_VALUES) {
            if (s.equalsIgnoreCase(value)) return false;
        }
        // For i = 2 the pattern is "0+-0+-0+", matching "000-0-00".
        for (int i = 0; i <= MAX_RE_SIZE; ++i) {
            StringBuilder re = new StringBuilder(INVALID_RE.first);
            for (int j = 0; j < i; ++j) re.append(INVALID_RE.second);
            if (value.matches(re.toString())) return false;
        }
        return true;
    }

    // Runs off the main thread; the lock keeps call() from seeing gaid and cuid half updated.
    private void updateID(Context context, SharedPreferences sp) {
        executor.schedule(() -> {
            synchronized (lock) {
                // AdvertisingIdClient can't be called on the main thread.
                gaid = doGetGoogleAdId(context);

                SharedPreferences.Editor editor = sp.edit();

                // An invalid gaid is blanked in memory but the stored value is left untouched.
                boolean validGaid = isValid(gaid);
                if (validGaid) {
                    editor.putString(KEY_GAID, gaid);
                } else gaid = "";

                // A cuid, once valid, is kept even when the gaid changes; only a missing one is
                // generated.
                if (!isValid(cuid)) {
                    // Prefer the gaid so the cuid matches the advertising id; otherwise a random
                    // UUID.
                    if (validGaid) {
                        cuid = gaid;
                        cuidType = CUIDType.GAID;
                    } else {
                        cuid = UUID.randomUUID().toString();
                        cuidType = CUIDType.UUID;
                    }
                    editor.putString(KEY_CUID, cuid).putString(KEY_CUID_TYPE, cuidType.name());
                }

                editor.apply();
            }
        }, 0L, TimeUnit.MILLISECONDS);
    }

    /**
     * Update cuid,gaid and call callback.<br>
     * The cuid is through the Asynchronous provider.<br>
     * <p>
     * Note that if there is no provider, the call
     * will fail and cuid is an empty string.
     */
    public static void updateIds(@NonNull Context context, @Nullable String upgradeCuid, @NonNull final Callback<Pair<Pair<String, CUIDType>, String>> callback) {
        // Queued behind updateID on the same executor, so in-process the first call sees refreshed
        // values.
        executor.schedule(() -> {
            Bundle bundle = new Bundle();
            // Only a valid legacy cuid is forwarded; it then replaces the stored cuid.
            if (isValid(upgradeCuid)) bundle.putString(KEY_CUID, upgradeCuid);
            bundle = IDsProvider.call(context, bundle);
            final String cuid = bundle.getString(KEY_CUID, "");
            // Throws if the stored type name is not a CUIDType constant.
            final CUIDType cuidType = CUIDType.valueOf(bundle.getString(KEY_CUID_TYPE, CUIDType.NULL.name()));
            final String gaid = bundle.getString(KEY_GAID, "");
            callback.onComplete(new Pair<>(new Pair<>(cuid, cuidType), gaid));
        }, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        if (method.equals(METHOD_GET)) {
            //noinspection ConstantConditions
            synchronized (lock) {
                Context context = getContext();
                // A supplied cuid is always saved with type UUID, whatever its real origin.
                if (extras != null && context != null) {
                    final String cuid = extras.getString(KEY_CUID, null);
                    if (cuid != null) {
                        SharedPreferences sp = getSp(context);
                        this.cuid = cuid;
                        cuidType = CUIDType.UUID;
                        sp.edit().putString(KEY_CUID, this.cuid).putString(KEY_CUID_TYPE, cuidType.name()).apply();
                    }
                }
                Bundle result = new Bundle();
                result.putString(KEY_CUID, cuid);
                result.putString(KEY_CUID_TYPE, cuidType.name());
                result.putString(KEY_GAID, gaid);
                return result;
            }
        }
        return super.call(method, arg, extras);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) return false;
        SharedPreferences sp = getSp(context);
        cuid = sp.getString(KEY_CUID, "");
        // A corrupt stored type name makes valueOf throw here, failing provider creation.
        cuidType = CUIDType.valueOf(sp.getString(KEY_CUID_TYPE, CUIDType.NULL.name()));
        gaid = sp.getString(KEY_GAID, "");
        updateID(context, sp);
        return true;
    }

    /**
     * Calling the content provider, retrying a few times while
     * the provider exists but is not ready yet.
     */
    private static Bundle call(Context context, Bundle extras) {
        // Null results mean the provider exists but is not ready; resolver exceptions end the
        // attempts at once.
        final Uri uri = createContentUri(context);
        Bundle result = null;
        try {
            for (int i = 0; i < FORCE_CALL_MAX_COUNT; ++i) {
                result = context.getContentResolver().call(uri, METHOD_GET, null, extras);

                if (result != null) return result;

                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            result = context.getContentResolver().call(uri, METHOD_GET, null, extras);
        } catch (SecurityException | IllegalStateException | IllegalArgumentException ignored) {
        }

        // Never null, so callers read defaults: empty cuid, NULL type, empty gaid.
        return result == null ? new Bundle() : result;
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
