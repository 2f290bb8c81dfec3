package ru.torlalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.view.WindowManager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

public class BbsNotificationsPluginTest extends PageTest {
    private NotificationManager manager() {
        return activity.getSystemService(NotificationManager.class);
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void optIn() {
        grant();
        activity.getSharedPreferences("torlalio_notifications", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
    }

    private JSONObject data(String method, String options) throws Exception {
        JSONObject reply = call("BbsNotifications", method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    private String status() throws Exception {
        JSONObject status = data("getStatus", "{}");
        return status.getString("permission") + "/" + status.getBoolean("enabled") + "/" + status.getBoolean("pushReady") + "/" + status.getString("reason");
    }

    @Test
    public void statusFollowsPermissionSwitchChannelAndOptIn() throws Exception {
        JSONObject status = data("getStatus", "{}");
        assertFalse(status.getBoolean("configured"));
        assertFalse(status.getBoolean("supported"));
        assertEquals("prompt/false/false/permission-required", status());
        activity.getSharedPreferences("torlalio_notifications", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        assertEquals("prompt/false/false/permission-required", status());
        grant();
        assertEquals("granted/true/false/not-configured", status());
        activity.getSharedPreferences("torlalio_notifications", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
        assertEquals("granted/false/false/not-enabled", status());
        shadowOf(manager()).setNotificationsEnabled(false);
        assertEquals("denied/false/false/permission-required", status());
        // The user blocked the message channel.
        ShadowNotificationManager.reset();
        manager().createNotificationChannel(new NotificationChannel(BbsNotificationsPlugin.CHANNEL_ID, "x", NotificationManager.IMPORTANCE_NONE));
        assertEquals("denied", data("getStatus", "{}").getString("permission"));
    }

    @Test
    public void requestPermissionPromptsAndTheOptInFollowsTheAnswer() throws Exception {
        String id = post("BbsNotifications", "requestPermission", "{}");
        ShadowActivity.PermissionsRequest asked = await(() -> shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        grant();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(reply(id).getJSONObject("data").getBoolean("enabled"));
        assertTrue(BbsNotificationsPlugin.isOptedIn(activity));
        // Granted already: answered at once, without a prompt.
        assertTrue(data("requestPermission", "{}").getBoolean("enabled"));
        assertEquals(asked, shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        id = post("BbsNotifications", "requestPermission", "{}");
        ShadowActivity.PermissionsRequest again = await(() -> shadowOf(activity).getLastRequestedPermission() == asked ? null : shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(reply(id).getJSONObject("data").getBoolean("enabled"));
        assertFalse(BbsNotificationsPlugin.isOptedIn(activity));
    }

    @Test
    public void notifyMessagePostsTheMessageNotificationWhenAllowed() throws Exception {
        assertFalse(data("notifyMessage", "{}").getBoolean("displayed"));
        optIn();
        assertTrue(data("notifyMessage", "{}").getBoolean("displayed"));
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
        assertFalse(data("notifyMessage", "{}").getBoolean("displayed"));
        assertEquals(0, shadowOf(manager()).size());
    }

    @Test
    public void getTokenRejectsWithTheStatusReasonAndUnregisterOptsOut() throws Exception {
        JSONObject reply = call("BbsNotifications", "getToken", "{}");
        assertEquals("permission-required", reply.getJSONObject("error").getString("code"));
        optIn();
        reply = call("BbsNotifications", "getToken", "{}");
        assertEquals("Уведомления Buki.Chat недоступны или не включены", reply.getJSONObject("error").getString("message"));
        assertEquals("not-configured", reply.getJSONObject("error").getString("code"));

        BbsNotificationsPlugin.showMessageNotification(activity);
        JSONObject status = data("unregister", "{}");
        assertEquals("not-enabled", status.getString("reason"));
        assertFalse(BbsNotificationsPlugin.isOptedIn(activity));
        assertEquals(0, shadowOf(manager()).size());
    }

    @Test
    public void setProtectionStoresThePreferenceAndSetsTheWindowFlag() throws Exception {
        data("setProtection", "{\"enabled\":true}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(activity.getSharedPreferences("torlalio_privacy", Context.MODE_PRIVATE).getBoolean("enabled", false));
        data("setProtection", "{\"enabled\":false}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertFalse(activity.getSharedPreferences("torlalio_privacy", Context.MODE_PRIVATE).getBoolean("enabled", true));
    }

    private NotificationChannel startWith(String oldId, Uri sound) {
        close();
        // A device where the app's v4 channel was never made.
        ShadowNotificationManager.reset();
        NotificationChannel old = new NotificationChannel(oldId, "old", NotificationManager.IMPORTANCE_LOW);
        old.setShowBadge(false);
        old.enableLights(true);
        old.setLightColor(Color.RED);
        old.setVibrationPattern(new long[] {0, 100});
        old.setSound(sound, null);
        manager().createNotificationChannel(old);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        NotificationChannel channel = manager().getNotificationChannel(BbsNotificationsPlugin.CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertFalse(channel.canShowBadge());
        assertTrue(channel.shouldShowLights());
        assertEquals(Color.RED, channel.getLightColor());
        assertTrue(channel.shouldVibrate());
        return channel;
    }

    @Test
    public void theMessageChannelCarriesOverTheOldChannelsSettings() {
        NotificationChannel channel = manager().getNotificationChannel(BbsNotificationsPlugin.CHANNEL_ID);
        Uri bell = Uri.parse("android.resource://ru.torlalio.app/" + R.raw.message_bell);
        assertEquals(bell, channel.getSound());
        Uri picked = Uri.parse("content://media/external/audio/media/7");
        assertEquals(picked, startWith("torlalio_messages_v3", picked).getSound());
        // A bundled sound of the old channel is not kept.
        assertEquals(bell, startWith("torlalio_messages_v2", Uri.parse("android.resource://ru.torlalio.app/" + R.raw.bnet_in_01)).getSound());
    }

    @Test
    public void eventsReachThePage() throws Exception {
        // A tap on the notification before the page listens is kept for it.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("torlalio_notification", true));
        assertEquals(1, replies(post("BbsNotifications", "addListener", "{\"eventName\":\"notificationOpened\"}")).size());

        String resume = post("BbsNotifications", "addListener", "{\"eventName\":\"resume\"}");
        optIn();
        BbsNotificationsPlugin.showMessageNotification(activity);
        controller.pause().resume();
        assertEquals(1, replies(resume).size());
        assertEquals(0, shadowOf(manager()).size());
    }

    @Test
    public void messagingServiceForwardsTokensAndMessagesOfOptedInUsers() throws Exception {
        String registration = post("BbsNotifications", "addListener", "{\"eventName\":\"registration\"}");
        String received = post("BbsNotifications", "addListener", "{\"eventName\":\"messageReceived\"}");
        BbsMessagingService service = Robolectric.buildService(BbsMessagingService.class).create().get();
        RemoteMessage message = new RemoteMessage.Builder("app@fcm.googleapis.com").addData("type", "torlalio-message").build();
        service.onNewToken("token-1");
        service.onMessageReceived(message);
        optIn();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("type", "other").build());
        assertEquals(0, replies(registration).size() + replies(received).size());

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
