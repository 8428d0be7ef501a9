/*
 * One row of a prompt list: a monospace index label whose first characters are shown in a
 * highlight colour, followed by a grey single-line code preview in quotes. The row's background
 * goes light grey while it is pressed and is transparent otherwise.
 */
package coding.yu.javacompiler.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PromptItemLayout extends LinearLayout {

    /**
     * The index label comes first and the code preview second, matching the order of the addView
     * calls.
     */
    private TextView mIndexText, mCodeText;

    public PromptItemLayout(Context context) {
        super(context);
        init();
    }

    public PromptItemLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PromptItemLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mIndexText = new TextView(getContext());
        mIndexText.setTextSize(16);
        mIndexText.setTypeface(Typeface.MONOSPACE);
        mIndexText.setTextColor(0xff202020);

        mCodeText = new TextView(getContext());
        mCodeText.setLines(1);
        mCodeText.setTextColor(Color.GRAY);
        mCodeText.setTextSize(13);

        setOrientation(HORIZONTAL);

        addView(mIndexText);
        addView(mCodeText);

        initSelector();
    }

    public void setIndexText(CharSequence sub, CharSequence full) {

        SpannableString sp = new SpannableString(full);
        // Colours the first sub.length() characters of full, so sub must be no longer than full.
        // For "Str" and "String", only "Str" is highlighted.
        sp.setSpan(new ForegroundColorSpan(0xff7e0454), 0, sub.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mIndexText.setText(sp);
    }

    public void setCodeText(CharSequence text) {
        // The preview is shown as a space followed by the text in double quotes, for example
        // "abc".
        mCodeText.setText(" \"" + text + "\"");
    }

    private void initSelector() {
        StateListDrawable selector = new StateListDrawable();
        Drawable defaultDrawable = new ColorDrawable(Color.TRANSPARENT);
        Drawable pressedDrawable = new ColorDrawable(0xaadddddd);

        // StateListDrawable uses the first entry whose states match, so the pressed entry must
        // come before the empty set, which matches every state.
        selector.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        selector.addState(new int[]{}, defaultDrawable);

        setBackgroundDrawable(selector);
    }
}
