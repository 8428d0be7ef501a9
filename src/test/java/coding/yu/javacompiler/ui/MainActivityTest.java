/*
 * Exercises MainActivity end to end under Robolectric through MainScreen, which restarts the app
 * with fresh helper singletons for each test. The tests cover automatic indenting and line
 * numbers, the symbol key panel and Back, completion and its snippet order, saving under
 * Config.PATH_CODE_FILE, the one-time tip, and local compiles that end in a dex file or an error
 * dialog. The compile tests first wait for the background copy of android.jar. They then use
 * compile, which dismisses the tip and waits until a new result dialog appears.
 */
package coding.yu.javacompiler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import coding.yu.javacompiler.Config;
import coding.yu.javacompiler.R;
import coding.yu.javacompiler.helper.JavacCompilerHelper;
import coding.yu.javacompiler.widget.CodeHelperLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void editorNumbersLinesRepeatsIndentsAndTapMovesCursorToEnd() throws Exception {
        MainScreen screen = new MainScreen();
        screen.setCode("");
        // The first newline adds nothing because "class A {" has no indent, and the second newline
        // copies the 8 spaces of "        int a;". An opening brace therefore adds no extra
        // indent.
        screen.type("class A {\n        int a;\n");
        assertEquals("class A {\n        int a;\n        ", screen.code.getText().toString());
        LinearLayout lineNumbers = (LinearLayout) screen.activity.findViewById(R.id.layout_line_num);
        // Three lines, the last one empty, give three numbers; text joins the text of each number
        // view with a newline.
        assertEquals("1\n2\n3\n", MainScreen.text(lineNumbers));

        // The cursor is moved off the end first, so the final check proves that the tap moved it.
        screen.code.setSelection(3);
        View editor = screen.activity.findViewById(R.id.layout_code);
        // Two pixels above the editor's bottom lies below the last line of text. A down and an up
        // 10 ms apart make a tap there, and idle lets the posted cursor move run.
        int belowText = editor.getHeight() - 2;
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, belowText, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, belowText, 0));
        screen.idle(100);
        assertEquals(screen.code.length(), screen.code.getSelectionStart());
    }

    @Test
    public void symbolKeysToggleThePanelAndInsertText() throws Exception {
        MainScreen screen = new MainScreen();
        CodeHelperLayout panel = (CodeHelperLayout) screen.activity.findViewById(R.id.layout_code_helper);
        // When collapsed, the panel is pushed down by three quarters of its height, which leaves
        // its top quarter in view: a 200 px panel sits at 150. The assertions allow 1 px of
        // difference.
        float topRowOnly = panel.getHeight() * 3 / 4f;
        assertEquals(topRowOnly, panel.getTranslationY(), 1);

        screen.tap(panel, "◉");
        // 400 ms lets the panel finish moving before its position is read.
        screen.idle(400);
        assertTrue(panel.isWholePanelShow());
        assertEquals(0, panel.getTranslationY(), 1);
        screen.tap(panel, "◉");
        screen.idle(400);
        assertFalse(panel.isWholePanelShow());
        assertEquals(topRowOnly, panel.getTranslationY(), 1);

        // Back hides a shown panel before it leaves the screen.
        screen.tap(panel, "◉");
        screen.idle(400);
        screen.activity.onBackPressed();
        screen.idle(400);
        assertFalse(panel.isWholePanelShow());
        assertFalse(screen.activity.isFinishing());

        screen.setCode("a");
        // "{}" puts in both braces with the cursor between them, so ";" lands inside: "a" becomes
        // "a{;}" with the cursor at 3, after the semicolon.
        screen.tap(panel, "{}");
        screen.tap(panel, ";");
        assertEquals("a{;}", screen.code.getText().toString());
        assertEquals(3, screen.code.getSelectionStart());
    }

    @Test
    public void completionOffersSnippetsFirstAndReplacesThePrefix() throws Exception {
        MainScreen screen = new MainScreen();
        screen.setCode("");
        // "S" matches seven entries: five show, the three snippets first.
        screen.type("S");
        assertTrue(screen.popup().isShowing());
        ViewGroup rows = (ViewGroup) screen.popup().getContentView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).getVisibility() == View.VISIBLE) {
                // Only the first text line of each row, the entry's name, is kept, and hidden rows
                // are skipped.
                shown.add(MainScreen.text(rows.getChildAt(i)).split("\n")[0]);
            }
        }
        assertEquals(5, shown.size());
        // Compared as sets, so the order among the three snippets is not fixed; the check is only
        // that they come before the other two entries.
        assertEquals(new HashSet<>(Arrays.asList("Sysout", "Sysin", "SysCurr")), new HashSet<>(shown.subList(0, 3)));

        // "S" plus "ys" makes the prefix "Sys". Tapping Sysout replaces those three letters with
        // the snippet and leaves the cursor inside the quotes, 20 characters in.
        screen.type("ys");
        screen.tap(rows, "Sysout");
        assertEquals("System.out.println(\"\");", screen.code.getText().toString());
        assertEquals("System.out.println(\"".length(), screen.code.getSelectionStart());

        // A new "Sys" after a space opens the popup again, and "Sysq" matches nothing, so the
        // popup closes.
        screen.type(" Sys");
        assertTrue(screen.popup().isShowing());
        screen.type("q");
        assertFalse(screen.popup().isShowing());

        // Back closes a showing popup and stays on the screen.
        screen.type(" Sys");
        screen.activity.onBackPressed();
        assertFalse(screen.popup().isShowing());
        assertFalse(screen.activity.isFinishing());
    }

    @Test
    public void saveWritesTheCodeToTheNamedFile() throws Exception {
        MainScreen screen = new MainScreen();
        screen.setCode("class Saved {}");
        screen.clickMenu("Save");
        EditText name = (EditText) screen.dialog().findViewById(R.id.edit_file_name);
        // The suggested name is eight digits, a dash, six digits and ".java".
        assertTrue(name.getText().toString().matches("\\d{8}-\\d{6}\\.java"));
        name.setText("Saved.java");
        screen.clickDialogButton("Confirm");
        File saved = new File(Config.PATH_CODE_FILE, "Saved.java");
        // Checks the exact bytes, read as UTF-8, of the file in the save folder.
        assertEquals("class Saved {}", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        assertEquals("File saved: " + saved.getPath(), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.dialog().isShowing());

        screen.clickMenu("Save");
        ((EditText) screen.dialog().findViewById(R.id.edit_file_name)).setText("");
        // An empty name must end in a toast that starts with "Save failed: ".
        screen.clickDialogButton("Confirm");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Save failed: "));
    }

    @Test
    public void tipShowsAtTheFirstLocalCompileOnly() throws Exception {
        MainScreen screen = new MainScreen();
        screen.clickMenu("Compile locally");
        Dialog tip = tip();
        assertTrue(tip.isShowing());
        tip.dismiss();
        screen.clickMenu("Compile locally");
        // The same tip dialog is not shown again on the second compile.
        assertFalse(tip.isShowing());
    }

    @Test
    public void compilesOnTheDeviceToDex() throws Exception {
        MainScreen screen = new MainScreen();
        // The jar is copied on a worker thread at start, so compiling before it exists would take
        // the missing-jar path.
        screen.waitFor(() -> screen.androidJar().isFile());
        String dexPath = JavacCompilerHelper.getInstance(screen.activity).getProjectDexTargetPath();

        // A public class's name comes from javac's file-name error.
        compile(screen, "public class Hello {\n    public static void main(String[] args) {\n"
                + "        System.out.println(\"Hi \" + args.length);\n    }\n}\n");
        // dialogText lists the message lines and then the dialog's "Confirm" button.
        assertEquals("Main class: Hello\nDex file: " + dexPath + "\nConfirm\n", screen.dialogText());
        assertTrue(new File(dexPath).length() > 0);

        // A class that isn't public is found among the trial compile's class files.
        compile(screen, "class Other {\n    public static void main(String[] args) {\n    }\n}\n");
        assertEquals("Main class: Other\nDex file: " + dexPath + "\nConfirm\n", screen.dialogText());

        // Among several classes that aren't public, the one that declares main is the main class.
        StringBuilder code = new StringBuilder("class App {\n    public static void main(String[] args) {\n    }\n}\n");
        // Nine classes without main follow App, so the main class must be picked by its main
        // method, not because it is the only class.
        for (int i = 1; i <= 9; i++) {
            code.append("class Helper").append(i).append(" {\n}\n");
        }
        compile(screen, code.toString());
        assertEquals("Main class: App\nDex file: " + dexPath + "\nConfirm\n", screen.dialogText());
    }

    @Test
    public void localCompileReportsJavacAndDxErrorsAndAMissingAndroidJar() throws Exception {
        MainScreen screen = new MainScreen();
        screen.waitFor(() -> screen.androidJar().isFile());
        compile(screen, "class Broken {\n    void f() {\n        int a = 1\n    }\n}\n");
        assertTrue(screen.dialogText(), screen.dialogText().contains("Default.java:3: error: ';' expected"));

        // A lambda compiles, but dx can't translate it for this phone, so no dex is reported.
        compile(screen, "class Lambda {\n    public static void main(String[] args) {\n"
                + "        Runnable r = () -> {};\n    }\n}\n");
        assertEquals("dx failed, classes.dex was not written\nConfirm\n", screen.dialogText());

        // delete must return true; otherwise the missing-jar case would not really be tested.
        assertTrue(screen.androidJar().delete());
        compile(screen, "class Fine {}\n");
        assertEquals("android.jar is not installed yet, so the code can't be compiled on the device.\nConfirm\n",
                screen.dialogText());
    }

    /** The local compile's tip dialog, once it was shown. */
    private static Dialog tip() {
        // Searches every dialog shown so far for the tip's text, so it also finds a tip that was
        // already dismissed; it returns null when no tip was ever shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (MainScreen.text(dialog.getWindow().getDecorView()).contains("Compiling on the device")) {
                return dialog;
            }
        }
        return null;
    }

    /** Compiles code locally, past the first compile's tip, and waits for the result. */
    private static void compile(final MainScreen screen, String code) throws Exception {
        screen.setCode(code);
        // Taking the count before the click, and ruling out the tip as the latest dialog, makes
        // the wait end only on a new result dialog.
        final int shown = ShadowDialog.getShownDialogs().size();
        screen.clickMenu("Compile locally");
        final Dialog tip = tip();
        if (tip != null) {
            tip.dismiss();
        }
        screen.waitFor(() -> screen.dialog() != tip && ShadowDialog.getShownDialogs().size() > shown);
    }
}
