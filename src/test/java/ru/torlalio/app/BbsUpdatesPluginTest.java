package ru.torlalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class BbsUpdatesPluginTest extends PageTest {
    private static final byte[] APK = "an update's bytes".getBytes(StandardCharsets.UTF_8);
    private static Path served;
    private static Process server;

    /** Starts the stand-in update server (stubs/) on this machine, where the build's hosts file points updates.example. */
    @BeforeClass
    public static void serve() throws Exception {
        served = Files.createTempDirectory("updates");
        Files.createDirectories(served.resolve("downloads"));
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", served.toString(),
                System.getProperty("javax.net.ssl.trustStore"), "changeit").inheritIO().start();
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                if (!server.isAlive() || System.currentTimeMillis() > deadline) throw new AssertionError("no update server", notYet);
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServing() {
        server.destroy();
    }

    private static JSONObject manifest(String version, long versionCode) throws Exception {
        Files.write(served.resolve("downloads/Messenger-Android-v" + version + ".apk"), APK);
        return new JSONObject().put("schema", 1).put("version", version).put("android", new JSONObject()
                .put("url", "https://updates.example/downloads/Messenger-Android-v" + version + ".apk")
                .put("sha256", sha256(APK)).put("size", APK.length).put("versionCode", versionCode));
    }

    /** The manifest of 1.3.14 with one field changed or added. */
    private static JSONObject with(String key, Object value) throws Exception {
        JSONObject manifest = manifest("1.3.14", 57);
        (manifest.getJSONObject("android").has(key) ? manifest.getJSONObject("android") : manifest).put(key, value);
        return manifest;
    }

    private static void publish(JSONObject manifest) throws Exception {
        Files.write(served.resolve("downloads/latest.json"), manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String state(String method) throws Exception {
        JSONObject reply = call("BbsUpdates", method, "{}");
        return reply.getBoolean("success") ? data(reply).getString("state") + " " + data(reply).getString("version") : error(reply);
    }

    private static SigningInfo signedBy(String certificate) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(certificate)});
        return info;
    }

    /** The device's parts: the permission, the installed app's signer and what the APK parser reads. */
    private PackageInfo archive() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("ru.torlalio.app").signingInfo = signedBy("0a0b");
        PackageInfo update = new PackageInfo();
        update.packageName = "ru.torlalio.app";
        update.versionName = "1.3.14";
        update.setLongVersionCode(57);
        update.signingInfo = signedBy("0a0b");
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(download().getAbsolutePath(), update);
        return update;
    }

    private File download() {
        return new File(activity.getCacheDir(), "updates/torlalio-update.apk");
    }

    @Test
    public void checkComparesTheServedVersionCodeWithTheBuild() throws Exception {
        publish(manifest("1.3.14", 57));
        assertEquals("available 1.3.14", state("check"));
        assertEquals("available 1.3.14", state("getStatus"));
        publish(manifest("1.3.13a", 56));
        String first = post("BbsUpdates", "check", "{}");
        // A check while one runs answers the current status.
        assertEquals("checking", data(call("BbsUpdates", "check", "{}")).getString("state"));
        assertEquals("current", data(reply(first)).getString("state"));
    }

    @Test
    public void checkReportsAnErrorForAManifestThatBreaksARuleOrNoAnswer() throws Exception {
        for (JSONObject manifest : new JSONObject[] {with("schema", 2), with("version", "1.3"), with("sha256", "A".repeat(64)),
                with("url", "https://updates.example/downloads/a.apk"), with("size", 0), with("size", 200L * 1024 * 1024 + 1),
                with("pad", "x".repeat(64 * 1024))}) {
            publish(manifest);
            assertEquals(manifest.toString(), "error 1.3.13a", state("check"));
        }
        Files.delete(served.resolve("downloads/latest.json"));
        assertEquals("error 1.3.13a", state("check"));
    }

    @Test
    public void installAsksForTheUnknownAppsPermissionFirst() throws Exception {
        publish(manifest("1.3.14", 57));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("permission 1.3.13a", state("install"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:ru.torlalio.app"), settings.getData());
    }

    @Test
    public void installOpensTheSystemInstallerForAVerifiedUpdate() throws Exception {
        archive();
        publish(manifest("1.3.13a", 56));
        assertEquals("current 1.3.13a", state("install"));
        publish(manifest("1.3.14", 57));
        assertEquals("available 1.3.13a", state("install"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://ru.torlalio.app.fileprovider/updates/torlalio-update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installRejectsADownloadOrPackageThatDoesNotMatch() throws Exception {
        PackageInfo update = archive();
        publish(with("size", APK.length - 1));
        assertEquals("Неверный размер обновления", state("install"));
        publish(with("sha256", "0".repeat(64)));
        assertEquals("Обновление повреждено", state("install"));
        assertFalse(download().exists());

        publish(manifest("1.3.14", 57));
        update.signingInfo = signedBy("0c0d");
        assertEquals("Версия или подпись обновления не совпадает", state("install"));
        update.packageName = "ru.torlalio.other";
        assertEquals("Неверный пакет приложения", state("install"));
        assertFalse(download().exists());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
