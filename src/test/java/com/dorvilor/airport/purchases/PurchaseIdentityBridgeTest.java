package com.dorvilor.airport.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import device.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class PurchaseIdentityBridgeTest {
    static final String SNAPSHOT = Base64.encodeToString(
            "NSA-PURCHASE-SNAPSHOT-V1\n{\"coins\":120}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    final Activity activity;

    /**
     * install() adds the provider only if none by that name exists, so running it for every test
     * instance adds it once.
     */
    public PurchaseIdentityBridgeTest() {
        AndroidKeyStoreStandIn.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs a job on a background thread, as Unity's game thread, while the main looper idles. */
    static <T> T onGameThread(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        // Idles the main looper every 5 ms so any work the job posts there can run; get() rethrows
        // a failure of the job wrapped in an ExecutionException.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    @Test
    public void publicKeyIsAStableX509EcKey() throws Exception {
        String key = PurchaseIdentityBridge.publicKey(activity);
        // Two calls give the same string, so the key is made once and then reused.
        assertEquals(key, PurchaseIdentityBridge.publicKey(activity));
        // The key is URL-safe Base64 of an X.509 encoding, and a 256-bit field size means a P-256
        // curve.
        byte[] encoded = Base64.decode(key, Base64.URL_SAFE);
        assertEquals(256, ((ECPublicKey) KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(encoded))).getParams().getCurve().getField().getFieldSize());
    }

    @Test
    public void signedSnapshotVerifiesAndAChangedOneDoesNot() throws Exception {
        PurchaseIdentityBridge.publicKey(activity);
        String signature = PurchaseIdentityBridge.sign(activity, SNAPSHOT);
        assertEquals("true", PurchaseIdentityBridge.verifySnapshot(activity, SNAPSHOT, signature));
        byte[] changed = Base64.decode(SNAPSHOT, Base64.DEFAULT);
        // The second-to-last byte is the '0' of "120", so the signed data now reads 121 coins.
        changed[changed.length - 2]++;
        assertEquals("false", PurchaseIdentityBridge.verifySnapshot(
                activity, Base64.encodeToString(changed, Base64.NO_WRAP), signature));
    }

    @Test
    public void stateRoundTripsWithinItsLimit() throws Exception {
        PurchaseIdentityBridge.writeState(activity, "{\"review\":\"pending\"}");
        assertEquals("{\"review\":\"pending\"}", PurchaseIdentityBridge.readState(activity));
        // "я" is two bytes in UTF-8, so this is 2049 characters but 4098 bytes, and the write must
        // throw instead of storing it.
        String large = "я".repeat(2049);
        assertThrows(IllegalArgumentException.class, () -> PurchaseIdentityBridge.writeState(activity, large));
    }

    @Test
    public void resetAfterDeletionStartsANewIdentity() throws Exception {
        String oldKey = PurchaseIdentityBridge.publicKey(activity);
        String signature = PurchaseIdentityBridge.sign(activity, SNAPSHOT);
        PurchaseIdentityBridge.writeState(activity, "reviewed");
        // The reset runs off the main thread and reports "ok" as a string.
        assertEquals("ok", onGameThread(() -> PurchaseIdentityBridge.resetAfterDeletion(activity)));
        // After a reset the state reads back as an empty string, not null.
        assertEquals("", PurchaseIdentityBridge.readState(activity));
        assertNotEquals(oldKey, PurchaseIdentityBridge.publicKey(activity));
        // The old signature no longer verifies because the bridge now checks against the new key.
        assertEquals("false", PurchaseIdentityBridge.verifySnapshot(activity, SNAPSHOT, signature));
    }

    @Test
    public void savedStateWithoutItsKeyIsRefused() throws Exception {
        PurchaseIdentityBridge.publicKey(activity);
        PurchaseIdentityBridge.writeState(activity, "reviewed");
        // The installation id is read from its file because the key alias is
        // "nsa.purchases.review.v1." followed by that id.
        String id = new String(Files.readAllBytes(
                new File(activity.getNoBackupFilesDir(), "nsa-purchase-installation-v1").toPath()), StandardCharsets.UTF_8);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before use; null is the usual call for a keystore that keeps
        // no file.
        keyStore.load(null);
        keyStore.deleteEntry("nsa.purchases.review.v1." + id);
        // With the state still saved but its key gone, publicKey must throw rather than return a
        // key.
        assertThrows(IllegalStateException.class, () -> PurchaseIdentityBridge.publicKey(activity));
    }
}
