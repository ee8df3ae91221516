/*
 * Checks the home screen on start. This covers the banner slider filled from the server's
 * promotions, the SOS and company numbers cached in preferences, the check of the stored login
 * against the server, and a warning card when an app from TheBlackList is installed. Each test
 * starts the activity against the reset server and lets its tasks run through settle().
 */
package it.calroro.autocontrollo;

import android.view.View;
import android.view.ViewGroup;

import com.glide.slider.library.SliderLayout;

import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.calroro.autocontrollo.Promo.PromoListFragment;
import it.calroro.autocontrollo.Settings.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    @Test
    public void homeShowsBannersStoresNumbersAndOpensPromoListOnTap() {
        MainDrawerActivity activity = start();
        assertTrue(shown(activity) instanceof HomeFragment);
        SliderLayout slider = (SliderLayout) activity.findViewById(R.id.slider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertEquals("3339876543", prefs.getString("sos_number", ""));
        assertEquals("0111234567", prefs.getString("telnumber_societ\u00e0", ""));
        // The slider's first child is its pager; tapping the first banner page opens the
        // promotions.
        ViewGroup pager = (ViewGroup) slider.getChildAt(0);
        pager.getChildAt(0).performClick();
        settle();
        assertTrue(shown(activity) instanceof PromoListFragment);
    }

    @Test
    public void rotationWhileBannersDownloadKeepsTheAppUp() {
        // setup() without settle() leaves the banner download pending, so it completes only after
        // the recreation in rotate().
        controller = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        MainDrawerActivity activity = rotate();
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.slider).getVisibility());
    }

    @Test
    public void userUnknownToTheServerIsLoggedOut() throws Exception {
        // The server knows token tok9 but not user 42, so the stored login is dropped on both
        // sides.
        server.state.getJSONObject("tokens").put("tok9", new JSONObject().put("id_row", "1"));
        prefs.edit().putString("idutente", "42").putString("token", "tok9").apply();
        start();
        assertFalse(prefs.contains("idutente"));
        assertFalse(prefs.contains("token"));
        assertFalse(server.state.getJSONObject("tokens").has("tok9"));
    }

    @Test
    public void knownUserStaysAndARefusedLogoutKeepsTheLogin() {
        prefs.edit().putString("idutente", "1").putString("token", "tok9").apply();
        start();
        assertEquals("1", prefs.getString("idutente", ""));
        // tok9 is not registered in this test, so the server refuses the logout of user 42; a
        // toast says so and the login stays.
        prefs.edit().putString("idutente", "42").apply();
        start();
        assertEquals("Dispositivo non registrato", ShadowToast.getTextOfLatestToast());
        assertEquals("42", prefs.getString("idutente", ""));
    }

    @Test
    public void refusedPromoListLeavesTheSliderHidden() throws Exception {
        // With an unknown app id the promotions are refused, leaving no slider and nothing cached.
        server.state.put("id_app", "99");
        MainDrawerActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.slider).getVisibility());
        assertFalse(prefs.contains("sos_number"));
    }

    @Test
    public void appKillerCardShowsOnceAndOpensSettings() {
        PackageInfo killer = new PackageInfo();
        killer.packageName = "com.qihoo.security";
        // Installing a listed package makes the home show the card with that app's readable name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(killer);
        MainDrawerActivity activity = start();
        View card = activity.findViewById(R.id.alertcard);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.textallert)).getText().toString().contains("360 Security"));
        card.performClick();
        settle();
        assertTrue(shown(activity) instanceof SettingsFragment);
        open(activity, R.id.nav_home);
        // Back on the home the card stays hidden, so it is shown only once.
        assertEquals(View.GONE, activity.findViewById(R.id.alertcard).getVisibility());
    }
}
