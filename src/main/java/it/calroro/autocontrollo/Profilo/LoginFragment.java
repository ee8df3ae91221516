/*
 * Logs a user in with an email and a plate. On success it copies the profile and plates returned
 * by the server into the default SharedPreferences, then shows the home fragment. The login button
 * checks both fields and the network, cancels any unfinished LoginTask and starts a new one. The
 * task sends the app code, owner code, platform, stored push token and the two fields, then parses
 * the reply on its background thread. Plates are written as targa1 through targaN during parsing,
 * while the user id, name, surname, phone, email and plate count are written in onPostExecute. A
 * separate link opens the terms page in a WebViewFragment.
 */
package it.calroro.autocontrollo.Profilo;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.calroro.autocontrollo.DAO.CheckConnection;
import it.calroro.autocontrollo.DAO.JSONParser;
import it.calroro.autocontrollo.DAO.ServerAPI;
import it.calroro.autocontrollo.HomeFragment;
import it.calroro.autocontrollo.R;
import it.calroro.autocontrollo.Utils.WebViewFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown inside the host's flContent container. Both navigations replace that container and add to
 * the back stack, so back returns here.
 */
public class LoginFragment extends Fragment {

    private SharedPreferences sharedPreferences;

    private String Name;
    private String Surname;
    private String IdUtente;
    private int NumberOfPlates;
    /**
     * Plates from the last successful reply, sized by num_targa.
     */
    private String[] Targhe;
    private String TelNumber;
    private String Email;
    /**
     * Plate typed at login, sent only to identify the user; it is not stored on its own.
     */
    private String Targa;
    private EditText EmailET;
    private EditText TargaET;

    private AsyncTask<Void, Void, Boolean> login = null;

    /**
     * Push token read from preferences just before each login; empty when none is stored.
     */
    String Token;
    /**
     * Message shown in the failure dialog.
     */
    String error;

    private ProgressDialog pDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_fragment, container, false);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        EmailET = (EditText) v.findViewById(R.id.Email);
        TargaET = (EditText) v.findViewById(R.id.Targa);
        TextView t = (TextView) v.findViewById(R.id.terminiecondizioni);
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = null;
                Bundle args = null;
                args = new Bundle();
                // The page address comes from the URLTerminiCondizioni string resource and reaches
                // WebViewFragment as the url argument.
                args.putString("url", getResources().getString(R.string.URLTerminiCondizioni));
                try {
                    // newInstance needs a public no-argument constructor; if it fails, fragment
                    // stays null and the arguments are skipped.
                    fragment = (WebViewFragment.class).newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                if (fragment != null) {
                    if (args != null) {
                        fragment.setArguments(args);
                    }
                }
                android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                android.app.FragmentTransaction fragmentTransaction = transaction.replace(R.id.flContent, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        Button b = (Button) v.findViewById(R.id.login);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Email = EmailET.getText().toString();
                Targa = TargaET.getText().toString();
                // Both fields must be non-empty. With no network the press does nothing visible.
                if (!Email.isEmpty() && !Targa.isEmpty()) {
                    if (CheckConnection.isNetworkAvailable(getActivity())) {
                        // An unfinished login is cancelled with interruption before the new one
                        // starts, so only one reply drives the screen.
                        if (login != null && login.getStatus() != AsyncTask.Status.FINISHED) {
                            login.cancel(true);
                        }
                        login = new LoginTask().execute();
                    }
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle("Attenzione!");
                    alertDialogBuilder.setMessage("Tutti i campi sono obbligatori. Controlla di aver inserito correttamente tutti i dati");
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        // A rotation or a removal ends this fragment: a login not yet under way is dropped, one
        // under way still completes but shows nothing, and the progress dialog goes with its
        // window.
        if (login != null) login.cancel(false);
        if (pDialog != null) pDialog.dismiss();
        super.onDestroy();
    }

    private class LoginTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Caricamento...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
            Token = sharedPreferences.getString("token", "");
            // Shown when the reply is missing or unreadable; a refusal replaces it with the
            // server's text.
            error = "Non è stato possibile effettuare il login. Riprovare";
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            JSONParser jsonParser = new JSONParser();

            // building the parameters to send to the server
            List<NameValuePair> params = new ArrayList<>(5);
            // id_utente here carries the CODE_OWNER resource, the same value EditProfileActivity
            // sends as id_cars; the user's own id comes back in the reply.
            params.add(new BasicNameValuePair("id_app", getResources().getString(R.string.CODE_APP)));
            params.add(new BasicNameValuePair("id_utente", getResources().getString(R.string.CODE_OWNER)));
            params.add(new BasicNameValuePair("type_platform", "android"));
            params.add(new BasicNameValuePair("code_token", Token));
            params.add(new BasicNameValuePair("email", Email));
            params.add(new BasicNameValuePair("targa", Targa));

            // Blocks until the server replies; null means no reply, and the preset error message
            // is shown.
            String jsonStr = jsonParser.makeServiceCall(ServerAPI.Login(), 2, params);

            if (jsonStr != null) {
                try {

                    JSONObject info = new JSONObject(jsonStr);
                    info = info.getJSONObject("usereg");
                    Boolean value = info.getBoolean("success");

                    /*
                        Check the status of the request
                    */
                    if (value.equals(true)) {
                        JSONObject response = info.getJSONObject("response");
                        IdUtente = response.getString("id_utente");
                        Name = response.getString("nome_utente");
                        Surname = response.getString("cognome_utente");
                        TelNumber = response.getString("telefono_utente");
                        // The email from the reply replaces what the user typed and is the value
                        // that gets stored.
                        Email = response.getString("email_utente");
                        NumberOfPlates = response.getInt("num_targa");
                        JSONObject tg = response.getJSONObject("targhe");
                        // Example: num_targa 2 with targhe holding targa1 and targa2 fills both
                        // slots and stores them under the same keys. A missing key throws
                        // JSONException: any plates stored before it stay in preferences, but the
                        // count is not written.
                        Targhe = new String[NumberOfPlates];
                        for (int i = 0; i < NumberOfPlates; i++) {
                            int x = i + 1;
                            Targhe[i] = tg.getString("targa" + x);
                            sharedPreferences.edit().putString("targa" + x, Targhe[i]).apply();
                        }

                        return true;
                    } else {
                        // get the message
                        error = info.getString("response");
                        return false;
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            pDialog.dismiss();
            if (isCancelled()) {

            }
            if (success) {
                // Stored only after success. Together with the targa keys, these are the values
                // EditProfileActivity loads.
                sharedPreferences.edit().putString("idutente", IdUtente).apply();
                sharedPreferences.edit().putString("name", Name).apply();
                sharedPreferences.edit().putString("telnumber", TelNumber).apply();
                sharedPreferences.edit().putString("surname", Surname).apply();
                sharedPreferences.edit().putInt("NumberOfPlates", NumberOfPlates).apply();
                sharedPreferences.edit().putString("email", Email).apply();

                try {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ex) {
                }

                Toast.makeText(getActivity(), "Login effettuato con successo!", Toast.LENGTH_SHORT).show();

                Fragment fragment = null;

                try {
                    // Created by reflection, like the terms page; the home fragment replaces this
                    // one in flContent.
                    fragment = (HomeFragment.class).newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                android.app.FragmentTransaction fragmentTransaction = transaction.replace(R.id.flContent, fragment);
                fragmentTransaction.addToBackStack(null);
                // The reply may come after the activity saved its state, when it is in the
                // background.
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("Attenzione!");
                alertDialogBuilder.setMessage(error);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

}
