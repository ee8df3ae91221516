// Stand-in for the GlideSlider library's pager (not served by any registry): the support
// ViewPager, whose page listener the slider's listener extends.
package com.glide.slider.library.Tricks;

import android.content.Context;
import android.support.v4.view.ViewPager;

public class ViewPagerEx extends ViewPager {

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public ViewPagerEx(Context context) {
        super(context);
    }
}
