/*
 * Builds a prompt dialog in code: a vertical layout holding a message view, an optional EditText
 * and a row of buttons. Setters store values in fields that show reads later; setMessage and
 * setCancelable also update a dialog that is already showing. Each button first dismisses the
 * dialog and then calls the listener. For dialogs with an edit box, both overloads of the matching
 * method are called.
 */
package com.valdavio.littleant.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Prompt dialog: a message and a left (default 确定) and optional right (default 取消) button.
 * A tap closes the dialog and then tells the listener. The message and listener may be set
 * before or after the dialog is shown.
 */
public class ExDialogUtils {

    /**
     * Implementers must provide all four methods. The one-argument form is called on every tap;
     * the two-argument form is called after it, and only when the dialog has an edit box.
     */
    public interface OnDiaLogClickListener {
        void onLeftButtonClick(AlertDialog dialog);

        void onLeftButtonClick(AlertDialog dialog, String editTextInfo);

        void onRightButtonClick(AlertDialog dialog);

        void onRightButtonClick(AlertDialog dialog, String editTextInfo);
    }

    protected final Context mContext;
    private String mMessage = "";
    private String mLeft = "确定";
    private String mRight = "取消";
    private boolean mCancelable = true;
    private OnDiaLogClickListener mListener;
    private AlertDialog mDialog;
    /**
     * Points at the message view of the most recently shown dialog, so setMessage after show
     * changes the visible text.
     */
    private TextView mMessageView;

    public ExDialogUtils(Context context) {
        mContext = context;
    }

    public void setMessage(String message) {
        mMessage = message == null ? "" : message;
        if (mMessageView != null) {
            mMessageView.setText(mMessage);
        }
    }

    public void setLeft(String text) {
        // A null or empty label falls back to 确定 or 取消 when addButton builds the button.
        mLeft = text;
    }

    public void setRight(String text) {
        mRight = text;
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        if (mDialog != null) {
            mDialog.setCancelable(cancelable);
        }
    }

    public void setOnDiaLogClickListener(OnDiaLogClickListener listener) {
        mListener = listener;
    }

    /** Shows the dialog, 4/5 of the given width wide. */
    public AlertDialog setDialogAndShow(boolean twoButtons, int width) {
        // A width of zero or less keeps the window's default width.
        return show(twoButtons, width, null, null);
    }

    /** Shows the dialog, 4/5 as wide as the given view. */
    public AlertDialog setDialogAndShow(boolean twoButtons, View parent) {
        // getWidth returns 0 before the view is laid out, and then the default width is kept.
        return show(twoButtons, parent.getWidth(), null, null);
    }

    /** Shows the dialog; with an edit box when edit is not null. */
    protected AlertDialog show(boolean twoButtons, int width, final EditText edit, String hint) {
        int pad = dp(20);
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        mMessageView = new TextView(mContext);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mMessageView.setGravity(Gravity.CENTER);
        mMessageView.setText(mMessage);
        root.addView(mMessageView);
        if (edit != null) {
            edit.setHint(hint);
            edit.setSingleLine(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = pad / 2;
            root.addView(edit, lp);
        }
        LinearLayout buttons = new LinearLayout(mContext);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.topMargin = pad;
        root.addView(buttons, blp);
        // The dialog is created before the buttons because their handlers use mDialog. They read
        // it at tap time, so after another show they dismiss and report the newest dialog.
        mDialog = new AlertDialog.Builder(mContext).setView(root).create();
        mDialog.setCancelable(mCancelable);
        addButton(buttons, mLeft, true, edit);
        if (twoButtons) {
            addButton(buttons, mRight, false, edit);
        }
        mDialog.show();
        // The window size is set after show, once the window has its layout. Example: a width of
        // 1080 px gives 864 px.
        if (width > 0 && mDialog.getWindow() != null) {
            mDialog.getWindow().setLayout(width * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return mDialog;
    }

    private void addButton(LinearLayout parent, String text, final boolean left, final EditText edit) {
        Button button = new Button(mContext);
        // Empty or null text falls back to the default label for that side.
        button.setText(TextUtils.isEmpty(text) ? (left ? "确定" : "取消") : text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog closes even without a listener, and before the
                // listener opens anything else.
                mDialog.dismiss();
                if (mListener == null) {
                    return;
                }
                // The text is read at tap time, so it holds what the user typed last.
                String info = edit == null ? null : edit.getText().toString();
                if (left) {
                    mListener.onLeftButtonClick(mDialog);
                    if (edit != null) {
                        mListener.onLeftButtonClick(mDialog, info);
                    }
                } else {
                    mListener.onRightButtonClick(mDialog);
                    if (edit != null) {
                        mListener.onRightButtonClick(mDialog, info);
                    }
                }
            }
        });
        // Zero width with weight 1 makes the buttons share the row equally.
        parent.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: 20 dp at density 2.625 gives 52.5 + 0.5, which truncates to
        // 53.
        return (int) (v * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
