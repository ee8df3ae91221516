/*
 * Checks the settings screen: ringtone and volume choices are written to the preferences, the push
 * switches are sent to the server for the device's token, and a card appears when a given package
 * is installed. registerDevice puts a row under the stored token in the server's "tokens" and
 * writes that token to the preferences. It returns the row itself so that its fields can be read
 * after a switch changes.
 */
package it.calroro.autocontrollo.Settings;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import it.calroro.autocontrollo.AppTestBase;
import it.calroro.autocontrollo.MainDrawerActivity;
import it.calroro.autocontrollo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    private View settings(MainDrawerActivity activity) {
        return open(activity, R.id.nav_impostazioni).getView();
    }

    private JSONObject registerDevice() throws Exception {
        JSONObject device = new JSONObject().put("id_row", "1").put("promozione", 1).put("scadenza", 1);
        server.state.getJSONObject("tokens").put("tok1", device);
        prefs.edit().putString("token", "tok1").apply();
        return device;
    }

    @Test
    public void ringtoneAndVolumeAreStored() {
        // Robolectric's player plays any sound for 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        View view = settings(start());
        ((Spinner) view.findViewById(R.id.spinner)).setSelection(1);
        settle();
        assertEquals("notifiche2", prefs.getString("ringtones", ""));
        ((ToggleButton) view.findViewById(R.id.volume)).setChecked(false);
        assertEquals("off", prefs.getString("volume", ""));
    }

    @Test
    public void pushSwitchesSendThePreference() throws Exception {
        JSONObject device = registerDevice();
        // The reminder switch needs a login, so user 1 is stored before start.
        prefs.edit().putString("idutente", "1").apply();
        View view = settings(start());
        ((Switch) view.findViewById(R.id.promo_switch)).setChecked(false);
        settle();
        // The returned row is the server's own object, so the switch change shows in it directly.
        assertEquals(0, device.getInt("promozione"));
        assertEquals("off", prefs.getString("promo_push", ""));
        ((Switch) view.findViewById(R.id.memo_switch)).setChecked(false);
        settle();
        assertEquals(0, device.getInt("scadenza"));
    }

    @Test
    public void reminderPushNeedsALoginAndAnUnknownDeviceIsReported() {
        // A token that has no row on the server, with no user logged in.
        prefs.edit().putString("token", "unknown").apply();
        View view = settings(start());
        Switch memo = (Switch) view.findViewById(R.id.memo_switch);
        assertFalse(memo.isChecked());
        memo.setChecked(true);
        settle();
        // Without a login, the reminder switch is turned back off and a login dialog is shown.
        assertFalse(memo.isChecked());
        assertEquals("E' necessario effettuare il login per utilizzare questa funzionalit\u00e0", dialogMessage());
        ((Switch) view.findViewById(R.id.promo_switch)).setChecked(false);
        settle();
        // The promo switch needs no login, but the server doesn't know the token, so it reports
        // the device as not registered.
        assertEquals("Dispositivo non registrato", dialogMessage());
    }

    @Test
    public void appKillerCardNamesTheInstalledApp() {
        PackageInfo killer = new PackageInfo();
        killer.packageName = "com.cleanmaster.mguard";
        // Installing the package makes the settings screen show the KoalaLayout card, whose button
        // names that app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(killer);
        View view = settings(start());
        assertEquals(View.VISIBLE, view.findViewById(R.id.KoalaLayout).getVisibility());
        assertEquals("Autorizza su Clean Master", ((TextView) view.findViewById(R.id.buttonautorizza)).getText().toString());
    }
}
