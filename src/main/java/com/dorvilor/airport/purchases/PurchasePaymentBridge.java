/*
 * Shows a checkout page in a full-screen native dialog over the game activity and tells the game,
 * through UnityPlayer.UnitySendMessage, when it closes. Static open checks the request, then on
 * the UI thread replaces any live Session held in the shared static field active; close and
 * clearDataForDeletion also act on that field. Each Session builds the dialog and keeps a stack of
 * WebViews for pop-up windows. It routes every navigation through PurchasePaymentNavigation
 * checks: a merchant return ends the session, bank links leave only after a confirmation, and
 * non-HTTPS targets are refused. Its finish tears everything down once and sends the token and
 * result to the receiver, while clearDataForDeletion blocks its non-main calling thread until web
 * data is wiped.
 */
package com.dorvilor.airport.purchases;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvilor.airport.localization.AirportLocalization;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static entry points only; the private constructor blocks instances, and all per-window state
 * lives in the single active Session.
 */
public final class PurchasePaymentBridge {
    /**
     * The one live session, or null; it is read and written only inside runOnUiThread lambdas and
     * Session callbacks, all of which run on the main thread.
     */
    private static Session active;

    private PurchasePaymentBridge() {
    }

    /**
     * Checks run on the caller's thread and throw before anything is posted: token must be exactly
     * 32 lowercase hex characters (an uppercase letter or 31 characters fails), receiver at most
     * 128 characters, and the URL and mode must pass isInitialCheckout.
     */
    public static void open(final Activity activity, final String url, final String receiver, final String token, final String mode) {
        if (activity == null || !PurchasePaymentNavigation.isInitialCheckout(url, mode) || receiver == null || receiver.length() > 128
                || token == null || !token.matches("[a-f0-9]{32}")) {
            throw new IllegalArgumentException("Payment window request is invalid.");
        }
        // A previous session is finished with "closed" before the new one takes the field, so the
        // game gets the close message for the old token first.
        activity.runOnUiThread(() -> {
            Session current = active;
            if (current != null) {
                current.finish("closed");
            }
            Session session = new Session(activity, receiver, token, mode);
            active = session;
            // If building the window throws, the session still reports "unavailable" so the game
            // is not left waiting, and finish clears active because it points at this session.
            try {
                session.show(url);
            } catch (Exception exception) {
                session.finish("unavailable");
            }
        });
    }

    /**
     * Acts only when the token matches the live session, so a late close for an earlier purchase
     * cannot end a newer window; a null token never matches because equals is called on the
     * session's own token.
     */
    public static void close(final Activity activity, final String token) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            Session session = active;
            if (session != null && session.token.equals(token)) {
                active.finish("closed");
            }
        });
    }

    /**
     * Refuses the main thread because it blocks until work posted to that thread has run.
     */
    public static void clearDataForDeletion(final Activity activity) throws Exception {
        if (activity == null || Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Payment data cleanup requires the game thread.");
        }
        // Counted down either by the cookie callback after flush or by the outer catch when an
        // earlier step throws, which releases the waiting thread.
        CountDownLatch completed = new CountDownLatch(1);
        // Carries an exception from the main thread back to the waiting thread, where it is
        // rethrown unchanged.
        AtomicReference<Exception> failure = new AtomicReference<>();
        activity.runOnUiThread(() -> {
            try {
                Session session = active;
                if (session != null) {
                    session.finish("closed");
                }
                // A throwaway WebView gives access to the history, form data and cache clearing
                // calls, and is destroyed even if clearing throws.
                WebView purgeView = new WebView(activity);
                try {
                    purgeView.clearHistory();
                    purgeView.clearFormData();
                    purgeView.clearCache(true);
                } finally {
                    purgeView.destroy();
                }
                // Web storage and geolocation grants are wiped for every origin here, unlike
                // finish, which deletes storage only for the origins it recorded.
                WebStorage.getInstance().deleteAllData();
                GeolocationPermissions.getInstance().clearAll();
                // Completion is signalled from this callback rather than after the call returns,
                // because cookie removal finishes asynchronously; flush then persists the emptied
                // store before the caller resumes.
                CookieManager.getInstance().removeAllCookies(ignored -> {
                    try {
                        CookieManager.getInstance().flush();
                    } catch (Exception exception) {
                        failure.set(exception);
                    } finally {
                        completed.countDown();
                    }
                });
            } catch (Exception exception) {
                failure.set(exception);
                completed.countDown();
            }
        });
        // After 20 seconds the caller gets an exception even though the posted work may still
        // complete later; a failure captured in time is rethrown as is.
        if (!completed.await(20, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Payment data cleanup is pending.");
        }
        if (failure.get() != null) {
            throw failure.get();
        }
    }

    /**
     * Owns one payment window: the dialog views, a stack of WebViews whose last entry is visible,
     * the HTTPS origins visited and an optional bank prompt. It listens to activity lifecycle
     * events so the host activity's pause, resume and destroy reach its pages.
     */
    private static final class Session implements Application.ActivityLifecycleCallbacks {
        final Activity activity;
        final String receiver;
        final String token;
        final String mode;
        /**
         * Page stack; index 0 is the checkout page and later entries are pop-ups from
         * onCreateWindow, which caps the list at 3 entries.
         */
        final ArrayList<WebView> pages = new ArrayList<>();
        final HashSet<String> storageOrigins = new HashSet<>();
        Dialog dialog;
        FrameLayout browser;
        TextView domain;
        TextView notice;
        ProgressBar progress;
        /**
         * Non-null while the open-bank prompt is showing; external checks it so a second prompt is
         * never stacked on the first.
         */
        AlertDialog bankConfirmation;
        /**
         * Set only after lifecycle callbacks are registered in show, so finish unregisters only
         * when registration happened.
         */
        boolean registered;
        /**
         * Once true, finish returns early and every callback that checks it ignores further
         * events.
         */
        boolean finished;

        Session(Activity activity, String receiver, String token, String mode) {
            this.activity = activity;
            this.receiver = receiver;
            this.token = token;
            this.mode = mode;
        }

        /**
         * Converts dp to pixels with rounding; at density 2.75, 12 dp gives 33 px.
         */
        int dp(int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }

        GradientDrawable rounded(int color, int radiusDp) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(color);
            drawable.setCornerRadius(dp(radiusDp));
            return drawable;
        }

        /**
         * Builds a toolbar glyph button with a ripple over a rounded fill; minimum sizes are
         * zeroed so the 48 dp layout params set by the caller decide its size.
         */
        Button toolbarButton(String label, String description) {
            Button button = new Button(activity);
            button.setText(label);
            button.setContentDescription(description);
            button.setTextColor(Color.rgb(162, 233, 203));
            button.setTextSize(27f);
            button.setAllCaps(false);
            button.setPadding(0, 0, 0, dp(2));
            button.setMinWidth(0);
            button.setMinHeight(0);
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(45, 162, 233, 203)),
                    rounded(Color.rgb(29, 58, 70), 14), null));
            return button;
        }

        /**
         * Top of the page stack, or null before the first page is added and after finish clears
         * the list.
         */
        WebView current() {
            return pages.isEmpty() ? null : pages.get(pages.size() - 1);
        }

        /**
         * Must run on the UI thread; a finishing or destroyed activity ends the session as
         * "unavailable" before any view is made, so no dialog is attached to a dead window.
         */
        void show(String url) {
            if (activity.isFinishing() || activity.isDestroyed()) {
                finish("unavailable");
                return;
            }
            dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            // Cancel and dismiss both map to "closed"; finish returns at once on a second call, so
            // the dismiss that finish itself triggers does not report twice.
            dialog.setOnCancelListener(ignored -> finish("closed"));
            dialog.setOnDismissListener(ignored -> finish("closed"));
            // Back is consumed on both key down and key up but acted on only at key up, so one
            // press steps back once rather than twice.
            dialog.setOnKeyListener((ignored, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    back();
                }
                return true;
            });
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.rgb(9, 25, 35));
            root.setFitsSystemWindows(true);

            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(12), dp(10), dp(12), dp(10));
            header.setBackgroundColor(Color.rgb(16, 37, 48));

            Button back = toolbarButton("\u2039", AirportLocalization.text(activity, "native.payment.back"));
            back.setOnClickListener(ignored -> back());
            header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));

            LinearLayout title = new LinearLayout(activity);
            title.setOrientation(LinearLayout.VERTICAL);
            title.setPadding(dp(12), 0, dp(8), 0);
            TextView heading = new TextView(activity);
            // Any mode other than the exact string "live" gets the demo title.
            boolean live = "live".equals(mode);
            heading.setText(AirportLocalization.text(activity, live ? "native.payment.title" : "native.payment.demo_title"));
            heading.setTextSize(17f);
            heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            heading.setTextColor(Color.rgb(234, 245, 244));
            title.addView(heading);
            domain = new TextView(activity);
            domain.setTextSize(10f);
            domain.setSingleLine(false);
            domain.setTextColor(Color.rgb(166, 193, 204));
            domain.setPadding(0, dp(3), 0, 0);
            title.addView(domain);
            header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            Button close = toolbarButton("\u00d7", AirportLocalization.text(activity, "native.payment.close"));
            close.setOnClickListener(ignored -> finish("closed"));
            header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
            root.addView(header);

            progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(false);
            progress.setMax(100);
            progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(162, 233, 203)));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(29, 58, 70)));
            progress.setContentDescription(AirportLocalization.text(activity, "native.payment.loading"));
            root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

            notice = new TextView(activity);
            notice.setTextSize(14f);
            notice.setTextColor(Color.rgb(241, 219, 177));
            notice.setBackground(rounded(Color.rgb(61, 52, 38), 14));
            notice.setPadding(dp(16), dp(14), dp(16), dp(14));
            notice.setVisibility(View.GONE);
            LinearLayout.LayoutParams noticeLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            noticeLayout.setMargins(dp(12), dp(12), dp(12), dp(12));
            root.addView(notice, noticeLayout);

            // Holds every WebView of the stack stacked on top of each other; weight 1 gives it the
            // height left under the header, progress bar and notice.
            browser = new FrameLayout(activity);
            root.addView(browser, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            dialog.setContentView(root);
            Window window = dialog.getWindow();
            // Only in live mode, FLAG_SECURE keeps the window contents out of screenshots and
            // screen recordings.
            if (window != null) {
                if ("live".equals(mode)) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                window.setBackgroundDrawable(rounded(Color.rgb(9, 25, 35), 0));
            }
            dialog.show();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // Registration comes after the dialog is shown; the flag records it for finish.
            activity.getApplication().registerActivityLifecycleCallbacks(this);
            registered = true;
            // The first load sends the game's language code as Accept-Language so the checkout can
            // open in the same language.
            addPage().loadUrl(url, Collections.singletonMap("Accept-Language", AirportLocalization.languageCode(activity)));
        }

        /**
         * Creates a WebView with file and content access off, mixed content refused, no cache, no
         * saved form data and no geolocation, attaches its clients, hides the previous top page
         * and pushes the new one. It serves both the first page and each pop-up from
         * onCreateWindow, so every page gets the same rules.
         */
        WebView addPage() {
            WebView.setWebContentsDebuggingEnabled(false);
            WebView view = new WebView(activity);
            view.setBackgroundColor(Color.rgb(9, 25, 35));
            view.setSaveEnabled(false);
            view.setSaveFromParentEnabled(false);
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            WebSettings settings = view.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSaveFormData(false);
            settings.setGeolocationEnabled(false);
            // Multiple windows are enabled so onCreateWindow is called for pop-ups, while scripts
            // cannot open them on their own; onCreateWindow also drops requests without a user
            // gesture.
            settings.setSupportMultipleWindows(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSafeBrowsingEnabled(true);
            CookieManager.getInstance().setAcceptCookie(true);
            // Third-party cookies are refused for this view while first-party cookies are accepted
            // globally; finish later removes session cookies.
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
            // Downloads never start; the user only sees a notice.
            view.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimeType, contentLength) ->
                    explain(AirportLocalization.text(activity, "native.payment.download_unavailable")));
            view.setWebViewClient(new WebViewClient() {
                // Both overloads share navigate; returning true makes WebView drop the load.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return navigate(view, request.getUrl().toString(), request.isForMainFrame());
                }

                // The older overload has no frame information, so every call is treated as a
                // main-frame navigation.
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
                    return navigate(view, targetUrl, true);
                }

                // Repeats navigate's checks in the same order for the URL actually being loaded,
                // because a load started by loadUrl, such as the first checkout page, does not
                // pass through shouldOverrideUrlLoading.
                @Override
                public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                    if (finished) {
                        return;
                    }
                    if (PurchasePaymentNavigation.isMerchantReturn(pageUrl)) {
                        view.stopLoading();
                        finish("closed");
                        return;
                    }
                    if (PurchasePaymentNavigation.isExternalBank(pageUrl) || pageUrl.startsWith("intent:")) {
                        view.stopLoading();
                        external(pageUrl);
                        return;
                    }
                    if (!PurchasePaymentNavigation.isHttps(pageUrl)) {
                        view.stopLoading();
                        explain(AirportLocalization.text(activity, "native.payment.navigation_unavailable"));
                        return;
                    }
                    // Any HTTPS page records its origin, but only the top page updates the toolbar
                    // host, hides the notice and restarts the bar at 0.
                    storageOrigins.add("https://" + PurchasePaymentNavigation.displayHost(pageUrl));
                    if (view == current()) {
                        view.setVisibility(View.VISIBLE);
                        domain.setText(PurchasePaymentNavigation.displayHost(pageUrl));
                        notice.setVisibility(View.GONE);
                        progress.setProgress(0);
                        progress.setVisibility(View.VISIBLE);
                    }
                }

                // HTTP authentication is always declined, so such a page fails instead of
                // prompting for credentials.
                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    handler.cancel();
                }

                @Override
                public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                    request.cancel();
                }

                // Resending a form is always refused through dontResend, and the notice tells the
                // user it was not resent.
                @Override
                public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                    dontResend.sendToTarget();
                    explain(AirportLocalization.text(activity, "native.payment.form_not_resent"));
                }

                // Certificate errors are never bypassed; the load is cancelled and a notice
                // explains why.
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    handler.cancel();
                    explain(AirportLocalization.text(activity, "native.payment.connection_unverified"));
                }

                // Failures of images, scripts and frames are ignored; only a failed main-frame
                // load shows the notice.
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request.isForMainFrame()) {
                        explain(AirportLocalization.text(activity, "native.payment.load_failed"));
                    }
                }

                // An HTTP error status on the main frame hides the page so its error body does not
                // show behind the notice; onPageStarted makes the top page visible again on its
                // next load.
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                    if (request.isForMainFrame()) {
                        view.stopLoading();
                        view.setVisibility(View.INVISIBLE);
                        explain(AirportLocalization.text(activity, "native.payment.page_unavailable"));
                    }
                }

                // Returning true tells WebView the lost renderer is handled; the whole session
                // then ends as "unavailable" instead of rebuilding the page.
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    finish("unavailable");
                    return true;
                }
            });
            view.setWebChromeClient(new WebChromeClient() {
                // Only the top page drives the bar; at 100 it turns INVISIBLE and keeps its 3 dp
                // of space, so the layout below does not shift.
                @Override
                public void onProgressChanged(WebView view, int value) {
                    if (!finished && view == current()) {
                        progress.setProgress(value);
                        progress.setVisibility(value < 100 ? View.VISIBLE : View.INVISIBLE);
                    }
                }

                // Every web permission request, location prompt and file chooser is answered with
                // a refusal.
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    request.deny();
                }

                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    callback.invoke(origin, false, false);
                }

                // The callback is answered with null at once so the page's file input ends with no
                // selection, and returning true marks the request as handled.
                @Override
                public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                        FileChooserParams fileChooserParams) {
                    filePathCallback.onReceiveValue(null);
                    return true;
                }

                // A pop-up opens only with a user gesture, while the session lives, with fewer
                // than 3 pages and a WebViewTransport to attach; with the checkout plus two
                // pop-ups open, a third request returns false and no window appears.
                @Override
                public boolean onCreateWindow(WebView parent, boolean dialog, boolean userGesture, Message resultMsg) {
                    if (finished || !userGesture || pages.size() >= 3
                            || !(resultMsg.obj instanceof WebView.WebViewTransport)) {
                        return false;
                    }
                    WebView page = addPage();
                    ((WebView.WebViewTransport) resultMsg.obj).setWebView(page);
                    resultMsg.sendToTarget();
                    return true;
                }

                // A script closing the top pop-up removes it; the checkout page at index 0 is
                // never removed this way, and a close request from a lower page is ignored.
                @Override
                public void onCloseWindow(WebView window) {
                    if (window == current() && pages.size() > 1) {
                        removeCurrent();
                    }
                }
            });
            // The previous top is hidden with GONE so only the new page is drawn; removeCurrent
            // shows it again.
            WebView previous = current();
            if (previous != null) {
                previous.setVisibility(View.GONE);
            }
            pages.add(view);
            browser.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        boolean navigate(WebView view, String targetUrl, boolean mainFrame) {
            if (finished) {
                // After finish every navigation is dropped.
                return true;
            }
            if (PurchasePaymentNavigation.isMerchantReturn(targetUrl)) {
                if (mainFrame) {
                    finish("closed");
                }
                return true;
            }
            if (PurchasePaymentNavigation.isExternalBank(targetUrl) || targetUrl.startsWith("intent:")) {
                if (mainFrame) {
                    external(targetUrl);
                }
                return true;
            }
            if (PurchasePaymentNavigation.isHttps(targetUrl)) {
                return false;
            }
            if (mainFrame) {
                explain(AirportLocalization.text(activity, "native.payment.method_unavailable"));
            }
            return true;
        }

        void external(String targetUrl) {
            // A second bank link is ignored while a prompt is open, and any link is ignored after
            // finish.
            if (bankConfirmation != null || finished) {
                return;
            }
            try {
                Uri destination;
                // An intent: URI is parsed only to read its data URI; one that names a component
                // or selector is rejected before use.
                if (targetUrl.startsWith("intent:")) {
                    Intent parsed = Intent.parseUri(targetUrl, Intent.URI_INTENT_SCHEME);
                    if (parsed.getComponent() != null || parsed.getSelector() != null) {
                        throw new IllegalArgumentException();
                    }
                    destination = parsed.getData();
                } else {
                    destination = Uri.parse(targetUrl);
                }
                // The resolved link must itself pass isExternalBank; a missing or failing link,
                // like a parse error, ends in the bank_link_unavailable notice through the catch
                // below.
                if (destination == null || !PurchasePaymentNavigation.isExternalBank(destination.toString())) {
                    throw new IllegalArgumentException();
                }
                // Only the bank link itself is opened, never the parsed intent with its extras.
                Intent intent = new Intent(Intent.ACTION_VIEW, destination);
                // BROWSABLE limits the launch to activities that accept links opened from a
                // browser.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                bankConfirmation = new AlertDialog.Builder(activity)
                        .setTitle(AirportLocalization.text(activity, "native.payment.open_bank_title"))
                        .setMessage(AirportLocalization.text(activity, "native.payment.return_after_payment"))
                        .setPositiveButton(AirportLocalization.text(activity, "native.payment.open_bank"), (ignored, which) -> {
                            // The app hands off to the bank only after the user confirms; the
                            // session stays open for the return, and when no app can take the link
                            // a notice is shown instead.
                            try {
                                activity.startActivity(intent);
                            } catch (Exception exception) {
                                explain(AirportLocalization.text(activity, "native.payment.bank_unavailable"));
                            }
                        })
                        .setNegativeButton(AirportLocalization.text(activity, "native.payment.cancel"), null)
                        .create();
                // Clearing the field on dismiss lets a later bank link show a fresh prompt.
                bankConfirmation.setOnDismissListener(ignored -> bankConfirmation = null);
                bankConfirmation.show();
            } catch (Exception exception) {
                explain(AirportLocalization.text(activity, "native.payment.bank_link_unavailable"));
            }
        }

        /**
         * Ignored after finish, and before show has created the notice; otherwise the progress bar
         * is hidden so the notice stands alone.
         */
        void explain(String message) {
            if (finished || notice == null) {
                return;
            }
            progress.setVisibility(View.INVISIBLE);
            notice.setText(message);
            notice.setVisibility(View.VISIBLE);
        }

        /**
         * Back first steps through the top page's history, then closes the top pop-up, and only on
         * the checkout page with no history left ends the session as "closed".
         */
        void back() {
            WebView view = current();
            if (view != null && view.canGoBack()) {
                view.goBack();
                return;
            }
            if (pages.size() > 1) {
                removeCurrent();
                return;
            }
            finish("closed");
        }

        /**
         * Pops and destroys the top page, then shows the page beneath and puts its host back in
         * the toolbar.
         */
        void removeCurrent() {
            WebView view = current();
            if (view == null) {
                return;
            }
            // Taken out of the list before dispose so current() no longer returns the destroyed
            // view.
            pages.remove(view);
            browser.removeView(view);
            dispose(view);
            view = current();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                domain.setText(PurchasePaymentNavigation.displayHost(view.getUrl()));
            }
        }

        /**
         * Detaches both clients first so events from the dying view no longer reach this session,
         * then clears its history, form data and cache; destroy runs even if clearing throws, and
         * exceptions are swallowed so teardown goes on.
         */
        void dispose(WebView view) {
            try {
                view.stopLoading();
                view.setWebChromeClient(null);
                view.setWebViewClient(new WebViewClient());
                view.clearHistory();
                view.clearFormData();
                view.clearCache(true);
                view.removeAllViews();
            } catch (Exception ignored) {
            } finally {
                try {
                    view.destroy();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Runs at most once; each teardown step is guarded so one failure does not skip the rest,
         * and the game then gets "OnPaymentWindowClosed" with the token, a "|" and the result, for
         * example the token followed by "|unavailable".
         */
        void finish(String result) {
            if (finished) {
                return;
            }
            finished = true;
            // The static field is cleared only if it still points here, so an old session
            // finishing late cannot clear a newer one.
            if (active == this) {
                active = null;
            }
            try {
                if (registered) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            } catch (Exception ignored) {
            }
            try {
                if (bankConfirmation != null) {
                    bankConfirmation.dismiss();
                }
            } catch (Exception ignored) {
            }
            bankConfirmation = null;
            for (WebView view : pages) {
                try {
                    if (browser != null) {
                        browser.removeView(view);
                    }
                } catch (Exception ignored) {
                }
                dispose(view);
            }
            pages.clear();
            try {
                for (String origin : storageOrigins) {
                    WebStorage.getInstance().deleteOrigin(origin);
                }
                // Session cookies are removed for every site, not only the recorded origins, while
                // cookies with an expiry stay.
                CookieManager.getInstance().removeSessionCookies(null);
            } catch (Exception ignored) {
            }
            storageOrigins.clear();
            try {
                // Dismissing fires the dismiss listener, which calls finish again and returns at
                // once since finished is already true.
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            dialog = null;
            UnityPlayer.UnitySendMessage(receiver, "OnPaymentWindowClosed", token + "|" + result);
        }

        /**
         * Destruction of the host activity ends the session as "closed"; events for other
         * activities are ignored.
         */
        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == this.activity) {
                finish("closed");
            }
        }

        /**
         * The host's pause and resume reach every page in the stack, not only the visible one.
         */
        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == this.activity) {
                for (WebView page : pages) {
                    page.onPause();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == this.activity) {
                for (WebView page : pages) {
                    page.onResume();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    }
}
