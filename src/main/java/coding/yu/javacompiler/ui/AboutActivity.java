/*
 * About screen that shows a banner ad and records page start and end in a statistics SDK.
 */
package coding.yu.javacompiler.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import coding.yu.javacompiler.R;
import coding.yu.javacompiler.helper.AdHelper;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class AboutActivity extends AppCompatActivity {

    private FrameLayout layout_ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // setContentView must come first, or this lookup finds no view to host the ad.
        layout_ad = findViewById(R.id.layout_ad);
        AdHelper.getInstance().showBannerAd(this, layout_ad);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page is keyed by the simple class name; recordPageEnd in onPause closes it.
        MiStatInterface.recordPageStart(this, getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }
}
