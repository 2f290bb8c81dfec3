/*
 * Saves Base64 data from the web layer into a document the user picks. save checks the name and
 * data, sets busy and launches the system create-document dialog. The "saved" callback then clears
 * busy, decodes the data again from the same call and writes it to the chosen URI. The busy flag
 * allows only one dialog at a time.
 */
package ru.torlalio.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

/**
 * Сохранение файла пользователем через системный диалог создания документа.
 * Тип создаваемого документа всегда application/octet-stream.
 */
@CapacitorPlugin(name = "BbsFiles")
public class BbsFilesPlugin extends Plugin {
    /**
     * 10 * 1024 * 1024 = 10485760 bytes.
     */
    private static final int MAX_FILE_BYTES = 10 * 1024 * 1024;
    /**
     * Set just before the dialog launches, and cleared when the launch fails or when the callback
     * runs.
     */
    private boolean busy;

    @PluginMethod
    public void save(PluginCall call) {
        String name = call.getString("name");
        String data = call.getString("data");
        if (busy) {
            call.reject("Окно сохранения уже открыто");
            return;
        }
        // Предел длины Base64-строки для MAX_FILE_BYTES байт
        if (name == null || name.isEmpty() || name.length() > 180
                || name.matches(".*[\\\\/\\x00-\\x1f].*")
                || data == null || data.length() > (MAX_FILE_BYTES + 2) / 3 * 4) {
            // Names with slashes, backslashes or control characters are rejected here. Data longer
            // than (10485760 + 2) / 3 * 4 = 13981016 characters is also rejected.
            call.reject("Некорректный файл");
            return;
        }
        // Only input that passes these checks locks the plugin.
        busy = true;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_TITLE, name);
        try {
            // "saved" must match the name of the @ActivityCallback method.
            startActivityForResult(call, intent, "saved");
        } catch (Exception error) {
            // Unlock here, or every later save would be refused.
            busy = false;
            call.reject("Не удалось открыть сохранение файла", error);
        }
    }

    @ActivityCallback
    private void saved(PluginCall call, ActivityResult result) {
        // Clear busy before the null check, so that a missing call cannot leave the plugin locked.
        busy = false;
        if (call == null) return;
        // Dismissing the dialog resolves with canceled true rather than rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null
                || result.getData().getData() == null) {
            JSObject response = new JSObject();
            response.put("canceled", true);
            call.resolve(response);
            return;
        }
        try {
            byte[] bytes = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
            // Decoding may produce fewer bytes than there are characters, so the size is checked
            // again on the bytes.
            if (bytes.length < 1 || bytes.length > MAX_FILE_BYTES)
                throw new IllegalArgumentException("Недопустимый размер файла");
            // Mode "wt" truncates the existing content. try-with-resources closes the stream even
            // if the write fails.
            try (OutputStream output = getContext().getContentResolver()
                    .openOutputStream(result.getData().getData(), "wt")) {
                if (output == null) throw new IllegalStateException("Файл недоступен");
                output.write(bytes);
            }
            JSObject response = new JSObject();
            response.put("canceled", false);
            call.resolve(response);
        } catch (Exception error) {
            call.reject("Не удалось сохранить файл", error);
        }
    }
}
