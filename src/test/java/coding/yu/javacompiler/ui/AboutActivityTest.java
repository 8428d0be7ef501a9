/*
 * Checks that the About menu item starts AboutActivity, and that the started screen shows only the
 * placeholder banner "Ad" in layout_ad. It also checks that, once the screen is paused, a page
 * start and a page end for AboutActivity are logged under the tag MiStatInterface.
 */
package coding.yu.javacompiler.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;

import coding.yu.javacompiler.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutMenuOpensTheScreenWithThePlaceholderBannerAndRecordsThePage() throws Exception {
        MainScreen screen = new MainScreen();
        screen.clickMenu("About");
        // Robolectric only records the started intent, so the test builds AboutActivity from that
        // intent itself.
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class, started).setup();
        FrameLayout layoutAd = (FrameLayout) about.get().findViewById(R.id.layout_ad);
        assertEquals("Ad\n", MainScreen.text(layoutAd));

        // After the pause, the log must hold exactly a page start followed by a page end, and
        // nothing more.
        about.pause();
        List<String> recorded = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MiStatInterface")) {
            recorded.add(item.msg);
        }
        assertEquals("[page start AboutActivity, page end AboutActivity]", recorded.toString());
    }
}
