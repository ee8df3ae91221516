/*
 * Shows a company's contact details and offers actions on them: email, direct call, saving to the
 * phone's contacts, social links and a map. onCreateView fills the text views and the social menu
 * from values cached in the default SharedPreferences, then starts DownloadInfo when a network is
 * available. The worker thread keeps the parsed reply in fields, and onPostExecute caches it and
 * updates the views. The buttons read their data either from the fields (call, save contact) or
 * from the cache at click time (social links, map). This ties what they use to the point where
 * each source was last filled.
 */
package it.calroro.autocontrollo.INFO;

import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.squareup.picasso.Picasso;

import it.calroro.autocontrollo.DAO.JSONParser;
import it.calroro.autocontrollo.DAO.ServerAPI;
import it.calroro.autocontrollo.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ContattiFragment extends Fragment {
    /**
     * The cache shared by every step of this screen. An empty string is the default on every read
     * and means "not cached".
     */
    private SharedPreferences sharedPreferences;

    //---------------------------------- Dichiarazione degli elementi -------------------------------
    private String Name;
    private TextView TxtName;

    private String Address;
    private TextView TxtAddress;

    private String TelNumber;
    private TextView TxtTelNumber;

    private String WebSite;
    private TextView TxtWebsite;

    /**
     * Logo is only cached by DownloadInfo. The logo image is filled from the cache in onCreateView
     * alone.
     */
    private String Logo;

    /**
     * Email gets a value only from DownloadInfo; the copy cached under the email key is not read
     * back in this class. It is used by the save-contact button.
     */
    private String Email;

    /**
     * Social links from the server. onPostExecute caches each one only when it is non-empty.
     */
    private String Facebook,Twitter,Google,YouTube,LinkedIn;

    /**
     * The coordinates are cached by onPostExecute. The map button reads them from the preferences,
     * not from these fields.
     */
    private String Latitudine;

    private String Longitudine;

    /**
     * The menu holding the social buttons. It is made visible as soon as any one of its buttons
     * is.
     */
    FloatingActionMenu materialDesignFAM;
    FloatingActionButton facebookButton;
    FloatingActionButton twitterButton;
    FloatingActionButton googleButton;
    FloatingActionButton linkedinButton;
    FloatingActionButton youtubeButton;
    //---------------------------------------- Dichiarazioni vari ------------------------------
    //AsyncTasks
    private AsyncTask<Void, Void, Boolean> downloadInfo = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contatti_fragment, container, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        //--------------------------------------------- Inizilizzo gli oggetti -------------------------------------------------------------
        //-------------------------------------------- Nome ---------------------------------------------------------------------
        TxtName = (TextView) rootView.findViewById(R.id.name);

        //-------------------------------------------- Indirizzo --------------------------------------------------------------------------
        TxtAddress = (TextView) rootView.findViewById(R.id.address);

        TxtTelNumber = (TextView) rootView.findViewById(R.id.telnumber);

        TxtWebsite = (TextView) rootView.findViewById(R.id.website);

        // The logo view is local, so onPostExecute cannot refresh it. A newly downloaded logo
        // appears the next time the view is built.
        ImageView Image = (ImageView) rootView.findViewById(R.id.Logo);
        if (!sharedPreferences.getString("logo", "").equals(""))
            Picasso.get().load(sharedPreferences.getString("logo", "")).into(Image);

        // Name, Address and TelNumber are restored here, so the call and save-contact buttons have
        // values before any download finishes.
        if (!sharedPreferences.getString("rag_sociale", "").equals("")) {
            Name = sharedPreferences.getString("rag_sociale", "");
            TxtName.setText(Name);
        }
        if (!sharedPreferences.getString("address", "").equals("")){
            Address = sharedPreferences.getString("address", "");
            TxtAddress.setText(Address);
        }
        if (!sharedPreferences.getString("telnumber_societ\u00e0", "").equals("")) {
            TelNumber = sharedPreferences.getString("telnumber_societ\u00e0", "");
            TxtTelNumber.setText(TelNumber);
        }
        if (!sharedPreferences.getString("website", "").equals("")){
            WebSite = sharedPreferences.getString("website", "");
            TxtWebsite.setText(WebSite);
        }

        Button email = (Button) rootView.findViewById(R.id.email);
        // Opens MailFragment in flContent on the back stack, so Back returns to this screen.
        email.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Fragment fragment = null;
                try {
                    fragment = MailFragment.class.newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                getFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit();
            }
        });
        //----------------------------------------- Per la chiamata  --------------------------------------------------------------------

        Button call = (Button) rootView.findViewById(R.id.dialer);
        call.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // For a cached number such as "0123", the URI is "tel:0123". ACTION_CALL starts
                // the call without the dialer screen and needs the CALL_PHONE permission.
                Uri number = Uri.parse("tel:" + TelNumber);
                Intent callIntent = new Intent(Intent.ACTION_CALL, number);
                startActivity(callIntent);
            }
        });
        //------------------------------------------- Per salvare il contatto ---------------------------------------------------------

        Button add = (Button) rootView.findViewById(R.id.add);
        add.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                // Builds one ContentProviderOperation batch that makes a new phone contact from
                // the current field values.
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

                // Create insert operation to operations array (index #0)
                int rawContactInsertIndex = operations.size();
                // The raw contact with a null account type and name is the first operation, and
                // its index is kept in rawContactInsertIndex. Each later row uses
                // withValueBackReference, which swaps that index for the id the first insert
                // returns. So this insert must stay first, or the name, email, postal and phone
                // rows would point at the wrong row.
                operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build());

                // Adding NAME column field (index #1)
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, Name)
                        .build());

                //Adding EMAIL column field(index #2)

                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, Email)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        .build());

                //Adding ADDRESS column field(index #3)

                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, Address)
                        .build());

                // Adding PHONE column field(index #4)

                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, TelNumber)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build());

                //Caricamento dell'immagine
                Bitmap bitmap= BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
                // The contact photo is the app's launcher icon. If decodeResource cannot decode it
                // and returns null, the contact is saved without a photo row.
                ByteArrayOutputStream stream= new ByteArrayOutputStream();
                 if(bitmap!=null)
                {
                    // PNG is lossless, so the quality value 75 has no effect on the bytes.
                    bitmap.compress(Bitmap.CompressFormat.PNG,75,stream);
                    // StructuredName.RAW_CONTACT_ID is the same column as Data.RAW_CONTACT_ID.
                    // IS_SUPER_PRIMARY set to 1 makes this the contact's default photo.
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,rawContactInsertIndex)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.IS_SUPER_PRIMARY,1)
                            .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,stream.toByteArray())
                            .build());
                     try{ stream.flush();}catch (IOException e){e.printStackTrace();}
                }
                // Apply insert operations...
                try {
                    // All operations go in one batch. The success toast appears only if the batch
                    // did not throw; otherwise the user is told that nothing was saved. Each tap
                    // inserts another raw contact, so repeated taps add duplicates.
                    getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                    Toast.makeText(getActivity(), "Contatto aggiunto con successo in Rubrica", Toast.LENGTH_SHORT).show();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Non è stato possibile aggiungere il contatto in Rubrica", Toast.LENGTH_LONG).show();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Non è stato possibile aggiungere il contatto in Rubrica", Toast.LENGTH_LONG).show();
                }
            }
        });
        //----------------------------------------------Menu dei social--------------------------------
        materialDesignFAM = (FloatingActionMenu) rootView.findViewById(R.id.material_design_android_floating_action_menu);
        facebookButton = (FloatingActionButton) rootView.findViewById(R.id.facebook);
        twitterButton = (FloatingActionButton) rootView.findViewById(R.id.twitter);
        googleButton = (FloatingActionButton) rootView.findViewById(R.id.google);
        linkedinButton = (FloatingActionButton) rootView.findViewById(R.id.linkedin);
        youtubeButton = (FloatingActionButton) rootView.findViewById(R.id.youtube);
        // A button is shown only when a link for it is cached. Nothing here hides a button again
        // once it is visible.
        if (!sharedPreferences.getString("facebook", "").equals("")) {
            facebookButton.setVisibility(View.VISIBLE);
            materialDesignFAM.setVisibility(View.VISIBLE);
        }
        if(!sharedPreferences.getString("twitter", "").equals("")){
            twitterButton.setVisibility(View.VISIBLE);
            materialDesignFAM.setVisibility(View.VISIBLE);
        }
        if(!sharedPreferences.getString("google", "").equals("")){
            googleButton.setVisibility(View.VISIBLE);
            materialDesignFAM.setVisibility(View.VISIBLE);
        }
        if(!sharedPreferences.getString("linkedin", "").equals("")){
            linkedinButton.setVisibility(View.VISIBLE);
            materialDesignFAM.setVisibility(View.VISIBLE);
        }
        if(!sharedPreferences.getString("youtube", "").equals("")){
            youtubeButton.setVisibility(View.VISIBLE);
            materialDesignFAM.setVisibility(View.VISIBLE);
        }
        // Each social listener reads its URL from the preferences at click time, not from the
        // fields. It therefore opens the latest cached link, including one cached by a download
        // that ended after the view was built.
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(sharedPreferences.getString("facebook","")));
                    startActivity(i);
            }
        });
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(sharedPreferences.getString("twitter","")));
                    startActivity(i);
            }
        });
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(sharedPreferences.getString("google","")));
                    startActivity(i);
            }
        });
        linkedinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(sharedPreferences.getString("linkedin","")));
                    startActivity(i);
            }
        });
        youtubeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);

                    i.setData(Uri.parse(sharedPreferences.getString("youtube","")));
                    startActivity(i);
            }
        });
        //------------------------------------- Per la mappa-------------------------------------------------------------------
        Button mappa = (Button) rootView.findViewById(R.id.mappa);
        mappa.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The tap does nothing unless both coordinates are cached. For example, a cached
                // latitude with an empty longitude leaves the map closed.
                if (!sharedPreferences.getString("latitudine","").equals("") && !sharedPreferences.getString("longitudine","").equals("")) {
                    Bundle arguments = new Bundle();
                    arguments.putString("Latitudine", sharedPreferences.getString("latitudine", ""));
                    arguments.putString("Longitudine", sharedPreferences.getString("longitudine", ""));
                    // The title and subtitle come from the same cache keys that fill TxtName and
                    // TxtAddress. All four values are passed as stored strings, with no parsing.
                    arguments.putString("Name", sharedPreferences.getString("rag_sociale", ""));
                    arguments.putString("SubTitle", sharedPreferences.getString("address", ""));
                    Fragment fragment = null;
                    try {
                        fragment = Map.class.newInstance();
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    // Arguments are attached only when the instance was created.
                    if (fragment != null) {
                        fragment.setArguments(arguments);
                    }
                    getFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit();
                }
            }
        });

        //------------Operazioni lancio DownloadInfo ---------------------------------------------------------------------
        if(isNetworkAvailable()){
            // This works like the restart in AboutUsFragment: a task still running for an earlier
            // view of this instance is cancelled before a new one starts.
            if(downloadInfo != null && downloadInfo.getStatus() != AsyncTask.Status.FINISHED)
                downloadInfo.cancel(true);
            downloadInfo = new DownloadInfo().execute();
        }

        return rootView;
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, which counts as offline
     * here, as does a network that is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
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
                    JSONObject jObj1 = new JSONObject(json);
                    JSONObject company = jObj1.getJSONObject("mdcompany");
                    Boolean success = company.getBoolean("success");
                    // For example, a reply whose "success" is false returns false before
                    // "response" is read, and the screen keeps its cached values.
                    if(success.equals(true)) {
                        JSONObject data = company.getJSONObject("response");
                        Logo= data.getString("logo");
                        Name=data.getString("ragione_sociale");
                        TelNumber=data.getString("telefono_1");
                        Address=data.getString("indirizzo");
                        WebSite=data.getString("sito_web");
                        Email=data.getString("e_mail");
                        Latitudine=data.getString("latitudine");
                        Longitudine=data.getString("longitudine");
                        Facebook=data.getString("facebook");
                        Twitter=data.getString("twitter");
                        Google=data.getString("google_p");
                        YouTube=data.getString("youtube");
                        LinkedIn=data.getString("linkedin");
                        return true;
                    }
                    return false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result){

            // A cancelled task must leave the views and the cache unchanged.
            if(isCancelled()) return;

            if(result){
                // apply() updates the in-memory preferences at once, so the checks below already
                // see the values just written.
                sharedPreferences.edit().putString("logo",Logo).apply();
                sharedPreferences.edit().putString("rag_sociale",Name).apply();
                sharedPreferences.edit().putString("telnumber_societ\u00e0",TelNumber).apply();
                sharedPreferences.edit().putString("address",Address).apply();
                sharedPreferences.edit().putString("website",WebSite).apply();
                sharedPreferences.edit().putString("email_societ\u00e0",Email).apply();
                // A view is updated only when the newly cached value is non-empty. For example, if
                // the server sends an empty address, "" overwrites the cached address, but
                // TxtAddress keeps its earlier text until the view is rebuilt.
                if (!sharedPreferences.getString("rag_sociale","").equals(""))
                    TxtName.setText(Name);
                if (!sharedPreferences.getString("address","").equals("")) {
                    TxtAddress.setText(Address);
                }
                if (!sharedPreferences.getString("telnumber_societ\u00e0","").equals("")) {
                    TxtTelNumber.setText(TelNumber);
                }
                if (!sharedPreferences.getString("website","").equals("")) {
                    TxtWebsite.setText(WebSite);
                }
                // The coordinates are cached even when empty. An empty one then keeps the map
                // button from opening the map.
                sharedPreferences.edit().putString("latitudine",Latitudine).apply();
                sharedPreferences.edit().putString("longitudine",Longitudine).apply();
                // Links are written only when non-empty. A link that the server now sends empty
                // keeps its old cached value, and its button stays visible.
                if(!Facebook.equals("")) {
                    sharedPreferences.edit().putString("facebook", Facebook).apply();
                    facebookButton.setVisibility(View.VISIBLE);
                    materialDesignFAM.setVisibility(View.VISIBLE);
                }
                if(!Twitter.equals("")) {
                    sharedPreferences.edit().putString("twitter",Twitter).apply();
                    twitterButton.setVisibility(View.VISIBLE);
                    materialDesignFAM.setVisibility(View.VISIBLE);
                }
                if(!Google.equals("")) {
                    sharedPreferences.edit().putString("google", Google).apply();
                    googleButton.setVisibility(View.VISIBLE);
                    materialDesignFAM.setVisibility(View.VISIBLE);
                }
                if(!LinkedIn.equals("")) {
                    sharedPreferences.edit().putString("linkedin", LinkedIn).apply();
                    linkedinButton.setVisibility(View.VISIBLE);
                    materialDesignFAM.setVisibility(View.VISIBLE);
                }
                if(!YouTube.equals("")) {
                    sharedPreferences.edit().putString("youtube",YouTube).apply();
                    youtubeButton.setVisibility(View.VISIBLE);
                    materialDesignFAM.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
