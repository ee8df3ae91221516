/*
 * Covers login, sign-up and the logged-in profile screen of the main drawer activity. Login and
 * sign-up are driven through the drawer and the typed fields, with a rotation or a backgrounded
 * activity mid-request, to check that the result is still written to the preferences. The profile
 * tests seed a logged-in user 1 through loggedIn and reach each reminder tab through page and tab.
 * These helpers select a ViewPager position, find that page's fragment by its tag and lay out its
 * RecyclerView. Reminder cards are checked as first shown, after a rebind, on a refused refresh
 * and through the mark-done and calendar buttons.
 */
package it.calroro.autocontrollo.Profilo;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import it.calroro.autocontrollo.AppTestBase;
import it.calroro.autocontrollo.HomeFragment;
import it.calroro.autocontrollo.MainDrawerActivity;
import it.calroro.autocontrollo.Profilo.Promemoria.ProfiloFragment;
import it.calroro.autocontrollo.Profilo.Promemoria.PromemoriaListFragment;
import it.calroro.autocontrollo.R;
import it.calroro.autocontrollo.Utils.WebViewFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    /**
     * Opens the profile entry while logged out, which shows the login form, then fills in the
     * email and plate and submits through the click helper.
     */
    private MainDrawerActivity login(String email, String plate) {
        MainDrawerActivity activity = start();
        open(activity, R.id.nav_profilo);
        type(activity, R.id.Email, email);
        type(activity, R.id.Targa, plate);
        click(activity, R.id.login);
        return activity;
    }

    @Test
    public void loginSurvivesARotationAndEndsWhileTheAppIsAway() {
        MainDrawerActivity activity = start();
        open(activity, R.id.nav_profilo);
        type(activity, R.id.Email, "mario.rossi@example.it");
        type(activity, R.id.Targa, "AB123CD");
        // Clicked through performClick so the login is still pending when the activity rotates;
        // the rotated activity must show the login form again.
        activity.findViewById(R.id.login).performClick();
        activity = rotate();
        assertTrue(shown(activity) instanceof LoginFragment);
        type(activity, R.id.Email, "mario.rossi@example.it");
        type(activity, R.id.Targa, "AB123CD");
        activity.findViewById(R.id.login).performClick();
        // Pauses, stops and saves state before settle, so the second login's answer arrives while
        // the activity is in the background; the user id must still be stored.
        controller.pause().stop().saveInstanceState(new Bundle());
        settle();
        assertEquals("1", prefs.getString("idutente", ""));
    }

    @Test
    public void loginStoresTheUserAndPlates() {
        // The plate is typed in lower case and expected in targa1 as AB123CD.
        MainDrawerActivity activity = login("mario.rossi@example.it", "ab123cd");
        assertEquals("1", prefs.getString("idutente", ""));
        assertEquals("Mario", prefs.getString("name", ""));
        assertEquals("AB123CD", prefs.getString("targa1", ""));
        assertEquals(1, prefs.getInt("NumberOfPlates", 0));
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    @Test
    public void loginIsRefusedForAWrongPlateOrAnEmptyField() {
        MainDrawerActivity activity = login("mario.rossi@example.it", "ZZ000ZZ");
        // A plate that doesn't belong to the email is refused with this message, and no user id is
        // stored.
        assertEquals("Email o targa non corretti", dialogMessage());
        assertFalse(prefs.contains("idutente"));
        // Reuses the same form: clearing the plate hits the empty-field check.
        type(activity, R.id.Targa, "");
        click(activity, R.id.login);
        assertEquals("Tutti i campi sono obbligatori. Controlla di aver inserito correttamente tutti i dati", dialogMessage());
        click(activity, R.id.terminiecondizioni);
        assertTrue(shown(activity) instanceof WebViewFragment);
    }

    /**
     * Fills in the sign-up form without submitting it, so the rotation test can click directly and
     * signUp can submit through the click helper.
     */
    private MainDrawerActivity typeSignUp(String email) {
        MainDrawerActivity activity = start();
        open(activity, R.id.nav_registrati);
        type(activity, R.id.Nome, "Giulia");
        type(activity, R.id.Cognome, "Verdi");
        type(activity, R.id.Telefono, "3401112222");
        type(activity, R.id.email, email);
        type(activity, R.id.Targa, "CD456EF");
        return activity;
    }

    private MainDrawerActivity signUp(String email) {
        MainDrawerActivity activity = typeSignUp(email);
        click(activity, R.id.registrati);
        return activity;
    }

    @Test
    public void signUpEndingAfterARotationStillStoresTheUser() {
        typeSignUp("giulia@example.it").findViewById(R.id.registrati).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.recreate();
        assertFalse(progress.isShowing());
        settle();
        // The new account gets id "2", and the server's users array gains it at index 1.
        assertEquals("2", prefs.getString("idutente", ""));
    }

    @Test
    public void signUpCreatesTheUser() throws Exception {
        MainDrawerActivity activity = signUp("giulia@example.it");
        assertEquals("2", prefs.getString("idutente", ""));
        assertEquals("CD456EF", prefs.getString("targa1", ""));
        assertEquals("giulia@example.it", server.state.getJSONArray("users").getJSONObject(1).getString("email"));
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    @Test
    public void signUpIsRefusedForATakenEmailOrAnEmptyField() throws Exception {
        // The email already belongs to user 1, so the sign-up is refused: no id is stored, and the
        // server still holds one user.
        MainDrawerActivity activity = signUp("mario.rossi@example.it");
        assertFalse(prefs.contains("idutente"));
        assertEquals(1, server.state.getJSONArray("users").length());
        type(activity, R.id.Nome, "");
        click(activity, R.id.registrati);
        assertEquals("Tutti i campi sono obbligatori. Controlla di aver inserito correttamente tutti i dati", dialogMessage());
    }

    /**
     * Writes the same preferences a successful login of user 1 leaves behind, with one plate,
     * AB123CD.
     */
    private void loggedIn() {
        prefs.edit().putString("idutente", "1").putString("name", "Mario").putString("surname", "Rossi")
                .putString("telnumber", "3331234567").putString("email", "mario.rossi@example.it")
                .putString("targa1", "AB123CD").putInt("NumberOfPlates", 1).apply();
    }

    /**
     * Selects the tab and settles, then finds the page's fragment by the tag format
     * FragmentPagerAdapter uses: "android:switcher:" plus the pager id and the position.
     */
    private PromemoriaListFragment page(ProfiloFragment profile, int position) {
        ViewPager pager = (ViewPager) profile.getView().findViewById(R.id.viewpager);
        pager.setCurrentItem(position);
        settle();
        return (PromemoriaListFragment) profile.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    /** The reminders of a profile tab, laid out. */
    private RecyclerView tab(ProfiloFragment profile, int position) {
        RecyclerView rv = (RecyclerView) page(profile, position).getView().findViewById(R.id.rv);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsUserPlatesAndReminderTabs() {
        loggedIn();
        MainDrawerActivity activity = start();
        ProfiloFragment profile = (ProfiloFragment) open(activity, R.id.nav_profilo);
        // The name and surname preferences are shown joined by one space.
        assertEquals("Mario Rossi", text(profile.getView(), R.id.Nome));
        assertEquals("AB123CD", ((TextView) ((LinearLayout) profile.getView().findViewById(R.id.PlatesList)).getChildAt(0)).getText().toString());
        ViewPager pager = (ViewPager) profile.getView().findViewById(R.id.viewpager);
        assertEquals("Da Fare", pager.getAdapter().getPageTitle(0));

        RecyclerView toDo = tab(profile, 0);
        // Tab 0 holds the two open reminders, Revisione first and then Bollo auto.
        assertEquals(2, toDo.getAdapter().getItemCount());
        assertEquals("Revisione", text(toDo.getChildAt(0), R.id.titolo));
        assertEquals("Bollo auto", text(toDo.getChildAt(1), R.id.titolo));
        // The expired one gets the expired border, the other keeps the plain card.
        assertEquals(R.drawable.border_scaduto, shadowOf(toDo.getChildAt(1).findViewById(R.id.LayoutMain).getBackground()).getCreatedFromResId());
        assertEquals(null, toDo.getChildAt(0).findViewById(R.id.LayoutMain).getBackground());

        // Tab 1 holds the single done reminder, whose to-do button row is hidden.
        RecyclerView done = tab(profile, 1);
        assertEquals(1, done.getAdapter().getItemCount());
        assertEquals("Tagliando", text(done.getChildAt(0), R.id.titolo));
        assertEquals(View.GONE, done.getChildAt(0).findViewById(R.id.LayoutTodo).getVisibility());
    }

    @Test
    public void recycledReminderCardsShowTheirOwnState() {
        loggedIn();
        ProfiloFragment profile = (ProfiloFragment) open(start(), R.id.nav_profilo);
        RecyclerView toDo = tab(profile, 0);
        // Takes the holder showing the expired to-do card and the holder showing the done card,
        // then rebinds both to position 0 of the to-do list, a reminder that is neither expired
        // nor done.
        RecyclerView.ViewHolder expired = toDo.getChildViewHolder(toDo.getChildAt(1));
        RecyclerView.ViewHolder done = tab(profile, 1).getChildViewHolder(tab(profile, 1).getChildAt(0));
        ((RecyclerView.Adapter) toDo.getAdapter()).bindViewHolder(expired, 0);
        ((RecyclerView.Adapter) toDo.getAdapter()).bindViewHolder(done, 0);
        // Rebinding must clear the expired border and bring the to-do row back, so no state
        // carries over from the card's previous item.
        assertNull(expired.itemView.findViewById(R.id.LayoutMain).getBackground());
        assertNull(done.itemView.findViewById(R.id.LayoutMain).getBackground());
        assertEquals(View.VISIBLE, done.itemView.findViewById(R.id.LayoutTodo).getVisibility());
    }

    @Test
    public void refreshStopsItsSpinnerWhenTheListIsRefused() throws Exception {
        loggedIn();
        ProfiloFragment profile = (ProfiloFragment) open(start(), R.id.nav_profilo);
        // Changed after the profile opened, so only the refresh asks for the list of an unknown
        // user and is refused.
        prefs.edit().putString("idutente", "42").apply();
        SwipeRefreshLayout swipe = pull(page(profile, 0));
        settle();
        // The spinner started by pull must stop even when the answer is a refusal.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void leavingTheProfileBeforeItsListsDownloadKeepsTheAppUp() {
        loggedIn();
        MainDrawerActivity activity = start();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profilo, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Back, as Activity.onBackPressed does it.
        activity.getFragmentManager().popBackStack();
        // The downloads then end after the profile is gone, and the app must stay on HomeFragment.
        settle();
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    @Test
    public void reminderIsMarkedDoneOrAddedToTheCalendar() throws Exception {
        loggedIn();
        MainDrawerActivity activity = start();
        ProfiloFragment profile = (ProfiloFragment) open(activity, R.id.nav_profilo);
        RecyclerView toDo = tab(profile, 0);
        // The calendar button starts an ACTION_INSERT intent titled with the reminder and carrying
        // a begin time above 0.
        toDo.getChildAt(0).findViewById(R.id.calendario).performClick();
        Intent event = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Revisione", event.getStringExtra(CalendarContract.Events.TITLE));
        assertTrue(event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) > 0);

        // Marking a reminder done asks for confirmation; after the positive button, the server's
        // first deadline has fatto_scad 1.
        toDo.getChildAt(0).findViewById(R.id.fatto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        JSONObject deadline = server.state.getJSONArray("deadlines").getJSONObject(0);
        assertEquals(1, deadline.getInt("fatto_scad"));
        // The screen shown is a ProfiloFragment but not the one opened above, so marking done
        // replaces the profile with a new instance.
        assertTrue(shown(activity) != profile && shown(activity) instanceof ProfiloFragment);
    }
}
