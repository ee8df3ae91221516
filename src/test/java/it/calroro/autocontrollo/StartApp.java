package it.calroro.autocontrollo;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: Robolectric hosts MainDrawerActivity against the stand-in API server, and
 * this prints what the home screen and then the promo list show once their downloads are done
 * (an image loaded from the server is a PicassoDrawable). It asserts nothing.
 */
public class StartApp extends AppTestBase {

    @Test
    public void run() {
        System.out.println("API: " + System.getProperty("autocontrollo.api"));
        MainDrawerActivity activity = start();
        show(activity);
        System.out.println("Stored SOS number: " + prefs.getString("sos_number", ""));
        open(activity, R.id.nav_promo);
        show(activity);
    }

    /** Gives Picasso's threads time to bring the images, then prints the screen. */
    private void show(MainDrawerActivity activity) {
        for (int i = 0; i < 20; i++) {
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        System.out.println("Screen: " + shown(activity).getClass().getSimpleName());
        print(activity.findViewById(R.id.flContent), "  ");
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println(indent + ((TextView) view).getText());
        else if (view.getClass().getName().startsWith("com.")) System.out.println(indent + "[" + view.getClass().getSimpleName() + "]");
        else if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            System.out.println(indent + "[image: " + (image == null ? "none" : image.getClass().getSimpleName()) + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
