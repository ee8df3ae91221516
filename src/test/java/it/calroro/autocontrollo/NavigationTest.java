/*
 * Drives the main drawer activity through the inherited start, open, click and shown helpers and
 * checks which fragment each navigation path leaves on screen. The first two tests walk the drawer
 * entries and the home buttons, storing an "idutente" preference partway so that the profile entry
 * switches from the login form to the profile screen. The third builds a fresh activity for each
 * "area_push" extra, the way a notification would open it, and checks the screen it lands on.
 */
package it.calroro.autocontrollo;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTestBase {

    @Test
    public void drawerOpensEveryScreen() {
        MainDrawerActivity activity = start();
        // items and screens are parallel arrays: index i of items must open screens[i], so
        // nav_registrati at index 5 pairs with newProfileFragment; adding an entry to one array
        // without the other shifts every later pair.
        int[] items = {R.id.nav_promo, R.id.nav_contatti, R.id.nav_chisiamo, R.id.nav_preventivo, R.id.nav_profilo,
                R.id.nav_registrati, R.id.nav_sos, R.id.nav_impostazioni, R.id.nav_home};
        Class[] screens = {PromoListFragment.class, ContattiFragment.class, AboutUsFragment.class, PreventivoFragment.class,
                LoginFragment.class, newProfileFragment.class, SosFragment.class, SettingsFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) assertEquals(screens[i], open(activity, items[i]).getClass());
        // With a user id stored, the same profile entry that opened LoginFragment in the loop now
        // opens ProfiloFragment.
        prefs.edit().putString("idutente", "1").apply();
        assertTrue(open(activity, R.id.nav_profilo) instanceof ProfiloFragment);
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        MainDrawerActivity activity = start();
        click(activity, R.id.contatti);
        assertTrue(shown(activity) instanceof ContattiFragment);
        // Each home-button check goes back to HomeFragment first, because the buttons live on the
        // home screen.
        open(activity, R.id.nav_home);
        click(activity, R.id.preventivo);
        assertTrue(shown(activity) instanceof PreventivoFragment);
        open(activity, R.id.nav_home);
        click(activity, R.id.fab);
        assertTrue(shown(activity) instanceof SosFragment);
        open(activity, R.id.nav_home);
        // Without a login the profile button opens the login and starts push registration.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        click(activity, R.id.profilo);
        assertTrue(shown(activity) instanceof LoginFragment);
        // The first service started after the drain must be RegistrationIntentService.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        prefs.edit().putString("idutente", "1").apply();
        open(activity, R.id.nav_home);
        click(activity, R.id.profilo);
        assertTrue(shown(activity) instanceof ProfiloFragment);
    }

    @Test
    public void areaPushRoutesToItsScreen() {
        String[] areas = {"promozione", "scadenza", "altro"};
        Class[] screens = {PromoListFragment.class, ProfiloFragment.class, HomeFragment.class};
        for (int i = 0; i < areas.length; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainDrawerActivity.class).putExtra("area_push", areas[i]);
            // setup runs create, start and resume with the extra already in the intent; "altro" is
            // neither routed area and is expected to end on HomeFragment.
            MainDrawerActivity activity = Robolectric.buildActivity(MainDrawerActivity.class, intent).setup().get();
            settle();
            assertEquals(screens[i], shown(activity).getClass());
        }
    }
}
