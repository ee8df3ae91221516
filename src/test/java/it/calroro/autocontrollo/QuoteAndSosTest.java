/*
 * Drives the quote form and the SOS screen through the main drawer activity. fillQuote fills in
 * every field, picks spinner index 1 and sets the terms checkbox before sending. The quote tests
 * then read what arrived in the server's "messages" array. The SOS tests seed or remove server
 * data before start, then check the page shown and the call intent started.
 */
package it.calroro.autocontrollo;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import it.calroro.autocontrollo.Utils.WebViewFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuoteAndSosTest extends AppTestBase {

    private MainDrawerActivity fillQuote(boolean accept) {
        MainDrawerActivity activity = start();
        open(activity, R.id.nav_preventivo);
        type(activity, R.id.name_edit_text, "Luca Bianchi");
        type(activity, R.id.email_edit_text, "luca@example.it");
        type(activity, R.id.tel_number_edit_text, "3470000000");
        type(activity, R.id.model_et, "Panda");
        type(activity, R.id.message_edit_text, "Tagliando e freni");
        ((Spinner) shown(activity).getView().findViewById(R.id.typespinner)).setSelection(1);
        ((CheckBox) shown(activity).getView().findViewById(R.id.checkBox)).setChecked(accept);
        // Sends through the click helper; the next test reads the server's messages right after
        // this returns.
        click(activity, R.id.send_email_button);
        return activity;
    }

    @Test
    public void quoteRequestIsSentThenHomeShows() throws Exception {
        MainDrawerActivity activity = fillQuote(true);
        JSONObject quote = server.state.getJSONArray("messages").getJSONObject(0);
        assertEquals("preventivo", quote.getString("type"));
        // Spinner index 1 is sent as "Moto", and the accepted checkbox as "1".
        assertEquals("Moto", quote.getString("selmezzo"));
        assertEquals("Panda", quote.getString("modelmezzo"));
        assertEquals("1", quote.getString("accettoserv"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the sent dialog brings back HomeFragment.
        settle();
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    @Test
    public void quoteWithoutTermsIsRefused() throws Exception {
        fillQuote(false);
        assertEquals("Devi accettare i termini e le condizioni", dialogMessage());
        // With the terms unchecked, nothing reaches the server.
        assertEquals(0, server.state.getJSONArray("messages").length());
    }

    @Test
    public void termsLinkOpensThePage() {
        MainDrawerActivity activity = start();
        open(activity, R.id.nav_preventivo);
        click(activity, R.id.terminiecondizioni);
        assertTrue(shown(activity) instanceof WebViewFragment);
        // The WebViewFragment's root view is the WebView itself, loaded with the terms URL from
        // the string resources.
        assertEquals(activity.getString(R.string.URLTerminiCondizioni), shadowOf((WebView) shown(activity).getView()).getLastLoadedUrl());
    }

    @Test
    public void sosCallsTheStoredNumberAndShowsTheService() throws Exception {
        // The service text holds %, # and an accented letter, and must reach the WebView through
        // loadDataWithBaseURL unchanged.
        server.state.getJSONObject("company").put("sos_service", "<p>Soccorso 24 ore su 24: 100% #sicuro, perch\u00e9</p>");
        MainDrawerActivity activity = start();
        open(activity, R.id.nav_sos);
        assertEquals("<p>Soccorso 24 ore su 24: 100% #sicuro, perch\u00e9</p>",
                shadowOf((WebView) shown(activity).getView().findViewById(R.id.webV)).getLastLoadDataWithBaseURL().data);
        click(activity, R.id.sos);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number comes from data held by the server.
        assertEquals("tel:3339876543", call.getDataString());
    }

    @Test
    public void sosWithoutANumberCallsNobody() {
        // Removing the server's "promos" entry leaves SOS with no number, so pressing the button
        // must start no activity.
        server.state.remove("promos");
        MainDrawerActivity activity = start();
        open(activity, R.id.nav_sos);
        click(activity, R.id.sos);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
