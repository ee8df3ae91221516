/*
 * Saves notification settings to the default shared preferences: a spinner plays and stores one of
 * two sounds, a toggle stores the volume choice, and two switches store "on" or "off" for push
 * areas. After storing, each push switch sets the shared fields AreaPush and UsrPref. When a
 * network is available, it then starts an UpdatePushPreference task that posts those fields, with
 * the stored token, to the server. The task blocks the screen with a progress dialog and shows an
 * alert when the reply is a refusal or cannot be read. A card with a message appears when
 * TheBlackList.FindAppKiller returns any entries.
 */
package it.calroro.autocontrollo.Settings;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.calroro.autocontrollo.DAO.CheckConnection;
import it.calroro.autocontrollo.DAO.JSONParser;
import it.calroro.autocontrollo.DAO.ServerAPI;
import it.calroro.autocontrollo.R;
import it.calroro.autocontrollo.Utils.TheBlackList;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment{

    /**
     * Counts item selections so that the first one, which the spinner reports by itself after the
     * adapter is set, is ignored. That call makes check 1 and nothing plays; the user's first pick
     * makes it 2 and plays and stores the sound, as does every later pick.
     */
    int check = 0;
    private ProgressDialog pDialog;
    /**
     * Latest push request. Each switch change cancels it with interruption if it is unfinished
     * before starting a new one, while onDestroy cancels it without interruption.
     */
    private AsyncTask<Void, Void, Boolean> updatePushPreference = null;
    private SharedPreferences sharedPreferences;
    /**
     * AreaPush and UsrPref are set by a switch listener just before a task starts and are read by
     * that task's doInBackground, so they must be assigned before execute().
     */
    private String AreaPush;
    private String Token;
    private String KillAppName;
    private int UsrPref;
    /**
     * Set to a default message in onPreExecute, possibly replaced by the server's text in
     * doInBackground, and shown by onPostExecute on failure.
     */
    private String error;
    /**
     * Kept as a field so that its own listener can uncheck it when no user id is stored.
     */
    private Switch MemoSwitch;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner);

        // Selezione delle suonerie
        ArrayAdapter<CharSequence> adapterSpinner = ArrayAdapter.createFromResource(getActivity(), R.array.ringtones_array, android.R.layout.simple_spinner_item);
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapterSpinner);

        // Each sample player is released once its sound has played.
        final MediaPlayer.OnCompletionListener release = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        };
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                check += 1;
                if(check > 1){
                    // Only positions 0 and 1 have a case; any other position of ringtones_array
                    // neither plays nor stores anything. The stored value is the name of the raw
                    // resource just played, for example "notifiche2" for position 1.
                    switch (pos) {
                        case 0:
                            MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.notifiche1);
                            mp.setOnCompletionListener(release);
                            mp.start();
                            sharedPreferences.edit().putString("ringtones", "notifiche1").apply();
                            break;

                        case 1:
                            mp = MediaPlayer.create(getActivity(), R.raw.notifiche2);
                            mp.setOnCompletionListener(release);
                            mp.start();
                            sharedPreferences.edit().putString("ringtones", "notifiche2").apply();
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        // Volume delle suonerie
        ToggleButton toggle = (ToggleButton) rootView.findViewById(R.id.volume);
        // A missing "volume" key counts as "on", so the toggle starts checked on first use.
        if(sharedPreferences.getString("volume", "on").equals("on"))
            toggle.setChecked(true);
        else
            toggle.setChecked(false);

        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is stored as the strings "on" and "off" and is only saved locally; no
                // request is sent for it.
                if (isChecked) {
                    // The toggle is enabled
                    sharedPreferences.edit().putString("volume", "on").apply();
                } else {
                    // The toggle is disabled
                    sharedPreferences.edit().putString("volume", "off").apply();
                }
            }
        });

        //Trovo l'app killer
        TextView TVAppKiller = (TextView) rootView.findViewById(R.id.textAppKiller);
        List<String> ListAppKiller = TheBlackList.FindAppKiller(getActivity());
        if( ListAppKiller.size() > 0 ) {
            // Non ottimizzato per la batteria
            CardView KoalaLayout = (CardView) rootView.findViewById(R.id.KoalaLayout);
            KoalaLayout.setVisibility(View.VISIBLE);

            // Each pass overwrites both the text and KillAppName, so with several entries the card
            // and the button below name only the last one. For a list of two, the second entry's
            // name is shown.
            for( int i = 0; i < ListAppKiller.size(); i++ ) {
                KillAppName = TheBlackList.getAppKillerName(ListAppKiller.get(i));
                TVAppKiller.setText("Autorizza la tua app in " + KillAppName + " per ricevere correttamente le notifiche senza influire sulla batteria");
            }
        }
        Button autorizza = (Button) rootView.findViewById(R.id.buttonautorizza);
        autorizza.setText("Autorizza su " + KillAppName);

        //Dichiaro la switch offerte
        Switch PromoSwitch = (Switch) rootView.findViewById(R.id.promo_switch);
        // As with volume, a missing "promo_push" key counts as "on".
        if(sharedPreferences.getString("promo_push", "on").equals("on"))
            PromoSwitch.setChecked(true);
        else
            PromoSwitch.setChecked(false);

        PromoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches store the new state locally first, then send it under the area
                // "promozione", with UsrPref 1 for on and 0 for off. When offline, only the local
                // value changes and no request is made.
                if (isChecked) {
                    // The toggle is enabled
                    sharedPreferences.edit().putString("promo_push", "on").apply();
                    AreaPush = "promozione";
                    UsrPref = 1;
                    // Controllo la connessione e poi invio i dati
                    if (CheckConnection.isNetworkAvailable(getActivity())) {
                        // An unfinished earlier request is cancelled with interruption; AsyncTask
                        // then skips its onPostExecute, so only the newest reply is reported.
                        if (updatePushPreference != null) {
                            if (updatePushPreference.getStatus() != AsyncTask.Status.FINISHED)
                                updatePushPreference.cancel(true);
                        }
                        updatePushPreference = new UpdatePushPreference().execute();
                    }
                } else {
                    // The toggle is disabled
                    sharedPreferences.edit().putString("promo_push", "off").apply();
                    AreaPush = "promozione";
                    UsrPref = 0;
                    // Controllo la connessione e poi invio i dati
                    if (CheckConnection.isNetworkAvailable(getActivity())) {
                        if (updatePushPreference != null) {
                            if (updatePushPreference.getStatus() != AsyncTask.Status.FINISHED)
                                updatePushPreference.cancel(true);
                        }
                        updatePushPreference = new UpdatePushPreference().execute();
                    }
                }
            }
        });

        //Dichiaro la switch Memo
        MemoSwitch = (Switch) rootView.findViewById(R.id.memo_switch);
        // The switch is shown on only when "memo_push" is "on" (or missing) and a user id is
        // stored. For example, a missing "memo_push" with an empty "idutente" shows it off, while
        // the stored value stays as it is.
        if( sharedPreferences.getString("memo_push", "on").equals("on") && !sharedPreferences.getString("idutente", "").equals(""))
            MemoSwitch.setChecked(true);
        else
            MemoSwitch.setChecked(false);

        MemoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Turning reminders on needs a stored user id; without one, the else branch
                    // puts the switch back off and asks for a login.
                    if(!sharedPreferences.getString("idutente","").equals("")) {
                        // The toggle is enabled
                        sharedPreferences.edit().putString("memo_push", "on").apply();
                        // Reminder changes use the area "scadenza", with the same 1 and 0 values
                        // as the promo switch.
                        AreaPush = "scadenza";
                        UsrPref = 1;
                        // Controllo la connessione e poi invio i dati
                        if (CheckConnection.isNetworkAvailable(getActivity())) {
                            if (updatePushPreference != null) {
                                if (updatePushPreference.getStatus() != AsyncTask.Status.FINISHED)
                                    updatePushPreference.cancel(true);
                            }
                            updatePushPreference = new UpdatePushPreference().execute();
                        }
                    }else{
                        // Unchecking here does not call this listener again, since the switch is
                        // still dispatching this change, so nothing is stored or sent.
                        MemoSwitch.setChecked(false);

                        // Serve il login per attivare i promemoria
                        android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Attenzione!");
                        builder.setMessage("E' necessario effettuare il login per utilizzare questa funzionalità");
                        // Not cancelable, so only the OK button closes the alert; its empty
                        // handler relies on the button dismissing the dialog by itself.
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        AlertDialog warningDialog = builder.create();
                        warningDialog.show();
                    }

                } else {
                    // The toggle is disabled
                    sharedPreferences.edit().putString("memo_push", "off").apply();
                    AreaPush = "scadenza";
                    UsrPref = 0;
                    // Controllo la connessione e poi invio i dati
                    if (CheckConnection.isNetworkAvailable(getActivity())) {
                        if (updatePushPreference != null) {
                            if (updatePushPreference.getStatus() != AsyncTask.Status.FINISHED)
                                updatePushPreference.cancel(true);
                        }
                        updatePushPreference = new UpdatePushPreference().execute();
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // A rotation or a removal ends this fragment. A request already under way still
        // completes; its dialog goes with its window, and its result, which needs this screen,
        // is skipped.
        if (updatePushPreference != null) updatePushPreference.cancel(false);
        if (pDialog != null) pDialog.dismiss();
        super.onDestroy();
    }


    /**
     * Sends one push preference to the server using the fields set by the switch listeners,
     * blocking the screen with a progress dialog meanwhile.
     */
    private class UpdatePushPreference extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Mostro il caricamento
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Caricamento...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();

            // The token is read on the main thread before the background step starts; with none
            // stored, an empty string is sent.
            Token = sharedPreferences.getString("token","");
            // Shown when the reply is missing or unreadable; a refusal replaces it with the
            // server's text.
            error = "Non è stato possibile salvare la preferenza. Riprovare";
        }

        // Attività da eseguire in background
        @Override
        protected Boolean doInBackground(Void... arg0) {
            JSONParser jsonParser = new JSONParser();

            String SERVER_ADDRESS = ServerAPI.PushPreference();
            List<NameValuePair> params = new ArrayList<>(5);

            params.add(new BasicNameValuePair("id_app", getResources().getString(R.string.CODE_APP)));
            params.add(new BasicNameValuePair("id_utente", getResources().getString(R.string.CODE_OWNER)));
            params.add(new BasicNameValuePair("type_platform", "android"));
            params.add(new BasicNameValuePair("area_push", AreaPush));
            // UsrPref is sent as the text "1" or "0".
            params.add(new BasicNameValuePair("usr_pref", Integer.toString(UsrPref)));
            params.add(new BasicNameValuePair("code_token", Token));

            String json = jsonParser.makeServiceCall(SERVER_ADDRESS, 2, params);

            if (json != null) {
                try {
                    // The reply must have the shape {"pref_usr":{"success":...,"error":"..."}}.
                    // With success false and an "error" string, that text is shown. If "error" is
                    // missing, the JSONException path returns false and the default message from
                    // onPreExecute stays.
                    JSONObject jsono = new JSONObject(json);
                    jsono = jsono.getJSONObject("pref_usr");
                    Boolean success = jsono.getBoolean("success");
                    if (!success) {
                        // The server's text replaces the message set in onPreExecute.
                        error = jsono.getString("error");
                        return false;
                    } else
                        return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            pDialog.dismiss();
            if( isCancelled() )
                return;

            // On success nothing is shown. On failure the alert appears, but the switch and its
            // stored value keep the state the user chose.
            if (!success) {
                // Mostro l'errore restituito dal server
                android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Attenzione!");
                builder.setMessage(error);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog warningDialog = builder.create();
                warningDialog.show();
            }
        }
    }
}
