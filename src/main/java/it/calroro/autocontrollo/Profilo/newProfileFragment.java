/*
 * A sign-up form: the button reads five text fields, opens a warning dialog if any is empty, and
 * otherwise, when a network is connected, starts SignUpTask. The task posts the values to the
 * sign-up endpoint and reads back the user id. On success it stores that id and the form values in
 * the default shared preferences, with the plate as "targa1" and "NumberOfPlates" set to 1, then
 * replaces the content with HomeFragment. The String fields are filled by the click before execute
 * and read later by the task in the background and on the main thread.
 */
package it.calroro.autocontrollo.Profilo;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import it.calroro.autocontrollo.DAO.JSONParser;
import it.calroro.autocontrollo.DAO.ServerAPI;
import it.calroro.autocontrollo.HomeFragment;
import it.calroro.autocontrollo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class newProfileFragment extends Fragment {

    private EditText NameET, SurnameET, TelNumbertET, EmailET, TargaET;
    /**
     * Filled from the form on each valid click; the running task reads them, so they must be set
     * before execute.
     */
    private String Name, Surname, TelNumber, Targa, Email, IdUtente;
    /**
     * Created by each task in onPreExecute and dismissed in onPostExecute or onDestroy.
     */
    private ProgressDialog pDialog;

    private SharedPreferences sharedPreferences;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.new_profile_fragment, container, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        NameET = (EditText) rootView.findViewById(R.id.Nome);
        SurnameET = (EditText) rootView.findViewById(R.id.Cognome);
        TelNumbertET = (EditText) rootView.findViewById(R.id.Telefono);
        EmailET = (EditText) rootView.findViewById(R.id.email);
        TargaET = (EditText) rootView.findViewById(R.id.Targa);

        Button RegisterBtn= (Button) rootView.findViewById(R.id.registrati);
        RegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Name = NameET.getText().toString();
                Surname = SurnameET.getText().toString();
                TelNumber = TelNumbertET.getText().toString();
                Email = EmailET.getText().toString();
                Targa = TargaET.getText().toString();

                // Only emptiness is checked: a field holding only spaces passes.
                if (Name.isEmpty() || Surname.isEmpty() || TelNumber.isEmpty() || Email.isEmpty() || Targa.isEmpty()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Attenzione!");
                    builder.setMessage("Tutti i campi sono obbligatori. Controlla di aver inserito correttamente tutti i dati");
                    // Not cancelable, so only "OK" closes the warning.
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.create().show();
                }else {
                    // Without a connection the click does nothing and shows no message.
                    if (isNetworkAvailable()) {
                        // A still-running sign-up is cancelled so its onPostExecute never runs and
                        // it stores nothing; AsyncTask calls onCancelled instead.
                        if (signup != null) {
                            if (signup.getStatus() != AsyncTask.Status.FINISHED) {
                                signup.cancel(true);
                            }
                        }
                        signup = new SignUpTask().execute();
                    }
                }

            }
        });


        return rootView;
    }
    /**
     * Keeps the latest task so the next click can cancel it.
     */
    private AsyncTask<Void, Void, Boolean> signup = null;
    private class SignUpTask extends AsyncTask<Void, Void, Boolean>{


        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Caricamento...");
            pDialog.setIndeterminate(false);
            // Not cancelable: the user waits for the reply.
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            JSONParser jsonParser = new JSONParser();

            //Dichiaro una Lista di oggetti di tipo coppia di valori(chiave e valore)
            List<NameValuePair> NameValue = new ArrayList<NameValuePair>(5);
            NameValue.add(new BasicNameValuePair("nome", Name));
            NameValue.add(new BasicNameValuePair("cognome", Surname));
            NameValue.add(new BasicNameValuePair("telefono", TelNumber));
            NameValue.add(new BasicNameValuePair("email", Email));
            // The single plate is sent as "targa1", the same key later written to the preferences.
            NameValue.add(new BasicNameValuePair("targa1", Targa));

            //Restituisco la stringa JSON ricevuta dalla chiamata al server
            String json = jsonParser.makeServiceCall(ServerAPI.SignUP(), 2, NameValue);

            if (json != null){
                try{
                    JSONObject jsonObject = new JSONObject(json);
                    jsonObject = jsonObject.getJSONObject("usereg");
                    Boolean success = jsonObject.getBoolean("success");

                    if (success.equals(true)){
                        JSONObject jResponse = jsonObject.getJSONObject("response");
                        // The id is read as a string and stored under "idutente".
                        IdUtente = jResponse.getString("id_utente");
                        return true;
                    }else {

                        return false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            // Dismissed first so the dialog closes on both outcomes.
            pDialog.dismiss();

            isCancelled();
            if (aBoolean) {

                sharedPreferences.edit().putString("idutente", IdUtente).apply();
                sharedPreferences.edit().putString("name", Name).apply();
                sharedPreferences.edit().putString("telnumber", TelNumber).apply();
                sharedPreferences.edit().putString("surname", Surname).apply();
                sharedPreferences.edit().putString("targa1", Targa).apply();
                // One plate, matching the single "targa1" key written just above.
                sharedPreferences.edit().putInt("NumberOfPlates", 1).apply();
                sharedPreferences.edit().putString("email", Email).apply();

                // After a rotation or a removal the fragment is detached: the new user is stored
                // all the same, and what needs the screen is skipped.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(),"Registrazione effettuata con successo", Toast.LENGTH_SHORT).show();

                Fragment fragment = null;
                try {
                    // HomeFragment is built through its no-argument constructor by reflection; the
                    // catches only print the trace.
                    fragment = HomeFragment.class.newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // addToBackStack(null) lets the back button return to this form. The reply may come
                // after the activity saved its state, when it is in the background.
                getFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commitAllowingStateLoss();

            }
        }
    }

    @Override
    public void onDestroy() {
        // A rotation or a removal ends this fragment while a sign-up may still run: its progress
        // dialog goes with the window, and the sign-up itself goes on.
        if (pDialog != null) pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * True only when an active network reports connected; it uses getActivity, so it is called
     * only from the click handler while attached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
