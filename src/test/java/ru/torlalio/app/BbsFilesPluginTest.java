package ru.torlalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayOutputStream;

public class BbsFilesPluginTest extends PageTest {
    // The device's document provider: a document the user picked in the dialog.
    private final Uri document = Uri.parse("content://documents/document/1");
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    private String save(String name, String data) throws Exception {
        return post("BbsFiles", "save", new JSONObject().put("name", name).putOpt("data", data).toString());
    }

    private IntentForResult dialog() {
        return await(() -> shadowOf(activity).getNextStartedActivityForResult());
    }

    private String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void writesTheDecodedBytesToTheChosenDocument() throws Exception {
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        String id = save("отчёт.txt", "aGVsbG8=");
        Intent intent = dialog().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.getAction());
        assertEquals("application/octet-stream", intent.getType());
        assertEquals(true, intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("отчёт.txt", intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(false, reply(id).getJSONObject("data").getBoolean("canceled"));
        assertEquals("hello", written.toString("UTF-8"));
    }

    @Test
    public void cancelResolvesCanceledAndASecondSaveWaitsForTheDialog() throws Exception {
        String id = save("a.bin", "AAE=");
        Intent intent = dialog().intent;
        assertEquals("Окно сохранения уже открыто", error(call("BbsFiles", "save", "{\"name\":\"b\",\"data\":\"AA==\"}")));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(true, reply(id).getJSONObject("data").getBoolean("canceled"));

        // Data that decodes to no bytes is refused once a document is chosen.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        id = save("empty.bin", "");
        shadowOf(activity).receiveResult(dialog().intent, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("Не удалось сохранить файл", error(reply(id)));
        assertEquals(0, written.size());
    }

    @Test
    public void rejectsBadNamesAndData() throws Exception {
        for (String name : new String[] {"", "a".repeat(181), "a/b", "a\\b", "a\u0001b"})
            assertEquals(name, "Некорректный файл", error(reply(save(name, "AA=="))));
        assertEquals("Некорректный файл", error(reply(save("a.bin", null))));
        assertEquals("Некорректный файл", error(reply(save("a.bin", "A".repeat((10 * 1024 * 1024 + 2) / 3 * 4 + 1)))));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
