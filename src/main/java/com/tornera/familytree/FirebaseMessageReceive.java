package com.tornera.familytree;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessageReceive extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
        // Every new FCM token is passed here. The handler is empty, so the token is not kept.
        sendRegistrationToServer(s);
    }

    private void sendRegistrationToServer(String token) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0) {
        }  // Check if message contains a data payload.
        if (remoteMessage.getNotification() != null) {
        }  // Check if message contains a notification payload.
    }
}
