package com.garvevia.match3.casual.cuid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The tool to help you use IDs more easily.
 * The API is for reference and can be modified according to need.
 * <p>
 * recommend usage:
 * <pre>
 * IDs.instance.getCUIDAsync((pair) -> {
 *     if ({@link Pair#second} == {@link IDsError#NOT_ERR}) {
 *         String cuid = pair.first.first;
 *         CUIDType cuidType = pair.first.second;
 *         // to do
 *     }
 * });
 * </pre>
 */
@SuppressWarnings({"ConstantConditions", "WeakerAccess", "unused"})
@SuppressLint("StaticFieldLeak")
public final class IDs {
    // Process-wide singleton; holds only the application context, so no activity leaks through it.
    public static final IDs instance = new IDs();
    private Context context;

    private String upgradeCuid;
    private String cuid = "";
    private CUIDType cuidType = CUIDType.NULL;
    private String gaid = "";
    private boolean isDone = false;

    // Callbacks registered before the first result arrives; drained once and cleared when it does.
    private final List<Callback<Pair<Pair<String, CUIDType>, IDsError>>> pendingCuid = new ArrayList<>();
    private final List<Callback<Pair<String, IDsError>>> pendingGaid = new ArrayList<>();

    private IDs() {
    }

    private boolean isInit() {
        return context != null;
    }

    // Every completion overwrites cuid, type and gaid, so a later refresh replaces earlier values.
    private void updateIds(@NonNull Context context) {
        synchronized (this) {
            IDsProvider.updateIds(context, upgradeCuid, new Callback<Pair<Pair<String, CUIDType>, String>>() {
                @Override
                public void onComplete(@NonNull Pair<Pair<String, CUIDType>, String> cuidPair) {
                    // Pending callbacks run while holding this lock, so a callback that calls back
                    // into IDs on another thread waits until all are delivered.
                    synchronized (IDs.this) {
                        isDone = true;
                        cuid = cuidPair.first.first;
                        cuidType = cuidPair.first.second;
                        gaid = cuidPair.second;

                        if (!pendingCuid.isEmpty()) {
                            for (Callback<Pair<Pair<String, CUIDType>, IDsError>> callback : pendingCuid) {
                                callback.onComplete(getCUID());
                            }
                            pendingCuid.clear();
                        }
                        if (!pendingGaid.isEmpty()) {
                            for (Callback<Pair<String, IDsError>> callback : pendingGaid) {
                                callback.onComplete(new Pair<>(gaid, IDsError.NOT_ERR));
                            }
                            pendingGaid.clear();
                        }
                    }
                }
            });
        }
    }

    /**
     * The sync method of getCUIDAsync.
     * If cuid is empty, will return sync and with {@link IDsError#INIT_ERR}, use caution.
     *
     * @return Pair.first is cuid and its type, Pair.second is the error
     * @see #getCUIDAsync(Callback)
     */
    @NonNull
    public Pair<Pair<String, CUIDType>, IDsError> getCUID() {
        synchronized (this) {
            if (!isInit())
                return new Pair<>(new Pair<>("", CUIDType.NULL), IDsError.NOT_INIT);
            // Initialised but the provider round trip has not completed yet.
            if (!isDone)
                return new Pair<>(new Pair<>("", CUIDType.NULL), IDsError.NOT_GOT);
            // Done yet empty happens when the provider call failed and returned an empty bundle.
            if (TextUtils.isEmpty(cuid) || cuidType == null)
                return new Pair<>(new Pair<>("", CUIDType.NULL), IDsError.INIT_ERR);
            return new Pair<>(new Pair<>(cuid, cuidType), IDsError.NOT_ERR);
        }
    }

    /**
     * Immediate callback if ids was acquired, otherwise it will wait.<br>
     *
     * @param callback the pair.first is cuid and its type, pair.second is the error
     */
    public void getCUIDAsync(@NonNull Callback<Pair<Pair<String, CUIDType>, IDsError>> callback) {
        synchronized (this) {
            if (isDone) {
                // Delivered on the provider's single executor thread, never inline on the caller's
                // thread.
                IDsProvider.executor.schedule(() -> {
                    callback.onComplete(getCUID());
                }, 0, TimeUnit.MILLISECONDS);
            } else {
                pendingCuid.add(callback);
            }
        }
    }

    /**
     * The sync method of getGAIDAsync.
     * If gaid is empty, the ids are updated again and the empty gaid is returned.
     *
     * @return Pair.first is GAID, Pair.second is the error
     * @see #getGAIDAsync(Callback)
     */
    @NonNull
    public Pair<String, IDsError> getGAID() {
        synchronized (this) {
            if (!isInit())
                return new Pair<>("", IDsError.NOT_INIT);
            if (!isDone)
                return new Pair<>("", IDsError.NOT_GOT);
            // An empty gaid triggers a background refresh, but this call still returns the current
            // empty value with NOT_ERR.
            if (TextUtils.isEmpty(gaid))
                updateIds(context);
            return new Pair<>(gaid, IDsError.NOT_ERR);
        }
    }

    /**
     * Immediate callback if ids was acquired, otherwise it will wait.<br>
     * The gaid may be empty string if not collected.<br>
     *
     * @param callback the pair.first is gaid, pair.second is the error
     */
    public void getGAIDAsync(@NonNull Callback<Pair<String, IDsError>> callback) {
        synchronized (this) {
            if (isDone) {
                IDsProvider.executor.schedule(() -> {
                    callback.onComplete(new Pair<>(gaid, IDsError.NOT_ERR));
                }, 0, TimeUnit.MILLISECONDS);
            } else {
                pendingGaid.add(callback);
            }
        }
    }

    /**
     * The API is for reference and can be modified according to need.<br>
     * <br>
     * Call methods as early as possible to speed up use time.<br>
     * Recommend add the method in the entry class as below:
     * <pre>
     * protected void onCreate(Bundle savedInstanceState) {
     *     ...
     *     IDs.instance.init(this);
     * }
     * </pre>
     */
    public void init(Context context) {
        // Only the application context is kept; the passed context is used for the first lookup.
        this.context = context.getApplicationContext();
        updateIds(context);
    }

    /**
     *
     * @param cuid The cuid that from old plan.
     * @return Return this instance.
     */
    public IDs setCUID(String cuid) {
        // Ignored after init, because the value only matters when sent with the first provider
        // call.
        synchronized (this) {
            if (!isInit()) {
                upgradeCuid = cuid;
                this.cuid = cuid;
            }
            return this;
        }
    }
}
