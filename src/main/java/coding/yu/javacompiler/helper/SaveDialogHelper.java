/*
 * Shows a dialog where the user picks a file name, then writes the previously supplied code string
 * to that file under the configured code directory and reports the outcome in a toast. One shared
 * instance holds the context, the code and the current dialog, so init and setCode must run before
 * show, which reads both. Each call to show inflates a fresh view and dialog and replaces the ones
 * stored in the fields.
 */
package coding.yu.javacompiler.helper;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import coding.yu.javacompiler.Config;
import coding.yu.javacompiler.R;
import coding.yu.javacompiler.utils.FileUtils;
import coding.yu.javacompiler.utils.TimeUtils;

import java.io.File;
import java.io.IOException;

public class SaveDialogHelper {
    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile SaveDialogHelper sInstance = null;

    private EditText mEditText;
    private SweetAlertDialog mDialog;
    private String mCode;
    private Context mContext;

    private SaveDialogHelper() {
    }

    public static SaveDialogHelper getInstance() {
        // The check is repeated inside the lock because two threads can both pass the outer check
        // before either creates the instance.
        if (sInstance == null) {
            synchronized (SaveDialogHelper.class) {
                if (sInstance == null) {
                    sInstance = new SaveDialogHelper();
                }
            }
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;
    }

    /**
     * call before {@link #show()}
     *
     * @param code code to be saved
     */
    public void setCode(String code) {
        mCode = code;
    }

    public void show() {
        View view = View.inflate(mContext, R.layout.dialog_save, null);
        mEditText = view.findViewById(R.id.edit_file_name);
        // The default name is a timestamp with a .java suffix, which the user can edit before
        // confirming.
        String defName = TimeUtils.getSimpleTimestamp() + ".java";
        mEditText.setText(defName);

        mDialog = new SweetAlertDialog(mContext, 6);
        mDialog.setCustomContentView(view);
        mDialog.setCancelText("Cancel");
        mDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // The name is read when the user confirms, so any edits to the default are used.
                String name = mEditText.getText().toString();

                File dir = new File(Config.PATH_CODE_FILE);
                // mkdirs creates any missing parent directories too, so the write below has a
                // directory to land in.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String fullFileName = Config.PATH_CODE_FILE + "/" + name;

                try {
                    FileUtils.writeString2File(fullFileName, mCode);
                    Toast.makeText(mContext, mContext.getString(R.string.file_saved) + fullFileName,
                            Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    Toast.makeText(mContext, mContext.getString(R.string.save_failed) + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }

                // The dialog closes whether the write succeeded or failed, because both branches
                // only show a toast.
                sweetAlertDialog.dismissWithAnimation();
            }
        });

        mDialog.show();
    }
}
