/*
 * Shows a code-completion popup for a text editor. handlePromptTask sends the text, cursor and
 * screen position to a worker thread after a 300 ms delay. There the text before the cursor is
 * split into tokens, and the last token is used as a prefix to pick up to five PromptInfo entries
 * from mPromptMap, highest level first. The UI handler then shows, refreshes or dismisses a popup
 * of five fixed rows, and clicking a row passes the prefix, the text to insert and a cursor move
 * to the listener. init must run before prompts are requested, and attachParentView before a popup
 * is shown.
 */
package coding.yu.javacompiler.helper;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import coding.yu.javacompiler.widget.PromptItemLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * @description: code prompt helper
 */
public class PromptHelper implements View.OnClickListener {

    private static final String TAG = "PromptHelper";
    /**
     * Tokens are split on these characters, and the delimiters are returned as tokens too. Other
     * characters such as '=' or '.' stay inside words, so "a=Sy" is one token.
     */
    private static final String CODE_WORD_DELIM = " <>();\t\n\r\f";
    private static final String KEY_CURSOR = "KEY_CURSOR";
    private static final String KEY_SUB_KEY_WORD = "KEY_SUB_KEY_WORD";

    private static PromptHelper sInstance;

    private View mAttachParentView;
    private LinearLayout mRootView;
    private Context mContext;
    private OnPromptClickListener mOnPromptClickListener;
    /**
     * The prefix of the list now shown, set on the UI thread from each result message; it
     * positions the popup and is passed to the click listener.
     */
    private String mInputSubKeyWord = "";
    /**
     * Written only on the worker thread, then copied into each result message so the UI thread
     * reads its own copy.
     */
    private String mWorkerSubKeyWord = "";

    private HashMap<String, PromptInfo> mPromptMap = new HashMap<>();
    private PopupWindow mPromptWindow;
    private HandlerThread mWorkThread = new HandlerThread("PromptThread");
    private Handler mWorkHandler;
    private Handler mUiHandler;

    private PromptHelper(Context context) {
        mContext = context.getApplicationContext();
        mWorkThread.start();
        mWorkHandler = new WorkerHandler(mWorkThread.getLooper());
        mUiHandler = new UiHandler(Looper.getMainLooper());
        // A hidden monospace view at text size 16, used only to measure the typed prefix so the
        // popup can be shifted left by its width.
        mMeasureText = new TextView(mContext);
        mMeasureText.setTypeface(Typeface.MONOSPACE);
        mMeasureText.setTextSize(16);
    }

    /**
     *
     * @param onPromptClickListener prompt item callback
     */
    public void setOnPromptClickListener(OnPromptClickListener onPromptClickListener) {
        mOnPromptClickListener = onPromptClickListener;
    }

    public static PromptHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PromptHelper(context);
        }
        return sInstance;
    }

    /**
     * init prompt data
     */
    public void init() {
        // The prompt map is filled on the worker thread, the same thread that later reads it in
        // getTargetPromptList. The popup is built on the calling thread.
        mWorkHandler.obtainMessage(WorkerHandler.MSG_INIT_PROMPT_DATA).sendToTarget();
        // Builds the popup right away on the calling thread, so init must be called from a thread
        // that may create views.
        initPopupWindow();
    }

    /**
     * @param view popup window's anchor view
     */
    public void attachParentView(View view) {
        mAttachParentView = view;
    }

    private void initPopupWindow() {
        mPromptWindow = new PopupWindow(mContext);
        mPromptWindow.setBackgroundDrawable(null);
        mPromptWindow.setAnimationStyle(android.R.style.Animation_Dialog);

        mRootView = new LinearLayout(mContext);
        mRootView.setBackgroundColor(0xfffafafa);
        mRootView.setOrientation(LinearLayout.VERTICAL);
        // There are exactly five rows, matching maxCount in getTargetPromptList, because
        // updatePopupWindow fills rows by list position.
        mRootView.setMinimumWidth(350);
        mPromptWindow.setContentView(mRootView);

        PromptItemLayout item1 = new PromptItemLayout(mContext);
        PromptItemLayout item2 = new PromptItemLayout(mContext);
        PromptItemLayout item3 = new PromptItemLayout(mContext);
        PromptItemLayout item4 = new PromptItemLayout(mContext);
        PromptItemLayout item5 = new PromptItemLayout(mContext);

        item1.setOnClickListener(this);
        item2.setOnClickListener(this);
        item3.setOnClickListener(this);
        item4.setOnClickListener(this);
        item5.setOnClickListener(this);

        mRootView.addView(item1);
        mRootView.addView(item2);
        mRootView.addView(item3);
        mRootView.addView(item4);
        mRootView.addView(item5);

    }

    private List<PromptInfo> getTargetPromptList(CharSequence code, int cursor) {
        // Only the text before the cursor is scanned, so the cursor must not be beyond the text
        // length.
        String codeStr = code.toString().substring(0, cursor);
        List<String> each = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(codeStr, CODE_WORD_DELIM, true);
        while (st.hasMoreElements()) {
            each.add(st.nextToken());
        }

        List<PromptInfo> targetList = new ArrayList<>();
        // The last token is the prefix. Example: "int a = Sy" gives "Sy". If the cursor follows a
        // space, the token is " ", nothing matches and the popup is dismissed.
        mWorkerSubKeyWord = each.get(each.size() - 1);
        // The keys are copied so the loop sees a fixed snapshot in HashMap order.
        List<String> indexKeys = new ArrayList<>(mPromptMap.keySet());
        //Find similar prompt
        for (int i = 0; i < indexKeys.size(); i++) {
            String key = indexKeys.get(i);
            if (key.startsWith(mWorkerSubKeyWord)) {
                targetList.add(mPromptMap.get(key));
            }
        }

        Collections.sort(targetList, new Comparator<PromptInfo>() {
            @Override
            public int compare(PromptInfo o1, PromptInfo o2) {
                // Sorts by level, highest first. Collections.sort is stable, so entries of equal
                // level keep their HashMap order. Example: for "Sy", the level-2 entries Sysout,
                // Sysin and SysCurr come before System, which is level 1.
                return o2.level - o1.level;
            }
        });
        //max prompt item count
        int maxCount = 5;
        if (targetList.size() != 0) {
            // subList returns a view of at most five entries, which matches the five popup rows.
            targetList = targetList.subList(0, targetList.size() <= maxCount ? targetList.size() : maxCount);
        }
        return targetList;
    }

    /**
     * show or update prompt info.
     * @param x
     * @param y
     * @param code current code content
     * @param cursor current EditorText cursor
     */
    public void handlePromptTask(int x, int y, String code, int cursor) {
        // Empty text and a cursor at 0 are ignored, and an open popup is left as it is.
        if (TextUtils.isEmpty(code)) {
            Log.w(TAG, "Code content is empty...");
            return;
        }
        if (cursor == 0) {
            return;
        }
        // Every pending prompt request is dropped, so during fast typing only the last request is
        // handled, after 300 ms.
        mWorkHandler.removeMessages(WorkerHandler.MSG_GET_TARGET_PROMPT_LIST);
        Bundle data = new Bundle();
        data.putInt(KEY_CURSOR, cursor);
        // The x and y positions go in arg1 and arg2, the text in obj and the cursor in the bundle,
        // and the worker reads them back from the same places.
        Message message = mWorkHandler.obtainMessage(WorkerHandler.MSG_GET_TARGET_PROMPT_LIST, x, y, code);
        message.setData(data);
        mWorkHandler.sendMessageDelayed(message, 300);
    }

    private TextView mMeasureText;
    private void showPopupWindow(View parent, int x, int y, List<PromptInfo> list) {
        if (mPromptWindow == null) {
            initPopupWindow();
        }
        updatePopupWindow(list);

        if (parent == null) {
            throw new RuntimeException("parent is null, Did you forget invoke attachParentView?");
        }
        Rect bounds = new Rect();
        TextPaint paint = mMeasureText.getPaint();
        // Example: a prefix 30 px wide at x = 200 puts the popup at 200 - 30 - 3 = 167, so it
        // lines up with the start of the typed word.
        paint.getTextBounds(mInputSubKeyWord, 0, mInputSubKeyWord.length(), bounds);
        int offset = -3;
        mPromptWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, x - bounds.width() + offset, y);
    }

    private void updatePopupWindow(List<PromptInfo> list) {
        int count = mRootView.getChildCount();
        for (int i = 0; i < count; i++) {
            // Every row is hidden first, then rows 0 to list.size() - 1 are filled, so rows left
            // over from a longer earlier list stay hidden.
            mRootView.getChildAt(i).setVisibility(View.GONE);
        }
        for (int i = 0; i < list.size(); i++) {
            PromptInfo info = list.get(i);
            PromptItemLayout layout = (PromptItemLayout) mRootView.getChildAt(i);
            // The tag is how onClick finds out which entry a row shows.
            layout.setTag(info);
            layout.setVisibility(View.VISIBLE);
            layout.setIndexText(mInputSubKeyWord, info.index);
            layout.setCodeText(info.code);
        }
    }

    /**
     * @return Is the popup window showing ?
     */
    public boolean isPopupWindowShowing() {
        if (mPromptWindow == null) return false;
        return mPromptWindow.isShowing();
    }

    /**
     * close the popup window
     */
    public void dismissPopupWindow() {
        if (mPromptWindow != null && mPromptWindow.isShowing()) {
            mPromptWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        PromptInfo info = (PromptInfo) v.getTag();
        // A listener must be set before rows can be clicked; the listener receives the typed
        // prefix to replace, the full text to insert and the cursor move.
        mOnPromptClickListener.onClick(mInputSubKeyWord, info.code, info.moveCount);
    }

    private void loadPromptData() {
        // Each entry holds the key matched against the prefix, the text to insert, the cursor move
        // after insertion and a sort level; the three-argument form uses level 0.
        mPromptMap.put("int", new PromptInfo("int", "int", 0));
        mPromptMap.put("short", new PromptInfo("short", "short", 0));
        mPromptMap.put("long", new PromptInfo("long", "long", 0));
        mPromptMap.put("boolean", new PromptInfo("boolean", "boolean", 0));
        mPromptMap.put("float", new PromptInfo("float", "float", 0));
        mPromptMap.put("double", new PromptInfo("double", "double", 0));
        mPromptMap.put("enum", new PromptInfo("enum", "enum", 0));
        mPromptMap.put("void", new PromptInfo("void", "void", 0));
        mPromptMap.put("union", new PromptInfo("union", "union", 0));

        mPromptMap.put("return", new PromptInfo("return", "return", 0));
        mPromptMap.put("continue", new PromptInfo("continue", "continue;", 0));
        mPromptMap.put("break", new PromptInfo("break", "break;", 0));

        // A move of -1 after inserting "if()" puts the cursor between the parentheses; for and
        // while work the same way.
        mPromptMap.put("if", new PromptInfo("if", "if()", -1));
        mPromptMap.put("else", new PromptInfo("else", "else", 0));
        mPromptMap.put("switch", new PromptInfo("switch", "switch", 0));
        mPromptMap.put("case", new PromptInfo("case", "case", 0));
        mPromptMap.put("default", new PromptInfo("default", "default", 0));
        mPromptMap.put("for", new PromptInfo("for", "for()", -1));
        mPromptMap.put("do", new PromptInfo("do", "do", 0));
        mPromptMap.put("while", new PromptInfo("while", "while()", -1));

        mPromptMap.put("static", new PromptInfo("static", "static", 0));
        mPromptMap.put("class", new PromptInfo("class", "class", 0));
        mPromptMap.put("public", new PromptInfo("public", "public", 0));
        mPromptMap.put("protected", new PromptInfo("protected", "protected", 0));
        mPromptMap.put("private", new PromptInfo("private", "private", 0));
        mPromptMap.put("this", new PromptInfo("this", "this", 0));
        mPromptMap.put("throw", new PromptInfo("throw", "throw", 0));
        mPromptMap.put("throws", new PromptInfo("throws", "throws", 0));

        mPromptMap.put("true", new PromptInfo("true", "true", 0));
        mPromptMap.put("false", new PromptInfo("false", "false", 0));

        mPromptMap.put("null", new PromptInfo("null", "null", 0, 0));

        mPromptMap.put("Scanner", new PromptInfo("Scanner", "Scanner", 0, 1));
        mPromptMap.put("String", new PromptInfo("String", "String", 0, 1));
        mPromptMap.put("List", new PromptInfo("List", "List", 0, 1));
        mPromptMap.put("ArrayList", new PromptInfo("ArrayList", "ArrayList", 0, 1));
        mPromptMap.put("Map", new PromptInfo("Map", "Map", 0, 1));
        mPromptMap.put("HashMap", new PromptInfo("HashMap", "HashMap", 0, 1));
        mPromptMap.put("Set", new PromptInfo("Set", "Set", 0, 1));
        mPromptMap.put("HashSet", new PromptInfo("HashSet", "HashSet", 0, 1));
        mPromptMap.put("Date", new PromptInfo("Date", "Date", 0, 1));
        mPromptMap.put("System", new PromptInfo("System", "System", 0, 1));

        // Level 2 sorts these shortcuts ahead of the level-1 class names. The move of -3 steps
        // back over ';', ')' and one quote, which leaves the cursor between the two quotes.
        mPromptMap.put("Sysout", new PromptInfo("Sysout", "System.out.println(\"\");", -3, 2));
        mPromptMap.put("Sysin", new PromptInfo("Sysin", "System.in", 0, 2));
        mPromptMap.put("SysCurr", new PromptInfo("SysCurr", "System.currentTimeMillis();", 0, 2));
    }

    /**
     * A single completion entry. Entries are created once in loadPromptData and are shared by
     * every result list, so they should not be changed after loading.
     */
    class PromptInfo {
        public String index;
        public String code;
        public int moveCount;
        //Used to prompt the sorting of items.
        public int level;

        public PromptInfo(String index, String code, int moveCount) {
            this(index, code, moveCount, 0);
        }

        public PromptInfo(String index, String code, int moveCount, int level) {
            this.index = index;
            this.code = code;
            this.moveCount = moveCount;
            this.level = level;
        }

        @Override
        public String toString() {
            return "PromptInfo{" +
                    "index='" + index + '\'' +
                    ", code='" + code + '\'' +
                    ", moveCount=" + moveCount +
                    ", level=" + level +
                    '}';
        }
    }

    //worker handler
    class WorkerHandler extends Handler {
        public static final int MSG_GET_TARGET_PROMPT_LIST = 100;
        public static final int MSG_INIT_PROMPT_DATA = 200;

        WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (MSG_GET_TARGET_PROMPT_LIST == msg.what) {
                // The cursor defaults to 0 if the bundle lacks it, and getTargetPromptList then
                // scans an empty prefix of the text.
                int cursor = msg.getData().getInt(KEY_CURSOR, 0);
                String code = (String) msg.obj;

                int x = msg.arg1;
                int y = msg.arg2;

                List<PromptInfo> list = getTargetPromptList(code, cursor);
                if (list != null) {
                    // The list, its x/y anchor and its prefix are handed to the UI thread.
                    Message uiMessage = mUiHandler.obtainMessage(UiHandler.MSG_UPDATE_POPUPWINDOW_STATUS, x, y, list);
                    // getData creates the message's bundle if it has none, so the prefix travels
                    // with its own list and anchor.
                    uiMessage.getData().putString(KEY_SUB_KEY_WORD, mWorkerSubKeyWord);
                    uiMessage.sendToTarget();
                }
            }
            if (MSG_INIT_PROMPT_DATA == msg.what) {
                loadPromptData();
            }
        }
    }

    class UiHandler extends Handler {
        /**
         * This value is the same as MSG_GET_TARGET_PROMPT_LIST, which is harmless because the two
         * values go to different handlers.
         */
        public static final int MSG_UPDATE_POPUPWINDOW_STATUS = 100;

        UiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (MSG_UPDATE_POPUPWINDOW_STATUS == msg.what) {
                int x = msg.arg1;
                int y = msg.arg2;
                List<PromptInfo> list = (List<PromptInfo>) msg.obj;
                // The prefix is stored before the popup is shown or updated, because both of those
                // read it for row text and position.
                mInputSubKeyWord = msg.getData().getString(KEY_SUB_KEY_WORD);
                // Three cases: a non-empty list with no visible popup opens it, a non-empty list
                // with a visible popup refreshes the rows in place, and an empty list closes the
                // popup.
                if (list.size() != 0 && (mPromptWindow == null || !mPromptWindow.isShowing())) {
                    showPopupWindow(mAttachParentView, x, y, list);
                } else if (mPromptWindow != null && mPromptWindow.isShowing() && list.size() != 0) {
                    updatePopupWindow(list);
                } else {
                    dismissPopupWindow();
                }
            }
        }
    }

    /**
     * Prompt click callback
     */
    public interface OnPromptClickListener {
        /**
         * @param inputSubKeyWord current input subString key word
         * @param targetText replace text
         * @param moveCount move Cursor counts
         */
        void onClick(String inputSubKeyWord, String targetText, int moveCount);
    }
}
