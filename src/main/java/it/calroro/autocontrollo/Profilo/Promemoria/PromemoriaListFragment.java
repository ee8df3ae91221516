package it.calroro.autocontrollo.Profilo.Promemoria;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.calroro.autocontrollo.DAO.CheckConnection;
import it.calroro.autocontrollo.DAO.JSONParser;
import it.calroro.autocontrollo.DAO.ServerAPI;
import it.calroro.autocontrollo.Profilo.Promemoria.Model.Promemoria;
import it.calroro.autocontrollo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reminder tab: downloads all reminders and keeps those that match its page (1 = not done, 2 =
 * done).
 */
public class PromemoriaListFragment extends Fragment {
    private RecyclerView rv;
    private TextView NoItem;
    private List<Promemoria> mItems;
    private int PageSelected;
    private SwipeRefreshLayout swipeContainer;
    ProgressDialog pDialog;
    private SharedPreferences sharedPreferences;
    /**
     * Current download, kept so a refresh can cancel one that is still running.
     */
    private AsyncTask<Void, Void, Boolean> downloadListMemo = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.events_list_fragment, container, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Bundle bundle=getArguments();
        // Without arguments PageSelected stays 0, and the filter then keeps every reminder.
        if (bundle!=null){
            PageSelected=bundle.getInt("page",0);
        }
        mItems=new ArrayList<>();
        rv=(RecyclerView) view.findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);
        NoItem=(TextView) view.findViewById(R.id.text_no_items);
        //region SWIPE REFRESH
        //Infliscamo la View che serve da contenitore per lo swipe per il refresh
        swipeContainer=(SwipeRefreshLayout)view.findViewById(R.id.swipeContainer);
        //Con SetOnRefreshListener va a visualizzare la icona in attesa dei dati da visualizzare
        //all'interno della View di RecyclerView
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Faccio il check per capire se è possibile effettuare la connessione.
                if (CheckConnection.isNetworkAvailable(getActivity())) {
                    //Se esiste un download ancora in corso di downloadListMemo, lo annullo e acquisisco i nuovi dati.
                    if (downloadListMemo != null && downloadListMemo.getStatus() != AsyncTask.Status.FINISHED) {
                        // The cancelled task's onPostExecute returns early, so only the newest
                        // download updates the list.
                        downloadListMemo.cancel(true);
                    }
                    downloadListMemo = new DownloadListMemo().execute();
                    //Quindi avvio Thread con il task per il download dei dati.
                } else {
                    // The dialog cannot be dismissed: the user must open settings or leave with
                    // ESCI.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    // set title
                    alertDialogBuilder.setTitle("ERRORE CONNESSIONE");
                    alertDialogBuilder.setMessage("Non è stata rilevata alcuna Connessione di Rete.\nVerificare le impostazioni");
                    // set dialog message
                    alertDialogBuilder
                            .setCancelable(false)
                            .setPositiveButton("ABILITA RETE",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //Prova prima di intercettare le impostazioni per abilitare il WIFI.
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                                Intent intent = new Intent(
                                                        android.provider.Settings.ACTION_WIFI_SETTINGS);
                                                startActivity(intent);
                                            } else {
                                                //Altrimenti apre le impostazioni per la connessione dati.
                                                Intent intent = new Intent(
                                                        android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                                                startActivity(intent);
                                            }
                                        }
                                    })
                            .setNegativeButton("ESCI",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Closes the whole activity, not only this tab.
                                            getActivity().finish();

                                        }
                                    });
                    // create alert dialog
                    AlertDialog mAlertDialog = alertDialogBuilder.create();
                    // show it
                    mAlertDialog.show();
                }
            }
        });
        //Schema colori con vari effetti
        swipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // endregion
        if (CheckConnection.isNetworkAvailable(getActivity())) {
            // Same start as a pull-to-refresh, run once when the view is created.
            if (downloadListMemo != null && downloadListMemo.getStatus() != AsyncTask.Status.FINISHED) {
                downloadListMemo.cancel(true);
            }
            downloadListMemo = new DownloadListMemo().execute();
        } else {
            // The same non-cancelable dialog as on refresh, shown when there is no connection at
            // creation.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            // set title
            alertDialogBuilder.setTitle("ERRORE CONNESSIONE");
            alertDialogBuilder.setMessage("Non è stata rilevata alcuna Connessione di Rete.\nVerificare le impostazioni");
            // set dialog message
            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("ABILITA RETE",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //Prova prima di intercettare le impostazioni per abilitare il WIFI.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                        Intent intent = new Intent(
                                                android.provider.Settings.ACTION_WIFI_SETTINGS);
                                        startActivity(intent);
                                    } else {
                                        //Altrimenti apre le impostazioni per la connessione dati.
                                        Intent intent = new Intent(
                                                android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                                        startActivity(intent);
                                    }
                                }
                            })
                    .setNegativeButton("ESCI",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Closes the whole activity, not only this tab.
                                    getActivity().finish();

                                }
                            });
            // create alert dialog
            AlertDialog mAlertDialog = alertDialogBuilder.create();
            // show it
            mAlertDialog.show();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Leaving the profile or a rotation ends this fragment: its download is cancelled, so none
        // runs without an activity.
        if (downloadListMemo != null) downloadListMemo.cancel(true);
        super.onDestroy();
    }

    // Downloads the list of reminders for the selected page.
    private class DownloadListMemo extends AsyncTask<Void, Void, Boolean> {

        /**
         * Filled on the background thread; mItems, which the shown adapter reads, takes these only
         * in onPostExecute, on the UI thread, so a cancelled task adds nothing.
         */
        private final List<Promemoria> items = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
                // Empties mItems through the shown adapter, which tells the RecyclerView, before
                // any new items are added. Before the first download there is no adapter and
                // mItems is still empty; any exception here is ignored.
                ((PromemoriaListAdapter) rv.getAdapter()).clear();
            } catch (Exception e){
            }

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            JSONParser jsonParser = new JSONParser();

            String url=ServerAPI.DownloadListMemo();
            String jsonStr ;
            List<NameValuePair> parameters = new ArrayList<>(5);
            // id_cliente is sent from the stored "idutente" value, or an empty string when the key
            // is absent.
            parameters.add(new BasicNameValuePair("id_cliente",sharedPreferences.getString("idutente","")));
            parameters.add(new BasicNameValuePair("id_app", getResources().getString(R.string.CODE_APP)));
            parameters.add(new BasicNameValuePair("id_utente", getResources().getString(R.string.CODE_OWNER)));
            jsonStr = jsonParser.makeServiceCall(url, 2, parameters);
            if(jsonStr != null){
                JSONObject jsonObject;
                try {
                    // Expected reply: usereg.success, then usereg.response with id_utente,
                    // id_cliente and the info_scad array. A missing key throws JSONException,
                    // which gives false.
                    jsonObject = new JSONObject(jsonStr).getJSONObject("usereg");
                    Boolean exists = jsonObject.getBoolean("success");
                    if(exists.equals(true)){
                        JSONObject jsonServer = jsonObject.getJSONObject("response");
                        int IDUtente=jsonServer.getInt("id_utente");
                        int IDCliente=jsonServer.getInt("id_cliente");
                        JSONArray array= jsonServer.getJSONArray("info_scad");
                        for(int i=0;i<array.length();i++){
                            JSONObject object= array.getJSONObject(i);
                            String Titolo=object.getString("nome_scad");
                            String Data=object.getString("data_scad");
                            String Giorno=object.getString("giorno_scad");
                            String Targa=object.getString("targa_utente");
                            int Fatto=object.getInt("fatto_scad");
                            int Scadenza=object.getInt("scaduta_scad");
                            int IDMemo=object.getInt("id_scad");
                            // Page 1 skips done reminders and page 2 skips undone ones. For
                            // example, an item with fatto_scad 1 appears only on page 2. Any other
                            // page keeps everything.
                            if((PageSelected==1 && Fatto==1) || (PageSelected==2 && Fatto==0) ){
                                continue;
                            } else {
                                items.add(new Promemoria(Titolo, Giorno, Data, Targa, Fatto, Scadenza, IDMemo, IDUtente, IDCliente, getActivity()));
                            }

                        }
                        // Also true for an empty info_scad array.
                        return true;
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                    return false;
                }
            }
            return false ;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A cancelled task leaves the list and the refresh indicator untouched.
            if(isCancelled()){
                return;
            }
            // The refresh indicator is cleared whatever the outcome.
            if(swipeContainer.isRefreshing()) {
                swipeContainer.setRefreshing(false);
            }
            if(success){
                mItems.addAll(items);
                // A new adapter on every download, wrapping mItems directly.
                PromemoriaListAdapter adapter = new PromemoriaListAdapter(mItems);
                rv.setAdapter(adapter);
                // NoItem is hidden when reminders arrive and shown again when a download brings
                // none.
                NoItem.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }


}
