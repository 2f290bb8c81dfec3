package ru.torlalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class BbsFilesPluginTest extends PageTest {
    // The device's document provider: the document that the user chose in the dialog.
    private final Uri document = Uri.parse("content://documents/document/1");
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    private String save(String name, String data) throws Exception {
        return post("BbsFiles", "save", new JSONObject().put("name", name).putOpt("data", data).toString());
    }

    private Intent dialog() {
        return await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
    }

    private JSONObject choose(String callbackId, int result) {
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity).receiveResult(dialog(), result, new Intent().setData(document));
        return reply(callbackId);
    }

    @Test
    public void writesTheDecodedBytesToTheChosenDocument() throws Exception {
        String id = save("отчёт.txt", "aGVsbG8=");
        Intent intent = await(() -> shadowOf(activity).peekNextStartedActivityForResult()).intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.getAction());
        assertEquals("application/octet-stream", intent.getType());
        assertTrue(intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("отчёт.txt", intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(false, data(choose(id, Activity.RESULT_OK)).getBoolean("canceled"));
        assertEquals("hello", written.toString("UTF-8"));
    }

    @Test
    public void cancelResolvesCanceledAndASecondSaveWaitsForTheDialog() throws Exception {
        String id = save("a.bin", "AAE=");
        assertEquals("Окно сохранения уже открыто", error(call("BbsFiles", "save", "{\"name\":\"b\",\"data\":\"AA==\"}")));
        assertEquals(true, data(choose(id, Activity.RESULT_CANCELED)).getBoolean("canceled"));
        // Data that decodes to no bytes is refused once a document is chosen.
        assertEquals("Не удалось сохранить файл", error(choose(save("empty.bin", ""), Activity.RESULT_OK)));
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
