/*
 * Checks the contacts, mail, map and about-us screens against the server's company record.
 * Contacts show name, address and phone, cache the company in preferences for offline use, and
 * hide social buttons that have no link. The mail form posts to the server's "messages" and shows
 * its answer in a dialog. About-us loads the HTML description into a WebView and caches it.
 */
package it.calroro.autocontrollo.INFO;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import it.calroro.autocontrollo.AppTestBase;
import it.calroro.autocontrollo.MainDrawerActivity;
import it.calroro.autocontrollo.Preventivo.PreventivoFragment;
import it.calroro.autocontrollo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoTest extends AppTestBase {

    /**
     * Reads a TextView of the fragment now in R.id.flContent.
     */
    private String text(MainDrawerActivity activity, int id) {
        return ((TextView) shown(activity).getView().findViewById(id)).getText().toString();
    }

    @Test
    public void contactsShowAndCacheTheCompany() {
        MainDrawerActivity activity = start();
        open(activity, R.id.nav_contatti);
        assertEquals("Autocontrollo Officina Rossi", text(activity, R.id.name));
        assertEquals("Via Roma 10, Torino", text(activity, R.id.address));
        assertEquals("0111234567", text(activity, R.id.telnumber));
        // The coordinates are cached with the rest of the company.
        assertEquals("45.0703", prefs.getString("latitudine", ""));
        View fabs = shown(activity).getView();
        assertEquals(View.VISIBLE, fabs.findViewById(R.id.material_design_android_floating_action_menu).getVisibility());
        // The closed menu keeps its buttons invisible; those without a link are gone.
        assertNotEquals(View.GONE, fabs.findViewById(R.id.facebook).getVisibility());
        assertEquals(View.GONE, fabs.findViewById(R.id.twitter).getVisibility());

        // Offline, the cached company is shown.
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no network and no company on the server, only the cache can fill the screen.
        server.state.remove("company");
        open(activity, R.id.nav_contatti);
        assertEquals("Autocontrollo Officina Rossi", text(activity, R.id.name));
    }

    @Test
    public void contactActionsCallWriteAndOpenTheMap() {
        MainDrawerActivity activity = start();
        open(activity, R.id.nav_contatti);
        click(activity, R.id.dialer);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes straight to the company number through ACTION_CALL and a tel: URI.
        assertEquals("tel:0111234567", call.getDataString());
        click(activity, R.id.facebook);
        assertEquals("https://facebook.example/officinarossi", shadowOf(activity).getNextStartedActivity().getDataString());
        click(activity, R.id.email);
        assertTrue(shown(activity) instanceof MailFragment);
        // The mail form replaced contacts, so contacts are opened again before the map.
        open(activity, R.id.nav_contatti);
        click(activity, R.id.mappa);
        Map map = (Map) shown(activity);
        // The map fragment gets the cached latitude as its "Latitudine" argument and holds the
        // Google map as a child fragment.
        assertEquals("45.0703", map.getArguments().getString("Latitudine"));
        assertTrue(map.getChildFragmentManager().findFragmentById(R.id.mappa) instanceof MapFragment);
        // Its back button returns to contacts.
        click(activity, R.id.back);
        assertTrue(shown(activity) instanceof ContattiFragment);
    }

    @Test
    public void mapButtonDoesNothingWithoutCoordinates() {
        // Without a latitude the map button must leave contacts shown.
        server.state.optJSONObject("company").remove("latitudine");
        MainDrawerActivity activity = start();
        open(activity, R.id.nav_contatti);
        click(activity, R.id.mappa);
        assertTrue(shown(activity) instanceof ContattiFragment);
    }

    private MainDrawerActivity typeMail(String message) {
        MainDrawerActivity activity = start();
        open(activity, R.id.nav_contatti);
        click(activity, R.id.email);
        type(activity, R.id.name_edit_text, "Anna");
        type(activity, R.id.email_edit_text, "anna@example.it");
        // The '&' checks that form encoding keeps the subject as one field.
        type(activity, R.id.subject_edit_text, "Freni & dischi");
        type(activity, R.id.message_edit_text, message);
        return activity;
    }

    private MainDrawerActivity sendMail(String message) {
        MainDrawerActivity activity = typeMail(message);
        click(activity, R.id.send_email_button);
        return activity;
    }

    @Test
    public void rotationWhileTheMailIsSentKeepsTheForm() {
        // Clicking without settle() leaves the send pending across the rotation, which must keep
        // the mail form.
        typeMail("Buongiorno").findViewById(R.id.send_email_button).performClick();
        assertTrue(shown(rotate()) instanceof MailFragment);
    }

    @Test
    public void mailIsSentAndThenContactsShow() throws Exception {
        // The '?', 'é', '=' and '%' characters must survive UTF-8 form encoding unchanged.
        MainDrawerActivity activity = sendMail("Quanto costa? Perch\u00e9 = 100%");
        JSONArray messages = server.state.getJSONArray("messages");
        assertEquals(1, messages.length());
        JSONObject mail = messages.getJSONObject(0);
        assertEquals("Freni & dischi", mail.getString("subject"));
        assertEquals("Quanto costa? Perch\u00e9 = 100%", mail.getString("message"));
        // The app's id goes with each mail.
        assertEquals("12", mail.getString("id_app"));
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Riceverai una risposta nel pi\u00f9 breve tempo possibile", dialogMessage());
        // Confirming the dialog leads back to contacts.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shown(activity) instanceof ContattiFragment);
    }

    @Test
    public void mailMissingAFieldShowsTheServersError() throws Exception {
        MainDrawerActivity activity = sendMail("");
        // The server's error text is shown as is, nothing is stored, and the form stays for
        // correction.
        assertEquals("Campo obbligatorio mancante: message", dialogMessage());
        assertEquals(0, server.state.getJSONArray("messages").length());
        assertTrue(shown(activity) instanceof MailFragment);
    }

    @Test
    public void aboutUsShowsTheDescriptionAndLeadsToContactsAndQuote() {
        MainDrawerActivity activity = start();
        open(activity, R.id.nav_chisiamo);
        assertEquals("Autocontrollo Officina Rossi", text(activity, R.id.name));
        WebView description = (WebView) shown(activity).getView().findViewById(R.id.webV);
        // The description is passed with loadDataWithBaseURL and also cached under "description".
        assertEquals("<p>Officina meccanica e carrozzeria dal 1980.</p>", shadowOf(description).getLastLoadDataWithBaseURL().data);
        assertEquals("<p>Officina meccanica e carrozzeria dal 1980.</p>", prefs.getString("description", ""));
        click(activity, R.id.contatti);
        assertTrue(shown(activity) instanceof ContattiFragment);
        open(activity, R.id.nav_chisiamo);
        click(activity, R.id.preventivo);
        assertTrue(shown(activity) instanceof PreventivoFragment);
    }

    @Test
    public void aboutUsTakesAnEmptyLogoAndADescriptionWithPercentAndHash() throws Exception {
        // '%' and '#' have meaning in URLs, so the description must reach the WebView unchanged;
        // an empty logo must not break the screen and is cached as "".
        server.state.getJSONObject("company").put("logo", "").put("descrizione", "<p>Sconto del 20% sul #tagliando</p>");
        MainDrawerActivity activity = start();
        open(activity, R.id.nav_chisiamo);
        WebView description = (WebView) shown(activity).getView().findViewById(R.id.webV);
        assertEquals("<p>Sconto del 20% sul #tagliando</p>", shadowOf(description).getLastLoadDataWithBaseURL().data);
        assertEquals("", prefs.getString("logo", null));
    }
}
