/*
 * A keypad panel that lays out a fixed 4×5 grid of code-symbol keys and reports each press to one
 * listener as the text to insert plus a cursor offset. On its first pre-draw the panel shifts
 * itself down so only its top row stays visible. The key at row 0, column 4 expands or collapses
 * the whole panel with a vertical translation animation. setOnCodeHelperClickListener must be
 * called before any key is pressed, because the click handler calls the listener without a null
 * check.
 */
package coding.yu.javacompiler.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import coding.yu.javacompiler.R;

public class CodeHelperLayout extends FrameLayout {

    /**
     * Static key table shared by every instance: the row index is the first dimension and the
     * column index the second; the static block fills all 20 cells.
     */
    private static CodeBundle[][]
            sBundles = new CodeBundle[4][5];
    /**
     * Row and column counts come from the table size, so ROW_COUNT is 4 and COLUMN_COUNT is 5;
     * DIVIDER_SPACE is the pixel gap between neighbouring cells.
     */
    private static int ROW_COUNT = sBundles.length,
            COLUMN_COUNT = sBundles[0].length,
            DIVIDER_SPACE = 4;
    /**
     * Row and column of the toggle key; a click there shows or hides the panel instead of
     * inserting text.
     */
    private static int[] TOGGLE_POS = new int[]{0, 4};

    static {
        // Tab inserts four spaces, matching the four-space indent unit that CodeLayout copies onto
        // new lines.
        sBundles[0][0] = new CodeBundle("Tab", "    ", 0);
        // A cursorMove of -1 leaves the caret between the pair: with the caret at 10, "{}" is
        // inserted and the caret ends at 10 + 2 - 1 = 11.
        sBundles[0][1] = new CodeBundle("{}", "{}", -1);
        sBundles[0][2] = new CodeBundle("“”", "\"\"", -1);
        sBundles[0][3] = new CodeBundle(";", ";", 0);
        // This is the toggle cell named by TOGGLE_POS; its empty input is never sent, because
        // clicks on it take the toggle branch.
        sBundles[0][4] = new CodeBundle("◉", "", 0);

        sBundles[1][0] = new CodeBundle("=", "=", 0);
        sBundles[1][1] = new CodeBundle("\\", "\\", 0);
        sBundles[1][2] = new CodeBundle("&", "&", 0);
        sBundles[1][3] = new CodeBundle(",", ",", 0);
        sBundles[1][4] = new CodeBundle("%", "%", 0);

        sBundles[2][0] = new CodeBundle("+", "+", 0);
        sBundles[2][1] = new CodeBundle("-", "-", 0);
        sBundles[2][2] = new CodeBundle("!", "!", 0);
        sBundles[2][3] = new CodeBundle("[]", "[]", -1);
        sBundles[2][4] = new CodeBundle("()", "()", -1);

        sBundles[3][0] = new CodeBundle("|", "|", 0);
        sBundles[3][1] = new CodeBundle("^", "^", 0);
        sBundles[3][2] = new CodeBundle(".", ".", 0);
        sBundles[3][3] = new CodeBundle("*", "*", 0);
        sBundles[3][4] = new CodeBundle("/", "/", 0);
    }

    private OnCodeHelperClickListener mListener;

    public void setOnCodeHelperClickListener(OnCodeHelperClickListener listener) {
        mListener = listener;
    }


    private Context mContext;
    private GridLayout mGridLayout;

    public CodeHelperLayout(Context context) {
        super(context);
        init(context);
    }

    public CodeHelperLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CodeHelperLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        // Passing this as the root attaches the inflated layout directly as this FrameLayout's
        // content, which is where the grid_layout lookup below finds it.
        LayoutInflater.from(mContext).inflate(R.layout.layout_code_helper, this);

        mGridLayout = findViewById(R.id.grid_layout);

        for (int i = 0; i < sBundles.length; i++)
            for (int j = 0; j < sBundles[0].length; j++) {

                // The bundle and indices are copied into finals so the anonymous click listener
                // can capture each cell's own values.
                final CodeBundle bundle = sBundles[i][j];
                final int finalI = i, finalJ = j;
                CodeHelperItemTextView textView = new CodeHelperItemTextView(getContext());
                textView.setText(bundle.name);

                // Every row and column gets weight 1, and width and height are set to 0 below, so
                // the grid splits its space evenly across all 20 cells.
                GridLayout.Spec rowSpec = GridLayout.spec(i, 1f);
                GridLayout.Spec columnSpec = GridLayout.spec(j, 1f);

                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
                layoutParams.height = 0;
                layoutParams.width = 0;
                // Margins go only on the top and left of cells that are not in the first row or
                // column, so gaps appear between cells and not around the grid's edge.
                if (i != 0)
                    layoutParams.topMargin = DIVIDER_SPACE;
                if (j != 0)
                    layoutParams.leftMargin = DIVIDER_SPACE;

                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (finalI == TOGGLE_POS[0] && finalJ == TOGGLE_POS[1]) {
                            // If an animation is already running, showPanel or hidePanel does
                            // nothing and the flag keeps its value, so the listener receives the
                            // unchanged state.
                            if (!isWholePanelShow)
                                showPanel();
                            else
                                hidePanel();
                            mListener.onToggleClick(v, isWholePanelShow);
                        } else
                            mListener.onInputClick(v, bundle.input, bundle.cursorMove);
                    }
                });
                mGridLayout.addView(textView, layoutParams);
            }

        // Measuring is deferred to the first pre-draw, because the panel's height is not known
        // until layout has run.
        getViewTreeObserver().addOnPreDrawListener(mGridLayoutDrawnListener);
    }


    /**
     * Runs once: it removes itself, then moves the panel down by every row but the first. For a
     * height of 400, each row is 100 and mPanelMoveY is 300. The two animators then move
     * translationY between 0 (shown) and mPanelMoveY (hidden). Returning false cancels this one
     * frame so the panel is not drawn in its unshifted position.
     */
    private ViewTreeObserver.OnPreDrawListener mGridLayoutDrawnListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            getViewTreeObserver().removeOnPreDrawListener(this);
            int height = CodeHelperLayout.this.getHeight();
            int eachRowHeight = height / ROW_COUNT;
            mPanelMoveY = height - eachRowHeight;
            CodeHelperLayout.this.setY(CodeHelperLayout.this.getY() + mPanelMoveY);
            isWholePanelShow = false;

            mShowAnim = ObjectAnimator.ofFloat(CodeHelperLayout.this, "translationY", 0)
                    .setDuration(300);
            mHideAnim = ObjectAnimator.ofFloat(CodeHelperLayout.this, "translationY", mPanelMoveY)
                    .setDuration(300);
            return false;
        }
    };

    private int mPanelMoveY;
    private boolean isWholePanelShow;
    private Animator mShowAnim, mHideAnim;

    /**
     * The animators exist only after the first pre-draw, so show, hide and hidePanelImmediately
     * must not be called before the panel has been laid out.
     */
    private boolean isAnimRunning() {
        return mShowAnim.isRunning() || mHideAnim.isRunning();
    }

    public boolean isWholePanelShow() {
        return isWholePanelShow;
    }

    public void showPanel() {
        if (!isAnimRunning()) {
            mShowAnim.start();
            // The flag changes as soon as the animation starts, not when it ends, so
            // isWholePanelShow reports the target state.
            isWholePanelShow = true;
        }
    }

    public void hidePanel() {
        if (!isAnimRunning()) {
            mHideAnim.start();
            isWholePanelShow = false;
        }
    }

    public void hidePanelImmediately() {
        if (!isAnimRunning()) {
            // Moves the panel down by mPanelMoveY at once, without animating, and is skipped while
            // an animation is running.
            setY(getY() + mPanelMoveY);
            isWholePanelShow = false;
        }
    }


    /**
     * onInputClick carries a key's text and cursor offset; onToggleClick carries the panel state
     * after the toggle.
     */
    public static interface OnCodeHelperClickListener {
        public void onInputClick(View view, String text, int cursorMove);

        public void onToggleClick(View view, boolean show);
    }

    /**
     * One key: its visible label, the text it inserts and how far the caret moves relative to the
     * end of that text.
     */
    private static class CodeBundle {
        public String name, input;
        public int cursorMove;

        /**
         * @param name       label shown on the key
         * @param input      text inserted on click
         * @param cursorMove cursor offset after the insertion
         */
        public CodeBundle(String name, String input, int cursorMove) {
            this.name = name;
            this.input = input;
            this.cursorMove = cursorMove;
        }
    }
}
