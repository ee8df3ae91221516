package it.calroro.autocontrollo;

import android.view.View;
import android.view.ViewGroup;

import com.glide.slider.library.SliderLayout;

import org.junit.Test;

import it.calroro.autocontrollo.Promo.PromoListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppTestBase {

    @Test
    public void homeShowsBannersStoresNumbersAndOpensPromoListOnTap() {
        MainDrawerActivity activity = start();
        assertTrue(shown(activity) instanceof HomeFragment);
        SliderLayout slider = (SliderLayout) activity.findViewById(R.id.slider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertEquals("3339876543", prefs.getString("sos_number", ""));
        assertEquals("0111234567", prefs.getString("telnumber_societ\u00e0", ""));
        ViewGroup pager = (ViewGroup) slider.getChildAt(0);
        pager.getChildAt(0).performClick();
        settle();
        assertTrue(shown(activity) instanceof PromoListFragment);
    }
}
