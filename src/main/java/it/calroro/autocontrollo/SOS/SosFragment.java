/*
 * Shows an HTML text in a WebView and offers a button that calls a stored phone number. On
 * creation it first displays the copy cached under "sos_service" in the default shared
 * preferences. When a network is connected, it also starts a DownloadDescription task that posts
 * the app and owner codes to the server, reads the new text from the reply, displays it and
 * overwrites the cache. The task and the fragment share the fields pDialog, Description and
 * TVDescription. TVDescription is assigned after execute() returns; this works because
 * onPostExecute runs later on the main thread, after onCreateView has finished.
 */
package it.calroro.autocontrollo.SOS;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import it.calroro.autocontrollo.DAO.JSONParser;
import it.calroro.autocontrollo.DAO.ServerAPI;
import it.calroro.autocontrollo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SosFragment extends Fragment {

    /**
     * Holds the latest download, so a later onCreateView on the same instance can cancel it before
     * starting another, and onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, Boolean> downloadDescription = null;
    private ProgressDialog pDialog;
    private WebView TVDescription;
    private SharedPreferences sharedPreferences;
    /**
     * Written on the background thread and read in onPostExecute, which runs after doInBackground
     * has returned.
     */
    private String Description;
    private String TelNumber;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.sos_fragment, container, false);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (isNetworkAvailable()) {
            if (downloadDescription != null) {
                if (downloadDescription.getStatus() != AsyncTask.Status.FINISHED) {
                    downloadDescription.cancel(true);
                    // A cancelled task never reaches onPostExecute, so its dialog is closed here.
                    pDialog.dismiss();
                }
            }
            downloadDescription = new DownloadDescription().execute();
        }

        // The description saved by the last successful download is shown at once, while a new one
        // loads. An empty cache leaves the WebView as inflated. The HTML is handed over as it is,
        // so a '#', '%' or accented letter in it is shown as written.
        String temp_description = sharedPreferences.getString("sos_service", "");
        TVDescription = (WebView) rootView.findViewById(R.id.webV);
        if(!temp_description.equals(""))
            TVDescription.loadDataWithBaseURL(null, temp_description,"text/html", "UTF-8", null);

        Button sos = (Button) rootView.findViewById(R.id.sos);

        sos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read from preferences on every click, so a change takes effect
                // without rebuilding the view. With no number stored, the click does nothing.
                // ACTION_CALL places the call directly instead of opening the dialer with the
                // number filled in.
                if (!sharedPreferences.getString("sos_number","").equals("")) {
                    TelNumber = sharedPreferences.getString("sos_number", "");
                    Uri telnumber = Uri.parse("tel:" + TelNumber);
                    Intent call = new Intent(Intent.ACTION_CALL, telnumber);
                    startActivity(call);
                }
            }
        });

        return rootView;
    }

    // Metodo per testare la connessione all'interno del dispositivo
    private boolean isNetworkAvailable() {
        // Only a connected active network counts. getActiveNetworkInfo gives null when there is
        // none, and a network still connecting yields false; in both cases no download starts and
        // only the cached text is shown.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onDestroy() {
        // A rotation or a removal ends this fragment: its download is cancelled, so none runs
        // without an activity, and the progress dialog goes with its window.
        if (downloadDescription != null) downloadDescription.cancel(true);
        if (pDialog != null) pDialog.dismiss();
        super.onDestroy();
    }

    private class DownloadDescription extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            //Mostro il caricamento
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Caricamento...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        // Attività da eseguire in background
        @Override
        protected Boolean doInBackground(Void... arg0) {
            JSONParser jsonParser = new JSONParser();

            String SERVER_ADDRESS = ServerAPI.DownloadINFO();
            List<NameValuePair> params = new ArrayList<>(5);

            params.add(new BasicNameValuePair("id_app", getResources().getString(R.string.CODE_APP)));
            params.add(new BasicNameValuePair("id_utente", getResources().getString(R.string.CODE_OWNER)));

            String json = jsonParser.makeServiceCall(SERVER_ADDRESS, 2, params);

            // The reply must have the shape
            // {"mdcompany":{"success":true,"response":{"sos_service":"..."}}}. A null reply,
            // success false, or any missing key (org.json then throws JSONException) all end in
            // false, so the shown and cached text stay as they were.
            if (json != null) {
                try {
                    JSONObject jsono = new JSONObject(json);
                    jsono = jsono.getJSONObject("mdcompany");
                    Boolean success = jsono.getBoolean("success");
                    if(success.equals(true)){

                        jsono = jsono.getJSONObject("response");

                        Description = jsono.getString("sos_service");

                        return true;
                    }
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

            // The cache is written only here, after a successful download, so the next
            // onCreateView shows the newest text at once, even when offline.
            if (success) {
                if(Description != null) {
                    TVDescription.loadDataWithBaseURL(null, Description, "text/html", "UTF-8", null);
                    sharedPreferences.edit().putString("sos_service", Description).apply();
                }
            }
        }
      }
}
