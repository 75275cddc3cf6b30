/*
 * Classifies URLs met during a purchase payment flow as gateway checkout pages, acceptable HTTPS
 * pages, the merchant return page or external bank destinations. The shared parse step screens raw
 * text and returns null instead of throwing. isHttps builds on parse, and displayHost,
 * isMerchantReturn and the https branch of isExternalBank pass through isHttps first, so their
 * second parse cannot return null.
 */
package com.dorvilor.airport.purchases;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

public final class PurchasePaymentNavigation {
    private static final String ORIGIN = "https://payments-gateway.example";
    private PurchasePaymentNavigation() {}
    // Rejects overlong input and input containing control characters, spaces or backslashes.
    private static URI parse(String value) {
        if (value == null || value.length() > 8192 || value.matches(".*[\\x00-\\x20\\x7F\\\\].*"))
            return null;
        try {
            return new URI(value);
        } catch (Exception ignored) {
            return null;
        }
    }
    public static boolean isInitialCheckout(String url) {
        // Defaults to the test environment.
        return isInitialCheckout(url, "test");
    }
    public static boolean isInitialCheckout(String url, String env) {
        // The whitelist matters because env is joined into the regex unquoted.
        if (!("test".equals(env) || "live".equals(env)) || url == null)
            return false;
        // Must match the whole string: origin, /v1/, env, /checkout/, then two 43-character
        // base64url segments joined by one dot.
        return url.matches(Pattern.quote(ORIGIN) + "/v1/" + env + "/checkout/[A-Za-z0-9_-]{43}\\.[A-Za-z0-9_-]{43}");
    }
    public static boolean isHttps(String url) {
        URI uri = parse(url);
        // A port of -1 means none was given, so only a missing port or 443 passes.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getRawUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) return false;
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z](?:[a-z0-9-]{0,61}[a-z0-9])?")
                && !host.endsWith(".localhost") && !host.endsWith(".local") && !host.endsWith(".internal");
    }
    public static String displayHost(String url) {
        if (!isHttps(url)) return ""; URI uri = parse(url); return uri.getHost().toLowerCase(Locale.ROOT);
    }
    public static boolean isMerchantReturn(String url) {
        if (!isHttps(url)) return false;
        // The raw path must match exactly, so extra segments fail.
        URI uri = parse(url); return "merchant-site.example".equalsIgnoreCase(uri.getHost()) && "/night-shift-airport/purchases/".equals(uri.getRawPath());
    }
    public static boolean isExternalBank(String url) {
        URI uri = parse(url);
        // getScheme is null for relative references.
        if (uri == null || uri.getScheme() == null || uri.getRawUserInfo() != null) return false;
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("https")) return isHttps(url) && "qr.nspk.ru".equalsIgnoreCase(uri.getHost());
        // These schemes pass on the name alone, whatever follows; bank needs exactly 12 digits.
        return scheme.equals("sberpay") || scheme.equals("sbolpay")
            || scheme.equals("ios-app-smartonline") || scheme.equals("btripsexpenses")
            || scheme.equals("budgetonline-ios") || scheme.matches("bank[0-9]{12}");
    }
}
