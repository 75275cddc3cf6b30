/*
 * Tests the payment window that PurchasePaymentBridge shows. It covers argument checks, title,
 * header and secure flag per mode, closing on the merchant return, a confirmation before opening a
 * bank app, refusal messages, popup pages and Back, close by token, and clean-up for deletion.
 * Each test opens a window through open() with the checkout URL from PurchasePaymentNavigationTest
 * and inspects it through Robolectric's latest dialog. Messages for Unity are read back from the
 * log tag that the UnityPlayer stub writes. The @After step closes with the same token, so a
 * window still showing does not run on into the next test.
 */
package com.dorvilor.airport.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.dorvilor.airport.localization.AirportLocalization;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchasePaymentBridgeTest {
    /**
     * 32 lowercase hex characters; an uppercase copy is refused below.
     */
    static final String TOKEN = "0123456789abcdef0123456789abcdef";
    /**
     * The message that closing sends: object "Store", method OnPaymentWindowClosed, and the token
     * with "|closed", in the gameObject.method(message) form the stub logs.
     */
    static final String CLOSED = "Store.OnPaymentWindowClosed(" + TOKEN + "|closed)";
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    public PurchasePaymentBridgeTest() {
        // An English language with a null catalog gives the bundled English texts, such as "Test
        // payment" and "Back", that the tests match against.
        AirportLocalization.configure(activity, "en", null);
    }

    @After
    public void closeWindow() {
        PurchasePaymentBridge.close(activity, TOKEN);
    }

    Dialog open(String mode) {
        PurchasePaymentBridge.open(activity, PurchasePaymentNavigationTest.checkout(mode), "Store", TOKEN, mode);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Collects every message logged for Unity so far, in order, so a test can check that exactly
     * one closing was sent.
     */
    static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) messages.add(item.msg);
        return messages;
    }

    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        // Only the view's own visibility is checked, so the children of a hidden group are still
        // visited.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    static WebView page(Dialog dialog) {
        List<WebView> pages = find(dialog.getWindow().getDecorView(), WebView.class, new ArrayList<>());
        // Popup pages are added after the first page in the same parent, so the last WebView in
        // tree order is the topmost page.
        return pages.get(pages.size() - 1);
    }

    static WebViewClient client(Dialog dialog) {
        return shadowOf(page(dialog)).getWebViewClient();
    }

    static void back(Dialog dialog) {
        for (Button button : find(dialog.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            // The Back button is found by its content description from the English catalog; every
            // visible button that matches is clicked.
            if ("Back".contentEquals(button.getContentDescription())) button.performClick();
        }
    }

    @Test
    public void badRequestsThrowToTheCaller() {
        String url = PurchasePaymentNavigationTest.checkout("test");
        // Three refusals: an uppercase token, an object name of 129 characters, and a "live" mode
        // for a test URL; assertNull then shows no window was created.
        assertThrows(IllegalArgumentException.class,
                () -> PurchasePaymentBridge.open(activity, url, "Store", TOKEN.toUpperCase(), "test"));
        assertThrows(IllegalArgumentException.class,
                () -> PurchasePaymentBridge.open(activity, url, "S".repeat(129), TOKEN, "test"));
        assertThrows(IllegalArgumentException.class,
                () -> PurchasePaymentBridge.open(activity, url, "Store", TOKEN, "live"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void testAndLiveWindowsShowTheirTitleAndLoadTheCheckout() {
        Dialog dialog = open("test");
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog).contains("Test payment"));
        assertEquals(PurchasePaymentNavigationTest.checkout("test"), shadowOf(page(dialog)).getLastLoadedUrl());
        assertEquals("en", shadowOf(page(dialog)).getLastAdditionalHttpHeaders().get("Accept-Language"));
        // Test mode leaves FLAG_SECURE off, while the live window below sets it.
        assertEquals(0, dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        Dialog live = open("live");
        // Opening a second window closes the first, which sends exactly one closing message.
        assertEquals(List.of(CLOSED), unity());
        assertFalse(dialog.isShowing());
        assertTrue(texts(live).contains("Payment"));
        assertTrue((live.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void merchantReturnEndsTheWindowOnce() {
        Dialog dialog = open("test");
        String merchant = "https://merchant-site.example/night-shift-airport/purchases/?order=7";
        // Returning true means the window handled the URL itself; it closes and sends one message.
        assertTrue(client(dialog).shouldOverrideUrlLoading(page(dialog), merchant));
        assertFalse(dialog.isShowing());
        assertEquals(List.of(CLOSED), unity());

        dialog = open("test");
        // The merchant URL also ends the window when it only reaches onPageStarted, and again
        // exactly one more message is sent.
        client(dialog).onPageStarted(page(dialog), merchant, null);
        assertFalse(dialog.isShowing());
        assertEquals(List.of(CLOSED, CLOSED), unity());
    }

    @Test
    public void bankLinksAskBeforeOpeningTheBank() {
        Dialog dialog = open("test");
        String[][] links = {
            {"sberpay://pay?id=1", "sberpay://pay?id=1"},
            {"https://qr.nspk.ru/AS1000?type=02", "https://qr.nspk.ru/AS1000?type=02"},
            {"intent://pay#Intent;scheme=sberpay;end", "sberpay://pay"},
        };
        for (String[] link : links) {
            assertTrue(client(dialog).shouldOverrideUrlLoading(page(dialog), link[0]));
            AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(confirmation.isShowing());
            confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling after the click lets any main-thread work it posted run before the started
            // intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(link[1], started.getDataString());
        }
        // No message was sent, so opening a bank app leaves the payment window open.
        assertTrue(unity().isEmpty());
    }

    @Test
    public void refusedLinksExplainWhy() {
        Dialog dialog = open("test");
        // An intent link that names a component is refused with its own message, and plain http
        // gets a different one.
        client(dialog).shouldOverrideUrlLoading(page(dialog), "intent://pay#Intent;scheme=sberpay;component=com.other/.Pay;end");
        assertTrue(texts(dialog).contains("This bank link cannot be opened."));
        assertTrue(client(dialog).shouldOverrideUrlLoading(page(dialog), "http://bank.example.com/"));
        assertTrue(texts(dialog).contains("This payment method is not available."));
        // A public https link returns false, so the WebView loads it itself.
        assertFalse(client(dialog).shouldOverrideUrlLoading(page(dialog), "https://bank.example.com/3ds"));
        assertTrue(unity().isEmpty());
    }

    @Test
    public void popupsStackUpToThreePagesAndBackUnwindsThem() {
        Dialog dialog = open("test");
        WebChromeClient chrome = shadowOf(page(dialog)).getWebChromeClient();
        // A request without a user gesture is refused; with one, two popups are accepted and a
        // third is refused, since the first page and two popups already make three pages.
        assertFalse(chrome.onCreateWindow(page(dialog), false, false, popup(page(dialog))));
        assertTrue(chrome.onCreateWindow(page(dialog), false, true, popup(page(dialog))));
        assertTrue(chrome.onCreateWindow(page(dialog), false, true, popup(page(dialog))));
        assertFalse(chrome.onCreateWindow(page(dialog), false, true, popup(page(dialog))));
        assertEquals(3, ((ViewGroup) page(dialog).getParent()).getChildCount());

        // Two Back presses remove the popups without a message; a third on the first page closes
        // the window and sends one.
        back(dialog);
        back(dialog);
        assertEquals(1, ((ViewGroup) page(dialog).getParent()).getChildCount());
        assertTrue(unity().isEmpty());
        back(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(List.of(CLOSED), unity());
    }

    static Message popup(WebView parent) {
        // WebView hands a popup request over as a message whose obj is a WebViewTransport; the
        // client puts the new page in it and sends the message to its target.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = parent.new WebViewTransport();
        return message;
    }

    @Test
    public void closeNeedsTheWindowsToken() {
        Dialog dialog = open("test");
        // A different token leaves the window open and sends nothing.
        PurchasePaymentBridge.close(activity, "ffffffffffffffffffffffffffffffff");
        assertTrue(dialog.isShowing());
        PurchasePaymentBridge.close(activity, TOKEN);
        assertFalse(dialog.isShowing());
        assertEquals(List.of(CLOSED), unity());
    }

    @Test
    public void clearDataForDeletionRunsOnlyOffTheMainThread() throws Exception {
        Dialog dialog = open("test");
        // A call on the main thread throws, while the same call on a background thread closes the
        // window and sends one message.
        assertThrows(IllegalStateException.class, () -> PurchasePaymentBridge.clearDataForDeletion(activity));
        PurchaseIdentityBridgeTest.onGameThread(() -> {
            PurchasePaymentBridge.clearDataForDeletion(activity);
            return null;
        });
        assertFalse(dialog.isShowing());
        assertEquals(List.of(CLOSED), unity());
    }
}
