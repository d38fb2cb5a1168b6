package com.valdavio.littleant.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

/**
 * ExDialogUtils with an edit box: the buttons also hand the typed text to the listener's
 * (dialog, editTextInfo) methods.
 */
public class ExCustomDialogUtils extends ExDialogUtils {

    public ExCustomDialogUtils(Context context) {
        super(context);
    }

    public AlertDialog setEditDialogAndShow(boolean twoButtons, int inputType, String hint) {
        EditText edit = new EditText(mContext);
        edit.setInputType(inputType);
        int width = mContext.getResources().getDisplayMetrics().widthPixels;
        return show(twoButtons, width, edit, hint);
    }
}
