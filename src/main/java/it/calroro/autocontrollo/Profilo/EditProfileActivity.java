/*
 * Lets a stored user edit their profile and add vehicle plates, loading every value from the
 * default SharedPreferences and storing changes back only after the server accepts them. onCreate
 * fills the four text fields and the plate list. The save menu item runs Update, and the add
 * button's dialog runs Add; each is an AsyncTask that posts on a background thread and applies the
 * result on the UI thread. Both tasks read activity fields assigned just before execute (the
 * profile strings, IdUtente, IdCars, Nuovatarga), so those must be set before a task starts.
 * Plates are kept in preferences as keys targa1 through targaN, with the count under
 * NumberOfPlates, the same layout the login screen writes.
 */
package it.calroro.autocontrollo.Profilo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;

import it.calroro.autocontrollo.DAO.CheckConnection;
import it.calroro.autocontrollo.DAO.JSONParser;
import it.calroro.autocontrollo.DAO.ServerAPI;
import it.calroro.autocontrollo.Profilo.PlatesList.Model.Plates;
import it.calroro.autocontrollo.Profilo.PlatesList.PlatesListAdapter;
import it.calroro.autocontrollo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen whose back button asks for confirmation before leaving, because edits reach preferences
 * only after a successful save.
 */
public class EditProfileActivity extends AppCompatActivity {
    FloatingActionButton addPlateButton;
    private Toolbar toolbar;

    /**
     * Rows for the RecyclerView, one Plates per stored plate; Add appends to it and rebuilds the
     * adapter over it.
     */
    private List<Plates> mItems;
    private RecyclerView rv;

    private SharedPreferences sharedPreferences;

    private String Name;
    private String Surname;
    private String TelNumber;
    private String Email;
    private String Error;
    /**
     * User id as text. It is parsed with Integer.parseInt for every Plates row, so a stored value
     * that is not a whole number makes onCreate throw NumberFormatException.
     */
    private String IdUtente;
    /**
     * Taken from the CODE_OWNER string resource, sent as id_cars by both tasks and given to each
     * Plates row.
     */
    private String IdCars;
    /**
     * Plate typed in the add dialog; Add reads this field both on its background thread and again
     * when it stores the result.
     */
    String Nuovatarga;
    /**
     * Count of stored plates; the next plate goes under key targa followed by NumberOfPlates + 1.
     */
    private int NumberOfPlates;
    private List<String> Targhe;

    private EditText NameET;
    private EditText SurnameET;
    private EditText TelNumbertET;
    private EditText EmailET;

    /**
     * Server text of the last refused save, shown by Update on failure; Error plays the same role
     * for Add.
     */
    private String mError;

    /**
     * Handles to the latest tasks, kept so that a new request can cancel one still pending or
     * running.
     */
    private AsyncTask<Void, Void, Boolean> update = null;
    private AsyncTask<Void, Void, Boolean> addPlates = null;

    /**
     * Progress dialog of the running Update, held in a field so onDestroy can dismiss it.
     */
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_fragment);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Keeps the keyboard closed when the screen opens, even though an EditText may take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        NameET = (EditText) findViewById(R.id.Nome);
        SurnameET = (EditText) findViewById(R.id.Cognome);
        TelNumbertET = (EditText) findViewById(R.id.Telefono);
        EmailET = (EditText) findViewById(R.id.email);
        IdCars = getResources().getString(R.string.CODE_OWNER);

        mItems = new ArrayList<>();
        rv = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);
        // Empty strings are the defaults, so a missing profile shows blank fields.
        IdUtente = sharedPreferences.getString("idutente", "");
        Name = sharedPreferences.getString("name", "");
        NameET.setText(Name);
        Surname = sharedPreferences.getString("surname", "");
        SurnameET.setText(Surname);
        TelNumber = sharedPreferences.getString("telnumber", "");
        TelNumbertET.setText(TelNumber);
        Email = sharedPreferences.getString("email", "");
        EmailET.setText(Email);
        // Without a stored count, the default of 1 makes the loop read targa1, which falls back to
        // an empty string if absent. With a count of 3 it reads targa1, targa2 and targa3 in that
        // order, so row order follows key order.
        NumberOfPlates = sharedPreferences.getInt("NumberOfPlates", 1);
        Targhe = new ArrayList<>();
        for (int i = 0; i < NumberOfPlates; i++) {
            String targa = sharedPreferences.getString("targa" + (i + 1), "");
            mItems.add(new Plates(targa, IdCars, Integer.parseInt(IdUtente), this));
        }
        PlatesListAdapter adapter = new PlatesListAdapter(mItems, this);
        rv.setAdapter(adapter);

        addPlateButton = (FloatingActionButton) findViewById(R.id.fab);
        addPlateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is built anew on every press, with a single EditText as its view.
                AlertDialog.Builder alert = new AlertDialog.Builder(
                        EditProfileActivity.this);

                alert.setTitle("Aggiungi Veicolo");
                alert.setMessage("Inserisci la Targa:");

// Set an EditText view to get user input
                final EditText input = new EditText(EditProfileActivity.this);
                input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                // AllCaps turns every typed letter upper case, so plates are sent in one case.
                input.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                alert.setView(input);
                alert.setIcon(R.drawable.ic_nav_dashboard);

                alert.setPositiveButton("FATTO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Nuovatarga = input.getText().toString();
                        // An empty entry, or no network, closes the dialog without contacting the
                        // server and without a message.
                        if (Nuovatarga.length() > 0) {
                            if (CheckConnection.isNetworkAvailable(EditProfileActivity.this)) {
                                // A previous Add not yet finished is cancelled with interruption,
                                // so only the latest plate's reply updates the list.
                                if (addPlates != null && addPlates.getStatus() != AsyncTask.Status.FINISHED) {
                                    addPlates.cancel(true);
                                }
                                addPlates = new Add().execute();
                            }
                        }
                        // getCurrentFocus may return null; the catch swallows that failure and
                        // leaves the keyboard as it is.
                        try {
                            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        } catch (Exception ex) {
                        }
                    }
                });

                alert.setNegativeButton("Annulla",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Canceled.
                                dialog.cancel();
                            }
                        });

                alert.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With fragments on the back stack the button only pops one; at the root it asks before
        // leaving.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Attenzione!");
            alertDialogBuilder.setMessage("Vuoi davvero uscire? I dati non salvati andranno perduti");
            alertDialogBuilder.setCancelable(false);
            // The positive slot carries NO and only closes the dialog; the negative slot carries
            // SI and finishes with RESULT_OK.
            alertDialogBuilder.setPositiveButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            alertDialogBuilder.setNegativeButton("SI", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onDestroy() {
        // A rotation ends this activity while a save may still run: its progress dialog goes with
        // the window, and the save still stores what the server accepted.
        if (pDialog != null) pDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the save item handled below; returning true shows the menu.
        getMenuInflater().inflate(R.menu.editprofile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.save:
                // The fields are copied into activity fields before the task starts, because
                // Update reads them on its own thread.
                Name = NameET.getText().toString();
                Surname = SurnameET.getText().toString();
                TelNumber = TelNumbertET.getText().toString();
                Email = EmailET.getText().toString();
                // All four fields must be non-empty, otherwise a dialog explains. With no network
                // the press does nothing visible.
                if (!Name.isEmpty() && !Surname.isEmpty() && !TelNumber.isEmpty() && !Email.isEmpty()) {
                    if (CheckConnection.isNetworkAvailable(EditProfileActivity.this)) {
                        if (update != null && update.getStatus() != AsyncTask.Status.FINISHED) {
                            update.cancel(true);
                        }
                        update = new Update().execute();
                    }
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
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
                return true;
            // The toolbar's up arrow takes the same confirm-before-leaving path as the back
            // button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the edited profile to the EditProfile endpoint and, on success, stores it and closes
     * the screen.
     */
    private class Update extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is modal and not cancellable, so the user waits for the reply;
            // onPostExecute dismisses it.
            pDialog = new ProgressDialog(EditProfileActivity.this);
            pDialog.setMessage("Caricamento...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            JSONParser jsonParser = new JSONParser();

            // building the parameters to send to the server
            List<NameValuePair> params = new ArrayList<>(5);
            params.add(new BasicNameValuePair("idutente", IdUtente));
            params.add(new BasicNameValuePair("id_cars", IdCars));
            params.add(new BasicNameValuePair("nome", Name));
            params.add(new BasicNameValuePair("cognome", Surname));
            params.add(new BasicNameValuePair("telefono", TelNumber));
            params.add(new BasicNameValuePair("email", Email));

            // The call blocks this background thread. A null string means no reply, and the task
            // reports failure.
            String jsonStr = jsonParser.makeServiceCall(ServerAPI.EditProfile(), 2, params);

            if (jsonStr != null) {
                try {

                    // The reply must be an object under usereg with a boolean success, plus a
                    // response that is an object on success or a message string on refusal. Any
                    // other shape throws JSONException and counts as failure.
                    JSONObject info = new JSONObject(jsonStr);
                    info = info.getJSONObject("usereg");
                    Boolean value = info.getBoolean("success");

                    /*
                        Check the status of the request
                    */
                    if (value.equals(true)) {
                        JSONObject response = info.getJSONObject("response");
                        // The server's id_utente replaces the local one and is stored along with
                        // the profile.
                        IdUtente = response.getString("id_utente");
                        return true;
                    } else {
                        // get the message
                        mError = info.getString("response");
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
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditProfileActivity.this);
                alertDialogBuilder.setTitle("Attenzione!");
                alertDialogBuilder.setMessage("Non è stato possibile salvare i dati. Riprovare");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            if (success) {
                // Preferences are written only after the server accepted the save, so a failed
                // save leaves the stored profile unchanged.
                sharedPreferences.edit().putString("idutente", IdUtente).apply();
                sharedPreferences.edit().putString("name", Name).apply();
                sharedPreferences.edit().putString("telnumber", TelNumber).apply();
                sharedPreferences.edit().putString("surname", Surname).apply();
                sharedPreferences.edit().putString("email", Email).apply();
                Toast.makeText(EditProfileActivity.this, "Modifiche salvate", Toast.LENGTH_SHORT).show();
                try {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ex) {
                }
                finish();
            } else {
                // mError is set only by a refusal, so a missing or unreadable reply shows whatever
                // it held before.
                Toast.makeText(EditProfileActivity.this, mError, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registers Nuovatarga for this user through the SaveNDeletePlates endpoint with prm_t set to
     * a; no progress dialog is shown.
     */
    private class Add extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            JSONParser jsonParser = new JSONParser();

            // building the parameters to send to the server
            List<NameValuePair> params = new ArrayList<>(5);
            params.add(new BasicNameValuePair("id_utente", IdUtente));
            params.add(new BasicNameValuePair("id_cars", IdCars));
            params.add(new BasicNameValuePair("sigla_t", Nuovatarga));
            params.add(new BasicNameValuePair("prm_t", "a"));


            // The reply has the same shape as in Update, but only success is read; a refusal's
            // response string goes to Error.
            String jsonStr = jsonParser.makeServiceCall(ServerAPI.SaveNDeletePlates(), 2, params);

            if (jsonStr != null) {
                try {
                    JSONObject usereg = new JSONObject(jsonStr);
                    JSONObject info = usereg.getJSONObject("usereg");
                    Boolean value = info.getBoolean("success");

                    /*
                        Check the status of the request
                    */
                    if (value.equals(true)) {
                        return true;
                    } else {
                        // get the message
                        Error = info.getString("response");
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
            if (isCancelled()) {
                return;
            }
            // Example: with NumberOfPlates 2 the new plate is stored as targa3, a row is appended,
            // the adapter is rebuilt over mItems, and the stored count becomes 3. The plate key is
            // computed before the increment, so the key and the new count agree.
            if (success) {
                Targhe.add(Nuovatarga);
                sharedPreferences.edit().putString("targa" + (NumberOfPlates + 1), Nuovatarga).apply();
                mItems.add(new Plates(Nuovatarga, IdCars, Integer.parseInt(IdUtente), EditProfileActivity.this));
                PlatesListAdapter adapter = new PlatesListAdapter(mItems, EditProfileActivity.this);
                rv.setAdapter(adapter);
                NumberOfPlates++;
                sharedPreferences.edit().putInt("NumberOfPlates", NumberOfPlates).apply();
            } else {
                Toast.makeText(EditProfileActivity.this, Error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
