package coding.yu.javacompiler.helper;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import coding.yu.javacompiler.utils.DensityUtils;

/**
 * Stands in for the ad network, which is not part of this build: showBannerAd puts a plain
 * placeholder banner, a solid bar with the word "Ad", into the container.
 */
public class AdHelper {
    private static volatile AdHelper sInstance = null;

    private AdHelper() {
    }

    public static AdHelper getInstance() {
        if (sInstance == null) {
            synchronized (AdHelper.class) {
                if (sInstance == null) {
                    sInstance = new AdHelper();
                }
            }
        }
        return sInstance;
    }

    public void showBannerAd(Activity activity, FrameLayout container) {
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(0xff3f51b5);
        container.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                DensityUtils.dp2px(activity, 50), Gravity.BOTTOM));
    }
}
