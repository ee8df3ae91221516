/*
 * Shows the given plates as cards in a RecyclerView; a long press on a card asks for confirmation,
 * and confirming starts a background Delete that posts that plate's ids to the server. When the
 * server accepts, its reply lists the plates that remain, which replace the numbered "targa"
 * entries and "NumberOfPlates" in the default shared preferences, and only then does the row leave
 * the list. A refusal or an unreadable reply shows a toast instead. The dialog handler must set
 * lastposition before creating the Delete, because the task's field initializers read it at
 * construction.
 */
package it.calroro.autocontrollo.Profilo.PlatesList;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import it.calroro.autocontrollo.DAO.CheckConnection;
import it.calroro.autocontrollo.DAO.JSONParser;
import it.calroro.autocontrollo.DAO.ServerAPI;
import it.calroro.autocontrollo.Profilo.PlatesList.Model.Plates;
import it.calroro.autocontrollo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatesListAdapter  extends RecyclerView.Adapter<PlatesListAdapter.PlatesViewHolder> {

    /**
     * Used for the dialogs, the toast, the preferences and the connection check; the list is the
     * caller's own reference, so clear() and removals change the caller's list too.
     */
    Activity activity;
    List<Plates> plates;
    /**
     * Filled from the confirmed row just before execute; each Delete task takes its own copy of
     * the row when it is created.
     */
    private String Error, Targa, idCars;
    /**
     * NumberOfPlates and Targhe carry the server's plate list from doInBackground to onPostExecute
     * of the same Delete.
     */
    private int idUtente, NumberOfPlates;
    /**
     * Written by the confirm handler and read by the next Delete's field initializer;
     * onPostExecute reuses it for the row's current index.
     */
    int lastposition;

    /**
     * Assigned on each bind, so it is set before any long press can start a Delete.
     */
    private SharedPreferences sharedPreferences;
    private String[] Targhe;

    public PlatesListAdapter(List<Plates> plates, Activity activity){
        this.plates = plates;
        this.activity = activity;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public PlatesViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.plates_singleitem, viewGroup, false);
        PlatesViewHolder pvh = new PlatesViewHolder(v);
        return pvh;

    }

    @Override
    public void onBindViewHolder(final PlatesListAdapter.PlatesViewHolder holder, int i) {

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        holder.TitleTV.setText(plates.get(i).Title);
        idCars= plates.get(i).IDCars;
        idUtente = plates.get(i).IDUtente;
        // Returning true consumes the long press, so no ordinary click follows it.
        holder.cv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Attenzione!");
                builder.setMessage("Vuoi davvero cancellare questa targa?");
                // Back or a tap outside closes the dialog like "Annulla", deleting nothing.
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "SI",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The position is read when the delete is confirmed, not at bind
                                // time: removing a row above moves this one without a new bind.
                                int position = holder.getAdapterPosition();
                                Targa = plates.get(position).Title;
                                idCars = plates.get(position).IDCars;
                                idUtente = plates.get(position).IDUtente;
                                lastposition = position;
                                // Without a network the confirmation does nothing and shows no
                                // message.
                                if (CheckConnection.isNetworkAvailable(activity)) {
                                    // A delete from this same card that is still running is
                                    // cancelled first; its onPostExecute then returns early, so
                                    // only the newest one updates the preferences and the list,
                                    // though the server may already have received the earlier
                                    // request.
                                    if (holder.deletePlates != null) {
                                        if (holder.deletePlates.getStatus() != AsyncTask.Status.FINISHED) {
                                            holder.deletePlates.cancel(true);
                                        }
                                    }
                                    // Constructing Delete runs its field initializers here,
                                    // copying the row at the lastposition set just above.
                                    holder.deletePlates = new PlatesListAdapter.Delete().execute();
                                }

                            }
                        });
                builder.setNegativeButton("Annulla",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create().show();
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        return plates.size();
    }

    /**
     * Holds the card, its title and the last delete started from it; holders are recycled, so that
     * task follows the view rather than a particular plate.
     */
    public static class PlatesViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView TitleTV;
        private AsyncTask<Void, Void, Boolean> deletePlates = null;

        PlatesViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.cv);
            TitleTV = (TextView) itemView.findViewById(R.id.title);
        }
    }

    /**
     * Empties the shared list and redraws every row.
     */
    public void clear(){
        plates.clear();
        notifyDataSetChanged();
    }


    /**
     * Runs one deletion request off the main thread and applies its result on the main thread.
     */
    private class Delete extends AsyncTask<Void, Void, Boolean>{

        // Each delete keeps the row it was confirmed for, so a second confirmation before it ends
        // changes neither what it sends nor which row it removes.
        private final Plates plate = plates.get(lastposition);
        private final String Targa = plate.Title, idCars = plate.IDCars;
        private final int idUtente = plate.IDUtente;
        // Shown when the reply is missing or unreadable; a refusal replaces it with the server's
        // text.
        private String Error = "Non è stato possibile cancellare la targa. Riprovare";

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            JSONParser jsonParser = new JSONParser();

            //Dichiaro una Lista di oggetti di tipo coppia di valori(chiave e valore)
            List<NameValuePair> NameValue = new ArrayList<NameValuePair>(5);
            // The row's ids and plate text go as form pairs, with "prm_t" fixed to "r" for this
            // request.
            NameValue.add(new BasicNameValuePair("id_cars", idCars));
            NameValue.add(new BasicNameValuePair("id_utente", Integer.toString(idUtente)));
            NameValue.add(new BasicNameValuePair("sigla_t", Targa));
            NameValue.add(new BasicNameValuePair("prm_t", "r"));

            //Restituisco la stringa JSON ricevuta dalla chiamata al server
            String json = jsonParser.makeServiceCall(ServerAPI.SaveNDeletePlates(), 2, NameValue);

            if (json != null){
                try{
                    JSONObject jsonObject = new JSONObject(json);
                    jsonObject = jsonObject.getJSONObject("usereg");
                    Boolean success = jsonObject.getBoolean("success");

                    // Expected reply: usereg.success true with response.num_targa = n and
                    // response.targhe holding targa1..targan; for n = 2, Targhe[0] and Targhe[1]
                    // get "targa1" and "targa2".
                    if (success.equals(true)){
                        JSONObject jResponse = jsonObject.getJSONObject("response");
                        NumberOfPlates = jResponse.getInt("num_targa");
                        JSONObject jPlates = jResponse.getJSONObject("targhe");
                        Targhe = new String[NumberOfPlates];
                        for (int i = 0; i<NumberOfPlates; i++){
                            Targhe[i] = jPlates.getString("targa"+(i+1));
                        }
                        return true;
                    }else {
                        // On failure "response" holds the text shown in the toast. Other failures
                        // keep the message set above.
                        Error = jsonObject.getString("response");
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


            if (isCancelled()) {
                return;
            }
            if (aBoolean) {
                {
                    // With n plates left, the loop removes targa1..targa(n+1), covering the one
                    // key past the new count, then writes targa1..targan; for example three stored
                    // plates and n = 2 removes targa1..targa3 and writes back two.
                    sharedPreferences.edit().putInt("NumberOfPlates", NumberOfPlates).apply();

                    for (int i = 0; i < NumberOfPlates+1; i++)
                    {
                        sharedPreferences.edit().remove("targa"+(i+1)).apply();
                    }

                    for (int i = 0; i < NumberOfPlates; i++)
                    {
                        sharedPreferences.edit().putString("targa"+(i+1), Targhe[i]).apply();
                    }

                    // The row is removed only after the server confirms, from where it stands now.
                    // Without a connection, or on failure, it stays in the list.
                    lastposition = plates.indexOf(plate);
                    plates.remove(lastposition);
                    notifyItemRemoved(lastposition);

                }

            }
            else{
                // Shows the server's refusal text, or the default message when no readable reply
                // came.
                Toast.makeText(activity,Error ,Toast.LENGTH_LONG).show();
            }
        }
    }

}
