/*
 * Plain JUnit tests, without Robolectric, of the URL rules in PurchasePaymentNavigation. The first
 * checkout URL must match the gateway path, mode and token exactly. An https link passes only for
 * a public named host on the default port, and the merchant return needs its exact path. Bank apps
 * are recognised by scheme or by the QR host, and the display host is lower-cased, or empty when
 * the link is refused.
 */
package com.dorvilor.airport.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PurchasePaymentNavigationTest {
    /**
     * 43 characters of letters, digits, '-' and '_'; two of them joined by a dot form the checkout
     * token.
     */
    static final String PART = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123-_9";
    static final String CHECKOUT_TOKEN = PART + "." + PART;

    /**
     * Also builds the URLs that PurchasePaymentBridgeTest opens.
     */
    static String checkout(String mode) {
        return "https://payments-gateway.example/v1/" + mode + "/checkout/" + CHECKOUT_TOKEN;
    }

    @Test
    public void checkoutUrlMustMatchItsMode() {
        assertTrue(PurchasePaymentNavigation.isInitialCheckout(checkout("test")));
        // The one-argument form accepts a test URL; the two-argument form also requires the URL's
        // mode to be the one given.
        assertTrue(PurchasePaymentNavigation.isInitialCheckout(checkout("live"), "live"));
        assertFalse(PurchasePaymentNavigation.isInitialCheckout(checkout("test"), "live"));
        // A mode such as "prod" is refused even when it is the one given.
        assertFalse(PurchasePaymentNavigation.isInitialCheckout(checkout("prod"), "prod"));
        // One extra character at the end breaks the exact match.
        assertFalse(PurchasePaymentNavigation.isInitialCheckout(checkout("test") + "x", "test"));
    }

    @Test
    public void httpsAcceptsOnlyPublicNamedHostsOnTheDefaultPort() {
        assertTrue(PurchasePaymentNavigation.isHttps("https://bank.example.com/pay?x=1"));
        assertFalse(PurchasePaymentNavigation.isHttps("http://bank.example.com/"));
        // User info, a non-default port, an IP address, a single-label name, a .local name and a
        // space in the path are each refused.
        assertFalse(PurchasePaymentNavigation.isHttps("https://user@bank.example.com/"));
        assertFalse(PurchasePaymentNavigation.isHttps("https://bank.example.com:8443/"));
        assertFalse(PurchasePaymentNavigation.isHttps("https://192.168.1.10/"));
        assertFalse(PurchasePaymentNavigation.isHttps("https://intranet/"));
        assertFalse(PurchasePaymentNavigation.isHttps("https://printer.local/"));
        assertFalse(PurchasePaymentNavigation.isHttps("https://bank.example.com/a b"));
    }

    @Test
    public void merchantReturnNeedsTheExactPath() {
        assertTrue(PurchasePaymentNavigation.isMerchantReturn(
                "https://merchant-site.example/night-shift-airport/purchases/?order=1"));
        // Without the trailing slash the path does not match.
        assertFalse(PurchasePaymentNavigation.isMerchantReturn(
                "https://merchant-site.example/night-shift-airport/purchases"));
    }

    @Test
    public void externalBankSchemesAndTheQrHost() {
        assertTrue(PurchasePaymentNavigation.isExternalBank("sberpay://pay?id=1"));
        // "bank" followed by 12 digits is a bank scheme; the same form with 11 digits is not.
        assertTrue(PurchasePaymentNavigation.isExternalBank("bank100000000001://pay"));
        assertFalse(PurchasePaymentNavigation.isExternalBank("bank10000000000://pay"));
        assertTrue(PurchasePaymentNavigation.isExternalBank("https://qr.nspk.ru/AS1000?type=02"));
        assertFalse(PurchasePaymentNavigation.isExternalBank("https://bank.example.com/"));
    }

    @Test
    public void displayHostIsLowerCaseOrEmptyWhenRefused() {
        assertEquals("bank.example.com", PurchasePaymentNavigation.displayHost("https://Bank.Example.COM/x"));
        // A refused link such as plain http gives an empty string rather than a host.
        assertEquals("", PurchasePaymentNavigation.displayHost("http://bank.example.com/"));
    }
}
