/*
 * Collects a quote request and posts it to the server in the background, reporting the outcome in
 * a dialog. The request holds contact details, a vehicle type from a spinner, the model, a message
 * and a terms-acceptance flag. The terms link opens WebViewFragment on a URL taken from resources.
 * A tap on send copies every input into the fragment's fields, checks for a connected network and
 * starts a new SendEmail task, cancelling one still running. The task builds the request from
 * those fields and reads the server's verdict. Back on the main thread it shows a success dialog
 * leading to HomeFragment, or an error dialog.
 */
package it.calroro.autocontrollo.Preventivo;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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

public class PreventivoFragment extends Fragment {


    private EditText NameET, EmailET, TelNumberET, ModelET, MessageET;
    private Spinner spinner;
    private CheckBox checkBox;
    /**
     * Set by the send handler; SendEmail reads these fragment fields directly in doInBackground,
     * on its background thread, rather than keeping its own copy.
     */
    private String Name, Email, Type, TelNumber, Model, Message, TermsAccept;
    private Button Send;
    /**
     * The most recent request task, or null before the first tap; it is cancelled on a new tap and
     * in onDestroy.
     */
    private AsyncTask<Void, Void, Boolean> sendEmail = null;
    int check = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.preventivo_fragment, container, false);
        NameET = (EditText) view.findViewById(R.id.name_edit_text);
        EmailET = (EditText) view.findViewById(R.id.email_edit_text);
        TelNumberET = (EditText) view.findViewById(R.id.tel_number_edit_text);
        ModelET = (EditText) view.findViewById(R.id.model_et);
        MessageET = (EditText) view.findViewById(R.id.message_edit_text);
        spinner = (Spinner) view.findViewById(R.id.typespinner);
        ArrayAdapter<CharSequence> arrayAdapter;

        // Spinner entries come from the type_array resource; the selected entry's text is what
        // gets sent as selmezzo.
        arrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.type_array, android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        TextView termini = (TextView) view.findViewById(R.id.terminiecondizioni);
        termini.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The terms page address comes from the URLTerminiCondizioni string and reaches
                // WebViewFragment as its "url" argument.
                Bundle bundle = new Bundle();
                bundle.putString("url", getResources().getString(R.string.URLTerminiCondizioni));
                Fragment locFragment = null;

                try {
                    locFragment = WebViewFragment.class.newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                if(locFragment!=null && bundle !=null){
                    locFragment.setArguments(bundle);
                }
                // Added to the back stack so Back returns to this form.
                getFragmentManager().beginTransaction().replace(R.id.flContent, locFragment).addToBackStack(null).commit();}
        });
        Send = (Button) view.findViewById(R.id.send_email_button);

        Send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every input is read on the main thread at tap time, before any task starts.
                Type = spinner.getSelectedItem().toString();
                Name = NameET.getText().toString();
                Email = EmailET.getText().toString();
                TelNumber = TelNumberET.getText().toString();
                Model = ModelET.getText().toString();
                Message = MessageET.getText().toString();
                // The checkbox state travels as "1" when ticked and "0" otherwise; the request is
                // sent either way.
                TermsAccept = checkBox.isChecked() ? "1" : "0";
                // With no connected network the tap does nothing and shows no message.
                if (isNetworkAvailable()) {
                    if (sendEmail != null) {
                        if (sendEmail.getStatus() != AsyncTask.Status.FINISHED) {
                            // A pending or running task is cancelled with interruption, so only
                            // the new task's dialog appears.
                            sendEmail.cancel(true);
                        }
                    }
                    sendEmail = new SendEmail().execute();
                }
            }
        });
        return view;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onDestroy() {
        // A rotation or a removal ends this fragment. A request already under way still
        // completes; only its dialog, which needs this screen, is skipped.
        if (sendEmail != null) sendEmail.cancel(false);
        super.onDestroy();
    }

    private class SendEmail extends AsyncTask<Void, Void, Boolean> {
        // Shown when the reply is missing or unreadable; a refusal replaces it with the server's
        // text.
        String Error = "Non è stato possibile inviare la richiesta. Riprovare";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONParser jsonParser = new JSONParser();
            // The list grows past its initial capacity of 5 to hold all nine parameters.
            List<NameValuePair> param = new ArrayList<>(5);

            param.add(new BasicNameValuePair("anagrafica", Name));
            param.add(new BasicNameValuePair("mailprev", Email));
            param.add(new BasicNameValuePair("telprev", TelNumber));
            param.add(new BasicNameValuePair("selmezzo", Type));
            param.add(new BasicNameValuePair("modelmezzo", Model));
            param.add(new BasicNameValuePair("testoprev", Message));
            param.add(new BasicNameValuePair("accettoserv", TermsAccept));
            // App and owner codes come from string resources and go with every request.
            param.add(new BasicNameValuePair("id_app", getResources().getString(R.string.CODE_APP)));
            param.add(new BasicNameValuePair("id_utente", getResources().getString(R.string.CODE_OWNER)));

            // A null reply falls through to false with the default Error.
            String json = jsonParser.makeServiceCall(ServerAPI.Preventivo(), 2, param);
            if (json != null) {
                try {
                    // The verdict sits under "resp_prev". {"resp_prev":{"success":true}} returns
                    // true, and {"resp_prev":{"success":false,"response":"Y"}} returns false with
                    // Error set to Y. A missing key or non-JSON body throws JSONException, which
                    // is caught, keeping the default text.
                    JSONObject jObj = new JSONObject(json).getJSONObject("resp_prev");
                    Boolean success = jObj.getBoolean("success");
                    if (success == true) {
                        return true;
                    } else {
                        Error = jObj.getString("response");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // A task cancelled by a newer click or by onDestroy shows nothing.
            if (isCancelled()) {
                return;
            }
            // Runs on the main thread; success is never null because doInBackground only returns
            // the literals true or false.
            if (success) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Richiesta inviata con successo!")
                        .setMessage("Riceverai una risposta nel pi\u00f9 breve tempo possibile")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                Fragment locFragment = null;
                                try {
                                    // The home screen is created reflectively through its public
                                    // no-argument constructor.
                                    locFragment = HomeFragment.class.newInstance();
                                } catch (java.lang.InstantiationException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }

                                // Adding the replacement to the back stack lets Back return to
                                // this form.
                                getFragmentManager().beginTransaction().replace(R.id.flContent, locFragment).addToBackStack(null).commit();
                            }
                        })
                        .setIcon(android.R.drawable.ic_menu_agenda)
                        .show();
            } else {
                // Shows the server's response or the default message; the form keeps its contents,
                // so the user can correct it and tap send again.
                new AlertDialog.Builder(getActivity())
                        .setTitle("ERRORE!")
                        .setMessage(Error)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }
        }

    }}
