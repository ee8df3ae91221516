/*
 * Shows the promotions list inside a fragment. onCreateView sets up a vertical RecyclerView and a
 * pull-to-refresh container. If a network is connected it then starts a DownloadEventsList task;
 * otherwise it shows a dialog that cannot be dismissed, offering network settings or closing the
 * activity, and each swipe repeats this same check. The task clears the shown list, posts the app
 * and owner codes to the promotions endpoint and parses the reply in the background. Back on the
 * UI thread it copies the parsed entries into mItems, installs a new PromoListAdapter over mItems
 * and toggles the empty-list text. onDestroy cancels the running task.
 */
package it.calroro.autocontrollo.Promo;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.calroro.autocontrollo.DAO.JSONParser;
import it.calroro.autocontrollo.DAO.ServerAPI;
import it.calroro.autocontrollo.Promo.Model.Promo;
import it.calroro.autocontrollo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoListFragment extends Fragment {

    /**
     * Has no adapter until the first successful download, and gets a new adapter on every later
     * success.
     */
    private RecyclerView rv;
    /**
     * The list every adapter made here is built over, so clearing through the adapter empties this
     * list too. It is created anew on each onCreateView.
     */
    private List<Promo> mItems;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Only the latest task is kept. Starting another one cancels any unfinished one, so a stale
     * download cannot change the view.
     */
    private AsyncTask<Void, Void, Boolean> downloadEventsList = null;
    private TextView NoItem;
    ProgressDialog pDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.events_list_fragment, container, false);

        mItems = new ArrayList<Promo>();
        //Trovo la recycler view nel layout
        rv = (RecyclerView) rootView.findViewById(R.id.rv);
        // Creo un LayoutManager che assegna la ListView alla recycler view
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        //Imposto l'orientamento verticale della ListView
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);
        // Tells the RecyclerView that changes to its items do not change its own size, so it skips
        // re-measuring itself on updates.
        rv.setHasFixedSize(true);

        NoItem = (TextView) rootView.findViewById(R.id.text_no_items);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A swipe follows the same rule as creation: it downloads only with a connected
                // network, otherwise it shows the settings dialog.
                if (isNetworkAvailable()) {
                    // cancel(true) also interrupts the old task's background thread. A task that
                    // is already finished is left alone.
                    if (downloadEventsList != null && downloadEventsList.getStatus() != AsyncTask.Status.FINISHED) {
                        downloadEventsList.cancel(true);
                    }
                    // execute() returns the task itself, so the new task can be kept for later
                    // cancelling.
                    downloadEventsList = new DownloadEventsList().execute();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("ERRORE CONNESSIONE");
                    builder.setMessage("Non è stata rilevata alcuna Connessione di Rete.\nVerificare le impostazioni");
                    builder.setCancelable(false);
                    builder.setPositiveButton("ABILITA RETE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On JELLY_BEAN (API 16) and later this opens the Wi-Fi settings; on
                            // older versions it opens the general wireless settings.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                startActivity(intent);
                            }
                        }
                    });
                    // ESCI closes the whole host activity. Because setCancelable(false) is set,
                    // this and ABILITA RETE are the only ways out of the dialog.
                    builder.setNegativeButton("ESCI", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();

                        }
                    });
                    builder.create().show();
                }
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The first download runs as soon as the view is created, with no swipe needed.
        if (isNetworkAvailable()) {

            if (downloadEventsList != null && downloadEventsList.getStatus() != AsyncTask.Status.FINISHED) {
                downloadEventsList.cancel(true);
            }

            downloadEventsList = new DownloadEventsList().execute();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("ERRORE CONNESSIONE");
            builder.setMessage("Non è stata rilevata alcuna Connessione di Rete.\nVerificare le impostazioni");
            builder.setCancelable(false);
            builder.setPositiveButton("ABILITA RETE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                    }
                }
            });
            builder.setNegativeButton("ESCI", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();

                }
            });
            builder.create().show();
        }

        return rootView;
    }

    ////////////////////////////////////////////////////////////////
    ////Verifico che sia disponibile una rete di connessione////////
    ////////////////////////////////////////////////////////////////
    private boolean isNetworkAvailable() {
        // Needs the fragment to be attached, since getActivity() supplies the service. It is
        // called only from onCreateView and the refresh listener.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo() is null when there is no default network. isConnected() is false
        // while the network is still connecting, so such a network counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onDestroy() {
        // A rotation or a removal ends this fragment: its download is cancelled, so none runs
        // without an activity.
        if (downloadEventsList != null) downloadEventsList.cancel(true);
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //AsyncTask per il download della lista delle promozioni ///////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

    private class DownloadEventsList extends AsyncTask<Void, Void, Boolean> {

        /**
         * Filled on the background thread; mItems, which the shown adapter reads, takes these only
         * in onPostExecute, on the UI thread, so a cancelled task adds nothing.
         */
        private final List<Promo> items = new ArrayList<Promo>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The shown adapter wraps mItems, so clearing it empties mItems itself, tells the
                // RecyclerView, and a refresh replaces the list instead of appending. Before the
                // first download there is no adapter, and mItems is still empty.
                PromoListAdapter adapter = (PromoListAdapter) rv.getAdapter();
                adapter.clear();
            } catch (Exception ignored) {

            }
        }

        /**
         * Runs off the UI thread and only fills items. It returns true only when the reply
         * arrives, parses, reports success and every entry is complete.
         */
        @Override
        protected Boolean doInBackground(Void... params) {


            // Instantiate the jsonParser class
            JSONParser jsonParser = new JSONParser();

            boolean success;

            // Build Parameters
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
            // Both codes come from string resources and are posted as form fields.
            nameValuePairs.add(new BasicNameValuePair("id_app", getResources().getString(R.string.CODE_APP)));
            nameValuePairs.add(new BasicNameValuePair("id_utente", getResources().getString(R.string.CODE_OWNER)));

            //get json object response from the server (2 = POST)
            String json = jsonParser.makeServiceCall(ServerAPI.DownloadPromoList(), 2, nameValuePairs);

            if (json != null) {
                try {

                    // The reply must look like {"promocontent": {"success": ..., "response": [ ...
                    // ]}}. A missing key or text that is not JSON throws and ends in false.
                    JSONObject promoContent = new JSONObject(json);
                    promoContent = promoContent.getJSONObject("promocontent");

                    success = promoContent.getBoolean("success");

                    // When the server reports no success the result is false, and the list stays
                    // as onPreExecute cleared it.
                    if (success) {

                        JSONArray promoArray = promoContent.getJSONArray("response");

                        // Every entry must have all seven keys. A missing key or a non-integer
                        // flag throws JSONException and the load returns false, and no entry is
                        // shown.
                        for (int arrayCount = 0; arrayCount < promoArray.length(); arrayCount++) {

                            JSONObject promoJson = promoArray.getJSONObject(arrayCount);
                            final String Title = promoJson.getString("titolo_promozione");
                            final String Banner = promoJson.getString("banner_promozione");
                            final String Prezzo = promoJson.getString("prezzo_promozione");
                            final String Date = promoJson.getString("data_promozione");
                            final String UrlDetailsPage = promoJson.getString("url_evento");
                            // Stored as DescriptionIsEmpty. The adapter opens the details page
                            // only when this value is 1.
                            final int DescriptionIsEmpty = promoJson.getInt("con_descrizione");
                            final int Scaduta = promoJson.getInt("scaduta");

                            // The arguments follow the order the Promo constructor takes: title,
                            // banner, price, date, URL, then the two flags.
                            Promo tempPromo = new Promo(Title, Banner, Prezzo, Date, UrlDetailsPage, DescriptionIsEmpty, Scaduta);
                            items.add(tempPromo);
                        }

                        // An empty response array still returns true, so onPostExecute shows the
                        // empty-list message.
                        return true;
                    } else {
                        return false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // A task cancelled by a newer one or by onDestroy leaves the view and mItems
            // untouched.
            if (isCancelled()) {
                return;
            }

            // The refresh spinner stops whatever the outcome.
            if (swipeContainer.isRefreshing()) {
                swipeContainer.setRefreshing(false);
            }
            // On failure nothing is added, the adapter is not replaced, and the empty-list message
            // keeps its previous state.
            if (success) {
                // mItems was emptied in onPreExecute, or was still empty on the first run, so
                // three parsed entries give a list of exactly three.
                mItems.addAll(items);
                //Assegno alla RecyclerView l'adattatore
                PromoListAdapter adapter = new PromoListAdapter(mItems, getActivity());
                rv.setAdapter(adapter);
                // The empty-list message is hidden once items arrive and shown again when a
                // download brings none.
                NoItem.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }
}
