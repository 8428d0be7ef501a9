/*
 * A code editor view made of an EditText inside a CodeScrollView, with a column of line-number
 * labels. It watches its own text. After every edit it adds or removes labels so there is one
 * label per editor line, and a plain newline copies the previous line's leading four-space
 * indents. It also notifies a content listener, except when the text came from setColorCode. It
 * can compute the caret's on-screen position by measuring the text before the caret with a
 * monospace paint. Before any touch reaches it, setTouchEventBeforeHandle must be called, because
 * dispatchTouchEvent calls that handler without a null check.
 */
package coding.yu.javacompiler.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import coding.yu.javacompiler.R;
import coding.yu.javacompiler.utils.DensityUtils;

/**
 * Code Display Layout. Include EditText and Line Number
 */
public class CodeLayout extends FrameLayout implements TextWatcher {

    private Context mContext;

    private CodeScrollView scroll_view;
    private EditText edit_code_content;
    private LinearLayout layout_line_num;

    public CodeLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public CodeLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CodeLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The editor's line height, also used as the height of every line-number label so the labels
     * line up with the editor's lines.
     */
    private int mLineHeight;
    /**
     * This TextView is never added to the layout; only its monospace 16sp paint is used, to
     * measure text width in getCursorPosition.
     */
    private TextView mMeasureText;
    private TextPaint mPaint;
    private int mLineCountCurrent;

    private void init(Context context) {

        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.layout_code, this);
        scroll_view = findViewById(R.id.scroll_view);
        layout_line_num = findViewById(R.id.layout_line_num);
        edit_code_content = findViewById(R.id.edit_code_content);

        // Turning off line wrapping means each logical line takes exactly one layout line, so
        // getLineCount matches the number of labels.
        edit_code_content.setHorizontallyScrolling(true);
        mLineHeight = edit_code_content.getLineHeight();
        edit_code_content.addTextChangedListener(this);

        scroll_view.setOnSimpleTouchListener(new CodeScrollView.OnSimpleTouchListener() {
            @Override
            public void onClick() {
                // With no selection, a tap on the scroll area moves the caret to the end of the
                // code; with a selection, the editor loses focus and the selection collapses to
                // its end.
                if (edit_code_content.getSelectionEnd() == getSelectionStart()) {
                    edit_code_content.setSelection(edit_code_content.getText().length());
                } else {
                    edit_code_content.clearFocus();
                    edit_code_content.setSelection(edit_code_content.getSelectionEnd());
                }
            }

            @Override
            public void onLongTouch() {
                // Long presses are passed to the EditText so its own long-click behaviour, such as
                // starting text selection, happens.
                edit_code_content.performLongClick();
            }
        });

        mMeasureText = new TextView(mContext);
        mMeasureText.setTypeface(Typeface.MONOSPACE);
        mMeasureText.setTextSize(16);
        mPaint = mMeasureText.getPaint();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The handler is called on every press, before the event reaches any child.
            mTouchEventBeforeHandle.onTouch();

            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edit_code_content, 0);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * @return Gets the position of "|" in the code. Like (123,345)
     */
    public Point getCursorPosition() {
        // The layout's own offset is added at the end, so the point is in the parent's
        // coordinates.
        int rX = (int) getX(),
                rY = (int) getY();

        int pos = edit_code_content.getSelectionStart();
        Layout layout = edit_code_content.getLayout();
        int line = layout.getLineForOffset(pos);
        int baseline = layout.getLineBaseline(line);
        int ascent = layout.getLineAscent(line);
        // The ascent is negative, so baseline plus ascent is the top of the caret's line; the
        // scroll offset is then subtracted to get the visible y.
        int y = baseline + ascent - scroll_view.getScrollY();
        StringBuilder blank = new StringBuilder();
        // Collects the characters between the caret and the previous newline. They come out in
        // reverse order, which does not change their total width.
        for (int i = 0; i < getSelectionStart() && getSelectionStart() != 0; i++) {
            String str = getCode().charAt(getSelectionStart() - i - 1) + "";
            if ("\n".equals(str))
                break;
            blank.append(str);
        }
        // Spaces have no ink, so getTextBounds would not count them; a visible character stands in
        // for each space. For "    int" before the caret, the measured string becomes "tni****",
        // seven monospace cells wide.
        String tmpStr = blank.toString().replace(' ', '*');
        Rect bounds = new Rect();
        mPaint.getTextBounds(tmpStr, 0, blank.length(), bounds);
        int x = (int) edit_code_content.getX() + rX + bounds.right;
        return new Point(x, y + rY);
    }

    /**
     * @return Gets the height of the first line of the code editor
     */
    public int getFirstLineHeight() {
        try {
            Layout layout = edit_code_content.getLayout();

            int baseline = layout.getLineBaseline(1);
            int ascent = layout.getLineAscent(1);
            return baseline + ascent;
        } catch (Exception x) {
            return 0;
        }
    }

    /**
     * Set default code content
     *
     * @param codeContent code content
     */
    public void setCodeContent(final CharSequence codeContent) {
        // Posting defers the change until the view's queue runs, so it happens on the UI thread
        // after any pending layout.
        post(new Runnable() {
            @Override
            public void run() {
                edit_code_content.setText(codeContent);
                edit_code_content.setSelection(edit_code_content.getText().length());
                // setText has already triggered afterTextChanged, which syncs the labels; this
                // call runs the sync again once the selection has been set.
                syncLineNumLabel();
            }
        });
    }

    /**
     * Set the code content that has been colorized
     *
     * @param codeContent colorized code content
     */
    public void setColorCode(final CharSequence codeContent) {
        post(new Runnable() {
            @Override
            public void run() {
                // Makes afterTextChanged skip the content listener for this one change;
                // afterTextChanged then clears the flag.
                isFromColorCode = true;
                edit_code_content.setText(codeContent);
                edit_code_content.setSelection(edit_code_content.getText().length());
            }
        });
    }

    /**
     * @param code code with text format
     */
    public void insert(String code) {
        insert(code, 0);
    }

    /**
     * it will insert the code-string to the editText(cursor pos), and move the cursor...
     *
     * @param code     code string
     * @param moveStep move curser ofset
     */
    public void insert(String code, int moveStep) {
        int index = edit_code_content.getSelectionStart();
        Editable editable = edit_code_content.getText();
        // Inserting into the Editable fires the TextWatcher callbacks at once, before the caret is
        // moved.
        editable.insert(index, code);
        // The caret ends after the inserted text plus moveStep; a negative moveStep moves it back
        // inside the text.
        int finalPos = index + code.length() + moveStep;
        edit_code_content.setSelection(finalPos);
    }

    public String getCode() {
        return edit_code_content.getText().toString();
    }

    public int getSelectionStart() {
        return edit_code_content.getSelectionStart();
    }

    /**
     * safety setSelection
     *
     * @param pos edittext pos
     */
    public void setSelection(final int pos) {
        // The change is posted, and any exception from setSelection, such as one for a position
        // outside the text, is caught and ignored.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    edit_code_content.setSelection(pos);
                } catch (Exception x) {
                }
            }
        });
    }

    /**
     * a new line comes(this case is under TextWatch.* methods), add a new line number--label
     *
     * @param newLineNum line number
     */
    private void addNewLineNumLabel(int newLineNum) {
        // Each label is exactly one editor line tall, with a 5dp right margin separating it from
        // the code.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mLineHeight);
        params.setMargins(0, 0, DensityUtils.dp2px(mContext, 5), 0);
        TextView textView = new TextView(mContext);
        textView.setText("" + newLineNum);
        // The tag holds the same number as the label's text.
        textView.setTag("" + newLineNum);
        layout_line_num.addView(textView, params);
    }

    /**
     * remove the last line (number) label
     */
    private void removeLastNumLabel() {
        // Only called when there are more labels than lines, so there is always a child to remove.
        layout_line_num.removeViews(layout_line_num.getChildCount() - 1, 1);
    }

    /**
     * sync the (code) number count to the #Line Number#
     * especially under the condition that the number changed when you input backspace or code\"\n\"
     */
    private void syncLineNumLabel() {
        mLineCountCurrent = edit_code_content.getLineCount();
        // Example: with 5 labels and 7 lines, countDiff is 2, and labels numbered 7 - 2 + 0 + 1 =
        // 6 and 7 are added; with 3 lines, countDiff is -2 and the last two labels are removed.
        int countDiff = mLineCountCurrent - layout_line_num.getChildCount();

        if (countDiff > 0)
            for (int i = 0; i < countDiff; i++)
                addNewLineNumLabel(mLineCountCurrent - countDiff + i + 1);

        if (countDiff < 0)
            for (int i = 0; i < Math.abs(countDiff); i++)
                removeLastNumLabel();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Indentation is handled here, during the change, so the spaces go in right after the
        // newline.
        addWhiteSpaceIfNeed(s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {
        syncLineNumLabel();

        // Listeners receive the whole text after every user edit, including each four-space
        // insertion made by the auto-indent.
        if (mCodeContentChangedListener != null && !isFromColorCode)
            mCodeContentChangedListener.onCodeChanged(s.toString());
        isFromColorCode = false;
    }

    private boolean isFromColorCode;


    private void addWhiteSpaceIfNeed(CharSequence s, int start, int before, int count) {

        // when linefeed, repeat the leading 4-space indents of the previous line
        String inputStr = s.subSequence(start, start + count).toString();
        // Only a change that inserts exactly one newline triggers indentation; pasted text
        // containing a newline does not.
        if ("\n".equals(inputStr)) {
            int last = -1;
            boolean isBrace = false;
            // Scans back from the newline for the previous newline; last ends at that newline (-1
            // on the first line) and tmpStart at the first character of the line above.
            for (int i = 0; i < start; i++) {
                String str = s.charAt(start - i - 1) + "";
                if ("{".equals(str)) {
                    last = start - i - 1;
                    isBrace = true;
                }
                if ("\n".equals(str)) {
                    last = start - i - 1;
                    break;
                }
            }
            String wsContent = "    ";
            int tmpStart = last + 1;
            while (tmpStart + 4 < s.length() && wsContent.equals(s.subSequence(tmpStart, tmpStart + 4).toString())) {
                insert(wsContent);
                tmpStart += 4;
            }
        }
    }

    /**
     * Receives the full code after each change that did not come from setColorCode.
     */
    private OnCodeContentChangedListener mCodeContentChangedListener;

    public interface OnCodeContentChangedListener {
        public void onCodeChanged(String newCode);
    }

    public void setOnCodeContentChangedListener(OnCodeContentChangedListener listener) {
        mCodeContentChangedListener = listener;
    }

    /**
     * Called on every ACTION_DOWN before the event is dispatched; it must be set before the first
     * touch.
     */
    private OnTouchEventBeforeHandle mTouchEventBeforeHandle;

    public void setTouchEventBeforeHandle(OnTouchEventBeforeHandle touchEventBeforeHandle) {
        mTouchEventBeforeHandle = touchEventBeforeHandle;
    }

    public interface OnTouchEventBeforeHandle {
        public void onTouch();
    }
}
