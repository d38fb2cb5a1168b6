/*
 * Wraps an AlertDialog.Builder. The caller sets the message, cancelability, buttons and listener,
 * then show creates and displays the dialog. The 确定 handler passes the listener mDialog, which
 * only show assigns.
 */
package com.valdavio.littleant.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with 确定 (and 取消 when built with builderOkCancel(true)). 确定 goes to the listener.
 */
public class DialogUtil {

    public interface OnDiaLogClickListener {
        void onOkClick(AlertDialog dialog);
    }

    private final AlertDialog.Builder mBuilder;
    private AlertDialog mDialog;
    private OnDiaLogClickListener mListener;

    public DialogUtil(Context context) {
        mBuilder = new AlertDialog.Builder(context);
    }

    /**
     * No button appears unless this is called. 取消 has no handler, so tapping it only dismisses the
     * dialog.
     */
    public void builderOkCancel(boolean withCancel) {
        mBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    // The listener is read at click time, so it may be set after the buttons are
                    // built.
                    mListener.onOkClick(mDialog);
                }
            }
        });
        if (withCancel) {
            mBuilder.setNegativeButton("取消", null);
        }
    }

    public void setCancelable(boolean cancelable) {
        mBuilder.setCancelable(cancelable);
    }

    public void setMessage(String message) {
        mBuilder.setMessage(message);
    }

    public void setOnDiaLogClickListener(OnDiaLogClickListener listener) {
        mListener = listener;
    }

    public void show() {
        // Each show creates a new dialog from the same builder and replaces mDialog.
        mDialog = mBuilder.create();
        mDialog.show();
    }
}
