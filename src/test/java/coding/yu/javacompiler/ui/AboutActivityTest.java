package coding.yu.javacompiler.ui;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import coding.yu.javacompiler.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsThePlaceholderBanner() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        FrameLayout layoutAd = (FrameLayout) activity.findViewById(R.id.layout_ad);
        assertEquals("Ad", ((TextView) layoutAd.getChildAt(0)).getText().toString());
    }
}
