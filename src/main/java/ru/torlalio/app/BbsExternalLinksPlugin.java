/*
 * Checks a URL string sent from the web layer and, if it passes, asks Android to open it in an
 * activity that accepts browsable links. The Capacitor call is resolved once the activity starts
 * and rejected otherwise.
 */
package ru.torlalio.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Открытие внешних http(s)-ссылок в браузере после проверки адреса:
 * только схемы http/https, обязательный хост, без данных пользователя в адресе.
 */
@CapacitorPlugin(name = "BbsExternalLinks")
public class BbsExternalLinksPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        // Over-long or missing input is rejected before any parsing.
        if (url == null || url.length() > 4096) {
            call.reject("Недопустимый адрес ссылки");
            return;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ((!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                || uri.getHost() == null
                || uri.getUserInfo() != null) {
            call.reject("Недопустимый адрес ссылки");
            return;
        }
        // CATEGORY_BROWSABLE limits the targets to activities that declare they can be opened from
        // links.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            getActivity().startActivity(intent);
            // Resolve only after startActivity returns without throwing.
            call.resolve();
        } catch (ActivityNotFoundException error) {
            call.reject("На устройстве не найден браузер", error);
        }
    }
}
