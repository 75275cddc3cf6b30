/*
 * Tests the localization store in three cases: a valid catalog is used as given, and a key missing
 * from it comes back as the key itself. Each invalid or null catalog is replaced by the bundled
 * catalog for the same language. Last, the catalog and language are copied into an Intent and
 * restored in the next activity.
 */
package com.dorvilor.airport.localization;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AirportLocalizationTest {
    /**
     * Its text differs from the bundled Russian "Закрыть", so a result shows which catalog was
     * used.
     */
    static final String OWN_RU = "{\"entries\":[{\"key\":\"native.payment.close\",\"value\":\"Закрыть окно\"}]}";
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void validCatalogIsUsedAsGiven() {
        AirportLocalization.configure(activity, "ru", OWN_RU);
        assertEquals("Закрыть окно", AirportLocalization.text(activity, "native.payment.close"));
        assertEquals("ru", AirportLocalization.languageCode(activity));
        // A key missing from the catalog comes back unchanged as its own text.
        assertEquals("native.payment.title", AirportLocalization.text(activity, "native.payment.title"));
    }

    @Test
    public void invalidCatalogFallsBackToTheBundledOneOfTheSamePreference() {
        // Each case is refused: a duplicated key, an empty value, no entries, text that is not
        // JSON, and null.
        String[] invalid = {
            "{\"entries\":[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"a\",\"value\":\"2\"}]}",
            "{\"entries\":[{\"key\":\"a\",\"value\":\"\"}]}",
            "{\"entries\":[]}",
            "not json",
            null,
        };
        for (String json : invalid) {
            // Setting the Russian catalog first means each "en" call must replace a different
            // state; the json is passed as the assertion message so a failing case names itself.
            AirportLocalization.configure(activity, "ru", OWN_RU);
            AirportLocalization.configure(activity, "en", json);
            assertEquals(json, "Close", AirportLocalization.text(activity, "native.payment.close"));
            assertEquals("en", AirportLocalization.languageCode(activity));
        }
        AirportLocalization.configure(activity, "ru", null);
        assertEquals("Закрыть", AirportLocalization.text(activity, "native.payment.close"));
    }

    @Test
    public void catalogTravelsToTheNextActivityInItsIntent() {
        AirportLocalization.configure(activity, "ru", OWN_RU);
        Intent intent = new Intent();
        AirportLocalization.addToIntent(activity, intent);
        // Switching to English after addToIntent shows that the intent keeps the Russian catalog
        // as it was when added.
        AirportLocalization.configure(activity, "en", null);
        Activity next = Robolectric.buildActivity(Activity.class, intent).setup().get();
        AirportLocalization.readFromIntent(next);
        assertEquals("Закрыть окно", AirportLocalization.text(next, "native.payment.close"));
        assertEquals("ru", AirportLocalization.languageCode(next));
    }
}
