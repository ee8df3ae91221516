package it.calroro.autocontrollo.GCM;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class IDListenerService extends InstanceIDListenerService {
    /**
     * Called if InstanceID token is updated; restarts the registration service.
     */
    @Override
    public void onTokenRefresh() {
        // A new token has to be re-sent to the server and re-subscribed to topics, so the whole
        // registration runs again.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
