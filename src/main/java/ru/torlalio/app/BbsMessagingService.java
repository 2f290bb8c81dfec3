package ru.torlalio.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Системные callbacks FCM: обновление токена и показ уведомления о сообщении,
 * если пользователь согласился на уведомления.
 */
public class BbsMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        if (BbsNotificationsPlugin.isOptedIn(this)) BbsNotificationsPlugin.tokenRefreshed(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only "torlalio-message" data messages for opted-in users go further.
        if (!"torlalio-message".equals(message.getData().get("type")) || !BbsNotificationsPlugin.isOptedIn(this)) return;
        // No system notification when notifyForeground() returns true.
        if (BbsNotificationsPlugin.notifyForeground()) return;
        BbsNotificationsPlugin.showMessageNotification(this);
    }
}
