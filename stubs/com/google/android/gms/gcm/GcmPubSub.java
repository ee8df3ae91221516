// Stand-in for Google Cloud Messaging's topic subscriptions (not served by any registry): keeps
// the topics each token is subscribed to on the device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private final SharedPreferences store;

    private GcmPubSub(Context context) {
        store = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) throw new IOException("INVALID_PARAMETERS");
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]+"))
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        Set<String> topics = new HashSet<>(store.getStringSet(registrationToken, new HashSet<String>()));
        topics.add(topic);
        store.edit().putStringSet(registrationToken, topics).apply();
    }
}
