/*
 * Exercises push handling on the device. RegistrationIntentService registers the token with the
 * server and subscribes the topic, IDListenerService restarts that registration, and
 * GCMBroadcastReceiver turns a message into a notification. Message type "1" opens the WebView
 * activity, type "2" opens a page with "src" 1 plus a dial action, and type "3" opens the main
 * activity on its "area_push". Page URLs get "&idsr=" plus the "idUtente" preference, and the
 * sound follows the "ringtones" and "volume" preferences.
 */
package it.calroro.autocontrollo.GCM;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.calroro.autocontrollo.AppTestBase;
import it.calroro.autocontrollo.MainDrawerActivity;
import it.calroro.autocontrollo.Promo.PromoListFragment;
import it.calroro.autocontrollo.R;
import it.calroro.autocontrollo.Utils.WebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    private Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void startRegistersTheDeviceWithTheServer() throws Exception {
        start();
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // onHandleIntent is called directly, so registration finishes on the test thread before
        // the asserts.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().get().onHandleIntent(registration);
        String token = prefs.getString("token", "");
        // The server keeps registered tokens as keys of "tokens"; the user id it answers, here
        // "1", is stored as "idUtente".
        assertTrue(server.state.getJSONObject("tokens").has(token));
        assertEquals("1", prefs.getString("idUtente", ""));
    }

    @Test
    public void refusedRegistrationIsToldAndTheTopicStillSubscribed() throws Exception {
        // An unknown app id makes the server refuse the registration.
        server.state.put("id_app", "99");
        final Intent registration = new Intent(app(), RegistrationIntentService.class);
        final RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class, registration).create().get();
        // As an IntentService does, the work runs on a thread of its own.
        Thread worker = new Thread(new Runnable() {
            public void run() {
                service.onHandleIntent(registration);
            }
        });
        worker.start();
        // join() waits for the worker; settle() then idles the main looper so anything posted
        // there, such as the toast, has run.
        worker.join();
        settle();
        assertEquals("App sconosciuta", ShadowToast.getTextOfLatestToast());
        String token = prefs.getString("token", "");
        // The topic subscription is read from the token's entry in the GCM preferences file, which
        // holds a set of topics per token.
        assertTrue(app().getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE)
                .getStringSet(token, new HashSet<String>()).contains("/topics/autocontrollo"));
    }

    @Test
    public void tokenRefreshRestartsTheRegistration() {
        // A start command to the token listener must lead to a new start of
        // RegistrationIntentService.
        Robolectric.buildService(IDListenerService.class).create().startCommand(0, 1);
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    private NotificationManager manager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification receive(String... data) {
        // Clearing earlier notifications lets receive() return the one made by this message.
        manager().cancelAll();
        return receiveAnother(data);
    }

    /** Posts one more message beside those already shown and returns its notification. */
    private Notification receiveAnother(String... data) {
        Intent message = new Intent(app(), GCMBroadcastReceiver.class).putExtra("from", "/topics/autocontrollo");
        // data holds key/value pairs in turn, so ("type", "1", "url", u) gives two extras; an odd
        // count throws on data[i + 1].
        for (int i = 0; i < data.length; i += 2) message.putExtra(data[i], data[i + 1]);
        List<Notification> shown = shadowOf(manager()).getAllNotifications();
        Robolectric.buildService(GCMBroadcastReceiver.class, message).create().startCommand(0, 1);
        List<Notification> now = shadowOf(manager()).getAllNotifications();
        // After the notifications shown before are removed, only the one added by this message is
        // left.
        now.removeAll(shown);
        return now.get(0);
    }

    private String sound(int raw) {
        // Matches the URI a raw resource gets: the package name, then the resource id.
        return "android.resource://it.calroro.autocontrollo/" + raw;
    }

    @Test
    public void webMessageOpensItsPage() {
        prefs.edit().putString("idUtente", "3").apply();
        Notification web = receive("type", "1", "title", "Offerta", "message", "Sconto", "url", "http://localhost/p?x=1");
        Intent page = shadowOf(web.contentIntent).getSavedIntent();
        assertEquals(WebView.class.getName(), page.getComponent().getClassName());
        // The user id is appended as a further query parameter: "...?x=1" with "idUtente" 3
        // becomes "...?x=1&idsr=3".
        assertEquals("http://localhost/p?x=1&idsr=3", page.getStringExtra("url"));
        assertEquals("Offerta", shadowOf(web).getContentTitle());
        // With no "ringtones" preference set, the default alert sound is used.
        assertEquals(sound(R.raw.push_alert_cush_imperial), web.sound.toString());
    }

    @Test
    public void storeMessageOpensItsPageAndOffersACall() {
        prefs.edit().putString("idUtente", "3").apply();
        Notification store = receive("type", "2", "message", "Nuovo negozio", "url", "http://localhost/s?y=2", "tel", "0110000000");
        Intent page = shadowOf(store.contentIntent).getSavedIntent();
        assertEquals(1, page.getIntExtra("src", 0));
        assertEquals("http://localhost/s?y=2&idsr=3", page.getStringExtra("url"));
        assertEquals(2, store.actions.length);
        // The first action dials the number in "tel".
        assertEquals(Intent.ACTION_DIAL, shadowOf(store.actions[0].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void eachPendingNotificationOpensItsOwnPageOrArea() {
        prefs.edit().putString("idUtente", "3").apply();
        Notification web = receive("type", "1", "title", "Sconto inverno", "url", "http://127.0.0.1/inverno?c=9");
        // PendingIntents that differ only in extras count as the same. Each notification must keep
        // its own url or area, so these pairs check that the second does not overwrite the first.
        Notification store = receiveAnother("type", "2", "url", "http://127.0.0.1/sede?s=2", "tel", "0119590001");
        assertEquals("http://127.0.0.1/inverno?c=9&idsr=3", shadowOf(web.contentIntent).getSavedIntent().getStringExtra("url"));
        Intent page = shadowOf(store.contentIntent).getSavedIntent();
        assertEquals("http://127.0.0.1/sede?s=2&idsr=3", page.getStringExtra("url"));
        assertEquals(1, page.getIntExtra("src", 0));

        Notification promo = receive("type", "3", "area_push", "promozione");
        Notification deadline = receiveAnother("type", "3", "area_push", "scadenza");
        assertEquals("promozione", shadowOf(promo.contentIntent).getSavedIntent().getStringExtra("area_push"));
        assertEquals("scadenza", shadowOf(deadline.contentIntent).getSavedIntent().getStringExtra("area_push"));
    }

    @Test
    public void simpleMessageOpensTheAppOnItsArea() {
        // "notifiche2" selects the firm alert sound.
        prefs.edit().putString("ringtones", "notifiche2").apply();
        Notification simple = receive("type", "3", "message", "Promo nuove", "area_push", "promozione");
        assertEquals(sound(R.raw.push_alert_firm), simple.sound.toString());
        Intent open = shadowOf(simple.contentIntent).getSavedIntent();
        // Launching the saved intent shows what tapping the notification opens.
        MainDrawerActivity activity = Robolectric.buildActivity(MainDrawerActivity.class, open).setup().get();
        settle();
        assertTrue(shown(activity) instanceof PromoListFragment);

        // Volume "off" gives notifications without sound.
        prefs.edit().putString("volume", "off").apply();
        assertNull(receive("type", "3", "message", "Silenzio").sound);
    }
}
