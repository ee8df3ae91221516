/*
 * Lets the user fill in a contact form, posts it to the server in the background and reports the
 * outcome in a dialog. A tap on the send button reads all five fields into the fragment, checks
 * for a connected network and starts a fresh SendEmail task, cancelling one still running so only
 * the latest send can show a result. SendEmail copies those values when it is built and builds the
 * request in doInBackground. It turns the reply into a Boolean plus an error text, then on the
 * main thread shows a success dialog that leads to ContattiFragment, or an error dialog.
 */
package it.calroro.autocontrollo.INFO;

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
import android.widget.Button;
import android.widget.EditText;

import it.calroro.autocontrollo.DAO.JSONParser;
import it.calroro.autocontrollo.DAO.ServerAPI;
import it.calroro.autocontrollo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MailFragment extends Fragment {

    private EditText NameET, EmailET, TelNumberET, SubjectET, MessageET;
    /**
     * Filled by the send button's handler just before a SendEmail is constructed, which is the
     * only moment the task reads them.
     */
    private String Name, Email, TelNumber,Subject, Message;
    private Button Send;

    /**
     * The most recent send, or null before the first tap; the click handler and onDestroy use it
     * to cancel that task.
     */
    private AsyncTask<Void, Void, Boolean> sendEmail = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mail_form_fragment, container, false);
        NameET= (EditText) view.findViewById(R.id.name_edit_text);
        EmailET= (EditText) view.findViewById(R.id.email_edit_text);
        TelNumberET= (EditText) view.findViewById(R.id.tel_number_edit_text);
        SubjectET= (EditText) view.findViewById(R.id.subject_edit_text);
        MessageET= (EditText) view.findViewById(R.id.message_edit_text);
        Send=(Button)view.findViewById(R.id.send_email_button);
        Send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Name=NameET.getText().toString();
                Email=EmailET.getText().toString();
                TelNumber=TelNumberET.getText().toString();
                Subject=SubjectET.getText().toString();
                Message=MessageET.getText().toString();
                // With no connected network the tap does nothing: no task starts and no message is
                // shown.
                if( isNetworkAvailable()) {
                    if (sendEmail != null) {
                        // A finished task needs no cancelling; a pending or running one is
                        // cancelled with interruption of its background thread, so only the new
                        // task's dialog appears.
                        if (sendEmail.getStatus() != AsyncTask.Status.FINISHED) {
                            sendEmail.cancel(true);
                        }
                    }
                    // The task is constructed after the fields are read above, so its field
                    // initialisers capture this tap's values.
                    sendEmail = new SendEmail().execute();
                }
            }
        });
        return view;
    }

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onDestroy() {
        // A rotation or a removal ends this fragment. A send already under way still completes;
        // only its dialog, which needs this screen, is skipped.
        if (sendEmail != null) sendEmail.cancel(false);
        super.onDestroy();
    }

    private class SendEmail extends AsyncTask<Void, Void, Boolean> {
        // Shown when the reply is missing or unreadable; a refusal replaces it with the server's
        // text.
        String Error = "Non è stato possibile inviare l'email. Riprovare";
        // Each send keeps the values of its own tap, whatever a later tap writes in the fields.
        private final String Name = MailFragment.this.Name, Email = MailFragment.this.Email,
                TelNumber = MailFragment.this.TelNumber, Subject = MailFragment.this.Subject, Message = MailFragment.this.Message;
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONParser jsonParser = new JSONParser();
            List<NameValuePair> param = new ArrayList<NameValuePair>(5);
            // The id_app and id_utente values come from string resources, so every request carries
            // the same two codes alongside the user's five fields.
            param.add(new BasicNameValuePair("id_app", getResources().getString(R.string.CODE_APP)));
            param.add(new BasicNameValuePair("id_utente", getResources().getString(R.string.CODE_OWNER)));
            param.add(new BasicNameValuePair("name", Name));
            param.add(new BasicNameValuePair("email", Email));
            param.add(new BasicNameValuePair("telnumber", TelNumber));
            param.add(new BasicNameValuePair("subject", Subject));
            param.add(new BasicNameValuePair("message", Message));
            // A null reply is handled like an unreadable one: the method falls through to false
            // and keeps the default Error.
            String json = jsonParser.makeServiceCall(ServerAPI.SendEmail(), 2, param);
            if (json != null) {
                try {
                    // The reply must hold an object under "sent" with a boolean "success". For
                    // example, {"sent":{"success":false,"response":"X"}} returns false with Error
                    // set to X, while a reply lacking "sent" throws, is caught and returns false
                    // with the default text.
                    JSONObject jObj = new JSONObject(json).getJSONObject("sent");
                    Boolean success = jObj.getBoolean("success");
                    if (success == true) { return true;}
                    else {Error =jObj.getString("response"); }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // A task cancelled by a newer click or by onDestroy shows nothing here.
            if (isCancelled()) {
                return;
            }
            // Runs on the main thread; success is never null because doInBackground only returns
            // the literals true or false.
            if (success) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Email inviata con successo!")
                        .setMessage("Riceverai una risposta nel pi\u00f9 breve tempo possibile")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                Fragment locFragment = null;
                                try {
                                    // The next screen is created reflectively through its public
                                    // no-argument constructor.
                                    locFragment = ContattiFragment.class.newInstance();
                                } catch (java.lang.InstantiationException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();}
                                // Adding the replacement to the back stack lets Back return to
                                // this form.
                                getFragmentManager().beginTransaction().replace(R.id.flContent, locFragment).addToBackStack(null).commit();

                            }
                        })
                        .setIcon(android.R.drawable.ic_menu_agenda)
                        .show();
            } else {
                // Shows the server's response text or the default message; dismissing it leaves
                // the form as filled in, so the user can tap send again.
                new AlertDialog.Builder(getActivity())
                        .setTitle("ERRORE!")
                        .setMessage(Error)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }
        }

    }
}
