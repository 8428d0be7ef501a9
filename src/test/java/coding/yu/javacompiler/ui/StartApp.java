package coding.yu.javacompiler.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import coding.yu.javacompiler.R;
import coding.yu.javacompiler.widget.CodeHelperLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host (see README): Robolectric creates MainActivity as a launcher does;
 * then the steps given on the command line are done as a user does them, and what the screen
 * shows is printed after each. Properties: app.code, a file whose code is pasted into the
 * editor; app.input, the program's input; app.steps, '|'-separated steps: type:TEXT (typed at
 * the cursor), tap:LABEL (a completion, key or dialog button), menu:TITLE (an options menu item,
 * waiting for what it shows).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private int mToasts;
    private int mDialogs;

    @Test
    public void start() throws Exception {
        final MainScreen screen = new MainScreen();
        screen.waitFor(() -> screen.androidJar().isFile());
        String codeFile = System.getProperty("app.code");
        if (codeFile != null) {
            screen.setCode(new String(Files.readAllBytes(Paths.get(codeFile)), StandardCharsets.UTF_8));
        }
        ((EditText) screen.activity.findViewById(R.id.edit_input)).setText(System.getProperty("app.input", ""));
        RoboMenu menu = screen.menu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(" [").append(menu.getItem(i).getTitle()).append(']');
        }
        print(screen, "start; menu:" + titles);
        for (String step : System.getProperty("app.steps", "").split("\\|")) {
            if (step.startsWith("type:")) {
                screen.type(step.substring("type:".length()));
            } else if (step.startsWith("tap:")) {
                tap(screen, step.substring("tap:".length()));
            } else if (step.startsWith("menu:")) {
                menu(screen, step.substring("menu:".length()));
            } else {
                continue;
            }
            print(screen, step);
        }
    }

    /** Taps label in the completion popup, else in the showing dialog, else on the screen. */
    private void tap(MainScreen screen, String label) {
        PopupWindow popup = screen.popup();
        View root = screen.activity.getWindow().getDecorView();
        if (popup != null && popup.isShowing() && MainScreen.findByText(popup.getContentView(), label) != null) {
            root = popup.getContentView();
        } else if (screen.dialog() != null && screen.dialog().isShowing()
                && MainScreen.findByText(screen.dialog().getWindow().getDecorView(), label) != null) {
            root = screen.dialog().getWindow().getDecorView();
        }
        screen.tap(root, label);
    }

    /** Picks a menu item and waits for a dialog other than the compile tip, a toast or a new screen. */
    private void menu(final MainScreen screen, String title) throws Exception {
        final int dialogs = ShadowDialog.getShownDialogs().size();
        final String tip = screen.activity.getString(R.string.tip_local_compile);
        screen.clickMenu(title);
        screen.waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs && !screen.dialogText().contains(tip)
                || ShadowToast.shownToastCount() > mToasts
                || shadowOf(screen.activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        if (started != null) {
            ActivityController<?> next = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Activity.class),
                    started).setup();
            System.out.println("== opened " + started.getComponent().getShortClassName() + ":\n"
                    + MainScreen.text(next.get().getWindow().getDecorView()));
            next.pause().stop().destroy();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MiStatInterface")) {
                System.out.println("MiStatInterface: " + item.msg);
            }
        }
    }

    private void print(MainScreen screen, String step) {
        StringBuilder out = new StringBuilder("== " + step + "\n");
        String[] numbers = MainScreen.text(screen.activity.findViewById(R.id.layout_line_num)).split("\n");
        String[] lines = screen.code.getText().toString().split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            out.append(String.format("%3s | %s%n", i < numbers.length ? numbers[i] : "", lines[i]));
        }
        CodeHelperLayout panel = (CodeHelperLayout) screen.activity.findViewById(R.id.layout_code_helper);
        out.append("cursor at ").append(screen.code.getSelectionStart())
                .append("; key panel: ").append(panel.isWholePanelShow() ? "all rows" : "top row").append('\n');
        PopupWindow popup = screen.popup();
        if (popup != null && popup.isShowing()) {
            out.append("completion:\n").append(MainScreen.text(popup.getContentView()));
        }
        for (; mDialogs < ShadowDialog.getShownDialogs().size(); mDialogs++) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(mDialogs);
            if (dialog.isShowing()) {
                out.append("dialog:\n").append(MainScreen.text(dialog.getWindow().getDecorView()));
            }
        }
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.println(out);
    }
}
