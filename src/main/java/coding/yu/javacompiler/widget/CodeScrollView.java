/*
 * A ScrollView that reports taps and long presses of its own touch sequence through a listener
 * while still scrolling normally. A down event arms a delayed long-press check. A move beyond a
 * 20-pixel slop cancels both gestures, and an up event posts the click check unless a move or long
 * press has already happened. The listener must be set before touches arrive, since both callbacks
 * call it without a null check.
 */
package coding.yu.javacompiler.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

public class CodeScrollView extends ScrollView {

    private OnSimpleTouchListener mOnSimpleTouchListener;

    public void setOnSimpleTouchListener(OnSimpleTouchListener onSimpleTouchListener) {
        mOnSimpleTouchListener = onSimpleTouchListener;
    }

    public CodeScrollView(Context context) {
        super(context);
        init();
    }

    public CodeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CodeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        // The flags are checked again when the posted runnable runs, not only when it was posted.
        mClickRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isMoved && !isLongClicked)
                    mOnSimpleTouchListener.onClick();
            }
        };

        mLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                // mCounter counts pending long-press runnables: each down adds one and each run
                // subtracts one, so only the run matching the latest press reaches zero. With two
                // quick presses the counter reaches 2; the first run brings it to 1 and does
                // nothing, and the second brings it to 0 and fires if the finger is still down and
                // has not moved.
                mCounter--;
                if (mCounter <= 0 && !isReleased && !isMoved) {
                    mOnSimpleTouchListener.onLongTouch();
                    isLongClicked = true;
                }
            }
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int mLastMotionX, mLastMotionY;
    private boolean isMoved, isLongClicked, isReleased;
    private int mCounter;
    /**
     * Movement in pixels, on either axis, that turns a press into a drag.
     */
    private final static int TOUCH_SLOP = 20;

    private Runnable mClickRunnable;
    private Runnable mLongPressRunnable;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Distance is measured from the down position, and once isMoved is set it stays
                // true until the next down event.
                if (!isMoved && (Math.abs(mLastMotionX - x) > TOUCH_SLOP || Math.abs(mLastMotionY - y) > TOUCH_SLOP))
                    isMoved = true;
                break;
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                mCounter++;
                isLongClicked = false;
                isReleased = false;
                isMoved = false;
                // The long press fires after the platform's standard long-press timeout, as long
                // as the finger is still down and has not moved by then.
                postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
                // The click is posted rather than called directly, so it runs after this event has
                // been fully handled.
                if (!isMoved && !isLongClicked)
                    post(mClickRunnable);
                isReleased = true;
                break;
        }
        // Always defers to ScrollView so scrolling works whatever gesture was detected.
        return super.onTouchEvent(event);
    }

    public interface OnSimpleTouchListener {
        public void onClick();

        public void onLongTouch();
    }
}
