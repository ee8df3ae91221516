/*
 * Turns each incoming GCM data message into a system notification. onMessageReceived reads the
 * bundle's type and area, draws a random id and passes the bundle to one of three builders. The
 * plain builder opens MainDrawerActivity. The web-URL and store builders open the WebView screen,
 * appending the user id that registration saved to the URL. The builders read the id and area from
 * fields set just before they run, and each one reads the volume and ringtone preferences. The
 * web-URL and store builders may download a big picture synchronously before the notification is
 * posted.
 */
package it.calroro.autocontrollo.GCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import it.calroro.autocontrollo.MainDrawerActivity;
import it.calroro.autocontrollo.R;
import it.calroro.autocontrollo.Utils.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class GCMBroadcastReceiver extends GcmListenerService{

    private static final String TAG = "autocontrollo";
    private Bitmap iconImage;
    private int flags;
    private NotificationManager notificationManager;
    private String title, AreaPush;
    private String[] events;
    private SharedPreferences sharedPreferences;
    private String IdUtente;
    private Intent intent ;
    /**
     * It serves as both the notification id and the PendingIntent request code, so it must be
     * assigned before any builder runs.
     */
    private int message_id;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The preferences are fetched for each message, so a change to volume or ringtone applies
        // from the next push.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = null;

        // "type" must be a decimal integer string, or this throws NumberFormatException before
        // anything is posted. Type 1 means web URL, 2 means store, and 3 or any other number means
        // plain.
        int notificationType = Integer.valueOf(data.getString("type"));
        AreaPush = data.getString("area_push");
        events = new String[6];
        // The id falls in 1000..9999 and is random, so new messages usually add a notification
        // instead of replacing the last one. Two messages that draw the same id share one slot,
        // and the later one replaces the earlier. It is also the content PendingIntent's request
        // code, so each pending notification keeps its own extras.
        message_id = new Random().nextInt(8999)+1000;

        switch (notificationType) {
            case 1: notificationBuilder = sendWebUrlNotification(data); break;
            case 2: notificationBuilder = sendStoreNotification(data); break;
            case 3: notificationBuilder = sendSimpleNotification(data); break;
            default:
                notificationBuilder = sendSimpleNotification(data);
                break;
        }
        notificationManager.notify(message_id,notificationBuilder.build());
        Log.d(TAG, "Data bundle: " + data.toString());

    }

    private NotificationCompat.Builder sendSimpleNotification(Bundle data) {

        Intent intent = new Intent(this, MainDrawerActivity.class);
        // AreaPush reaches MainDrawerActivity as the "area_push" extra, and it is null when the
        // bundle lacked it.
        intent.putExtra("area_push", AreaPush);
        // If MainDrawerActivity is already in the task, the activities above it are closed and it
        // receives this intent, rather than another copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, message_id, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The group key is the resource id turned into its decimal digits, not the app-name text,
        // and each notification marks itself as the summary of that group. The light blinks 800 ms
        // on and 800 ms off, and the vibration pattern waits 400 ms, vibrates 200, waits 400 and
        // vibrates 200.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_push)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(data.getString("message"))
                .setGroup(String.valueOf(R.string.app_name))
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setLights(Color.YELLOW,800,800)
                .setVibrate(new long[]{400,200,400,200})
                .setContentIntent(pendingIntent);

        // Sound is set only when "volume" is "on", which is the default. "notifiche1" (the
        // default) or "notifiche2" selects a bundled raw sound through an android.resource URI,
        // and any other value leaves the builder without a sound.
        if (sharedPreferences.getString("volume", "on").equals("on")) {
            switch (sharedPreferences.getString("ringtones", "notifiche1")) {
                case "notifiche1":
                    notificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.push_alert_cush_imperial));
                    break;
                case "notifiche2":
                    notificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.push_alert_firm));
                    break;
            }
        }

        // A non-empty title replaces the app name, and it stays in the field until the next
        // message sets it.
        title = data.getString("title");
        if (title != null && title.length() > 0)
            notificationBuilder.setContentTitle(title);

        return notificationBuilder;
    }

    private NotificationCompat.Builder sendWebUrlNotification(Bundle data){
        // The URL below and the store builder both append the id that registration saved. It is
        // empty until registration has saved one.
        IdUtente = sharedPreferences.getString("idUtente", "");

        Intent notificationIntent = new Intent(this, WebView.class);
        String url = data.getString("url");
        notificationIntent.putExtra("url", url+"&idsr="+IdUtente);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, message_id, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_push)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(data.getString("message"))
                .setGroup(String.valueOf(R.string.app_name))
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setLights(Color.YELLOW, 800, 800)
                .setVibrate(new long[]{400, 200, 400, 200})
                .setContentIntent(pendingIntent);

        if (sharedPreferences.getString("volume", "on").equals("on")) {
            switch (sharedPreferences.getString("ringtones", "notifiche1")) {
                case "notifiche1":
                    notificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.push_alert_cush_imperial));
                    break;
                case "notifiche2":
                    notificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.push_alert_firm));
                    break;
            }
        }

        title = data.getString("title");
        if (title != null && title.length() > 0)
            notificationBuilder.setContentTitle(title);

        // The picture is fetched only for a non-empty path. If loading fails, the notification
        // keeps the default style, and the expanded view repeats the message as its summary.
        String urlImage = data.getString("big_image_path");
        if (urlImage != null&& urlImage.length() > 0) {
            Bitmap bigImage = loadBitmapFromUrl(urlImage);
            if (bigImage != null) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigImage).setSummaryText(data.getString("message")));
            }
        }

        // Both values are saved for later reads. putString with null removes the key, so a message
        // without a title or an image clears the earlier value.
        sharedPreferences.edit().putString("title", title).apply();
        sharedPreferences.edit().putString("image_path", urlImage).apply();

        return notificationBuilder;
    }

    /**
     * It builds the same as the web-URL type, plus an extra for the WebView, a dial action and a
     * URL action. Here title is a local variable, so the title field keeps its earlier value.
     */
    private NotificationCompat.Builder sendStoreNotification(Bundle data){
        IdUtente = sharedPreferences.getString("idUtente", "");
        Intent notificationIntent = new Intent(this, WebView.class);
        String url = data.getString("url");
        notificationIntent.putExtra("url", url+"&idsr="+IdUtente);

        // src = 1 is the only difference from the web-URL launch intent.
        notificationIntent.putExtra("src", 1);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, message_id, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_push)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(data.getString("message"))
                .setAutoCancel(true)
                .setGroup(String.valueOf(R.string.app_name))
                .setGroupSummary(true)
                .setLights(Color.YELLOW,800,800)
                .setVibrate(new long[]{400,200,400,200})
                .setContentIntent(pendingIntent);

        if (sharedPreferences.getString("volume", "on").equals("on")) {
            switch (sharedPreferences.getString("ringtones", "notifiche1")) {
                case "notifiche1":
                    notificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.push_alert_cush_imperial));
                    break;
                case "notifiche2":
                    notificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName()+ "/" + R.raw.push_alert_firm));
                    break;
            }
        }

        String title = data.getString("title");
        if (title != null && title.length() > 0)
            notificationBuilder.setContentTitle(title);

        String urlImage = data.getString("big_image_path");
        if (urlImage!=null && urlImage.length()>0) {
            Bitmap bigImage = loadBitmapFromUrl(urlImage);
            if (bigImage!=null) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigImage).setSummaryText(data.getString("message")));
            }
        }

        // call us button
        String tel = data.getString("tel");
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call, so
        // no call permission is involved.
        if (tel!=null && tel.length() > 0) {
            PendingIntent callPendingIntent = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)), 0);
            notificationBuilder.addAction(android.R.drawable.ic_menu_call,
                    getResources().getString(R.string.action_tel_notification), callPendingIntent);
        }

        // url button
        url = data.getString("url");
        // The URL button reuses the content PendingIntent, so tapping the button or the body opens
        // the same WebView address.
        if (url!=null && url.length() > 0) {
            notificationBuilder.addAction(android.R.drawable.ic_menu_directions,
                    getResources().getString(R.string.action_url_notification), pendingIntent);
        }
        return notificationBuilder;
    }

    /**
     * Load a bitmap from a URL string
     */
    private Bitmap loadBitmapFromUrl(String imageUrl){
        // The download blocks the message callback until it finishes. decodeStream returns null
        // for data it cannot decode.
        try {
            URL url = new URL(imageUrl);
            InputStream inputStream = url.openConnection().getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // Closing the stream also frees the connection.
            inputStream.close();
            return bitmap;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A malformed URL or an I/O failure ends here, and the null tells the callers to keep the
        // plain style.
        return null;
    }

}
