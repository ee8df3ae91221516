package it.calroro.autocontrollo;

import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;

import apiserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the stand-in API server, which it starts once and resets before each test;
 * the AsyncTasks run when settle() is called.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ApiServer server;
    protected PausedExecutorService background;
    protected SharedPreferences prefs;
    protected ActivityController<MainDrawerActivity> controller;

    @Before
    public void startServer() throws IOException {
        if (server == null) {
            server = ApiServer.start(0);
            System.setProperty("autocontrollo.api", server.baseUrl());
        } else {
            server.reset();
        }
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The app declares Picasso's provider in its manifest; Robolectric doesn't start it.
        Robolectric.setupContentProvider(PicassoProvider.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the pending tasks and what they post back, until all is quiet. */
    protected void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (background.runAll() == 0 && i > 0) break;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected MainDrawerActivity start() {
        controller = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Turns the device while the tasks started last still wait, then lets them run. */
    protected MainDrawerActivity rotate() {
        controller.recreate();
        settle();
        return controller.get();
    }

    protected Fragment shown(MainDrawerActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Picks a drawer item. */
    protected Fragment open(MainDrawerActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        settle();
        return shown(activity);
    }

    protected void click(MainDrawerActivity activity, int id) {
        shown(activity).getView().findViewById(id).performClick();
        settle();
    }

    protected void type(MainDrawerActivity activity, int id, String text) {
        ((TextView) shown(activity).getView().findViewById(id)).setText(text);
    }

    /** Pulls a list down, as the user does to refresh it. */
    protected SwipeRefreshLayout pull(Fragment list) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getView().findViewById(R.id.swipeContainer);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    protected String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
