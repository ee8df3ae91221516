/*
 * Hosts every screen of the app as a fragment in R.id.flContent. Screens are switched from the
 * navigation drawer, or picked at launch from a push notification's "area_push" extra. onCreate
 * wires the toolbar toggle and the drawer listener, starts push registration while no "token"
 * preference exists, and shows the first screen only on a fresh start. onNavigationItemSelected
 * maps each drawer item to a fragment class. Both paths go through show(), which builds the
 * fragment by reflection and replaces the container. Back first closes an open drawer.
 */
package it.calroro.autocontrollo;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import it.calroro.autocontrollo.GCM.RegistrationIntentService;
import it.calroro.autocontrollo.INFO.AboutUsFragment;
import it.calroro.autocontrollo.INFO.ContattiFragment;
import it.calroro.autocontrollo.Preventivo.PreventivoFragment;
import it.calroro.autocontrollo.Profilo.LoginFragment;
import it.calroro.autocontrollo.Profilo.Promemoria.ProfiloFragment;
import it.calroro.autocontrollo.Profilo.newProfileFragment;
import it.calroro.autocontrollo.Promo.PromoListFragment;
import it.calroro.autocontrollo.SOS.SosFragment;
import it.calroro.autocontrollo.Settings.SettingsFragment;

/**
 * The app's start: a drawer over R.id.flContent, where every screen is shown. A push notification
 * opens it with "area_push": "promozione" shows the promotions, "scadenza" the profile.
 */
public class MainDrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Kept so that onNavigationItemSelected and onBackPressed can close the drawer.
     */
    private DrawerLayout drawer;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_drawer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle puts the drawer button in the toolbar; syncState() makes its icon match
        // whether the drawer starts open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Push registration runs while no token is stored.
        if (sharedPreferences.getString("token", "").equals("")) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // On recreation, such as a rotation, the fragment manager restores the shown fragment
        // itself. Replacing it here would throw away that screen and its state, such as a
        // half-typed mail.
        if (savedInstanceState == null) {
            Class fragmentClass = HomeFragment.class;
            String areaPush = getIntent().getStringExtra("area_push");
            if ("promozione".equals(areaPush)) fragmentClass = PromoListFragment.class;
            else if ("scadenza".equals(areaPush)) fragmentClass = ProfiloFragment.class;
            // The first screen is not put on the back stack, so Back from it leaves the activity
            // rather than showing an empty container.
            show(fragmentClass, false);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Class fragmentClass;
        switch (item.getItemId()) {
            case R.id.nav_promo: fragmentClass = PromoListFragment.class; break;
            case R.id.nav_contatti: fragmentClass = ContattiFragment.class; break;
            case R.id.nav_chisiamo: fragmentClass = AboutUsFragment.class; break;
            case R.id.nav_preventivo: fragmentClass = PreventivoFragment.class; break;
            // A logged-in user gets the profile, anyone else the login screen, as on the home.
            case R.id.nav_profilo:
                fragmentClass = sharedPreferences.getString("idutente", "").equals("") ? LoginFragment.class : ProfiloFragment.class;
                break;
            case R.id.nav_registrati: fragmentClass = newProfileFragment.class; break;
            case R.id.nav_sos: fragmentClass = SosFragment.class; break;
            case R.id.nav_impostazioni: fragmentClass = SettingsFragment.class; break;
            // Any other item, such as nav_home, shows the home.
            default: fragmentClass = HomeFragment.class;
        }
        // Drawer picks go on the back stack, so Back returns to the screen shown before.
        show(fragmentClass, true);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Creates the fragment through its public no-argument constructor, so every class passed here
     * must have one.
     */
    private void show(Class fragmentClass, boolean addToBackStack) {
        Fragment NuovoFragment = null;
        try {
            NuovoFragment = (Fragment) fragmentClass.newInstance();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(R.id.flContent, NuovoFragment);
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, a first Back only closes it.
        if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
        else super.onBackPressed();
    }
}
