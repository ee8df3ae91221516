// Stand-in for the GlideSlider library's slide (not served by any registry): its description,
// image address, extra bundle and click listener.
package com.glide.slider.library.SliderTypes;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public abstract class BaseSliderView {

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    protected final Context mContext;
    protected String mDescription;
    protected String mUrl;
    private Bundle mBundle;
    private OnSliderClickListener mListener;

    protected BaseSliderView(Context context) {
        mContext = context;
    }

    public BaseSliderView description(String description) {
        mDescription = description;
        return this;
    }

    public BaseSliderView image(String url) {
        mUrl = url;
        return this;
    }

    public BaseSliderView bundle(Bundle bundle) {
        mBundle = bundle;
        return this;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * The slide's view; a tap on it reaches the click listener.
     */
    public abstract View getView();

    protected void bindClick(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onSliderClick(BaseSliderView.this);
            }
        });
    }
}
