package view.dialogloading;

import android.app.Activity;
import android.app.ProgressDialog;

/** Spinner with a message (setMessage, show, isShowing, dismiss come from ProgressDialog). */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Activity activity) {
        super(activity);
        setCanceledOnTouchOutside(false);
    }
}
