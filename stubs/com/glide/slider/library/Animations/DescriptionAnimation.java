// Stand-in for the GlideSlider library's description animation (not served by any registry):
// the description of the slide that comes into view fades in.
package com.glide.slider.library.Animations;

import android.view.View;

public class DescriptionAnimation {

    public void onNextItemAppear(View description) {
        description.setAlpha(0f);
        description.animate().alpha(1f).setDuration(400).start();
    }
}
