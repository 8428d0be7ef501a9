/*
 * Shows a tip dialog only the first time it is asked, and records in private shared preferences
 * that it has been shown. init must run before showTipIfNeed because init builds the dialog from
 * the context. Once the flag is stored, later calls do nothing, even after the app restarts.
 */
package coding.yu.javacompiler.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import coding.yu.javacompiler.R;

public class TipDialogHelper {
    public static final String KEY_IS_SHOWN_LOCAL_COMPILE_TIP = "KEY_IS_SHOWN_LOCAL_COMPILE_TIP";
    private static volatile TipDialogHelper sInstance = null;
    private SweetAlertDialog mDialog;
    private Context mContext;

    private TipDialogHelper() {
    }

    public static TipDialogHelper getInstance() {
        if (sInstance == null) {
            synchronized (TipDialogHelper.class) {
                if (sInstance == null) {
                    sInstance = new TipDialogHelper();
                }
            }
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;
        View view = View.inflate(mContext, R.layout.dialog_tip, null);
        mDialog = new SweetAlertDialog(mContext, 6);
        mDialog.setCustomContentView(view);

    }

    public void showTipIfNeed() {
        // The flag lives in the "preferences" file under the key above, so clearing that file
        // makes the tip show again.
        SharedPreferences sp = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        boolean isShown = sp.getBoolean(KEY_IS_SHOWN_LOCAL_COMPILE_TIP, false);
        if (!isShown) {
            mDialog.show();
            // The flag is set only when the dialog was actually shown. apply writes it
            // asynchronously, but the in-memory value updates at once, so a second call right away
            // skips the dialog.
            sp.edit().putBoolean(KEY_IS_SHOWN_LOCAL_COMPILE_TIP, true).apply();
        }
    }
}
