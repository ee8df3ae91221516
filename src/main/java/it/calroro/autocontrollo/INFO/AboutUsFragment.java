/*
 * Shows a company's logo, name and HTML description, first from values cached in the default
 * SharedPreferences and then refreshed from the server. onCreateView fills the views from the
 * cache and starts DownloadInfo when a network is available. DownloadInfo fetches and parses the
 * data on a worker thread, keeping it in fields. Its onPostExecute caches the data and redraws the
 * views. Two buttons swap this screen for the contacts or the quote fragment, and Back returns
 * here.
 */
package it.calroro.autocontrollo.INFO;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.calroro.autocontrollo.DAO.CheckConnection;
import it.calroro.autocontrollo.DAO.JSONParser;
import it.calroro.autocontrollo.DAO.ServerAPI;
import it.calroro.autocontrollo.Preventivo.PreventivoFragment;
import it.calroro.autocontrollo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutUsFragment extends Fragment  {
    /**
     * The cache for this screen. An empty string is the default on every read and means "nothing
     * cached yet", so a view is filled only when a value exists.
     */
    private SharedPreferences sharedPreferences;
    //---------------------------------- Dichiarazione degli elementi -------------------------------
    private String Name;
    private TextView TxtName;

    /**
     * Logo, Name and Description are set by DownloadInfo on its worker thread and read in
     * onPostExecute. AsyncTask makes those writes visible on the main thread.
     */
    private String Logo;
    private ImageView Image;

    private WebView TVDescription;
    private String Description;

    //---------------------------------------- Dichiarazioni vari ------------------------------
    //AsyncTasks
    private AsyncTask<Void, Void, Boolean> downloadInfo = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about_us_fragment, container, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        //--------------------------------------------- Inizilizzo gli oggetti -------------------------------------------------------------
        //------------------------------------------- Logo ed altro --------------------------------------------------------------------
        TxtName = (TextView) rootView.findViewById(R.id.name);
        Image=(ImageView)rootView.findViewById(R.id.Logo);
        // Picasso loads the URL asynchronously and shows the placeholder drawable until the image
        // arrives.
        if (!sharedPreferences.getString("logo","").equals(""))
            Picasso.get().load(sharedPreferences.getString("logo", "")).placeholder(R.drawable.placeholder).into(Image);
        // The name is cached under "ragione_sociale" here, while ContattiFragment keeps its own
        // copy under "rag_sociale". The "logo" key is written by both screens, so a download on
        // either one changes the logo the other shows.
        if (!sharedPreferences.getString("ragione_sociale","").equals("")) {
            Name = sharedPreferences.getString("ragione_sociale", "");
            TxtName.setText(Name);
        }
        final String Descrizione_getString = sharedPreferences.getString("description","");
        TVDescription = (WebView) rootView.findViewById(R.id.webV);
        // The cached description is rendered as HTML markup, not as plain text, and handed over
        // as it is, so a '#' or '%' in it is shown and ends nothing.
        if (!Descrizione_getString.equals(""))
            TVDescription.loadDataWithBaseURL(null, Descrizione_getString,"text/html", "UTF-8", null);

        Button contatti = (Button) rootView.findViewById(R.id.contatti);
        // Replaces whatever fills flContent with a new ContattiFragment. Because the transaction
        // is added to the back stack, Back brings this fragment back.
        contatti.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Fragment fragment = null;
                try {
                    fragment = ContattiFragment.class.newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                getFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit();
            }
        });
        //----------------------------------------- Per il preventivo--------------------------------------------------------------------

        Button preventivo = (Button) rootView.findViewById(R.id.preventivo);
        // Works the same way as the contacts button, but opens the quote screen.
        preventivo.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Fragment fragment = null;
                try {
                    fragment = PreventivoFragment.class.newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                getFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit();
            }
        });
        //--------------------------------------- Operazioni lancio DownloadInfo ---------------------------------------------------------------------
        if(CheckConnection.isNetworkAvailable(getActivity())){
            // onCreateView can run again on the same instance when the view is rebuilt, for
            // example on return from the back stack. Any task still running for the old view is
            // cancelled, so only the new task writes into the current views. Without a network no
            // task starts, and the cached values stay on screen.
            if(downloadInfo != null && downloadInfo.getStatus() != AsyncTask.Status.FINISHED)
                downloadInfo.cancel(true);
            downloadInfo = new DownloadInfo().execute();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // A rotation or a removal ends this fragment: its download is cancelled, so none runs
        // without an activity.
        if (downloadInfo != null) downloadInfo.cancel(true);
        super.onDestroy();
    }
    // ------------------------------------------------------ Metodo AsyncTask Info -----------------------------------------------------------------
    private class DownloadInfo extends AsyncTask<Void, Void, Boolean>{
        @Override
        protected void onPreExecute() {

        }

        /**
         * Sends the app and owner codes from string resources and reads the company block of the
         * reply. It returns true only when every field was read, and false on no reply, on a false
         * "success" flag or on any parse error.
         */
        @Override
        protected Boolean doInBackground(final Void... param){
            JSONParser jParser = new JSONParser();
            //crea la lista di parametri
            List<NameValuePair> parametri = new ArrayList<NameValuePair>(5);
            parametri.add(new BasicNameValuePair("id_app", getResources().getString(R.string.CODE_APP)));
            parametri.add(new BasicNameValuePair("id_utente", getResources().getString(R.string.CODE_OWNER)));
            String json = jParser.makeServiceCall(ServerAPI.DownloadINFO(), 2, parametri);
            if(json != null){
                try {
                    // The reply is expected as
                    // {"mdcompany":{"success":true,"response":{"logo":…,"ragione_sociale":…,"descrizione":…}}}.
                    // A missing key throws a JSONException and ends in false.
                    JSONObject jObj1 = new JSONObject(json);
                    JSONObject company = jObj1.getJSONObject("mdcompany");
                    Boolean success = company.getBoolean("success");
                    // For example, {"mdcompany":{"success":false}} returns false here without
                    // reading "response", so the cache and the views keep their old values.
                    if(success.equals(true)) {
                        JSONObject data = company.getJSONObject("response");
                        Logo= data.getString("logo");
                        Name=data.getString("ragione_sociale");
                        Description=data.getString("descrizione");
                        return true;
                    }
                    return false;
                }catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result){

            // A task cancelled by onDestroy or by a restart in onCreateView must not touch views
            // or the cache.
            if(isCancelled()) return;

            if(result){
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the getString call just below already returns the new logo.
                sharedPreferences.edit().putString("logo",Logo).apply();
                // As in onCreateView, an empty logo loads nothing.
                if (!Logo.equals(""))
                    Picasso.get().load(sharedPreferences.getString("logo", "")).placeholder(R.drawable.placeholder).into(Image);
                // Unlike the logo, the name and the description are shown and cached even when the
                // server sends them empty.
                sharedPreferences.edit().putString("ragione_sociale",Name).apply();
                TxtName.setText(Name);
                TVDescription.loadDataWithBaseURL(null, Description, "text/html", "UTF-8", null);
                sharedPreferences.edit().putString("description",Description).apply();
            }
        }
    }
}
