/*
 * Obtains a GCM registration token and registers it with the push server. IDListenerService starts
 * this service on a token refresh. onHandleIntent fetches the token, saves it as "token", posts it
 * with the app and owner codes, and stores the returned row id as "idUtente", which
 * GCMBroadcastReceiver appends to notification URLs. It then subscribes the token to each topic in
 * TOPICS. Any exception along the way is logged and ends that attempt.
 */
package it.calroro.autocontrollo.GCM;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import it.calroro.autocontrollo.DAO.JSONParser;
import it.calroro.autocontrollo.DAO.ServerAPI;
import it.calroro.autocontrollo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    /**
     * Each entry is subscribed as "/topics/" plus its name, so this one becomes
     * "/topics/autocontrollo".
     */
    private static final String[] TOPICS = {"autocontrollo"};

    String authorizedEntity = "YOUR_GCM_SENDER_ID";
    private String url_token = ServerAPI.Token();
    private SharedPreferences sharedPreferences;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Locking on the static TAG string serializes the token fetch, upload and subscription
            // for every instance in the process.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                // getToken blocks on the network. If it throws, neither the upload nor the
                // subscription happens.
                String token = instanceID.getToken(authorizedEntity,
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                Log.d(TAG, "GCM Registration Token received");
                sendRegistrationToServer(token);

                // Subscribe to topic channels
                subscribeTopics(token);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    /**
     * Persist registration to third-party servers.
     *
     */
    private void sendRegistrationToServer(String token) {
        // The token is stored before the upload, so it stays saved even when the server call
        // fails.
        sharedPreferences.edit().putString("token", token).apply();
        JSONParser jsonParser = new JSONParser();

        List<NameValuePair> params = new ArrayList<>(3);
        params.add(new BasicNameValuePair("id_app", getResources().getString(R.string.CODE_APP)));
        params.add(new BasicNameValuePair("id_utente", getResources().getString(R.string.CODE_OWNER)));
        params.add(new BasicNameValuePair("code_token", token));
        params.add(new BasicNameValuePair("type_platform", "android"));

        // A null response leaves "idUtente" as it was.
        String response = jsonParser.makeServiceCall(url_token, 2, params);

        if(response != null){
            try {
                // The expected shape is {"token":{"success":..., "id_row":..., "error":...}}.
                // Malformed JSON is printed and otherwise ignored.
                JSONObject jsonObject = new JSONObject(response).getJSONObject("token");
                if(jsonObject.getBoolean("success")){
                    String idUtente = jsonObject.getString("id_row");
                    sharedPreferences.edit().putString("idUtente", idUtente).apply();
                } else {
                    final String msgError = jsonObject.getString("error");
                    // This runs on the service's worker thread, which has no Looper, so the toast
                    // is shown from the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), msgError, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            // An IOException here reaches the catch in onHandleIntent and skips any remaining
            // topics.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
