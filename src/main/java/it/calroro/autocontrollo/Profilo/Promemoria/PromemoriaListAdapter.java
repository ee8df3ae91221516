/*
 * Binds reminder items to cards in a RecyclerView and acts on two card buttons. onBindViewHolder
 * fills the texts, picks the border and wires the buttons for the bound position. The calendar
 * button hands the reminder to a calendar app as an all-day insert. The done button asks for
 * confirmation and then starts SetDone, which posts the reminder's ids to the server. On a
 * successful reply SetDone swaps a new ProfiloFragment into flContent, so both lists are
 * downloaded again. The list belongs to the caller: clear and addAll change it in place and redraw
 * every row.
 */
package it.calroro.autocontrollo.Profilo.Promemoria;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.calroro.autocontrollo.DAO.CheckConnection;
import it.calroro.autocontrollo.DAO.JSONParser;
import it.calroro.autocontrollo.DAO.ServerAPI;
import it.calroro.autocontrollo.Profilo.Promemoria.Model.Promemoria;
import it.calroro.autocontrollo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PromemoriaListAdapter extends RecyclerView.Adapter<PromemoriaListAdapter.PromemoriaViewHolder> {



    /**
     * Kept by reference, so PromemoriaListFragment's mItems and this field are the same list.
     */
    List<Promemoria> promemoria;
    private Context context;
    /**
     * Overwritten on every bind with the activity of the item just bound. The confirmation dialog
     * and SetDone's fragment transaction both use it.
     */
    private Activity activity;
    /**
     * Shared by all cards: copied from the chosen reminder just before SetDone starts; each SetDone
     * takes its own copy when it is created.
     */
    int idUtente,idCars,idScadenza;

    PromemoriaListAdapter(List<Promemoria> promemoria){
        this.promemoria = promemoria;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public PromemoriaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with the parent but without attaching gives the card the parent's layout
        // params; RecyclerView attaches it itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.promemoria_singleitem, viewGroup, false);
        PromemoriaViewHolder pvh = new PromemoriaViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(final PromemoriaViewHolder holder, final int i) {
        activity = promemoria.get(i).activity ;
        holder.TitleTV.setText(promemoria.get(i).Title);
        holder.DayTV.setText(promemoria.get(i).Giorno);
        holder.DateTV.setText(promemoria.get(i).Date);
        holder.PlateTV.setText(promemoria.get(i).Targa);
        // Not done and overdue gives the expired border; done gives the done border and hides the
        // to-do buttons. A recycled card is first made plain again, with its to-do buttons.
        holder.LayoutMain.setBackgroundResource(0);
        holder.LayoutToDo.setVisibility(View.VISIBLE);
        if (promemoria.get(i).Fatto==0 && promemoria.get(i).Scadenza==1){
            holder.LayoutMain.setBackgroundResource(R.drawable.border_scaduto);
        } else if (promemoria.get(i).Fatto==1){
            holder.LayoutMain.setBackgroundResource(R.drawable.border_fatto);
            holder.LayoutToDo.setVisibility(View.GONE);
        }

        context = holder.TitleTV.getContext();

        /**
         * Inserimento nel calendario dell'evento singolo del promemoria
         */
        final int position = holder.getLayoutPosition();

        holder.AddCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_INSERT)
                        .setType("vnd.android.cursor.item/event")
                        .putExtra(CalendarContract.Events.TITLE, promemoria.get(position).Title);

                String currentDate = promemoria.get(position).Date ;
                Date date=null;
                // Expects day/month/year digits. If parsing fails, date stays null and no times
                // are put in the intent, so the calendar gets only the title and the all-day flag.
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
                try {
                    date= formatter.parse(currentDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);

                if(date!=null)
                {

                    // Begin and end are the same instant, the start of that day in the device's
                    // default time zone, because the formatter parses in that zone.
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTime());}

                if(date!=null)
                {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, date.getTime());}
                holder.TitleTV.getContext().startActivity(intent);
            }
        });

        holder.Done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setup an alert builder
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Attenzione!");
                builder.setMessage("Vuoi segnare come eseguito?");
                builder.setCancelable(true);
                // add the buttons
                builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The ids are set on the adapter just before the task starts, and SetDone
                        // copies them from there.
                        idScadenza = promemoria.get(position).IDMemo;
                        idUtente = promemoria.get(position).IDUtente;
                        idCars = promemoria.get(position).IDCars;
                        // Without a network connection the confirmation does nothing and shows no
                        // message.
                        if(CheckConnection.isNetworkAvailable(activity)){
                            // This card's earlier unfinished request is cancelled first, and the
                            // isCancelled check in SetDone's onPostExecute keeps it from swapping
                            // the fragment.
                            if(holder.setDone != null && holder.setDone.getStatus()!= AsyncTask.Status.FINISHED){
                                holder.setDone.cancel(true);
                            }
                            // execute returns the task itself, and the holder stores it so a later
                            // confirmation on this card can cancel it.
                            holder.setDone = new SetDone().execute();
                        }
                    }
                });
                // Choosing Annulla only dismisses the dialog; no ids are copied and no task
                // starts.
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                // create and show the alert dialog
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });


    }

    @Override
    public int getItemCount() {
        return promemoria.size();
    }
    /**
     * PromemoriaListFragment calls this before each download, so old rows disappear before the new
     * list is set.
     */
    public void clear() {
        promemoria.clear();
        notifyDataSetChanged();
    }
    /**
     * Appends after the existing items and redraws every row, not just the new ones.
     */
    public void addAll(List<Promemoria> list) {
        promemoria.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Sends one done request for a reminder, then, on success, replaces the screen with a fresh
     * profile.
     */
    private class SetDone extends AsyncTask<Void, Void, Boolean> {
        // The ids of the card this request was confirmed for, whatever a later confirmation writes
        // in the shared fields before it runs.
        private final int idUtente = PromemoriaListAdapter.this.idUtente, idCars = PromemoriaListAdapter.this.idCars,
                idScadenza = PromemoriaListAdapter.this.idScadenza;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            JSONParser jsonParser = new JSONParser();
            String url = ServerAPI.setMemoDone();
            String jsonStr ;
            List<NameValuePair> parameters = new ArrayList<>(5);
            // The reminder id travels as id_service, next to the car and user ids.
            parameters.add(new BasicNameValuePair("id_cars", Integer.toString(idCars)));
            parameters.add(new BasicNameValuePair("id_utente", Integer.toString(idUtente)));
            parameters.add(new BasicNameValuePair("id_service", Integer.toString(idScadenza)));
            jsonStr = jsonParser.makeServiceCall(url, 2,parameters);

            // A null reply gives false. The reply must hold a "usereg" object with a boolean
            // "success": a missing key throws JSONException and gives false, and success false
            // also falls through to false.
            if(jsonStr != null){
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(jsonStr).getJSONObject("usereg");
                    Boolean exists = jsonObject.getBoolean("success");
                    if(exists.equals(true)){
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
        protected void onPostExecute (Boolean success){
            if(isCancelled()){
                return;
            }
            // On failure nothing is shown and the card keeps its state. On success the new
            // ProfiloFragment replaces flContent and goes on the back stack, which rebuilds both
            // tabs.
            if(success){
                Fragment mContent = null;
                try {
                    mContent = ProfiloFragment.class.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                activity.getFragmentManager().beginTransaction()
                        .replace(R.id.flContent, mContent)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }


    /**
     * Looks up each card view once. setDone lives here so each card tracks and cancels only its
     * own pending request.
     */
    public static class PromemoriaViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView TitleTV, DayTV, DateTV,PlateTV;
        Button AddCalendar,Done;
        LinearLayout LayoutToDo,LayoutMain;
        private AsyncTask<Void,Void,Boolean> setDone = null;

        PromemoriaViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.cv);
            TitleTV = (TextView)itemView.findViewById(R.id.titolo);
            DayTV = (TextView)itemView.findViewById(R.id.giorno);
            DateTV = (TextView)itemView.findViewById(R.id.data);
            PlateTV=(TextView)itemView.findViewById(R.id.targa);
            AddCalendar = (Button) itemView.findViewById(R.id.calendario);
            Done = (Button) itemView.findViewById(R.id.fatto);
            LayoutToDo = (LinearLayout) itemView.findViewById(R.id.LayoutTodo);
            LayoutMain = (LinearLayout) itemView.findViewById(R.id.LayoutMain);
        }
    }
}
