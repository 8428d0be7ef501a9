/*
 * A grid key label that is centred, monospace and 16sp, and that turns orange while a finger is
 * down and back to a dimmed black when the touch ends.
 */
package coding.yu.javacompiler.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

public class CodeHelperItemTextView extends TextView {

    /**
     * Both colours are ARGB: the default is black at about 54% alpha, and the touch colour is
     * fully opaque.
     */
    private int mDefaultColor = 0x8a000000,
            mTouchColor = 0xffec672e;

    public CodeHelperItemTextView(Context context) {
        super(context);
        init();
    }

    public CodeHelperItemTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CodeHelperItemTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setTypeface(Typeface.MONOSPACE);
        setTextSize(16);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the colour is changed here; click detection still happens in the superclass.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            setTextColor(mTouchColor);

        // CANCEL is handled as well, so a touch that slides off the key still restores the default
        // colour.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            setTextColor(mDefaultColor);

        // Returning the superclass result keeps the normal click handling, so listeners set with
        // setOnClickListener still fire.
        return super.onTouchEvent(event);
    }
}
