/*
 * Whiteboard fragment for a scheduled video whose edit dialog is a short-message box. The dialog
 * sits at the bottom of the screen on phones, limits the text to 20 characters as the user types,
 * and on confirm sends the trimmed text as a simpleClassDanmu message over the class connection.
 */
package com.valdavio.littleant;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

public class TeacherScheduleVideoFragment extends ClassWhiteBoardFragment {

	public TeacherScheduleVideoFragment(long vid,int chaping){
		super(vid,chaping);
	}
	@Override
	public void showEditDialog() {
		AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
		final AlertDialog dialog = build.create();
		View dialogView = LayoutInflater.from(getActivity()).inflate(
				R.layout.edit_dialog_danmu_layout, null);
		dialog.setView(dialogView);
		// Only phones move the dialog to the bottom; tablets keep the default position.
		if (!App.isTablet(getActivity())) {
			Window window = dialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			window.setGravity(Gravity.BOTTOM);
			window.setAttributes(lp);
		}
		final EditText dialog_edit = (EditText) dialogView
				.findViewById(com.valdavio.littleant.teacher.R.id.edit_message);
		TextWatcher mTextWatcher = new TextWatcher() {
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				editStart = dialog_edit.getSelectionStart();
				editEnd = dialog_edit.getSelectionEnd();
				// Past 20 characters the character before the cursor is deleted and the text set
				// back; typing a 21st at the end deletes range 20..21. setText fires the watcher
				// again, but the length is then 20, so it does not loop.
				if (temp.length() > 20) {
					ToastUtils.getInstance(getActivity()).show(
							"您输入的超过了限制!!");
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					dialog_edit.setText(s);
					dialog_edit.setSelection(tempSelection);
				}

			}
		};
		dialog_edit.addTextChangedListener(mTextWatcher);
		View sure = (View) dialogView.findViewById(com.valdavio.littleant.teacher.R.id.edit_sure);
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String fenshu = dialog_edit.getText().toString().trim();
				// Text that is empty after trimming keeps the dialog open and shows a prompt;
				// anything else closes it and is sent.
				if (!fenshu.equals("")) {
					dialog.dismiss();
					JsonProtocol jsonProtocol = new JsonProtocol("simpleClassDanmu");
					jsonProtocol.put("content", fenshu);
					ClazzConnection.getInstance(getActivity()).send(jsonProtocol);
				} else {
					ToastUtils.getInstance(getActivity()).show("请输入您想说的话!");
				}

			}
		});

		dialog.show();
	}
}
