package ru.torlalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

public class BbsExternalLinksPluginTest extends PageTest {
    private JSONObject open(String url) throws Exception {
        return call("BbsExternalLinks", "open", new JSONObject().putOpt("url", url).toString());
    }

    @Test
    public void opensAWebAddressInABrowser() throws Exception {
        data(open("HTTPS://example.org/a?b=c"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("HTTPS://example.org/a?b=c", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        data(open("http://example.org/" + "a".repeat(4096 - 19)));
    }

    @Test
    public void rejectsAddressesOtherThanPlainWebLinksAndWhenNoBrowserExists() throws Exception {
        for (String url : new String[] {null, "http://example.org/" + "a".repeat(4096 - 18), "ftp://example.org/",
                "https:example.org", "https://user:pass@example.org/"})
            assertEquals(url, "Недопустимый адрес ссылки", error(open(url)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("На устройстве не найден браузер", error(open("https://example.org/")));
    }
}
