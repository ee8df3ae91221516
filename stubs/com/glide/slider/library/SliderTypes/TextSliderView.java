// Stand-in for the GlideSlider library's text slide (not served by any registry): the image,
// loaded with Picasso, under its description.
package com.glide.slider.library.SliderTypes;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class TextSliderView extends BaseSliderView {

    private View mView;
    private TextView mDescriptionView;

    public TextSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        if (mView == null) {
            FrameLayout frame = new FrameLayout(mContext);
            ImageView image = new ImageView(mContext);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Loaded with Picasso, so the image comes as a PicassoDrawable; the GlideSlider
            // library loads slide images with Glide.
            if (mUrl != null && !mUrl.isEmpty()) Picasso.get().load(mUrl).into(image);
            mDescriptionView = new TextView(mContext);
            mDescriptionView.setText(mDescription);
            mDescriptionView.setTextColor(Color.WHITE);
            mDescriptionView.setBackgroundColor(0x99000000);
            mDescriptionView.setPadding(16, 8, 16, 8);
            frame.addView(mDescriptionView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            bindClick(frame);
            mView = frame;
        }
        return mView;
    }

    public View getDescriptionView() {
        getView();
        return mDescriptionView;
    }
}
