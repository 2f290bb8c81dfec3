package ru.torlalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

public class BbsExternalLinksPluginTest extends PageTest {
    private JSONObject open(String url) throws Exception {
        return call("BbsExternalLinks", "open", url == null ? "{}" : new JSONObject().put("url", url).toString());
    }

    @Test
    public void opensAWebAddressInABrowser() throws Exception {
        assertTrue(open("HTTPS://example.org/a?b=c").getBoolean("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("HTTPS://example.org/a?b=c", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(open("http://example.org/" + "a".repeat(4096 - 19)).getBoolean("success"));
    }

    @Test
    public void rejectsAddressesOtherThanPlainWebLinks() throws Exception {
        for (String url : new String[] {null, "http://example.org/" + "a".repeat(4096 - 18), "ftp://example.org/",
                "javascript:alert(1)", "https:example.org", "https://user:pass@example.org/"}) {
            JSONObject reply = open(url);
            assertFalse(url, reply.getBoolean("success"));
            assertEquals("Недопустимый адрес ссылки", reply.getJSONObject("error").getString("message"));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rejectsWhenNoBrowserExists() throws Exception {
        shadowOf(activity.getApplication()).checkActivities(true);
        JSONObject reply = open("https://example.org/");
        assertEquals("На устройстве не найден браузер", reply.getJSONObject("error").getString("message"));
    }
}
