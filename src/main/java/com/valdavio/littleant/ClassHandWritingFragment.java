/*
 * Runs a handwriting board drawn by a touchvg helper over a background picture. The helper's
 * surface is rebuilt in every onResume inside mNotesContainer, with the pen or eraser command, the
 * note colour and undo recording. onPause saves the drawing to a .vg file that the next resume
 * reloads, so strokes survive the rebuild. The background is decoded in onActivityPrepared from
 * uuid + ".jpg". A bottom popup offers three actions: broadcast a saved snapshot's path, send a
 * "pushwritehand" intent, or cancel and finish. onCreateContentView relies on the menu items made
 * in onCreateActionBar, so the action bar must be created first.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.utils.ExAsyncTask;
import com.valdavio.littleant.utils.ImageUtils;
import com.valdavio.littleant.utils.PaintColorUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.widget.NotesMenu;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import rhcad.touchvg.IViewHelper;
import rhcad.touchvg.ViewFactory;

@SuppressLint({ "SdCardPath", "ValidFragment" })
public class ClassHandWritingFragment extends BaseFragment {


	// Names the background picture, read from App.getSaveFolder() as uuid + ".jpg".
	private String uuid;

	public ClassHandWritingFragment(String uuid) {
		this.uuid = uuid;
	}

	protected NotesMenu notes_menu;
	private ViewGroup mNotesContainer;
	protected ImageView right_logo;
	private View mSplines;
	private View mEraser;
	private SeekBar mBrushWidthSeekBar;
	// Random for each fragment instance, so every instance saves to its own file, and that one
	// name is reused on every pause.
	private String mSavedSvgName;
	private Bundle mSavedInstanceState;
	// Set only after a successful save and cleared once loaded, so a given save is reloaded at
	// most once.
	private String mSavedSvgFilePath;

	private static final String PATH = "/mnt/sdcard/LittleAnt/Notes/";

	public IViewHelper mHelper = ViewFactory.createHelper();
	private RelativeLayout relative_latyout;
	private Bitmap mBackBimtap;
	private PopupWindow window;
	private ImageView sendmessage, image_sendbaiban, image_handWriteCancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh random name with the ".vg" extension used by the helper's saveToFile.
		mSavedSvgName = UUID.randomUUID().toString() + ".vg";

	}

	public void onPause() {
		super.onPause();

		if (mHelper != null) {
			String path = new File(App.getSaveFolder(), mSavedSvgName)
					.getAbsolutePath();

			// Only a successful save records the path that onResume hands to loadFromFile.
			if (mHelper.saveToFile(path)) {
				mSavedSvgFilePath = path;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.DONUT)
	@Override
	public void onResume() {
		super.onResume();
		if (mHelper != null) {
			// Closes the previous surface before creating a new one in the same container;
			// mSavedInstanceState was stored in onActivityPrepared.
			mHelper.close();
			mHelper.createSurfaceView(getActivity(), mNotesContainer,
					mSavedInstanceState);

			mHelper.setCommand("splines");
			// Overrides the "splines" just set whenever the eraser item is the selected one.
			buildCommand();
			mSplines.setSelected(true);

			mHelper.setZoomEnabled(false);
			mHelper.setLineColor(PaintColorUtils.getInstance(getActivity())
					.getNoteColor());
			// Undo data goes under the Notes folder, which onActivityPrepared creates with mkdirs.
			mHelper.startUndoRecord("/mnt/sdcard/LittleAnt/Notes/" + "/undo/");
			if (mSavedSvgFilePath != null) {
				mHelper.loadFromFile(mSavedSvgFilePath);
				mSavedSvgFilePath = null;
			}
			// The bitmap is null when the jpg was missing or could not be decoded, and then no
			// background is set.
			if (mBackBimtap != null && !mBackBimtap.isRecycled()) {
				mHelper.setBackgroundDrawable(new BitmapDrawable(getResources(), mBackBimtap));
			}
		}
	}

	@Override
	protected ViewGroup onCreateActionBar(LayoutInflater inflater,
			ViewGroup container) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.notes_actionbar,
				container, false);
		notes_menu = (NotesMenu) v.findViewById(R.id.notes_menu_bar);
		// The action bar view is built but hidden; it is still needed because the menu items it
		// creates hold the selection state.
		v.setVisibility(View.GONE);
		View logoContainer = v.findViewById(R.id.logo_container);
		logoContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		right_logo = (ImageView) v.findViewById(R.id.right_logo);
		addNotesMenu();

		notes_menu
				.setOnMenuItemClick(new NotesMenu.OnNotesMenuItemClickListener() {

					@Override
					public void onNotesMenuClick(View view) {
						// Menu clicks are forwarded to onMenuClick, which tells the two items
						// apart by identity against mSplines and mEraser.
						onMenuClick(view);
					}
				});

		return v;
	}

	protected void onMenuClick(View v) {
		// Keeps exactly one of the two items selected, then lets buildCommand turn that selection
		// into the helper command.
		if (v == mSplines) {
			if (mHelper != null) {
				mSplines.setSelected(true);
				mEraser.setSelected(false);
				buildCommand();
			}
		} else if (v == mEraser) {
			if (mHelper != null) {
				mSplines.setSelected(false);
				mEraser.setSelected(true);
				buildCommand();
			}
		}
	}
	protected void addNotesMenu() {
		// Both returned views are kept because selection state and click handling are compared
		// against these exact objects.
		mSplines = notes_menu.addMenu(ResUtils.getString(R.string.write), R.drawable.icon_shuxie_homework);
		mEraser = notes_menu.addMenu(ResUtils.getString(R.string.rubber), R.drawable.icon_xiangpi_homework);
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(
				R.layout.class_handwriting_fragmentlayout, container, false);
		mNotesContainer = (ViewGroup) v.findViewById(R.id.handout_wrilayout);
		// Uses the items made in onCreateActionBar, and starts in pen mode.
		mSplines.setSelected(true);
		mEraser.setSelected(false);
		return v;
	}

	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {
		// The result is ignored; mkdirs returns false when the folder already exists.
		new File(PATH).mkdirs();
		showPopuwindow();

		mSavedInstanceState = savedInstanceState;
		mBrushWidthSeekBar = new SeekBar(getActivity());

		mBrushWidthSeekBar.setPadding(70, 50, 70, 0);
		mBrushWidthSeekBar.setMax(20);
		String path = new File(App.getSaveFolder(), uuid + ".jpg").getAbsolutePath();
		// Returns null if the file is absent, which onResume checks before using it.
		mBackBimtap = BitmapFactory.decodeFile(path);
	}

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	// Sets the command of whichever tool is selected: the pen draws splines, the rubber erases.
	private void buildCommand() {
		if (mSplines.isSelected()) {
			mHelper.setCommand("splines");
		} else if (mEraser.isSelected()) {
			mHelper.setCommand("erase");
		}
	}



	private void saveAndSendToGongping() {

		Bitmap bitmap = null;
		try {
			// A snapshot can exhaust memory; the error is then logged and a null bitmap is passed
			// to the background task.
			bitmap = mHelper.snapshot(false);
		} catch (OutOfMemoryError e) {
			Log.d("xgw2", e.getMessage());
		}
		// A final copy is needed so the anonymous task can capture it.
		final Bitmap finalBitmap = bitmap;
		new ExAsyncTask<File>() {

			@Override
			public void onPreExecute() {

			}

			@Override
			public File doInBackground() {
				// A new random name for each send, so earlier snapshots are never overwritten.
				File file = new File(App.getSaveFolder(), UUID.randomUUID().toString() + ".jpg");
				byte[] imageByte = ImageUtils.bitmap2Bytes(finalBitmap);
				FileOutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(file);
					outputStream.write(imageByte);
					outputStream.flush();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// The file could not be opened, so nothing was written and there is nothing to
					// delete.
					file = null;
				} catch (Exception e) {
					e.printStackTrace();
					// Any other failure removes the partly written file; a null return makes
					// onPostExecute skip the broadcast.
					file.delete();
					file = null;
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return file;
			}

			@Override
			public void onPostExecute(File file) {
				if (file != null && file.exists()) {
					Log.d("xgw2", file.getAbsolutePath()+"---getAbsolutePath");
					// Receivers get the jpg's absolute path under the "filePath" key.
					JsonProtocol protocol = new JsonProtocol("command_notes_to_gongping");
					protocol.put("filePath", file.getAbsolutePath());
					sendBroadcast(protocol);
				}
			}
		}.execute();
	}

		@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The popup is dismissed and rebuilt so it is laid out again for the new configuration;
		// its dismiss listener restores full alpha before setWindowAlpha dims it again.
		if (window != null) {
			window.dismiss();
			window = null;
		}
		showPopuwindow();
	}

	@Override
	public void onDestroy() {
		// The helper is released before the background bitmap it draws is recycled.
		mHelper.close();
		mHelper.onDestroy();
		window.dismiss();
		if (mBackBimtap != null && !mBackBimtap.isRecycled()) {
			mBackBimtap.recycle();
		}
		super.onDestroy();
	}

	// Each call rebinds the three button fields and replaces window with a new popup anchored to
	// the bottom of the activity's decor view.
	private void showPopuwindow() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.classhandwriting_popupwindowlayout,
				null);
		sendmessage = (ImageView) view.findViewById(R.id.sendmessage);
		image_sendbaiban = (ImageView) view
				.findViewById(R.id.image_sendbaiban);
		image_handWriteCancel = (ImageView) view
				.findViewById(R.id.image_handWriteCancel);

		sendmessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("zgc7", "1");

				saveAndSendToGongping();
			}
		});

		image_sendbaiban.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("zgc7", "2");
				Intent intent = new Intent();
				intent.setAction("pushwritehand");
				// Sent through the activity as a plain intent with the action "pushwritehand",
				// unlike the other two buttons, which use JsonProtocol.
				getActivity().sendBroadcast(intent);

			}
		});

		image_handWriteCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Announces the cancel first, then dismisses the popup, whose listener resets the
				// alpha, and closes the fragment.
				sendBroadcast(new JsonProtocol("cancelHandWrite"));
				window.dismiss();
				finish();
			}
		});
		window = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		window.setOutsideTouchable(false);
		// Fully transparent, so only the popup layout's own drawing is visible.
		ColorDrawable dw = new ColorDrawable(0x00000000);

		window.setBackgroundDrawable(dw);
		window.setAnimationStyle(R.style.pop_anim_style);
		window.showAtLocation(
				getActivity().getWindow().getDecorView(),
				Gravity.BOTTOM, 0, 0);
		// Dims the host window to 0.92 while the popup is up; the dismiss listener sets it back to
		// 1.0.
		setWindowAlpha(0.92f);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setWindowAlpha(1.0f);
			}
		});
	}

}
