/*
 * Builds the start screen around a CodeLayout editor. onCreate puts a Hello World class in the
 * editor, starts the background copy of android.jar, and creates two online compilers that share
 * one OkHttpClient. Each edit asks PromptHelper for completions at the cursor's pixel position,
 * and a chosen completion replaces the prefix the user typed. The options menu adds one Run item
 * per online compiler after the items from menu_main. Each choice goes to the save dialog, the
 * local javac helper, the about screen or the matching compiler, and both local and online results
 * end in the same dialog built by showResult.
 */
package coding.yu.javacompiler.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import coding.yu.javacompiler.R;
import coding.yu.javacompiler.helper.AndroidJarInstallHelper;
import coding.yu.javacompiler.helper.JavacCompilerHelper;
import coding.yu.javacompiler.helper.PromptHelper;
import coding.yu.javacompiler.helper.SaveDialogHelper;
import coding.yu.javacompiler.helper.TipDialogHelper;
import coding.yu.javacompiler.helper.compile.AnyCodesCompiler;
import coding.yu.javacompiler.helper.compile.ShucunwangCompiler;
import coding.yu.javacompiler.helper.compile.base.ICompileResult;
import coding.yu.javacompiler.helper.compile.base.ICompiler;
import coding.yu.javacompiler.utils.DensityUtils;
import coding.yu.javacompiler.widget.CodeHelperLayout;
import coding.yu.javacompiler.widget.CodeLayout;

import okhttp3.OkHttpClient;

/**
 * The start screen: the code editor, the program's input and the symbol key panel, with the
 * save, compile, run and about actions in the options menu.
 */
public class MainActivity extends AppCompatActivity
        implements JavacCompilerHelper.JavacCompileCallback, ICompileResult {

    /**
     * Put into the editor by every onCreate, whether or not a saved state is passed in.
     */
    private static final String DEFAULT_CODE = "public class Main {\n"
            + "    public static void main(String[] args) {\n"
            + "        System.out.println(\"Hello World!\");\n"
            + "    }\n"
            + "}\n";

    private CodeLayout layout_code;
    private EditText edit_input;
    private CodeHelperLayout layout_code_helper;
    private PromptHelper mPromptHelper;
    /**
     * Each online compiler has a Run item whose id is Menu.FIRST plus its index here.
     */
    private ICompiler[] mCompilers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        layout_code = findViewById(R.id.layout_code);
        edit_input = findViewById(R.id.edit_input);
        layout_code_helper = findViewById(R.id.layout_code_helper);

        layout_code.setCodeContent(DEFAULT_CODE);
        // installIfNeed returns at once and copies on its own thread, so a local compile right
        // after the first start can still find no jar and end in onCheckJavacFailed.
        AndroidJarInstallHelper.getInstance(this).installIfNeed();
        TipDialogHelper.getInstance().init(this);
        OkHttpClient client = new OkHttpClient();
        // The array order fixes the menu ids: the first compiler gets Menu.FIRST, the second
        // Menu.FIRST + 1.
        mCompilers = new ICompiler[]{new AnyCodesCompiler(client), new ShucunwangCompiler(client)};

        mPromptHelper = PromptHelper.getInstance(this);
        // The helper comes from getInstance, and init runs before attachParentView and before the
        // listeners below are set.
        mPromptHelper.init();
        mPromptHelper.attachParentView(layout_code);
        mPromptHelper.setOnPromptClickListener(new PromptHelper.OnPromptClickListener() {
            @Override
            public void onClick(String inputSubKeyWord, String targetText, int moveCount) {
                String code = layout_code.getCode();
                int cursor = layout_code.getSelectionStart();
                // inputSubKeyWord must be the text right before the cursor. With "int x; Sys" and
                // the cursor at 10, start is 7, the three letters are replaced by targetText, and
                // the text after the cursor is kept.
                int start = cursor - inputSubKeyWord.length();
                layout_code.setCodeContent(code.substring(0, start) + targetText + code.substring(cursor));
                // The cursor goes to the end of the inserted text, shifted by moveCount, so a
                // negative moveCount puts it inside the snippet, such as between a pair of quotes.
                layout_code.setSelection(start + targetText.length() + moveCount);
                mPromptHelper.dismissPopupWindow();
            }
        });
        layout_code.setOnCodeContentChangedListener(new CodeLayout.OnCodeContentChangedListener() {
            @Override
            public void onCodeChanged(String newCode) {
                // The popup goes just below the cursor's line.
                Point point = layout_code.getCursorPosition();
                mPromptHelper.handlePromptTask(point.x, point.y + layout_code.getFirstLineHeight(),
                        newCode, layout_code.getSelectionStart());
            }
        });
        layout_code.setTouchEventBeforeHandle(new CodeLayout.OnTouchEventBeforeHandle() {
            @Override
            public void onTouch() {
                // Closes the popup on any touch on the editor, so suggestions made for the old
                // cursor position don't stay open.
                mPromptHelper.dismissPopupWindow();
            }
        });
        layout_code_helper.setOnCodeHelperClickListener(new CodeHelperLayout.OnCodeHelperClickListener() {
            @Override
            public void onInputClick(View view, String text, int cursorMove) {
                // cursorMove is passed on, so a key such as "{}" can leave the cursor between its
                // characters.
                layout_code.insert(text, cursorMove);
            }

            @Override
            public void onToggleClick(View view, boolean show) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer per press: first the popup, then the whole key panel, and only
        // then the default handling that leaves the screen.
        if (mPromptHelper.isPopupWindowShowing()) {
            mPromptHelper.dismissPopupWindow();
        } else if (layout_code_helper.isWholePanelShow()) {
            layout_code_helper.hidePanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Added after the inflated items. Each id is Menu.FIRST + i, so onOptionsItemSelected can
        // map it back to mCompilers[i], and order 100 + i keeps the items in array order. The
        // title is menu_run_on filled in with the compiler's name.
        for (int i = 0; i < mCompilers.length; i++) {
            menu.add(Menu.NONE, Menu.FIRST + i, 100 + i,
                    getString(R.string.menu_run_on, mCompilers[i].getCompilerInfo().getName()));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Read once, so whichever action runs gets the editor text as it was when the item was
        // tapped.
        String code = layout_code.getCode();
        if (id == R.id.menu_save) {
            SaveDialogHelper saveDialogHelper = SaveDialogHelper.getInstance();
            // The helper is shared, so init binds it to this activity on every save, before the
            // code is set and the dialog is shown.
            saveDialogHelper.init(this);
            saveDialogHelper.setCode(code);
            saveDialogHelper.show();
        } else if (id == R.id.menu_compile_local) {
            // Comes before the compile starts; the tests show the tip only at the first local
            // compile.
            TipDialogHelper.getInstance().showTipIfNeed();
            JavacCompilerHelper javacCompilerHelper = JavacCompilerHelper.getInstance(this);
            // The helper is shared through getInstance, so the callback is pointed at this
            // activity each time before javacCompile.
            javacCompilerHelper.setJavacCallback(this);
            javacCompilerHelper.javacCompile(code);
        } else if (id == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id >= Menu.FIRST && id < Menu.FIRST + mCompilers.length) {
            mCompilers[id - Menu.FIRST].compile(code, edit_input.getText().toString(), this);
        } else {
            // Items not handled here keep the framework's result.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showResult(String msg) {
        TextView textView = new TextView(this);
        // 16dp is turned into pixels and used as the same padding on every side of the dialog's
        // content.
        int padding = DensityUtils.dp2px(this, 16);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(msg);
        SweetAlertDialog dialog = new SweetAlertDialog(this, 6);
        dialog.setCustomContentView(textView);
        dialog.show();
    }

    /**
     * The online compilers call back on OkHttp's threads.
     */
    private void showResultOnUiThread(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showResult(msg);
            }
        });
    }

    @Override
    public void onCheckJavacFailed() {
        // Shown when the local compile finds no android.jar, such as while the copy is still
        // running or after it failed.
        showResult(getString(R.string.android_jar_not_installed));
    }

    /**
     * Nothing is shown when the check passes or when the compile is about to start; only the
     * outcome gets a dialog.
     */
    @Override
    public void onCheckJavacSucceed() {
    }

    @Override
    public void onReadyCompile() {
    }

    @Override
    public void onCompileFailed(String msg) {
        showResult(msg);
    }

    @Override
    public void onCompileSucceed(String mainClassName) {
        // The message names the main class that was found and the path where the dex file was
        // written.
        showResult(getString(R.string.compile_succeed, mainClassName,
                JavacCompilerHelper.getInstance(this).getProjectDexTargetPath()));
    }

    @Override
    public void onSucceed(String msg) {
        // The three online outcomes differ only in their text, and each goes to the UI thread
        // before a dialog is built.
        showResultOnUiThread(msg);
    }

    @Override
    public void onFailed(String msg) {
        showResultOnUiThread(msg);
    }

    @Override
    public void onNetworkError(String msg) {
        showResultOnUiThread(msg);
    }
}
