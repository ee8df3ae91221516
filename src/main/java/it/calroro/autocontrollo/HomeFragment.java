/*
 * Builds the home screen from tiles that each swap a new fragment into R.id.flContent on the back
 * stack, a promo slider, and a one-time warning card shown when TheBlackList finds listed apps.
 * When the network is up, onCreateView starts DownloadBanner. Its background step posts the app
 * and owner codes, plus the stored user id if any, and keeps up to four title/banner pairs along
 * with the contact numbers and a validity flag. Its UI step saves the numbers, fills the slider
 * and, for a logged-in user marked invalid, starts Logout, whose success wipes all preferences.
 * The two tasks, the dialog, url_maps and the number fields are fragment state shared by these
 * steps, and onDestroy cancels both tasks and dismisses the dialog.
 */
package it.calroro.autocontrollo;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.glide.slider.library.Animations.DescriptionAnimation;
import com.glide.slider.library.SliderLayout;
import com.glide.slider.library.SliderTypes.BaseSliderView;
import com.glide.slider.library.SliderTypes.TextSliderView;
import com.glide.slider.library.Tricks.ViewPagerEx;

import it.calroro.autocontrollo.DAO.CheckConnection;
import it.calroro.autocontrollo.DAO.JSONParser;
import it.calroro.autocontrollo.DAO.ServerAPI;
import it.calroro.autocontrollo.GCM.RegistrationIntentService;
import it.calroro.autocontrollo.INFO.ContattiFragment;
import it.calroro.autocontrollo.Preventivo.PreventivoFragment;
import it.calroro.autocontrollo.Profilo.LoginFragment;
import it.calroro.autocontrollo.Profilo.Promemoria.ProfiloFragment;
import it.calroro.autocontrollo.Promo.PromoListFragment;
import it.calroro.autocontrollo.SOS.SosFragment;
import it.calroro.autocontrollo.Settings.SettingsFragment;
import it.calroro.autocontrollo.Utils.TheBlackList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Created anew by each DownloadBanner run in onPreExecute; it is closed in that run's
     * onPostExecute, or in onDestroy if the fragment goes first.
     */
    private ProgressDialog pDialog;

    FloatingActionButton sosButton;

    private SliderLayout mDemoSlider;
    /**
     * Maps each promo title to its banner image address and is rebuilt empty before every
     * download. Being a HashMap, slides come out in hash order rather than server order, and two
     * entries with the same title leave only the later banner.
     */
    private HashMap<String,String> url_maps;
    /**
     * Filled on the background thread from the promo entries and written to preferences only when
     * the download succeeds.
     */
    private String SosNumber,TelNumber;
    /**
     * Starts at 1, so a logout can only follow a download whose last entry read has usr_valid 0.
     */
    private int UsrValid = 1;
    /**
     * Both start null; before a new run replaces one, an unfinished previous run is cancelled.
     */
    private AsyncTask<Void, Void, Boolean> downloadInfo = null, logoutTask;
    /**
     * Default preferences, assigned in onCreateView before any listener or task reads them; keys
     * used here include idutente, token, primavisualizzazione, sos_number and telnumber_società.
     */
    private SharedPreferences sharedPreferences;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        final View rootView = inflater.inflate(R.layout.home_fragment, container, false);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());


        // Bottone Contatti
        LinearLayout contatti = (LinearLayout) rootView.findViewById(R.id.contatti);
        // Each tile loads its own animation instance, and startAnimation plays the zoom as soon as
        // the screen is built.
        Animation zoomcontatti = AnimationUtils.loadAnimation(getActivity(), R.anim.zoomin_small);
        contatti.setAnimation(zoomcontatti);
        contatti.startAnimation(zoomcontatti);
        contatti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class fragmentClass;
                Fragment NuovoFragment = null;
                fragmentClass = ContattiFragment.class;
                try {
                    // newInstance needs a public no-argument constructor; if it throws, the error
                    // is only printed, NuovoFragment stays null and the transaction below still
                    // runs.
                    NuovoFragment = (Fragment) fragmentClass.newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // replace swaps out whatever flContent holds, and addToBackStack(null) lets Back
                // return to this home screen.
                getFragmentManager().beginTransaction().replace(R.id.flContent, NuovoFragment)
                        .addToBackStack(null).commit();
            }
        });

        // Bottone Preventivo
        LinearLayout preventivo = (LinearLayout) rootView.findViewById(R.id.preventivo);
        Animation zoompreventivo = AnimationUtils.loadAnimation(getActivity(), R.anim.zoomin_small);
        preventivo.setAnimation(zoompreventivo);
        preventivo.startAnimation(zoompreventivo);
        preventivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class fragmentClass;
                Fragment NuovoFragment = null;
                fragmentClass = PreventivoFragment.class;
                try {
                    NuovoFragment = (Fragment) fragmentClass.newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                getFragmentManager().beginTransaction().replace(R.id.flContent, NuovoFragment)
                        .addToBackStack(null).commit();
            }
        });

        // Bottone Profilo
        LinearLayout profilo = (LinearLayout) rootView.findViewById(R.id.profilo);
        Animation zoomprofilo = AnimationUtils.loadAnimation(getActivity(), R.anim.zoomin_small);
        profilo.setAnimation(zoomprofilo);
        profilo.startAnimation(zoomprofilo);
        profilo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class fragmentClass;
                Fragment NuovoFragment = null;
                // A non-empty stored user id counts as logged in and opens the profile; an empty
                // or missing one leads to the login screen.
                if (!sharedPreferences.getString("idutente", "").equals("")) {
                    fragmentClass = ProfiloFragment.class;
                    try {
                        NuovoFragment = (Fragment) fragmentClass.newInstance();
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    getFragmentManager().beginTransaction().replace(R.id.flContent, NuovoFragment)
                            .addToBackStack(null).commit();
                } else {
                    // With no saved push token, the registration service is started first; the
                    // login screen opens either way.
                    if (sharedPreferences.getString("token", "").equals("")) {
                        Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
                        getActivity().startService(intent);
                    }
                    fragmentClass = LoginFragment.class;
                    try {
                        NuovoFragment = (Fragment) fragmentClass.newInstance();
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    getFragmentManager().beginTransaction().replace(R.id.flContent, NuovoFragment)
                            .addToBackStack(null).commit();
                }
            }
        });


        //Floating Action Button
        sosButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // The floating button opens SosFragment the same way the tiles open theirs.
        sosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class fragmentClass;
                Fragment NuovoFragment = null;
                fragmentClass = SosFragment.class;
                try {
                    NuovoFragment = (Fragment) fragmentClass.newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                getFragmentManager().beginTransaction().replace(R.id.flContent, NuovoFragment)
                        .addToBackStack(null).commit();
            }
        });

        // Slideshow
        mDemoSlider = (SliderLayout)rootView.findViewById(R.id.slider);

        // The banner download runs only with a network available; otherwise the slider keeps its
        // layout state, since only a successful download makes it visible.
        if (CheckConnection.isNetworkAvailable(getActivity())) {
            // Cancelling an unfinished earlier run keeps two tasks from filling url_maps and the
            // slider at once.
            if (downloadInfo != null && downloadInfo.getStatus() != AsyncTask.Status.FINISHED)
                downloadInfo.cancel(true);
            downloadInfo = new DownloadBanner().execute();
        }

        // Black List APP Killer
        List<String> List = TheBlackList.FindAppKiller(getActivity());
        // The card shows only the first time listed apps are found, because the flag is saved as
        // true at once and a missing flag reads as false. For example, with two apps found on a
        // fresh install the card appears, and the next view skips it even if the same apps are
        // still present.
        if (List.size() > 0 && sharedPreferences.getString("primavisualizzazione","false").equals("false")) {
            sharedPreferences.edit().putString("primavisualizzazione","true").apply();
            CardView BcgNotifiche = (CardView) rootView.findViewById(R.id.alertcard);
            BcgNotifiche.setVisibility(View.VISIBLE);
            final TextView AdviseText = (TextView) rootView.findViewById(R.id.textallert);
            // Every listed app is named, separated by commas.
            String Names = "";
            // With two entries, i = 0 adds the first name with no separator and i = 1 adds ", "
            // before the second.
            for (int i = 0; i < List.size(); ++i) Names += (i > 0 ? ", " : "") + TheBlackList.getAppKillerName(List.get(i));
            AdviseText.setText("Potresti non ricevere le notifiche poichè " + Names + " è installato sul tuo smartphone. premi qui per controllare");
            // Tapping the warning card opens SettingsFragment so the user can check the
            // notification setup.
            BcgNotifiche.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Class fragmentClass;
                    Fragment NuovoFragment = null;
                    fragmentClass = SettingsFragment.class;
                    try {
                        NuovoFragment = (Fragment) fragmentClass.newInstance();
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    getFragmentManager().beginTransaction().replace(R.id.flContent, NuovoFragment)
                            .addToBackStack(null).commit();
                }
            });
        }

        return rootView;

    }


    @Override
    public void onStop() {
        // Halts the slider's automatic paging while the fragment is not visible.
        mDemoSlider.stopAutoCycle();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A rotation or a removal ends this fragment: its downloads are cancelled, so none runs
        // without an activity, and the progress dialog goes with its window.
        if (downloadInfo != null) downloadInfo.cancel(true);
        if (logoutTask != null) logoutTask.cancel(true);
        if (pDialog != null) pDialog.dismiss();
        super.onDestroy();
    }


    /**
     * The task also serves as the slider's click and page-change listener, so every slide it adds
     * routes taps back to it.
     */
    private class DownloadBanner extends AsyncTask<Void, Void, Boolean> implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by the user, so it blocks the screen until
            // onPostExecute or onDestroy closes it; url_maps is reset here on the UI thread before
            // the background step fills it.
            pDialog = new ProgressDialog(getActivity());
            // Setting Dialog Message
            pDialog.setMessage("Caricamento...");
            pDialog.setIndeterminate(false);
            // Dialog not Cancelable
            pDialog.setCancelable(false);
            // Showing Dialog
            pDialog.show();
            // Slideshow
            url_maps = new HashMap<>();

        }


        @Override
        protected Boolean doInBackground(Void... params) {

            // Building parameters
            JSONParser jsonParser = new JSONParser();
            // The capacity is only an initial size; two or three parameters are added.
            List<NameValuePair> json_params = new ArrayList<>(5);
            json_params.add(new BasicNameValuePair("id_app", getResources().getString(R.string.CODE_APP)));
            json_params.add(new BasicNameValuePair("id_utente", getResources().getString(R.string.CODE_OWNER)));
            // cliente_id is sent only when a user id is stored, so anonymous users get the same
            // request without it.
            if(!sharedPreferences.getString("idutente","").equals("")) json_params.add(new BasicNameValuePair("cliente_id",sharedPreferences.getString("idutente","")));
            // Getting JSON from URL
            String json = jsonParser.makeServiceCall(ServerAPI.DownloadPromoList(), 2, json_params);

            // Returns false when the response is null, when success is false, and when the JSON is
            // malformed or missing a key.
            if (json != null) {
                try {
                    // Parsing the response
                    JSONObject jObj = new JSONObject(json);
                    // Getting JSON Object
                    JSONObject jToken = jObj.getJSONObject("promocontent");
                    // Get the success status
                    Boolean success = jToken.getBoolean("success");
                    // The unboxed Boolean is compared with an autoboxed true.
                    if (success.equals(true)) {
                        JSONArray json_promo = jToken.getJSONArray("response");
                        // At most 4 banners are shown
                        int ext = json_promo.length();
                        // For example, seven entries give ext 4 (indices 0 to 3), while two
                        // entries give ext 2.
                        if(json_promo.length()>4){ext = 4;}
                        for (int i = 0; i < ext; i++) {
                            JSONObject jsonO = json_promo.getJSONObject(i);
                            String n_titolo = jsonO.getString("titolo_promozione");
                            String n_banner = jsonO.getString("banner_promozione");
                            // Each pass overwrites these three fields, so the saved values come
                            // from entry ext-1. An empty array still returns true, leaving the
                            // numbers null and UsrValid unchanged.
                            SosNumber = jsonO.getString("sos_n");
                            TelNumber = jsonO.getString("tel_1");
                            UsrValid = jsonO.getInt("usr_valid");
                            // Putting a title that is already present replaces its earlier banner
                            // address.
                            url_maps.put(n_titolo, n_banner);
                        }

                        return true;

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            return false;
        }

        protected void onPostExecute(Boolean success) {

            // The dialog is closed before the cancellation check, so it goes away whichever way
            // this method ends.
            pDialog.dismiss();

            // A cancelled task stops here, before touching preferences or the slider.
            if (isCancelled())
                return;


            if (success) {

                // Save the contact numbers
                sharedPreferences.edit().putString("sos_number",SosNumber).apply();
                sharedPreferences.edit().putString("telnumber_società",TelNumber).apply();


                // Adds one slide per distinct title, in the map's iteration order, with the title
                // as caption and the banner address as image.
                for(String name : url_maps.keySet()){
                    TextSliderView textSliderView = new TextSliderView(getActivity());
                    // Set description, image and click listener
                    textSliderView
                            .description(name)
                            .image(url_maps.get(name))
                            .setOnSliderClickListener(DownloadBanner.this);


                    //add your extra information
                    textSliderView.bundle(new Bundle());
                    textSliderView.getBundle()
                            .putString("extra",name);

                    // Slides are appended, so slides from an earlier run stay in place.
                    mDemoSlider.addSlider(textSliderView);
                    }

                // The slider is configured only after its slides exist: a Tablet transition, the
                // indicator at the top right, and 4000 ms per slide.
                mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Tablet);
                mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Right_Top);
                mDemoSlider.setCustomAnimation(new DescriptionAnimation());
                mDemoSlider.setDuration(4000);
                // The page-change callbacks below are empty; registering them has no visible
                // effect.
                mDemoSlider.addOnPageChangeListener(this);
                mDemoSlider.setVisibility(View.VISIBLE);
                // Log out a logged-in user that the server no longer considers valid
                if (UsrValid == 0 && !sharedPreferences.getString("idutente","").equals("") && CheckConnection.isNetworkAvailable(getActivity())) {
                    // All three conditions must hold. For example, a last entry with usr_valid 0,
                    // a stored idutente of 42 and a live network start Logout, but the same
                    // response without a stored id does nothing.
                    if (logoutTask != null && logoutTask.getStatus() != AsyncTask.Status.FINISHED)
                        logoutTask.cancel(true);
                    logoutTask = new HomeFragment.Logout().execute();
                }

            }

        }

        /**
         * Every slide opens the same PromoListFragment, whichever slide was tapped.
         */
        @Override
        public void onSliderClick(BaseSliderView slider) {
            Class fragmentClass;
            Fragment NuovoFragment = null;
            fragmentClass = PromoListFragment.class;
            try {
                NuovoFragment = (Fragment) fragmentClass.newInstance();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            getFragmentManager().beginTransaction().replace(R.id.flContent, NuovoFragment)
                    .addToBackStack(null).commit();

        }

        /**
         * Page movement needs no handling here; these bodies exist only to satisfy
         * ViewPagerEx.OnPageChangeListener.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {}

        @Override
        public void onPageScrollStateChanged(int state) {}

    }


    // LOGOUT
    private class Logout extends AsyncTask<Void, Void, Boolean> {

        /**
         * The logout address is read once, when the task is constructed.
         */
        private String url_home = ServerAPI.Logout();
        /**
         * Stays empty unless the server reports failure with an error field, and an empty value
         * means no toast is shown.
         */
        private String mError = "";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Building parameters
            JSONParser jsonParser = new JSONParser();
            // The capacity is only an initial size; the list grows to hold the four parameters
            // below.
            List<NameValuePair> json_params = new ArrayList<>(2);

            json_params.add(new BasicNameValuePair("id_app", getResources().getString(R.string.CODE_APP)));
            json_params.add(new BasicNameValuePair("id_utente", getResources().getString(R.string.CODE_OWNER)));
            json_params.add(new BasicNameValuePair("type_platform", "android"));
            // Sends the stored push token, or an empty string when none is saved.
            json_params.add(new BasicNameValuePair("code_token", sharedPreferences.getString("token", "")));

            // Getting JSON from URL
            String json = jsonParser.makeServiceCall(url_home, 2, json_params);

            if (json != null) {
                try {
                    // Parsing the response
                    JSONObject jObj = new JSONObject(json);
                    // Getting JSON Object
                    JSONObject jToken = jObj.getJSONObject("token");
                    // Get the success status
                    Boolean success = jToken.getBoolean("success");
                    // On failure the server's message is kept for the toast; a missing error key
                    // throws, which the catch turns into false without a message.
                    if (success) {
                        return true;
                    } else {
                        mError = jToken.getString("error");
                        return false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

            } else return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Skips the preference wipe and the toast when the task was cancelled.
            if (isCancelled()) {
                return;
            }
            if (success) {
                // This local variable shadows the field but reads the same default preferences.
                // clear() removes every key, including idutente, token and primavisualizzazione,
                // so afterwards the profile tile leads to login and the warning card can appear
                // again.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                sharedPreferences.edit().clear().apply();
            }
            else if (mError.length() > 0)
                Toast.makeText(getActivity(), mError, Toast.LENGTH_LONG).show();

        }
    }

}
