// Stand-in for the GlideSlider library's slider (not served by any registry): a pager over the
// added slides that moves on by itself every "duration" milliseconds.
package com.glide.slider.library;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.glide.slider.library.Animations.DescriptionAnimation;
import com.glide.slider.library.SliderTypes.BaseSliderView;
import com.glide.slider.library.SliderTypes.TextSliderView;
import com.glide.slider.library.Tricks.ViewPagerEx;

import java.util.ArrayList;
import java.util.List;

public class SliderLayout extends FrameLayout {

    public enum Transformer { Tablet }

    public enum PresetIndicators { Right_Top }

    private final List<BaseSliderView> slides = new ArrayList<>();
    private final ViewPagerEx pager;
    private DescriptionAnimation animation;
    private long duration = 4000;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = slides.get(position).getView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (slides.size() > 1) pager.setCurrentItem((pager.getCurrentItem() + 1) % slides.size());
            postDelayed(this, duration);
        }
    };

    /**
     * Unlike the GlideSlider library, whose slider starts cycling by itself once built, this one
     * stays still until setDuration or startAutoCycle is called.
     */
    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPagerEx(context);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                BaseSliderView slide = slides.get(position);
                if (animation != null && slide instanceof TextSliderView)
                    animation.onNextItemAppear(((TextSliderView) slide).getDescriptionView());
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addSlider(BaseSliderView slide) {
        slides.add(slide);
        adapter.notifyDataSetChanged();
    }

    public void setPresetTransformer(Transformer transformer) {
        // Tablet, the only one the app uses, turns the pages as they slide.
        pager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setRotationY(position * -30f);
            }
        });
    }

    /**
     * This stand-in draws no page indicator.
     */
    public void setPresetIndicator(PresetIndicators indicator) {
    }

    public void setCustomAnimation(DescriptionAnimation animation) {
        this.animation = animation;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        startAutoCycle();
    }

    public void startAutoCycle() {
        stopAutoCycle();
        postDelayed(next, duration);
    }

    public void stopAutoCycle() {
        removeCallbacks(next);
    }

    public void addOnPageChangeListener(ViewPagerEx.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }
}
