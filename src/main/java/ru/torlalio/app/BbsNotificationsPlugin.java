/*
 * Exposes notification controls to the web layer and decides when push registration and local
 * message alerts are allowed. A status object combines four inputs: a stored opt-in flag, the
 * POST_NOTIFICATIONS grant, the app and channel notification switches, and Play services plus
 * build configuration. That status gates the Firebase token calls and local notifications. A
 * static weak reference to the loaded instance lets static entry points forward token refreshes
 * and foreground messages as listener events. Lifecycle hooks keep a foreground flag that
 * notifyForeground reports.
 */
package ru.torlalio.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;

/**
 * The alias "notifications" is the key that getPermissionState and requestPermissionForAlias use
 * to reach POST_NOTIFICATIONS.
 */
@CapacitorPlugin(name = "BbsNotifications", permissions = {@Permission(alias = "notifications", strings = {"android.permission.POST_NOTIFICATIONS"})})
public class BbsNotificationsPlugin extends Plugin {
    private static final String PREFERENCES = "torlalio_notifications";
    // Settings migration in createChannel only runs when MessageSound.channel returns this id.
    static final String CHANNEL_ID = "torlalio_messages_v4";
    // Held weakly so static callbacks do not keep a destroyed plugin alive, and volatile so the
    // reference written in load is visible to callbacks on other threads.
    private static volatile WeakReference<BbsNotificationsPlugin> active = new WeakReference<>(null);
    // Written by the resume and pause hooks and read by notifyForeground, which may run on another
    // thread.
    private volatile boolean foreground;
    // Bumped on every consent change so pending token requests can detect a revoked opt-in.
    private volatile int consentGeneration;
    @Override
    public void load() { active = new WeakReference<>(this); createChannel(getContext()); }

    // Defaults to false when the flag was never written. It is static so code without a plugin
    // instance can check consent.
    static boolean isOptedIn(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean("enabled", false);
    }

    private void setOptedIn(boolean enabled) {
        // The counter changes even when the stored value does not. For example, a getToken started
        // at generation 3 sees 4 after unregister and rejects, even if the user opted in again
        // meanwhile.
        consentGeneration++;
        getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).apply();
    }

    // Does nothing below API 26, where channels do not exist. The channel id and label come from
    // MessageSound, so they follow the current sound choice.
    static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(MessageSound.channel(context),
                    "Сообщения Buki.Chat · " + MessageSound.name(context), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Уведомления о новых сообщениях без текста переписки");
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            channel.setSound(soundUri(context), attributes);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // On first creation of the current channel, carry over user settings from an older channel version.
            if (CHANNEL_ID.equals(channel.getId()) && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel previous = manager.getNotificationChannel("torlalio_messages_v3");
                if (previous == null) previous = manager.getNotificationChannel("torlalio_messages_v2");
                if (previous != null) {
                    channel.setImportance(previous.getImportance());
                    channel.setShowBadge(previous.canShowBadge());
                    channel.enableLights(previous.shouldShowLights());
                    channel.setLightColor(previous.getLightColor());
                    channel.setVibrationPattern(previous.getVibrationPattern());
                    channel.enableVibration(previous.shouldVibrate());
                    // Resource URIs for the two bundled sounds, built from the package name and
                    // resource ids so they can be compared with the old channel's sound.
                    Uri defaultSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.bnet_in_01);
                    Uri customSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.incoming);
                    Uri previousSound = previous.getSound();
                    // Keep the old sound only if the user had picked something other than the bundled sounds.
                    if (previousSound == null || (!defaultSound.equals(previousSound) && !customSound.equals(previousSound)))
                        channel.setSound(previousSound, previous.getAudioAttributes());
                }
            }
            // For an id that already exists, Android keeps the user's settings such as sound and
            // vibration, and only updates the name and description.
            manager.createNotificationChannel(channel);
        }
    }

    private static Uri soundUri(Context context) {
        return MessageSound.uri(context);
    }

    // Returns false at the first gate that fails: opt-in, the runtime permission on API 33+, then
    // the app-level switch. It returns true only after posting.
    static boolean showMessageNotification(Context context) {
        if (!isOptedIn(context)) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return false;
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        createChannel(context);
        // With an existing activity, CLEAR_TOP with SINGLE_TOP delivers this intent to
        // onNewIntent, where handleOnNewIntent checks the extra.
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("torlalio_notification", true);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. UPDATE_CURRENT replaces the
        // extras of an existing matching PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MessageSound.channel(context))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Buki.Chat")
                .setContentText("Новое сообщение Buki.Chat")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(soundUri(context));
        // The fixed id 1 makes each new message replace the previous notification instead of
        // stacking.
        NotificationManagerCompat.from(context).notify(1, builder.build());
        return true;
    }

    private boolean configured() {
        return BuildConfig.BBS_PUSH_CONFIGURED;
    }

    private boolean supported() {
        return GoogleApiAvailabilityLight.getInstance()
                .isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
    }

    // Checks in order the runtime grant on API 33+, then the app-level switch, then the channel
    // importance. For example, with the permission granted but the channel blocked, the result is
    // "denied". A channel that does not exist yet does not block.
    private String permission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionState state = getPermissionState("notifications");
            if (state != PermissionState.GRANTED)
                return state == PermissionState.DENIED ? "denied" : "prompt";
        }
        if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled())
            return "denied";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = getContext().getSystemService(NotificationManager.class)
                    .getNotificationChannel(MessageSound.channel(getContext()));
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                return "denied";
        }
        return "granted";
    }

    // The reason code follows a set priority: permission, then opt-in, then configuration, then
    // Play services. For example, opted in, granted and configured without Play services gives
    // enabled true, pushReady false and reason "not-supported".
    private JSObject status() {
        boolean configured = configured();
        boolean supported = supported();
        String permission = permission();
        boolean optedIn = isOptedIn(getContext());
        boolean enabled = optedIn && "granted".equals(permission);
        JSObject result = new JSObject();
        result.put("configured", configured);
        result.put("supported", supported);
        result.put("permission", permission);
        result.put("enabled", enabled);
        result.put("pushReady", enabled && configured && supported);
        result.put("reason", !enabled
                ? (!"granted".equals(permission) ? "permission-required" : "not-enabled")
                : !configured ? "not-configured" : !supported ? "not-supported" : "ready");
        return result;
    }

    @PluginMethod public void getStatus(PluginCall call) { call.resolve(status()); }

    private JSObject soundStatus() {
        JSObject result = new JSObject();
        result.put("choice", MessageSound.choice(getContext()));
        result.put("name", MessageSound.name(getContext()));
        return result;
    }

    @PluginMethod public void getSound(PluginCall call) {
        call.resolve(soundStatus());
    }

    // A missing "enabled" counts as false. FLAG_SECURE blocks screenshots and hides the window in
    // recents. Window flags must change on the UI thread, so the call resolves only after the flag
    // is applied.
    @PluginMethod public void setProtection(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        getContext().getSharedPreferences("torlalio_privacy", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).apply();
        getActivity().runOnUiThread(() -> {
            if (enabled) getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            else getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            call.resolve();
        });
    }

    // The channel is rebuilt so the selected sound takes effect. Any exception from
    // MessageSound.select becomes a rejection carrying its message.
    @PluginMethod public void setSound(PluginCall call) {
        try {
            MessageSound.select(getContext(), call.getString("choice", "default"));
            createChannel(getContext());
            call.resolve(soundStatus());
        } catch (Exception exception) {
            call.reject(exception.getMessage());
        }
    }

    // Opens the system document picker limited to audio files; the result goes to soundSelected by
    // its name.
    @PluginMethod public void chooseSound(PluginCall call) {
        startActivityForResult(call, new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE), "soundSelected");
    }

    // A cancelled pick or a missing URI resolves with the unchanged sound status rather than
    // rejecting. The import runs on a worker thread because it reads from a content URI.
    @ActivityCallback private void soundSelected(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null
                || result.getData().getData() == null) {
            call.resolve(soundStatus());
            return;
        }
        new Thread(() -> {
            try {
                MessageSound.importSound(getContext(), result.getData().getData());
                createChannel(getContext());
                call.resolve(soundStatus());
            } catch (Exception exception) {
                // Falls back to a fixed message when the exception carries none.
                call.reject(exception.getMessage() == null ? "Не удалось прочитать звук" : exception.getMessage());
            }
        }, "torlalio-sound-import").start();
    }

    @PluginMethod public void playSound(PluginCall call) {
        try { MessageSound.play(getContext()); call.resolve(); }
        catch (Exception exception) { call.reject("Не удалось воспроизвести звук"); }
    }

    // Below API 33, or when the permission is already granted, no prompt is shown and the result
    // is computed directly.
    @PluginMethod public void requestPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationPermissionResult");
        } else notificationPermissionResult(call);
    }

    @PermissionCallback private void notificationPermissionResult(PluginCall call) {
        // Opt-in comes from the full permission check. A granted runtime permission with
        // notifications switched off, or with the channel blocked, therefore stores false.
        setOptedIn("granted".equals(permission()));
        call.resolve(status());
    }

    // When pushReady is false, rejects with the status reason as the error code. Otherwise it
    // enables auto-init so Firebase can issue a token.
    @PluginMethod public void getToken(PluginCall call) {
        JSObject status = status();
        if (!status.optBoolean("pushReady", false)) {
            call.reject("Уведомления Buki.Chat недоступны или не включены", status.optString("reason"));
            return;
        }
        int generation = consentGeneration;
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.setAutoInitEnabled(true);
        messaging.getToken().addOnCompleteListener(completed -> {
            // The listener runs later. If the generation changed or opt-in was cleared meanwhile,
            // it rejects even when Firebase succeeded.
            if (generation != consentGeneration || !isOptedIn(getContext())) {
                call.reject("Уведомления отключены", "not-enabled");
                return;
            }
            if (!completed.isSuccessful() || completed.getResult() == null) {
                call.reject("Не удалось зарегистрировать уведомления. Повторите позже.", "registration-failed");
                return;
            }
            JSObject result = new JSObject();
            result.put("token", completed.getResult());
            call.resolve(result);
        });
    }

    // Resolves with the status plus whether a notification was actually posted.
    @PluginMethod public void notifyMessage(PluginCall call) {
        JSObject result = status();
        result.put("displayed", showMessageNotification(getContext()));
        call.resolve(result);
    }

    // Opt-in is cleared first, so pending getToken listeners reject and tokenRefreshed stops
    // forwarding. Shown notifications are cancelled. Without push configuration, Firebase is never
    // touched.
    @PluginMethod public void unregister(PluginCall call) {
        setOptedIn(false);
        NotificationManagerCompat.from(getContext()).cancelAll();
        if (!configured()) {
            call.resolve(status());
            return;
        }
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.setAutoInitEnabled(false);
        // Resolves whether or not deletion succeeded, and tokenDeleted reports which.
        messaging.deleteToken().addOnCompleteListener(completed -> {
            JSObject result = status();
            result.put("tokenDeleted", completed.isSuccessful());
            call.resolve(result);
        });
    }

    // A refresh is dropped when no live instance exists or the user has not opted in.
    static void tokenRefreshed(String token) {
        BbsNotificationsPlugin plugin = active.get();
        if (plugin == null || !isOptedIn(plugin.getContext())) return;
        JSObject data = new JSObject();
        data.put("token", token);
        plugin.notifyListeners("registration", data);
    }

    // Returns true only while an instance is live and resumed. The event carries an empty payload.
    static boolean notifyForeground() {
        BbsNotificationsPlugin plugin = active.get();
        if (plugin == null || !plugin.foreground) return false;
        plugin.notifyListeners("messageReceived", new JSObject());
        return true;
    }

    @Override protected void handleOnResume() {
        foreground = true;
        // Shown notifications are cleared once the app is visible.
        NotificationManagerCompat.from(getContext()).cancelAll();
        notifyListeners("resume", new JSObject());
    }
    @Override protected void handleOnPause() { foreground = false; }

    @Override protected void handleOnNewIntent(Intent intent) {
        // Passing true retains the event until a listener is registered, so an open arriving
        // before the web layer subscribes is not lost.
        if (intent.getBooleanExtra("torlalio_notification", false))
            notifyListeners("notificationOpened", new JSObject(), true);
    }

    @Override protected void handleOnDestroy() {
        foreground = false;
        // Cleared only when the reference still points here, so an instance registered by a later
        // load keeps its place.
        if (active.get() == this) active = new WeakReference<>(null);
    }
}
