/*
 * Keeps the user's message-sound choice ("default", "silent" or "custom") in private preferences
 * and turns it into a notification channel id, a playable Uri and a display label. importSound
 * copies a picked audio file into app storage, checks its size and length, names it by its SHA-256
 * hash and switches the choice to custom. select switches between the three choices afterwards.
 * play previews the current sound through one shared MediaPlayer, releasing any earlier one first.
 */
package ru.torlalio.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

final class MessageSound {
    /**
     * At most one preview player is held here; play and its completion listener both change it
     * under the class lock.
     */
    private static MediaPlayer player;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("torlalio_sound", Context.MODE_PRIVATE);
    }

    static String choice(Context context) {
        return prefs(context).getString("choice", "default");
    }

    static String name(Context context) {
        if ("custom".equals(choice(context))) return "Мой аудиофайл";
        if ("silent".equals(choice(context))) return "Без звука";
        return "Buki.Chat";
    }

    static String channel(Context context) {
        if ("default".equals(choice(context))) return BbsNotificationsPlugin.CHANNEL_ID;
        // A custom sound gets one channel id per file hash, so importing a different file gives a
        // new channel; Android fixes a channel's sound once the channel exists. For example,
        // silent gives "torlalio_sound_silent", and a missing hash gives "torlalio_sound_default".
        return "torlalio_sound_" + ("silent".equals(choice(context)) ? "silent" : prefs(context).getString("hash", "default"));
    }

    static Uri uri(Context context) {
        if ("silent".equals(choice(context))) return null;
        if ("custom".equals(choice(context))) {
            String path = prefs(context).getString("path", "");
            // If the stored custom file is gone, this falls through to the bundled bell, so a
            // custom choice still sounds.
            if (!path.isEmpty() && new File(path).isFile()) {
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
                // Let the system read the file when it plays the notification sound.
                context.grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.grantUriPermission("android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                return uri;
            }
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.message_bell);
    }

    static void select(Context context, String choice) {
        if (!"default".equals(choice) && !"silent".equals(choice) && !"custom".equals(choice))
            throw new IllegalArgumentException("Неизвестный звук");
        // An empty stored path becomes File(""), which is not a file, so custom is refused until
        // an import has succeeded.
        if ("custom".equals(choice) && !new File(prefs(context).getString("path", "")).isFile())
            throw new IllegalArgumentException("Сначала выберите аудиофайл");
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception for the caller.
        if (!prefs(context).edit().putString("choice", choice).commit())
            throw new IllegalStateException("Не удалось сохранить звук");
    }

    static void importSound(Context context, Uri uri) throws Exception {
        String type = context.getContentResolver().getType(uri);
        if (type == null || !type.startsWith("audio/")) throw new IllegalArgumentException("Выберите аудиофайл");
        File dir = new File(context.getFilesDir(), "sounds");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("Не удалось сохранить звук");
        // The temp file sits in the same directory as the final file, so the later renameTo stays
        // on one filesystem.
        File temp = File.createTempFile("import-", ".audio", dir);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = context.getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(temp)) {
                if (in == null) throw new IllegalArgumentException("Файл недоступен");
                byte[] buffer = new byte[8192];
                int read, total = 0;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // The limit is checked before writing, so at most 2,097,152 bytes reach disk;
                    // a 2,097,153-byte file fails on the chunk that crosses the limit.
                    if (total > 2 * 1024 * 1024) throw new IllegalArgumentException("Размер звука — не более 2 МБ");
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
            }
            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            try {
                metadata.setDataSource(temp.getAbsolutePath());
                // The duration is in milliseconds, so 30_000 is 30 seconds; missing metadata makes
                // parseLong throw, which also rejects the file.
                long duration = Long.parseLong(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                if (duration <= 0 || duration > 30_000) throw new IllegalArgumentException("Звук — не более 30 секунд");
            } finally {
                metadata.release();
            }
            StringBuilder name = new StringBuilder();
            // The 32 digest bytes become 64 lowercase hex characters, so identical content always
            // maps to the same file name.
            for (byte b : digest.digest()) name.append(String.format("%02x", b & 0xff));
            File output = new File(dir, name + ".audio");
            // If the same content was imported before, the existing file is reused and the temp
            // copy is removed in finally.
            if (!output.exists() && !temp.renameTo(output)) throw new IllegalStateException("Не удалось сохранить звук");
            if (!prefs(context).edit().putString("path", output.getAbsolutePath()).putString("hash", name.toString()).putString("choice", "custom").commit())
                throw new IllegalStateException("Не удалось сохранить звук");
        } finally {
            temp.delete();
        }
    }

    synchronized static void play(Context context) throws Exception {
        if (player != null) {
            player.release();
            player = null;
        }
        Uri uri = uri(context);
        if (uri == null) return;
        MediaPlayer next = new MediaPlayer();
        // The field is set before preparing, so a later call can release this player even while it
        // is still playing.
        player = next;
        try {
            next.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            next.setDataSource(context, uri);
            // The field is cleared only if it still holds this player, because a newer play call
            // may already have replaced it.
            next.setOnCompletionListener(finished -> {
                synchronized (MessageSound.class) {
                    finished.release();
                    if (player == finished) player = null;
                }
            });
            next.prepare();
            next.start();
        } catch (Exception exception) {
            next.release();
            player = null;
            throw exception;
        }
    }
}
