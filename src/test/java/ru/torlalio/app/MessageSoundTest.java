package ru.torlalio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@Config(shadows = ShadowWavMetadataRetriever.class)
public class MessageSoundTest extends PageTest {
    /** The device's document provider: gives the picked document's type (its bytes are a registered stream). */
    public static class Documents extends ContentProvider {
        static String type;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return type; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static final Uri PICKED = Uri.parse("content://test.documents/audio/1");
    private static final Uri BELL = Uri.parse("android.resource://ru.torlalio.app/" + R.raw.message_bell);

    /** An 8 kHz, 8-bit mono PCM WAV of the given length. */
    private static byte[] wav(int millis) {
        int size = millis * 8;
        ByteBuffer out = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(size);
        for (int i = 0; i < size; i++) out.put((byte) (128 + 60 * Math.sin(i / 4.0)));
        return out.array();
    }

    /** chooseSound as the page calls it; the user picks content of the given type, or cancels (null). */
    private JSONObject choose(String type, byte[] content) throws Exception {
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        Documents.type = type;
        if (content != null) shadowOf(activity.getContentResolver()).registerInputStream(PICKED, new ByteArrayInputStream(content));
        String id = post("BbsNotifications", "chooseSound", "{}");
        Intent picker = await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        shadowOf(activity).receiveResult(picker, content == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(PICKED));
        return reply(id);
    }

    private File sounds() {
        return new File(activity.getFilesDir(), "sounds");
    }

    private JSONObject sound(String method, String choice) throws Exception {
        return call("BbsNotifications", method, "{\"choice\":\"" + choice + "\"}");
    }

    @Test
    public void setSoundStoresTheChoiceAndMakesItsChannel() throws Exception {
        assertEquals("default", data(sound("getSound", null)).getString("choice"));
        assertEquals("Без звука", data(sound("setSound", "silent")).getString("name"));
        assertEquals("silent", data(sound("getSound", null)).getString("choice"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNull(manager.getNotificationChannel("torlalio_sound_silent").getSound());
        assertEquals("Сначала выберите аудиофайл", error(sound("setSound", "custom")));
        assertEquals("Неизвестный звук", error(sound("setSound", "loud")));
        assertEquals("Buki.Chat", data(sound("setSound", "default")).getString("name"));
        assertEquals(BELL, manager.getNotificationChannel("torlalio_messages_v4").getSound());
    }

    @Test
    public void chooseSoundImportsThePickedAudioUnderItsHash() throws Exception {
        byte[] audio = wav(1000);
        assertEquals("custom", data(choose("audio/wav", audio)).getString("choice"));
        String hash = sha256(audio);
        assertArrayEquals(audio, Files.readAllBytes(new File(sounds(), hash + ".audio").toPath()));
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("torlalio_sound_" + hash));
        // The same content again uses the one file; a cancelled picker changes nothing.
        data(choose("audio/x-wav", audio));
        assertEquals("custom", data(choose("audio/wav", null)).getString("choice"));
        assertEquals(1, sounds().list().length);
    }

    @Test
    public void chooseSoundRejectsWhatIsNotAShortAudioFile() throws Exception {
        assertEquals("Выберите аудиофайл", error(choose("text/plain", wav(1000))));
        assertEquals("Размер звука — не более 2 МБ", error(choose("audio/wav", new byte[2 * 1024 * 1024 + 1])));
        assertEquals("Звук — не более 30 секунд", error(choose("audio/wav", wav(30_001))));
        error(choose("audio/mpeg", new byte[1000]));
        assertEquals(0, sounds().list().length);
        assertEquals("default", data(sound("getSound", null)).getString("choice"));
    }

    @Test
    public void playSoundPlaysTheChosenSound() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, BELL), new ShadowMediaPlayer.MediaInfo(600, 0));
        data(sound("playSound", null));
        assertEquals(DataSource.toDataSource(activity, BELL), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        choose("audio/wav", wav(500));
        File imported = sounds().listFiles()[0];
        Uri shared = Uri.parse("content://ru.torlalio.app.fileprovider/sounds/" + imported.getName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, shared), new ShadowMediaPlayer.MediaInfo(500, 0));
        data(sound("playSound", null));
        assertEquals(DataSource.toDataSource(activity, shared), players.get(1).getDataSource());
        // The custom file is gone: the bell plays.
        assertTrue(imported.delete());
        data(sound("playSound", null));
        assertEquals(DataSource.toDataSource(activity, BELL), players.get(2).getDataSource());

        sound("setSound", "silent");
        data(sound("playSound", null));
        assertEquals(3, players.size());
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, BELL), new java.io.IOException("no codec"));
        sound("setSound", "default");
        assertEquals("Не удалось воспроизвести звук", error(sound("playSound", null)));
    }
}
