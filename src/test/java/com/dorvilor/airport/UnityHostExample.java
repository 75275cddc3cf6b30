/*
 * Drives the plug-in once under Robolectric the way the Unity host would, printing each result to
 * standard out instead of asserting it. It first sets a Russian catalog and reads a text and the
 * language back. It then gets the identity key, signs and verifies a snapshot, and stores and
 * reads state. Next it opens a test-mode payment window, prints its title and loaded page, and
 * closes it with the same token to see the message sent to Unity. Last, it resets the identity
 * from a background thread while the main looper idles, and compares the new key with the first.
 */
package com.dorvilor.airport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dorvilor.airport.localization.AirportLocalization;
import com.dorvilor.airport.purchases.PurchaseIdentityBridge;
import com.dorvilor.airport.purchases.PurchasePaymentBridge;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import device.AndroidKeyStoreStandIn;

/** Plays Unity's part once: start with `mvn -q test -Dtest=UnityHostExample`. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Four Russian entries in the catalog's {"entries":[{key,value}]} shape; only the first is
     * read back below.
     */
    static final String CATALOG = "{\"entries\":["
            + "{\"key\":\"native.payment.demo_title\",\"value\":\"Тестовый платёж\"},"
            + "{\"key\":\"native.payment.back\",\"value\":\"Назад\"},"
            + "{\"key\":\"native.payment.close\",\"value\":\"Закрыть\"},"
            + "{\"key\":\"native.payment.loading\",\"value\":\"Загрузка\"}]}";
    /**
     * Two copies joined by a dot form the token at the end of the checkout URL; it has the same
     * 43-character length as the part in PurchasePaymentNavigationTest.
     */
    static final String PART = "Q2hlY2tvdXQtc2Vzc2lvbi0wMDAxLW5pZ2h0LXNoaWZ";

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so a dialog can be shown on
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The identity calls below need the AndroidKeyStore provider that this adds, so it must
        // run before them.
        AndroidKeyStoreStandIn.install();

        AirportLocalization.configure(activity, "ru", CATALOG);
        System.out.println("text: " + AirportLocalization.text(activity, "native.payment.demo_title"));
        System.out.println("languageCode: " + AirportLocalization.languageCode(activity));

        String publicKey = PurchaseIdentityBridge.publicKey(activity);
        System.out.println("publicKey: " + publicKey);
        // The snapshot is the fixed prefix line plus a JSON body, sent as Base64 without line
        // breaks; PurchaseSnapshotSignatureTest shows that data without this prefix does not
        // verify.
        String snapshot = Base64.encodeToString(
                "NSA-PURCHASE-SNAPSHOT-V1\n{\"coins\":120}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String signature = PurchaseIdentityBridge.sign(activity, snapshot);
        System.out.println("sign: " + signature);
        System.out.println("verifySnapshot: " + PurchaseIdentityBridge.verifySnapshot(activity, snapshot, signature));
        PurchaseIdentityBridge.writeState(activity, "{\"review\":\"pending\"}");
        System.out.println("readState: " + PurchaseIdentityBridge.readState(activity));

        String token = "0123456789abcdef0123456789abcdef";
        // The token must be 32 lowercase hex characters, and "Store" is the Unity object that the
        // closing message goes to, as in Store.OnPaymentWindowClosed(token|closed).
        PurchasePaymentBridge.open(activity,
                "https://payments-gateway.example/v1/test/checkout/" + PART + "." + PART, "Store", token, "test");
        // The latest dialog is the payment window just opened; find skips buttons so the first
        // TextView it meets is the title rather than a button label.
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        System.out.println("window title: " + find(window, TextView.class).getText());
        System.out.println("page loaded: " + shadowOf(find(window, WebView.class)).getLastLoadedUrl());
        PurchasePaymentBridge.close(activity, token);
        // Nothing was logged under this tag earlier in the run, so the first entry is the message
        // from close.
        System.out.println("Unity received: " + ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);

        // Runs as Unity's game thread would; the loop idles the main looper every 5 ms so any work
        // the call posts to the main thread can run, and get() then returns its result or rethrows
        // its failure.
        FutureTask<String> gameThread = new FutureTask<>(() -> PurchaseIdentityBridge.resetAfterDeletion(activity));
        new Thread(gameThread).start();
        while (!gameThread.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        System.out.println("resetAfterDeletion: " + gameThread.get());
        System.out.println("new public key differs: " + !publicKey.equals(PurchaseIdentityBridge.publicKey(activity)));
    }

    /** The first view of the type, leaving out buttons, in the window's tree. */
    static <T extends View> T find(View view, Class<T> type) {
        // Button extends TextView, so without this check a TextView search could stop at a button;
        // the search is depth-first in child order and gives null when nothing matches.
        if (type.isInstance(view) && !(view instanceof Button)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
