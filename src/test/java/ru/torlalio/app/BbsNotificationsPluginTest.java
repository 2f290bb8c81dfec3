package ru.torlalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNotificationManager;

public class BbsNotificationsPluginTest extends PageTest {
    private NotificationManager manager() {
        return activity.getSystemService(NotificationManager.class);
    }

    private void optIn(boolean enabled) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.getSharedPreferences("torlalio_notifications", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).commit();
    }

    private JSONObject plugin(String method, String options) throws Exception {
        return data(call("BbsNotifications", method, options));
    }

    private String status() throws Exception {
        JSONObject status = plugin("getStatus", "{}");
        return status.getString("permission") + "/" + status.getBoolean("enabled") + "/" + status.getBoolean("pushReady") + "/" + status.getString("reason");
    }

    @Test
    public void statusFollowsPermissionSwitchChannelAndOptIn() throws Exception {
        JSONObject status = plugin("getStatus", "{}");
        assertFalse(status.getBoolean("configured"));
        assertFalse(status.getBoolean("supported"));
        assertEquals("prompt/false/false/permission-required", status());
        optIn(false);
        assertEquals("granted/false/false/not-enabled", status());
        optIn(true);
        assertEquals("granted/true/false/not-configured", status());
        shadowOf(manager()).setNotificationsEnabled(false);
        assertEquals("denied/false/false/permission-required", status());
        // The user blocked the message channel.
        ShadowNotificationManager.reset();
        manager().createNotificationChannel(new NotificationChannel(BbsNotificationsPlugin.CHANNEL_ID, "x", NotificationManager.IMPORTANCE_NONE));
        assertEquals("denied/false/false/permission-required", status());
    }

    @Test
    public void requestPermissionPromptsAndTheOptInFollowsTheAnswer() throws Exception {
        for (int answer : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
            String id = post("BbsNotifications", "requestPermission", "{}");
            PermissionsRequest asked = await(() -> shadowOf(activity).getLastRequestedPermission() == before ? null : shadowOf(activity).getLastRequestedPermission());
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
            if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {answer});
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, data(reply(id)).getBoolean("enabled"));
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, BbsNotificationsPlugin.isOptedIn(activity));
            if (answer == PackageManager.PERMISSION_DENIED) break;
            // Granted already: answered at once, without a prompt.
            assertTrue(plugin("requestPermission", "{}").getBoolean("enabled"));
            assertEquals(asked, shadowOf(activity).getLastRequestedPermission());
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Test
    public void notifyMessagePostsTheMessageNotificationWhenAllowed() throws Exception {
        assertFalse(plugin("notifyMessage", "{}").getBoolean("displayed"));
        optIn(true);
        assertTrue(plugin("notifyMessage", "{}").getBoolean("displayed"));
        Notification notification = shadowOf(manager()).getNotification(1);
        assertEquals(BbsNotificationsPlugin.CHANNEL_ID, notification.getChannelId());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(Notification.VISIBILITY_PRIVATE, notification.visibility);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("torlalio_notification", false));

        manager().cancelAll();
        shadowOf(manager()).setNotificationsEnabled(false);
        assertFalse(plugin("notifyMessage", "{}").getBoolean("displayed"));
        assertEquals(0, shadowOf(manager()).size());
    }

    @Test
    public void getTokenRejectsWithTheStatusReasonAndUnregisterOptsOut() throws Exception {
        JSONObject reply = call("BbsNotifications", "getToken", "{}");
        assertEquals("permission-required", reply.getJSONObject("error").getString("code"));
        optIn(true);
        reply = call("BbsNotifications", "getToken", "{}");
        assertEquals("Уведомления Buki.Chat недоступны или не включены", error(reply));
        assertEquals("not-configured", reply.getJSONObject("error").getString("code"));

        BbsNotificationsPlugin.showMessageNotification(activity);
        assertEquals("not-enabled", plugin("unregister", "{}").getString("reason"));
        assertFalse(BbsNotificationsPlugin.isOptedIn(activity));
        assertEquals(0, shadowOf(manager()).size());
    }

    @Test
    public void setProtectionStoresThePreferenceAndSetsTheWindowFlag() throws Exception {
        for (boolean enabled : new boolean[] {true, false}) {
            plugin("setProtection", "{\"enabled\":" + enabled + "}");
            assertEquals(enabled, MainActivityTest.secure(activity));
            assertEquals(enabled, activity.getSharedPreferences("torlalio_privacy", Context.MODE_PRIVATE).getBoolean("enabled", !enabled));
        }
    }

    /** Starts the app where an older version left the given channel, and returns the new message channel. */
    private NotificationChannel upgradeFrom(String oldId, Uri sound) throws Exception {
        close();
        ShadowNotificationManager.reset();
        NotificationChannel old = new NotificationChannel(oldId, "old", NotificationManager.IMPORTANCE_LOW);
        old.setShowBadge(false);
        old.enableLights(true);
        old.setLightColor(Color.RED);
        old.setVibrationPattern(new long[] {0, 100});
        old.setSound(sound, null);
        manager().createNotificationChannel(old);
        launch();
        NotificationChannel channel = manager().getNotificationChannel(BbsNotificationsPlugin.CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertFalse(channel.canShowBadge());
        assertTrue(channel.shouldShowLights());
        assertEquals(Color.RED, channel.getLightColor());
        assertTrue(channel.shouldVibrate());
        return channel;
    }

    @Test
    public void theMessageChannelCarriesOverTheOldChannelsSettings() throws Exception {
        Uri bell = Uri.parse("android.resource://ru.torlalio.app/" + R.raw.message_bell);
        assertEquals(bell, manager().getNotificationChannel(BbsNotificationsPlugin.CHANNEL_ID).getSound());
        Uri picked = Uri.parse("content://media/external/audio/media/7");
        assertEquals(picked, upgradeFrom("torlalio_messages_v3", picked).getSound());
        // A bundled sound of the old channel is not kept.
        assertEquals(bell, upgradeFrom("torlalio_messages_v2", Uri.parse("android.resource://ru.torlalio.app/" + R.raw.bnet_in_01)).getSound());
    }

    private String listen(String event) throws Exception {
        String id = post("BbsNotifications", "addListener", "{\"eventName\":\"" + event + "\"}");
        // Calls run in turn on the plugins' thread: once this answers, the listener is there.
        call("BbsNotifications", "getStatus", "{}");
        return id;
    }

    @Test
    public void eventsReachThePage() throws Exception {
        // A tap on the notification before the page listens is kept for it.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("torlalio_notification", true));
        assertEquals(1, replies(listen("notificationOpened")).size());

        String resume = listen("resume");
        optIn(true);
        BbsNotificationsPlugin.showMessageNotification(activity);
        controller.pause().resume();
        assertEquals(1, replies(resume).size());
        assertEquals(0, shadowOf(manager()).size());
    }

    @Test
    public void messagingServiceForwardsTokensAndMessagesOfOptedInUsers() throws Exception {
        String registration = listen("registration");
        String received = listen("messageReceived");
        BbsMessagingService service = Robolectric.buildService(BbsMessagingService.class).create().get();
        RemoteMessage message = new RemoteMessage.Builder("app@fcm.googleapis.com").addData("type", "torlalio-message").build();
        service.onNewToken("token-1");
        service.onMessageReceived(message);
        optIn(true);
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("type", "other").build());
        assertEquals(0, replies(registration).size() + replies(received).size() + shadowOf(manager()).size());

        service.onNewToken("token-2");
        assertEquals("token-2", replies(registration).get(0).getJSONObject("data").getString("token"));
        service.onMessageReceived(message);
        assertEquals(1, replies(received).size());
        assertEquals(0, shadowOf(manager()).size());
        controller.pause();
        service.onMessageReceived(message);
        assertEquals(1, replies(received).size());
        assertEquals(1, shadowOf(manager()).size());
    }
}
