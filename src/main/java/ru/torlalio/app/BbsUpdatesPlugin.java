/*
 * Lets the web layer check a fixed update host for a newer Android build, then download it and
 * hand it to the system installer. Both check and install fetch and validate a JSON manifest
 * through manifest(), which opens its request through connection(). install then streams the APK
 * into the cache while hashing it and checks the size and SHA-256 against the manifest. It also
 * compares the package name, version and signing certificates with the installed app before
 * launching the installer. The two calls share the busy flag, so only one runs at a time, and they
 * report progress through state and latestVersion, which status() returns.
 */
package ru.torlalio.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@CapacitorPlugin(name = "BbsUpdates")
public class BbsUpdatesPlugin extends Plugin {
  /**
   * Base for the manifest URL and for the exact APK URL the manifest must name; connection()
   * repeats the host as a literal, so both have to change together.
   */
  private static final String ORIGIN = "https://updates.example";
  /**
   * 64 KiB, i.e. 65,536 bytes; manifest() stops reading as soon as the buffered body would pass
   * this.
   */
  private static final int MAX_MANIFEST_BYTES = 64 * 1024;
  /**
   * Upper bound for the manifest's size field: 200 MiB, i.e. 209,715,200 bytes.
   */
  private static final long MAX_APK_BYTES = 200L * 1024L * 1024L;
  /**
   * Set by compareAndSet at the start of check and install and cleared when they finish, so a call
   * made meanwhile just gets the current status back.
   */
  private final AtomicBoolean busy = new AtomicBoolean(false);
  /**
   * Worker threads write it while status() reads it from plugin calls, so it is volatile. Values
   * used: idle, checking, available, current, error, permission, downloading.
   */
  private volatile String state = "idle";
  /**
   * Starts as the installed version name; check replaces it with the manifest version only when an
   * update is available.
   */
  private volatile String latestVersion = BuildConfig.VERSION_NAME;

  private JSObject status() {
    JSObject out = new JSObject();
    out.put("state", state);
    out.put("version", latestVersion);
    return out;
  }

  /**
   * Reports the last known state without any network work.
   */
  @PluginMethod
  public void getStatus(PluginCall call) { call.resolve(status()); }

  // Only plain HTTPS to the update host on the default port, no redirects.
  private HttpsURLConnection connection(String value) throws Exception {
    // All URL checks happen before a connection is opened; getPort() is -1 only when no port is
    // written, so even an explicit :443 is rejected.
    URL url = new URL(value);
    if (!"https".equals(url.getProtocol()) || !"updates.example".equals(url.getHost()) || url.getPort() != -1 || url.getUserInfo() != null) throw new SecurityException("Недоверенный сервер обновлений");
    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
    // With redirects off, a 3xx reply fails the 200 check below instead of being followed to
    // another host.
    conn.setInstanceFollowRedirects(false);
    conn.setConnectTimeout(15_000);
    conn.setReadTimeout(30_000);
    // Identity encoding prevents transparent decompression, so the byte counts and hashes below
    // apply to the bytes the server sent.
    conn.setRequestProperty("Accept-Encoding", "identity");
    // getResponseCode sends the request; callers only ever receive a connection whose status was
    // 200.
    if (conn.getResponseCode() != 200) {
      conn.disconnect();
      throw new IllegalStateException("Сервер обновлений недоступен");
    }
    return conn;
  }

  private JSONObject manifest() throws Exception {
    HttpsURLConnection conn = connection(ORIGIN + "/downloads/latest.json");
    try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int count;
      while ((count = in.read(buffer)) != -1) {
        // The limit is checked before each write: with 4096-byte reads, the chunk that would take
        // the total past 65,536 aborts the read.
        if (out.size() + count > MAX_MANIFEST_BYTES) throw new SecurityException("Слишком большой ответ сервера");
        out.write(buffer, 0, count);
      }
      JSONObject data = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
      String version = data.getString("version");
      JSONObject android = data.getJSONObject("android");
      // Requires schema 1 and a version such as 1.3.13 or 1.3.13a (one to four digits per part,
      // optional trailing a). The APK URL must be exactly the origin plus the path built from that
      // version, sha256 must be 64 lowercase hex characters, size must be 1 to MAX_APK_BYTES, and
      // versionCode must be positive. Missing keys make the getters throw, which callers treat
      // like a failed check.
      if (data.getInt("schema") != 1 || !version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}a?") || !android.getString("url").equals(ORIGIN + "/downloads/Messenger-Android-v" + version + ".apk") || !android.getString("sha256").matches("[a-f0-9]{64}") || android.getLong("size") < 1 || android.getLong("size") > MAX_APK_BYTES || android.getLong("versionCode") < 1) throw new SecurityException("Некорректное описание обновления");
      return data;
    } finally { conn.disconnect(); }
  }

  @PluginMethod
  public void check(PluginCall call) {
    // A concurrent call is not queued; it resolves at once with the current status.
    if (!busy.compareAndSet(false, true)) { call.resolve(status()); return; }
    state = "checking";
    // busy is cleared in finally before resolving, so the web layer can call again as soon as it
    // gets the result.
    new Thread(() -> {
      try {
        JSONObject data = manifest();
        JSONObject android = data.getJSONObject("android");
        // Only versionCode decides: a manifest code of 57 against the built-in 56 is available,
        // while 56 is current.
        boolean available = android.getLong("versionCode") > BuildConfig.VERSION_CODE;
        latestVersion = available ? data.getString("version") : BuildConfig.VERSION_NAME;
        state = available ? "available" : "current";
      } catch (Exception error) { state = "error"; }
      finally { busy.set(false); call.resolve(status()); }
    }, "torlalio-update-check").start();
  }

  private Set<String> signatures(PackageInfo info) throws Exception {
    // On Android P and newer, signers come from signingInfo, matching the GET_SIGNING_CERTIFICATES
    // flag used in verifyPackage; older versions read the signatures array.
    Signature[] input = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.signingInfo.getApkContentsSigners() : info.signatures;
    if (input == null || input.length == 0) throw new SecurityException("Нет подписи пакета");
    Set<String> output = new HashSet<>();
    // Each certificate becomes a hex SHA-256, so the two sets compare by equals regardless of
    // order.
    for (Signature signature : input) output.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
    return output;
  }

  /**
   * value & 0xff turns a byte such as -1 into 255, printed as ff; two characters per byte give 64
   * for a SHA-256.
   */
  private static String hex(byte[] bytes) { StringBuilder out = new StringBuilder(); for (byte value : bytes) out.append(String.format("%02x", value & 0xff)); return out.toString(); }

  // The downloaded APK must be this package, newer than the installed one and signed by the same keys.
  private void verifyPackage(File file, JSONObject data) throws Exception {
    PackageManager manager = getContext().getPackageManager();
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo current = manager.getPackageInfo(getContext().getPackageName(), flags);
    PackageInfo update = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
    // getPackageArchiveInfo gives null for a file it cannot parse as an APK; the archive's
    // versionName must equal the manifest version exactly.
    if (update == null || !getContext().getPackageName().equals(update.packageName) || !data.getString("version").equals(update.versionName)) throw new SecurityException("Неверный пакет приложения");
    long updateCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? update.getLongVersionCode() : update.versionCode;
    long currentCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? current.getLongVersionCode() : current.versionCode;
    // The archive's versionCode must equal the manifest's and exceed the installed one, and its
    // signer set must equal the installed app's.
    if (updateCode != data.getJSONObject("android").getLong("versionCode") || updateCode <= currentCode || !signatures(current).equals(signatures(update))) throw new SecurityException("Версия или подпись обновления не совпадает");
  }

  @PluginMethod
  public void install(PluginCall call) {
    if (!busy.compareAndSet(false, true)) { call.resolve(status()); return; }
    // On Android O and newer, without install permission the user is sent to this app's settings
    // page; busy is released first so install can be called again after granting.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
      state = "permission";
      busy.set(false);
      getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName())));
      call.resolve(status());
      return;
    }
    state = "downloading";
    new Thread(() -> {
      File target = null;
      try {
        JSONObject data = manifest();
        JSONObject android = data.getJSONObject("android");
        // Checked again here because check may not have run; if the server lists 56 or lower,
        // nothing is downloaded.
        if (android.getLong("versionCode") <= BuildConfig.VERSION_CODE) { state = "current"; call.resolve(status()); return; }
        File dir = new File(getContext().getCacheDir(), "updates");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("Не удалось сохранить обновление");
        // A fixed name, so each download overwrites the previous file.
        target = new File(dir, "torlalio-update.apk");
        HttpsURLConnection conn = connection(android.getString("url"));
        try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(target)) {
          MessageDigest digest = MessageDigest.getInstance("SHA-256");
          byte[] buffer = new byte[32768];
          long total = 0;
          int count;
          while ((count = in.read(buffer)) != -1) {
            total += count;
            // Aborts as soon as the running total passes the declared size, before that chunk is
            // written.
            if (total > android.getLong("size")) throw new SecurityException("Неверный размер обновления");
            out.write(buffer, 0, count);
            digest.update(buffer, 0, count);
          }
          // After the stream ends, the byte count must equal the declared size and the hash must
          // match.
          if (total != android.getLong("size") || !hex(digest.digest()).equals(android.getString("sha256"))) throw new SecurityException("Обновление повреждено");
        } finally { conn.disconnect(); }
        verifyPackage(target, data);
        // The authority is the package name plus .fileprovider; the read grant lets the installer
        // open the content URI.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", target);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // startActivity runs on the UI thread; state returns to available because the update is
        // only applied once the user confirms in the installer.
        getActivity().runOnUiThread(() -> {
          try { getActivity().startActivity(intent); state = "available"; call.resolve(status()); }
          catch (Exception error) { state = "error"; call.reject("Не удалось открыть системную установку"); }
        });
      } catch (Exception error) {
        // Any failure removes the partial or rejected APK.
        if (target != null) target.delete();
        state = "error";
        call.reject(error.getMessage() == null ? "Обновление не установлено" : error.getMessage());
      } finally { busy.set(false); }
    }, "torlalio-update-download").start();
  }
}
