/*
 * Checks how IDs derives the CUID and GAID from the advertising_id secure setting through
 * IDsProvider. A valid id becomes the CUID with type GAID, and invalid ids give a random UUID and
 * an empty GAID. A stored CUID outlives a changed advertising id, a failed provider call is
 * INIT_ERR for every getter, and setCUID before init overrides the stored value. IDs.instance
 * lives for the whole process, so its private fields and its preferences are reset before each
 * test.
 */
package com.garvevia.match3.casual.cuid;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;
import android.util.Pair;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.garvevia.match3.casual.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IDsTest {
    /**
     * The authority under which the tests register IDsProvider.
     */
    private static final String AUTHORITY = "com.garvevia.match3.casual.IDsProvider";
    private final Context app = RuntimeEnvironment.getApplication();

    /** IDs.instance lives for the process: each test starts it afresh, after the provider's work in flight. */
    @Before
    public void freshIds() throws Exception {
        // Waits for an empty task on the provider's executor before resetting; get throws
        // TimeoutException after 5 seconds.
        IDsProvider.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        set("context", null);
        set("upgradeCuid", null);
        set("cuid", "");
        set("cuidType", CUIDType.NULL);
        set("gaid", "");
        set("isDone", false);
        // Clears the package + ".IDs" preferences so that a CUID stored by an earlier test can't
        // be picked up; commit writes synchronously.
        app.getSharedPreferences(app.getPackageName() + ".IDs", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private static void set(String name, Object value) throws Exception {
        Field field = IDs.class.getDeclaredField(name);
        field.setAccessible(true);
        // Writes the field on the singleton itself. A name that doesn't match a field of IDs makes
        // getDeclaredField throw NoSuchFieldException.
        field.set(IDs.instance, value);
    }

    /** The device's advertising id, then the provider as the app starts it. */
    private void startWithAdvertisingId(String id) {
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", id);
        // The setting is written before the provider is set up, so the provider sees the new
        // value.
        Robolectric.setupContentProvider(IDsProvider.class, AUTHORITY);
    }

    private static Pair<String, CUIDType> cuid() throws Exception {
        CompletableFuture<Pair<Pair<String, CUIDType>, IDsError>> got = new CompletableFuture<>();
        // The callback may run on another thread; the future hands its result back here and gives
        // up after 5 seconds.
        IDs.instance.getCUIDAsync(got::complete);
        Pair<Pair<String, CUIDType>, IDsError> result = got.get(5, TimeUnit.SECONDS);
        // Any error fails the test here, so callers only get the id and its type.
        assertEquals(IDsError.NOT_ERR, result.second);
        return result.first;
    }

    private static String gaid() throws Exception {
        CompletableFuture<Pair<String, IDsError>> got = new CompletableFuture<>();
        IDs.instance.getGAIDAsync(got::complete);
        return got.get(5, TimeUnit.SECONDS).first;
    }

    @Test
    public void validAdvertisingIdBecomesTheCuid() throws Exception {
        startWithAdvertisingId("38400000-8cf0-11bd-b23e-10b96e40000d");
        // Before init, the sync getter reports NOT_INIT.
        assertEquals(IDsError.NOT_INIT, IDs.instance.getCUID().second);
        // MainActivity's onCreate calls IDs.instance.init, which starts the lookup.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(new Pair<>("38400000-8cf0-11bd-b23e-10b96e40000d", CUIDType.GAID), cuid());
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", gaid());
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", IDs.instance.getGAID().first);
        main.pause().stop().destroy();
    }

    @Test
    public void invalidAdvertisingIdGivesARandomUuid() throws Exception {
        // Each value starts from fresh state, since freshIds is called again inside this one test.
        for (String invalid : new String[]{null, "00000000-0000-0000-0000-000000000000", "Unknown"}) {
            freshIds();
            startWithAdvertisingId(invalid);
            IDs.instance.init(app);
            Pair<String, CUIDType> cuid = cuid();
            assertEquals(CUIDType.UUID, cuid.second);
            // Throws IllegalArgumentException unless the CUID parses as a UUID.
            UUID.fromString(cuid.first);
            assertEquals("", gaid());
        }
    }

    @Test
    public void storedCuidSurvivesANewAdvertisingId() throws Exception {
        startWithAdvertisingId("38400000-8cf0-11bd-b23e-10b96e40000d");
        IDs.instance.init(app);
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", cuid().first);

        set("context", null);
        set("isDone", false);
        // Only context and isDone were cleared and the preferences kept, so this init acts as a
        // second launch with a new advertising id.
        startWithAdvertisingId("6f1c2a10-1111-4222-8333-944455556666");
        IDs.instance.init(app);
        // The stored CUID and its type win, while the GAID follows the new advertising id.
        assertEquals(new Pair<>("38400000-8cf0-11bd-b23e-10b96e40000d", CUIDType.GAID), cuid());
        assertEquals("6f1c2a10-1111-4222-8333-944455556666", gaid());
    }

    @Test
    public void failedProviderCallIsAnErrorForAsyncCallersAsForTheSyncGetter() throws Exception {
        // The callback is registered before init, so a caller that is already waiting must also be
        // answered.
        CompletableFuture<Pair<Pair<String, CUIDType>, IDsError>> pending = new CompletableFuture<>();
        IDs.instance.getCUIDAsync(pending::complete);
        // No IDsProvider is set up in this test, and init is expected to end in INIT_ERR.
        IDs.instance.init(app);
        assertEquals(IDsError.INIT_ERR, pending.get(5, TimeUnit.SECONDS).second);
        assertEquals(IDsError.INIT_ERR, IDs.instance.getCUID().second);
        CompletableFuture<Pair<Pair<String, CUIDType>, IDsError>> done = new CompletableFuture<>();
        IDs.instance.getCUIDAsync(done::complete);
        assertEquals(IDsError.INIT_ERR, done.get(5, TimeUnit.SECONDS).second);
    }

    @Test
    public void legacyCuidGivenBeforeInitReplacesTheStoredOne() throws Exception {
        startWithAdvertisingId("38400000-8cf0-11bd-b23e-10b96e40000d");
        // setCUID returns the instance, so init chains onto it. The given CUID comes back with
        // type UUID even though the advertising id is valid.
        IDs.instance.setCUID("legacy-cuid").init(app);
        assertEquals(new Pair<>("legacy-cuid", CUIDType.UUID), cuid());
    }
}
