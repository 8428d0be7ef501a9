package coding.yu.javacompiler.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import coding.yu.javacompiler.R;
import coding.yu.javacompiler.helper.AndroidJarInstallHelper;
import coding.yu.javacompiler.helper.JavacCompilerHelper;
import coding.yu.javacompiler.helper.PromptHelper;
import coding.yu.javacompiler.helper.SaveDialogHelper;
import coding.yu.javacompiler.helper.TipDialogHelper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the app's start screen as a user does: types into the editor, taps keys and menu items,
 * and reads what the screen shows. Each instance is a fresh start of the app.
 */
class MainScreen {
    final MainActivity activity;
    final EditText code;

    MainScreen() throws Exception {
        // The helpers are process-wide singletons; a new start of the app has none yet.
        for (Class<?> helper : new Class<?>[]{PromptHelper.class, JavacCompilerHelper.class,
                SaveDialogHelper.class, TipDialogHelper.class, AndroidJarInstallHelper.class}) {
            java.lang.reflect.Field instance = helper.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        activity = Robolectric.setupActivity(MainActivity.class);
        code = (EditText) activity.findViewById(R.id.edit_code_content);
        idle(100);
    }

    /**
     * Lets the app's clock run for ms, as when the user waits, and the work that became due on
     * the helpers' threads finish, with what they post back to the screen.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on other threads (prompts, javac, the network) to show its result. */
    void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(50);
            Thread.sleep(20);
        }
    }

    /** Types text at the cursor, one key at a time, as the soft keyboard commits it. */
    void type(String text) {
        for (char c : text.toCharArray()) {
            code.getText().replace(code.getSelectionStart(), code.getSelectionEnd(), String.valueOf(c));
        }
        idle(400);
    }

    /** Puts text in the editor in one go, as a paste does, with the cursor at its end. */
    void setCode(String text) {
        code.setText(text);
        code.setSelection(text.length());
        idle(400);
    }

    /** The options menu, as the activity fills it. */
    RoboMenu menu() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    void clickMenu(String title) {
        RoboMenu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onOptionsItemSelected(item);
                idle(100);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the latest dialog's content, one per line. */
    String dialogText() {
        Dialog dialog = dialog();
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    /** The visible texts under view, one per line. */
    static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Taps the button with this text in the latest dialog. */
    void clickDialogButton(String label) {
        tap(dialog().getWindow().getDecorView(), label);
    }

    /** Taps the view that shows label under root: the label itself, or the row or key holding it. */
    void tap(View root, String label) {
        View view = findByText(root, label);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(100);
    }

    static View findByText(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    File androidJar() {
        return new File(AndroidJarInstallHelper.getInstance(activity).getAndroidJarPath());
    }
}
