/*
 * Checks the promotions list, its refresh, its detail screen and the call offered by a promo that
 * has no page. The list helper opens the drawer entry and lays out the RecyclerView in a tall box
 * so that each row exists as a child view. Rows are then read by index from the server's three
 * promos.
 */
package it.calroro.autocontrollo.Promo;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import it.calroro.autocontrollo.AppTestBase;
import it.calroro.autocontrollo.MainDrawerActivity;
import it.calroro.autocontrollo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PromoTest extends AppTestBase {

    private RecyclerView list(MainDrawerActivity activity) {
        open(activity, R.id.nav_promo);
        RecyclerView rv = (RecyclerView) shown(activity).getView().findViewById(R.id.rv);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    private String text(RecyclerView rv, int row, int id) {
        return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsPromosWithTheExpiredOneFlagged() {
        RecyclerView rv = list(start());
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Tagliando completo", text(rv, 0, R.id.title));
        // The price is shown with a space and the euro sign, and the date as day/month/year.
        assertEquals("149 \u20ac", text(rv, 0, R.id.prezzo));
        assertEquals("31/12/2099", text(rv, 0, R.id.data));
        // Row 2 is past its end date, so its date field reads SCADUTA in red instead of a date.
        assertEquals("SCADUTA", text(rv, 2, R.id.data));
        assertEquals(Color.RED, ((TextView) rv.getChildAt(2).findViewById(R.id.data)).getCurrentTextColor());
    }

    @Test
    public void refreshReplacesTheListAndAlwaysStopsTheSpinner() throws Exception {
        MainDrawerActivity activity = start();
        RecyclerView rv = list(activity);
        // Shrinking the list to 300 px makes it scrollable while the refresh runs.
        rv.layout(0, 0, 1000, 300);
        pull(shown(activity));
        // While the new list downloads, the shown one is empty and can be scrolled.
        rv.scrollBy(0, 1000);
        settle();
        // Laid out tall again so that every row exists once the new list has arrived.
        rv.layout(0, 0, 1000, 3000);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Tagliando completo", text(rv, 0, R.id.title));

        // An unknown app id makes the server refuse the next list, and the spinner must still
        // stop.
        server.state.put("id_app", "99");
        SwipeRefreshLayout swipe = pull(shown(activity));
        settle();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void tapOnAPromoOpensItsDetail() {
        // The first promo has a page, so a tap starts PromoDetailActivity; the test then builds
        // that activity from the same intent.
        list(start()).getChildAt(0).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PromoDetailActivity.class.getName(), intent.getComponent().getClassName());
        PromoDetailActivity detail = Robolectric.buildActivity(PromoDetailActivity.class, intent).setup().get();
        assertEquals("Tagliando completo", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("149 \u20ac", ((TextView) detail.findViewById(R.id.prezzo)).getText().toString());
        // The detail's WebView loads the promo's own page path.
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.webV)).getLastLoadedUrl().endsWith("/modular/promo/tagliando.html"));
    }

    @Test
    public void promoWithoutAPageOffersACall() {
        RecyclerView rv = list(start());
        // CALL_PHONE is granted first, so the confirmed dialog can start the call directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Row 1 has no page, so a tap shows a dialog offering a call instead of the detail screen.
        rv.getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0111234567", call.getDataString());
    }
}
