package it.calroro.autocontrollo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start, not a test: Robolectric hosts MainDrawerActivity against the stand-in API server, and
 * this prints what the home screen shows once its downloads are done. It asserts nothing.
 */
public class StartApp extends AppTestBase {

    @Test
    public void run() {
        System.out.println("API: " + System.getProperty("autocontrollo.api"));
        MainDrawerActivity activity = start();
        System.out.println("Screen: " + shown(activity).getClass().getSimpleName());
        print(activity.findViewById(R.id.flContent), "  ");
        System.out.println("Stored SOS number: " + prefs.getString("sos_number", ""));
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println(indent + ((TextView) view).getText());
        else if (view.getClass().getName().startsWith("com.")) System.out.println(indent + "[" + view.getClass().getSimpleName() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
