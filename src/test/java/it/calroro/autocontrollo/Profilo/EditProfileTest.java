/*
 * Exercises the profile edit activity against the server's JSON state. The edit helper seeds the
 * preferences and the server's plate list for user 1, builds the activity and keeps its controller
 * so that a test can recreate it. Saves are started through onOptionsItemSelected, plate adds
 * through the floating button, and deletes through a long press on a row. Each result is read back
 * from both the server state and the "targa<n>"/"NumberOfPlates" preferences. The last test
 * confirms several deletes, two of them before either request ends, to check that each one removes
 * its own row.
 */
package it.calroro.autocontrollo.Profilo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import it.calroro.autocontrollo.AppTestBase;
import it.calroro.autocontrollo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EditProfileTest extends AppTestBase {

    /** The profile of a user who has AB123CD and then the given plates, on the device and on the server. */
    private EditProfileActivity edit(String... morePlates) throws Exception {
        // Plates are numbered from 1 with no gaps: edit("CD456EF", "EF789GH", "GH012IJ") makes the
        // loop store targa2 to targa4, and NumberOfPlates becomes 1 + 3 = 4.
        SharedPreferences.Editor editor = prefs.edit().putString("idutente", "1").putString("name", "Mario").putString("surname", "Rossi")
                .putString("telnumber", "3331234567").putString("email", "mario.rossi@example.it")
                .putString("targa1", "AB123CD").putInt("NumberOfPlates", 1 + morePlates.length);
        for (int i = 0; i < morePlates.length; i++) {
            editor.putString("targa" + (i + 2), morePlates[i]);
            // getJSONArray returns the array held inside the server state, so put here changes
            // what the server holds.
            serverPlates().put(morePlates[i]);
        }
        editor.apply();
        // Kept in the field so that a test can call recreate on this same activity.
        controller = Robolectric.buildActivity(EditProfileActivity.class).setup();
        return controller.get();
    }

    private ActivityController<EditProfileActivity> controller;

    /**
     * Plates of the first entry in the server's "users" array, the user these tests are logged in
     * as.
     */
    private JSONArray serverPlates() throws Exception {
        return server.state.getJSONArray("users").getJSONObject(0).getJSONArray("targhe");
    }

    @Test
    public void savedDataReachesTheServerAndThePreferences() throws Exception {
        EditProfileActivity activity = edit();
        assertEquals("Mario", ((EditText) activity.findViewById(R.id.Nome)).getText().toString());
        ((EditText) activity.findViewById(R.id.Nome)).setText("Marco");
        // Calls the menu handler directly with a RoboMenuItem carrying the save id, with no
        // toolbar tap.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        settle();
        assertEquals("Marco", server.state.getJSONArray("users").getJSONObject(0).getString("nome"));
        assertEquals("Marco", prefs.getString("name", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationWhileSavingClosesTheDialogAndStillStoresTheSave() throws Exception {
        EditProfileActivity activity = edit();
        ((EditText) activity.findViewById(R.id.Nome)).setText("Marco");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        // Taken before recreate, so the next assert can check that the progress dialog of the old
        // activity was dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.recreate();
        assertFalse(progress.isShowing());
        settle();
        // The save started before the rotation still writes the new name once the pending work
        // runs.
        assertEquals("Marco", prefs.getString("name", ""));
    }

    @Test
    public void saveIsStoppedByAnEmptyFieldOrRefusedByTheServer() throws Exception {
        EditProfileActivity activity = edit();
        ((EditText) activity.findViewById(R.id.Telefono)).setText("");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        settle();
        // Emptying the phone field blocks the save with the mandatory-fields message.
        assertEquals("Tutti i campi sono obbligatori. Controlla di aver inserito correttamente tutti i dati", dialogMessage());
        ((EditText) activity.findViewById(R.id.Telefono)).setText("3331234567");
        prefs.edit().putString("idutente", "1").apply();
        // Renumbering the server's user to 5 leaves the stored id "1" with no match, so the server
        // refuses the save: the activity stays open and the phone preference keeps its old value.
        server.state.getJSONArray("users").getJSONObject(0).put("id_utente", 5);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        settle();
        assertFalse(activity.isFinishing());
        assertEquals("3331234567", prefs.getString("telnumber", ""));
    }

    @Test
    public void plateIsAddedThenDeletedByLongPress() throws Exception {
        EditProfileActivity activity = edit();
        activity.findViewById(R.id.fab).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        // Typed in lower case; the asserts below expect it stored in upper case.
        findEditText(add.getWindow().getDecorView()).setText("zz999zz");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Index 1, because the seeded AB123CD holds index 0 of the server's list.
        assertEquals("ZZ999ZZ", serverPlates().getString(1));
        assertEquals("ZZ999ZZ", prefs.getString("targa2", ""));
        assertEquals(2, prefs.getInt("NumberOfPlates", 0));

        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv);
        // Measuring and laying out in a 1000x3000 box gives the RecyclerView room to create a
        // child view for each row, so that getChildAt returns one.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        assertEquals("AB123CD", ((TextView) rv.getChildAt(0).findViewById(R.id.title)).getText().toString());
        rv.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, serverPlates().length());
        // Deleting the first plate renumbers the rest: ZZ999ZZ moves from targa2 to targa1, and
        // targa2 is removed.
        assertEquals("ZZ999ZZ", prefs.getString("targa1", ""));
        assertEquals(1, prefs.getInt("NumberOfPlates", 0));
        assertFalse(prefs.contains("targa2"));
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    private RecyclerView plates(EditProfileActivity activity) {
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    /**
     * Long-presses the row at the given child index and confirms the delete dialog, without
     * waiting for the request to finish.
     */
    private void confirmDelete(RecyclerView rv, int row) {
        rv.getChildAt(row).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void eachDeleteRemovesTheRowConfirmed() throws Exception {
        EditProfileActivity activity = edit("CD456EF", "EF789GH", "GH012IJ");
        confirmDelete(plates(activity), 0);
        settle();
        // The row below moved up without a new bind.
        RecyclerView rv = plates(activity);
        assertEquals("CD456EF", ((TextView) rv.getChildAt(0).findViewById(R.id.title)).getText().toString());
        confirmDelete(rv, 0);
        settle();
        // The first two plates are gone, and the server keeps the other two in their order.
        assertEquals("[\"EF789GH\",\"GH012IJ\"]", serverPlates().toString());

        // Two deletes confirmed before either ends.
        rv = plates(activity);
        // Row 1 is deleted first and row 0 second, from the same laid-out list, so two requests
        // are pending at once; each must still remove its own plate.
        confirmDelete(rv, 1);
        confirmDelete(rv, 0);
        settle();
        assertEquals(0, serverPlates().length());
        assertEquals(0, rv.getAdapter().getItemCount());
        // The default of -1 makes a missing key fail the check rather than pass as 0.
        assertEquals(0, prefs.getInt("NumberOfPlates", -1));
    }

    /**
     * Depth-first search of a view tree for the first EditText, returning null if there is none;
     * it reaches the input field inside the add-plate dialog.
     */
    private EditText findEditText(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
