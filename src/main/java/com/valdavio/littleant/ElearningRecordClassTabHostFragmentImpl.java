/*
 * Runs a teacher's in-class recording screen on top of the video-class tab host. It starts the
 * classRecord service 1.5 s after the activity is prepared and stops it in onDestroy. A radio
 * group in the custom action bar picks one mode at a time: 0 for none, 2 for handwriting over the
 * tab content, and 3 for dragging a rectangle and attaching a question type and answer.
 * onModeChanged adds or removes the matching overlay and stores the index in the PushModeUtils
 * singleton, while the selection field decides what onCreatePushBitmap captures. Pushes compress
 * the bitmap in the background, POST it to App.UPLOAD_URL_NEW, and send the returned string over
 * ClazzConnection as a pushHandout or pushImageSubject message.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.utils.ExAsyncTask;
import com.valdavio.littleant.utils.ImageUtils;
import com.valdavio.littleant.utils.PaintColorUtils;
import com.valdavio.littleant.utils.PushModeUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExCutView;
import com.valdavio.littleant.widget.RadioText;
import com.valdavio.littleant.widget.RadioTextGroup;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import rhcad.touchvg.IViewHelper;
import rhcad.touchvg.ViewFactory;

/**
 * Holds the action bar views, the overlay state of the active mode, and the rectangle coordinates
 * that onTouch writes and createCutBitmap reads.
 */
@SuppressLint("ValidFragment")
public class ElearningRecordClassTabHostFragmentImpl extends
		VideoClassTabHostFragment implements View.OnTouchListener, View.OnClickListener,
		View.OnCreateContextMenuListener {
	private LinearLayout mTitleLayout;
	private View mBack;
	private TextView mScreenLock;
	private RadioTextGroup mRadioGroup;
	private ViewGroup mWriteView;
	/**
	 * Flipped by the lock button and sent to the class as the screen_lock flag.
	 */
	private boolean isLock = false;
	/**
	 * Set by onPause only when saving succeeds; onResume loads it once and then clears it.
	 */
	private String mSavedSvgFilePath;
	/**
	 * Per-instance file name for the saved handwriting, created in onCreate.
	 */
	private String mSavedSvgName;
	@SuppressLint("SdCardPath")
	private static final String PATH = "/mnt/sdcard/LittleAnt/Notes/";
	private View mEraser;
	private BaseFragment resizeFragment;
	private String mCurrentTabTag;
	/**
	 * Drives the drawing surface. onDestroy sets it to null, so the lifecycle callbacks check it
	 * before use.
	 */
	private IViewHelper mHelper = ViewFactory.createHelper();
	/**
	 * Blocks a second pushHandout while an upload is in flight.
	 */
	private boolean pushing = false;
	/**
	 * Mirrors the mode picked in the radio group: 0 for none, 2 for handwriting, 3 for the
	 * question rectangle.
	 */
	private int selection = 0;
	/**
	 * Replaced by a new view each time a cut or question mode is entered.
	 */
	private ExCutView mCutView;
	/**
	 * mWidth and mHeight are only set on ACTION_UP. While either is 0, createCutBitmap returns
	 * null.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Subtracted from the raw Y on touch and added back when cropping. resetCutView sets it to 0,
	 * which is also its starting value.
	 */
	private int mFrameTop;
	/**
	 * Start and current positions in the cut view's own coordinates, used only to draw the
	 * rubber-band rectangle.
	 */
	private int mStartX;
	private int mStartY;
	private int mMoveX;
	private int mMoveY;
	/**
	 * Raw screen position of the drag start. ACTION_UP moves it to the top-left corner of the
	 * rectangle.
	 */
	private int mStartRowX;
	private int mStartRowY;
	private LinearLayout mScreenLockLayout;
	/**
	 * True only in handwriting mode. onTabChanged uses it to refuse tab switches while drawing.
	 */
	private boolean isDraw = false;
	/**
	 * True in question mode, so pushHandout shows the question panel again after taking its
	 * capture.
	 */
	boolean isShowTimu = false;
	private Intent intent;

	public ElearningRecordClassTabHostFragmentImpl(Intent intent) {
		super(intent, "elearningRecordScreen");
		this.intent = intent;
	}

	@Override
	@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
	public void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		this.setTitle("上课中");

		mEraser.setOnClickListener(this);
		initModelView();

		addOnBroadcastRecieverListener(this);
		fragmentLayout.setVisibility(View.GONE);

		// Delays the service start by 1500 ms. mPushUrl is passed as "mid" only when it is neither
		// null nor empty, and onDestroy stops the same service.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				// setPackage keeps the classRecord action inside this app.
				Intent intent = new Intent("classRecord").setPackage(getActivity().getPackageName());
				intent.putExtra("start", true);
				if (mPushUrl != null && !mPushUrl.equals("")) {
					intent.putExtra("mid", mPushUrl);
				}
				getActivity().startService(intent);
			}
		}, 1500);
	}

	/**
	 * Maps radio choices to modes. Each branch sets selection and the drawing flags, then calls
	 * onModeChanged, so the overlays follow the radio group.
	 */
	private void initModelView() {
		mRadioGroup
				.setOnCheckedChangedListener(new RadioTextGroup.OnCheckedChangedListener() {

					@Override
					public void onSelectedChanged(RadioText radio) {
						int id = radio.getId();
						if (id == com.valdavio.littleant.teacher.R.id.hands_write) {
							selection = 2;
							isDraw = true;
							onModeChanged(2);
						} else if (id == R.id.recordSubject) {
							selection = 3;
							onModeChanged(3);
							// Question mode turns drawing off, so tab changes are allowed again.
							isShowTimu = true;
							isDraw = false;
						}
					}

					@Override
					public void onSelectedCanceled(RadioText radio) {
						// Cancelling any radio returns everything to mode 0 and clears both flags.
						selection = 0;
						onModeChanged(0);
						isShowTimu = false;
						isDraw = false;
					}

					@Override
					public boolean onRadioClicked(RadioText radio) {
						// On the "gongping" tab, the handwriting button opens a context menu
						// instead of the drawing mode. Any active mode is cleared first, and the
						// click is reported as handled; every other click returns false.
						if (getCurrentTabTag().equals("gongping")
								&& radio.getId() == com.valdavio.littleant.teacher.R.id.hands_write) {
							if (selection != 0)
								mRadioGroup.clearSelected();
							radio.setOnCreateContextMenuListener(ElearningRecordClassTabHostFragmentImpl.this);
							radio.showContextMenu();
							return true;
						}
						return false;
					}
				});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the handwriting button gets a menu.
		if (v.getId() == com.valdavio.littleant.teacher.R.id.hands_write) {
			getActivity().getMenuInflater().inflate(com.valdavio.littleant.teacher.R.menu.menu_shouxie, menu);

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Both items save a capture of the tab content under a fresh UUID and open NotesFragment
		// with that same UUID. They differ only in the last flag: true for the first item, false
		// for the second.
		if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_baiye_class) {
			String uuid = UUID.randomUUID().toString();
			saveBitmap(createViewBitmap(mTabContent), uuid);
			startFragment(new NotesFragment(uuid, mVid, true));
			return true;
		} else if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_dangqianye_class) {
			String uuid = UUID.randomUUID().toString();
			saveBitmap(createViewBitmap(mTabContent), uuid);
			startFragment(new NotesFragment(uuid, mVid, false));
			return true;
		}
		return false;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		// Starts a new rectangle as a zero-size box at the finger position.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			//获取按下的位置，坐标与屏幕原点对应
			mStartRowX = (int) event.getRawX();
			// Raw Y is stored minus mFrameTop, and createCutBitmap adds it back before cropping.
			mStartRowY = (int) event.getRawY() - mFrameTop;
			//获取按下位置相对于View的坐标位置
			mStartX = (int) event.getX();
			mStartY = (int) event.getY();
			// Zeroing the size means a drag that never reaches ACTION_UP cannot be cropped.
			mWidth = 0;
			mHeight = 0;
			mMoveX = (int) event.getX();
			mMoveY = (int) event.getY();
			//设置起始的绘制矩形
			mCutView.setSeat(mStartX, mStartY, mMoveX, mMoveY);
			mCutView.postInvalidate();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			mMoveX = (int) event.getX();
			mMoveY = (int) event.getY();
			//拖动过程中随时设置绘制矩形，实现矩形跟随手指效果
			mCutView.setSeat(mStartX, mStartY, mMoveX, mMoveY);
			mCutView.postInvalidate();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			mWidth = Math.abs((int) event.getRawX() - mStartRowX);
			mHeight = Math.abs((int) event.getRawY() - mFrameTop - mStartRowY);
			if (event.getRawX() < mStartRowX)
				mStartRowX = (int) event.getRawX();
			if (event.getRawY() < mStartRowY)
				mStartRowY = (int) event.getRawY() - mFrameTop;
		}
		// Consumes every touch unless the cut view's sign flag is set. Both cut modes set that
		// flag to false when they create the view.
		return (mCutView.isSign() ? false : true);
	}

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	public String getmCurrentTabTag() {
		return mCurrentTabTag;
	}

	public void setmCurrentTabTag(String mCurrentTabTag) {
		this.mCurrentTabTag = mCurrentTabTag;
	}

	@Override
	public void onTabChanged(String tabId) {
		String mCurrentTag = tabId;
		// While drawing, the host is put back on the stored tag, so the visible tab does not
		// change under the strokes.
		if (isDraw) {
			mCurrentTag = getmCurrentTabTag();
			setCurrentTabByTag(mCurrentTag);
		} else {
			// On a real switch, the new tag is stored, any mode is dropped, and the view is
			// rebuilt before the base class handles the change.
			setmCurrentTabTag(mCurrentTag);
			if (selection != 0)
				mRadioGroup.clearSelected();
			recreateView();
			super.onTabChanged(tabId);
		}
	}

	@Override
	protected ViewGroup onCreateActionBar(LayoutInflater inflater,
			ViewGroup container) {
		return buildActioinButton(inflater, container);
	}

	private ViewGroup buildActioinButton(LayoutInflater inflater,
			ViewGroup container) {
		// onActivityPrepared and initModelView dereference mRadioGroup and mEraser, which are
		// assigned here, so this must run before them.
		ViewGroup group = (ViewGroup) inflater.inflate(
				com.valdavio.littleant.teacher.R.layout.ex_in_recordclass_actionbar, container, false);
		mTitleLayout = (LinearLayout) group.findViewById(com.valdavio.littleant.teacher.R.id.title_layout);
		mBack = group.findViewById(com.valdavio.littleant.teacher.R.id.logo_container);
		mScreenLock = (TextView) group.findViewById(R.id.screen_lock);
		mScreenLockLayout = (LinearLayout) group
				.findViewById(com.valdavio.littleant.teacher.R.id.screen_lock_layout);
		mScreenLockLayout.setOnClickListener(this);
		mRadioGroup = (RadioTextGroup) group.findViewById(com.valdavio.littleant.teacher.R.id.push_group);
		mEraser = group.findViewById(R.id.eraser);
		mBack.setOnClickListener(this);
		mTitleLayout.setOnClickListener(this);
		return group;
	}

	@Override
	public String getTitle(Context context) {
		return ResUtils.getString(R.string.in_class);
	}

	@Override
	protected boolean hasCreateNotes() {
		return false;
	}

	@Override
	public boolean back() {
		// With a mode active, back only clears the radio selection and reports handled; otherwise
		// the base class decides.
		if (selection != 0) {
			mRadioGroup.clearSelected();
		} else {
			return super.back();
		}
		return true;
	}

	@Override
	public boolean intercepteBack() {
		// Back is intercepted whenever the stored push mode is nonzero.
		return PushModeUtils.getInstance().getPushMode() == 0 ? false
				: true;
	}

	private void onModeChanged(int index) {
		// Does nothing when the index equals the stored mode, so repeating the current choice does
		// not rebuild overlays. The store is a singleton, which is why onDestroy resets it to 0.
		if (PushModeUtils.getInstance().getPushMode() != index) {
			if (index == 0) {
				changeCutMode(false);
				changeHandsWriteMode(false);
				changeCutRecordSubject(false);
			} else if (index == 1) {
				changeCutMode(true);
				changeHandsWriteMode(false);
				changeCutRecordSubject(false);
			} else if (index == 2) {
				changeCutMode(false);
				changeHandsWriteMode(true);
				changeCutRecordSubject(false);
			} else if (index == 3) {
				changeCutMode(false);
				changeCutRecordSubject(true);
				changeHandsWriteMode(false);
			}
			// Stored only after the overlays have changed.
			PushModeUtils.getInstance().setPushMode(index);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void changeCutMode(boolean cutMode) {
		// Puts a full-size cut view over the tab content, with this fragment handling its touches
		// and an empty rectangle.
		if (cutMode) {
			mCutView = null;
			mCutView = new ExCutView(getActivity());
			mCutView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			((ViewGroup) getView().findViewById(android.R.id.tabcontent))
					.addView(mCutView);
			mCutView.setOnTouchListener(this);
			//开始设置起始的绘制矩形
			mCutView.setSeat(0, 0, 0, 0);
			mCutView.setSign(false);
		} else {
			// Coordinates are zeroed before removal, so a later capture cannot crop a stale
			// rectangle.
			resetCutView();
			((ViewGroup) getView().findViewById(android.R.id.tabcontent))
					.removeView(mCutView);
			getView().findViewById(android.R.id.tabcontent).requestLayout();
			getView().findViewById(android.R.id.tabcontent).postInvalidate();
		}
	}

	private void changeHandsWriteMode(boolean handsWrite) {
		if (handsWrite) {
			// The frame and surface are built on first entry, or whenever the helper has no core
			// view; later entries only show the frame again and bring it to the front.
			if (mWriteView == null || mHelper.coreView() == null) {
				mWriteView = new FrameLayout(getActivity());
				mTabContent.addView(mWriteView);
				mHelper.createSurfaceView(getActivity(), mWriteView,
						new Bundle());
			} else {
				mWriteView.setVisibility(View.VISIBLE);
				mWriteView.bringToFront();
			}

			// Every entry restarts in spline drawing without zoom, in the class color, matching
			// the eraser being deselected on exit.
			mHelper.setCommand("splines");
			mHelper.setZoomEnabled(false);
			mHelper.setLineColor(PaintColorUtils.getInstance(getActivity())
					.getClassColor());
			mHelper.startUndoRecord(PATH + "/undo/");
		} else {
			// Leaving clears all strokes and hides the frame, so the next entry starts blank.
			if (mHelper != null) {
				mHelper.clearShapes();
				mHelper.eraseView();
				if (mWriteView != null)
					mWriteView.setVisibility(View.GONE);
			}
			mEraser.setSelected(false);
		}
	}

	/**
	 * Views of the question panel, reassigned each time changeCutRecordSubject inflates it.
	 */
	private LinearLayout llShow, llChoice, ll_duoxuan, llCancel, llSend;
	private RadioGroup rgType, rgAnser, rg_panduan;
	private RadioButton rb_a, rb_b, rb_c, rb_d;
	private CheckBox cb_a, cb_b, cb_c, cb_d;
	private static final int TYPE_DANXUAN = 0;
	private static final int TYPE_DUOXUAN = 1;
	private static final int TYPE_PANDUAN = 2;
	private static final int TYPE_JIANDA = 3;
	private String pointId;
	/**
	 * Holds boxes A to D in that order, which sets the letter order of a multiple-choice answer.
	 */
	private ArrayList<CheckBox> checkBoxs;

	/**
	 * Validates the rectangle, the type and the answer, each failure showing a toast. It then
	 * captures the rectangle, uploads it and sends it as a question.
	 */
	private void sendData() {
		// This first capture only proves a rectangle exists; the image actually sent is taken
		// again below.
		Bitmap bitmap2 = createCutBitmap();
		if (bitmap2 == null) {
			ToastUtils.getInstance(getActivity()).show(
					ResUtils.getString(R.string.no_screenshots));
		} else if ("".equals(getSubjectType())) {
			ToastUtils.getInstance(getActivity()).show(
					ResUtils.getString(R.string.please_select_topic_type));
		} else {
			// TYPE is set here so getSubjectAnswer reads the type chosen right now.
			TYPE = getSubjectType();
			// A short-answer question ("S") needs no answer; every other type does.
			if (!getSubjectType().equals("S") && getSubjectAnswer().equals("")) {
				ToastUtils.getInstance(App.getContext()).show(
						ResUtils.getString(R.string.please_choose_the_answer));
			} else {
				// The panel is hidden and setIsShowKejian(false) is applied before the second
				// capture, so neither appears in the image. It is restored to true afterwards.
				llShow.setVisibility(View.GONE);
				final Bitmap cutBitmap;
				Fragment currentTabFragment = getCurrentTabFragment();
				if (currentTabFragment instanceof VideoClassTeacherScheduleVideoFragment) {
					((VideoClassTeacherScheduleVideoFragment) currentTabFragment)
							.setIsShowKejian(false);
				}
				cutBitmap = createCutBitmap();
				if (currentTabFragment instanceof VideoClassTeacherScheduleVideoFragment) {
					((VideoClassTeacherScheduleVideoFragment) currentTabFragment)
							.setIsShowKejian(true);
				}
				// Compression runs off the main thread, and the upload starts from onPostExecute.
				new ExAsyncTask<RequestParams>() {
					@Override
					public RequestParams doInBackground() {
						RequestParams params = new RequestParams();
						try {
							InputStream in;
							// SDK 14 and above sends WEBP at quality 10 named 123.webp; older
							// devices send 123.jpg at quality 50. An exception is only printed,
							// and the params are still uploaded.
							if (Build.VERSION.SDK_INT >= 14) {
								in = ImageUtils
										.bitmap2InputStream(
												cutBitmap,
												Bitmap.CompressFormat.WEBP, 10);
								params.addBodyParameter("file", in,
										in.available(), "123.webp");
								params.addBodyParameter("fileFileName",
										"123.webp");
							} else {
								in = ImageUtils
										.bitmap2InputStream(cutBitmap, 50);
								params.addBodyParameter("file", in,
										in.available(), "123.jpg");
								params.addBodyParameter("fileFileName",
										"123.jpg");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						return params;
					}

					@Override
					public void onPostExecute(RequestParams params) {
						HttpUtils http = new HttpUtils();
						http.send(HttpRequest.HttpMethod.POST,
								App.UPLOAD_URL_NEW, params,
								new RequestCallBack<String>() {

									@Override
									public void onStart() {
										super.onStart();
										showLoadingDialog();
									}

									@Override
									public void onFailure(HttpException erro,
											String message) {
										pushing = false;
										dismissLoadingDialog();
										ToastUtils
												.getInstance(getActivity())
												.show(ResUtils
														.getString(R.string.push_failure));
									}

									@Override
									public void onSuccess(
											ResponseInfo<String> res) {
										// Builds the pushImageSubject message from the upload
										// result and the panel's current type and answer.
										pushing = false;
										JsonProtocol jsonProtocol = new JsonProtocol(
												"pushImageSubject");
										Log.d("kk", res.result);
										jsonProtocol.put("img", res.result);
										jsonProtocol.put("subjectType",
												getSubjectType());
										jsonProtocol.put("answer",
												getSubjectAnswer());
										// knowledgePoint is sent as an empty string when pointId
										// is null.
										if (pointId == null) {
											jsonProtocol.put("knowledgePoint",
													"");
										} else {
											jsonProtocol.put("knowledgePoint",
													pointId);
											System.out.println("pointId:"
													+ pointId);
										}
										com.valdavio.littleant.ws.client.ClazzConnection
												.getInstance(getActivity())
												.send(jsonProtocol);
										// Clearing the selection after sending leaves question
										// mode.
										mRadioGroup.clearSelected();
									}
								});

					}

				}.execute();
			}
		}
	}

	// 获取答案
	public String getSubjectAnswer() {
		// Reads the answer for TYPE from the panel. If nothing is checked for single-choice or
		// true/false, it returns an empty string, which sendData treats as unanswered.
		String DUOXUAN = "";
		if (this.TYPE.equals("C")) {
			// 单选
			if (rgAnser.getCheckedRadioButtonId() == R.id.rb_cut_a) {
				return "A";
			} else if (rgAnser.getCheckedRadioButtonId() == R.id.rb_cut_b) {
				return "B";
			} else if (rgAnser.getCheckedRadioButtonId() == R.id.rb_cut_c) {
				return "C";
			} else if (rgAnser.getCheckedRadioButtonId() == R.id.rb_cut_d) {
				return "D";
			}
		} else if (this.TYPE.equals("MC")) {// 多选

			// Letters follow checkBoxs order, not click order: boxes D and B checked give "BD".
			for (CheckBox ck : checkBoxs) {// 4次
				if (ck.isChecked()) {
					int id = ck.getId();
					if (id == R.id.ck_choice_a) {
						DUOXUAN += "A";
					} else if (id == R.id.ck_choice_b) {
						DUOXUAN += "B";
					} else if (id == R.id.ck_choice_c) {
						DUOXUAN += "C";
					} else if (id == R.id.ck_choice_d) {
						DUOXUAN += "D";
					}
				}
			}
			return DUOXUAN;
		} // 判断
		else if (this.TYPE.equals("J")) {
			// True/false answers are sent as the Chinese words for "correct" and "wrong".
			if (rg_panduan.getCheckedRadioButtonId() == R.id.rb_cut_right) {
				return "正确";
			} else if (rg_panduan.getCheckedRadioButtonId() == R.id.rb_cut_cuo) {
				return "错误";
			}
		} // 简答
		else if (this.TYPE.equals("S")) {
			return "";
		}
		return "";
	}

	public String getSubjectType() {// 获取题目类型
		// Maps the checked type button to C, MC, S or J. It returns an empty string when none is
		// checked.
		if (rgType.getCheckedRadioButtonId() == R.id.rv_cut_danxuan) {
			return "C";
		} else if (rgType.getCheckedRadioButtonId() == R.id.rv_cut_duoxuan) {
			return "MC";
		} else if (rgType.getCheckedRadioButtonId() == R.id.rv_cut_jianda) {
			return "S";
		} else if (rgType.getCheckedRadioButtonId() == R.id.rv_cut_panduan) {
			return "J";
		} else {
			return "";
		}

	}

	/**
	 * Cancel leaves question mode through the radio group; send runs the full validation and
	 * upload.
	 */
	class MyCutClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == llCancel) {
				mRadioGroup.clearSelected();
			} else if (v == llSend) {
				sendData();
			}
		}
	}

	/**
	 * Only changes on the type group reshape the panel; the answer groups have no listener.
	 */
	class MyCheckListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (group == rgType) {
				ListenerChecked(checkedId);
			}

		}

	}

	/**
	 * Code of the chosen question type, set when the type changes and again in sendData.
	 */
	private String TYPE = "";

	/**
	 * Sets TYPE and shows only the answer controls that fit it.
	 */
	private void ListenerChecked(int checkedId) {
		if (checkedId == R.id.rv_cut_danxuan) {
			TYPE = "C";
			llChoice.setVisibility(View.VISIBLE);
			rgAnser.setVisibility(View.VISIBLE);
			ll_duoxuan.setVisibility(View.GONE);
			rb_c.setVisibility(View.VISIBLE);
			rb_d.setVisibility(View.VISIBLE);
			rg_panduan.setVisibility(View.GONE);
		} else if (checkedId == R.id.rv_cut_duoxuan) {
			TYPE = "MC";
			llChoice.setVisibility(View.VISIBLE);
			ll_duoxuan.setVisibility(View.VISIBLE);
			rgAnser.setVisibility(View.GONE);
			rg_panduan.setVisibility(View.GONE);
		} else if (checkedId == R.id.rv_cut_panduan) {
			TYPE = "J";
			llChoice.setVisibility(View.VISIBLE);
			rg_panduan.setVisibility(View.VISIBLE);
			rgAnser.setVisibility(View.GONE);
			ll_duoxuan.setVisibility(View.GONE);
			// True/false also hides options C and D in the single-choice group.
			rb_c.setVisibility(View.GONE);
			rb_d.setVisibility(View.GONE);
		} else if (checkedId == R.id.rv_cut_jianda) {
			TYPE = "S";
			rgAnser.setVisibility(View.GONE);
			ll_duoxuan.setVisibility(View.GONE);
			// Short answer hides the whole answer area.
			llChoice.setVisibility(View.GONE);
			rg_panduan.setVisibility(View.GONE);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void changeCutRecordSubject(boolean cutMode) {
		if (cutMode) {
			mCutView = null;
			view = LayoutInflater.from(getActivity()).inflate(
					R.layout.cut_view_class, null);
			mCutView = (ExCutView) view.findViewById(R.id.cutView);
			llShow = (LinearLayout) view.findViewById(R.id.ll_show_tm);
			llChoice = (LinearLayout) view
					.findViewById(R.id.ll_choice_danswer);
			ll_duoxuan = (LinearLayout) view.findViewById(R.id.ll_cut_duoxuan);
			llCancel = (LinearLayout) view.findViewById(R.id.ll_cancel);
			llSend = (LinearLayout) view.findViewById(R.id.ll_send);
			llCancel.setOnClickListener(new MyCutClickListener());
			llSend.setOnClickListener(new MyCutClickListener());
			rgType = (RadioGroup) view.findViewById(R.id.rg_cut);
			rgAnser = (RadioGroup) view.findViewById(R.id.rg_anser);
			rg_panduan = (RadioGroup) view.findViewById(R.id.rg_panduan);
			rgType.setOnCheckedChangeListener(new MyCheckListener());
			rb_a = (RadioButton) view.findViewById(R.id.rb_cut_a);
			rb_b = (RadioButton) view.findViewById(R.id.rb_cut_b);
			rb_c = (RadioButton) view.findViewById(R.id.rb_cut_c);
			rb_d = (RadioButton) view.findViewById(R.id.rb_cut_d);
			cb_a = (CheckBox) view.findViewById(R.id.ck_choice_a);
			cb_b = (CheckBox) view.findViewById(R.id.ck_choice_b);
			cb_c = (CheckBox) view.findViewById(R.id.ck_choice_c);
			cb_d = (CheckBox) view.findViewById(R.id.ck_choice_d);
			// Rebuilt with the new panel's boxes in A to D order.
			checkBoxs = new ArrayList<CheckBox>();
			checkBoxs.add(cb_a);
			checkBoxs.add(cb_b);
			checkBoxs.add(cb_c);
			checkBoxs.add(cb_d);
			((ViewGroup) getView().findViewById(android.R.id.tabcontent))
					.addView(view);
			mCutView.setOnTouchListener(this);
			//开始设置起始的绘制矩形
			mCutView.setSeat(0, 0, 0, 0);
			mCutView.setSign(false);
		} else {
			// The panel is removed through the view field, which still points at the last inflated
			// panel.
			resetCutView();

			((ViewGroup) getView().findViewById(android.R.id.tabcontent))
					.removeView(view);
			getView().findViewById(android.R.id.tabcontent).requestLayout();
			getView().findViewById(android.R.id.tabcontent).postInvalidate();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets the shared mode so the next instance starts from 0.
		PushModeUtils.getInstance().setPushMode(0);

		if (mHelper != null) {
			// The helper is closed, destroyed and set to null, which the lifecycle callbacks check
			// for.
			mHelper.close();
			mHelper.onDestroy();
			mHelper = null;
		}

		if (resizeFragment != null) {
			if (getActivity().getSupportFragmentManager() != null
					&& !((BaseActivity) getActivity()).isDead()) {
				getActivity().getSupportFragmentManager().beginTransaction()
						.remove(resizeFragment).commitAllowingStateLoss();
			}
		}
		// Stops the service started in onActivityPrepared.
		getActivity().stopService(new Intent("classRecord").setPackage(getActivity().getPackageName()));
	}

	/**
	 * Last inflated question panel, kept so it can be removed later.
	 */
	View view;

	@Override
	public void onResume() {
		super.onResume();
		if (mHelper != null) {
			if (mWriteView != null) {
				// The helper is closed before a new surface is created in the same frame, then the
				// same drawing settings are reapplied.
				mHelper.close();
				mHelper.createSurfaceView(getActivity(), mWriteView,
						new Bundle());
				mHelper.setCommand("splines");
				mHelper.setZoomEnabled(false);
				mHelper.setLineColor(PaintColorUtils.getInstance(getActivity())
						.getClassColor());
				mHelper.startUndoRecord(PATH + "/undo/");

				// Reloads the saved strokes only when the frame is visible, and clears the path so
				// they load once.
				if (mWriteView.getVisibility() == View.VISIBLE
						&& mSavedSvgFilePath != null) {
					mHelper.loadFromFile(mSavedSvgFilePath);
					mSavedSvgFilePath = null;
				}

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A random name per instance keeps each fragment's saved drawing in its own file.
		mSavedSvgName = UUID.randomUUID().toString() + ".vg";
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves only when handwriting is showing. The path is kept only if saving succeeds, so
		// onResume never loads a failed file.
		if (mHelper != null && mWriteView != null
				&& mWriteView.getVisibility() == View.VISIBLE) {
			String path = new File(App.getSaveFolder(), mSavedSvgName)
					.getAbsolutePath();
			if (mHelper.saveToFile(path)) {
				mSavedSvgFilePath = path;
			}
		}
	}

	/**
	 * Picks the image to push by mode: the stroke snapshot in mode 2, the cropped rectangle in
	 * mode 3, and the whole tab content otherwise. In mode 3 it can return null when no rectangle
	 * is drawn.
	 */
	protected Bitmap onCreatePushBitmap() {
		Bitmap bitmap = null;
		if (selection == 0) {
			bitmap = createViewBitmap(mTabContent);
		} else {
			if (selection == 3) {
				bitmap = createCutBitmap();
			} else if (selection == 2) {
				bitmap = mHelper.snapshot();
			} else {
				bitmap = createViewBitmap(mTabContent);
			}
		}
		return bitmap;
	}

	/**
	 * Draws the whole decor view into a bitmap, then crops the stored rectangle, using raw
	 * coordinates as pixel offsets. Example: start (100,400) with size 200 by 100 crops x 100 to
	 * 300 and y 400 to 500. Bitmap.createBitmap throws if the rectangle extends past the window.
	 */
	private Bitmap createCutBitmap() {
		Bitmap bitmap = null;
		if (mWidth > 0 && mHeight > 0) {
			// 获取屏幕的根View
			View view = getActivity().getWindow().getDecorView();
			invalidateView(view);
			Bitmap screenBitmap = Bitmap.createBitmap(view.getWidth(),
					view.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(screenBitmap);
			view.draw(canvas);
			bitmap = Bitmap.createBitmap(screenBitmap, mStartRowX, mStartRowY
					+ mFrameTop, mWidth, mHeight);
			// The full-window bitmap is recycled at once; only the crop is returned.
			screenBitmap.recycle();
		}
		return bitmap;
	}

	@Override
	protected void notifyScreenLocked(boolean lock) {
		super.notifyScreenLocked(lock);
		// The lock icon's selected state follows the lock state.
		mScreenLock.setSelected(lock);
	}

	@Override
	public void onClick(View v) {
		// The question panel is hidden before pushing so it stays out of the capture; pushHandout
		// shows it again in question mode.
		if (v == mTitleLayout) {
			if (llShow != null && llShow.getVisibility() == View.VISIBLE)
				llShow.setVisibility(View.GONE);
			pushHandout(false);
		} else if (v == mBack) {
			getActivity().onBackPressed();
		} else if (v == mEraser) {
			// The eraser toggles between erase and spline drawing, and its selected state shows
			// which one is active.
			if (mEraser.isSelected()) {
				mEraser.setSelected(false);
				mHelper.setCommand("splines");
			} else {
				mEraser.setSelected(true);
				mHelper.setCommand("erase");
			}

		} else if (v == mScreenLockLayout) {
			// Each tap flips isLock and sends the new state to the class.
			if (!isLock) {

				mScreenLockLayout.setAddStatesFromChildren(true);
				isLock = true;
			} else {

				mScreenLockLayout.setDuplicateParentStateEnabled(false);
				isLock = false;
			}
			lockScreen(isLock);
		}
	}

	private void lockScreen(boolean lock) {
		JsonProtocol protocol = new JsonProtocol("screen_lock");
		protocol.put("screen_lock", lock);
		ClazzConnection.getInstance(getActivity()).send(protocol);
	}

	/**
	 * Compared against the result code, not the request code, in onActivityResult.
	 */
	private final static int REC_REQUEST_CODE = 100;

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void pushHandout(final boolean toBoard) {
		// The pushing flag is cleared on every way out: a null bitmap, a failed upload and a
		// successful upload.
		if (pushing)
			return;
		pushing = true;
		Fragment currentTabFragment = getCurrentTabFragment();
		// setIsShowKejian and setIsShowSelectImage are set to false only around the capture and
		// restored to true right after.
		if (currentTabFragment instanceof VideoClassTeacherScheduleVideoFragment) {
			((VideoClassTeacherScheduleVideoFragment) currentTabFragment)
					.setIsShowKejian(false);
			((VideoClassTeacherScheduleVideoFragment) currentTabFragment)
					.setIsShowSelectImage(false);
		}
		final Bitmap bitmap = onCreatePushBitmap();
		if (currentTabFragment instanceof VideoClassTeacherScheduleVideoFragment) {
			((VideoClassTeacherScheduleVideoFragment) currentTabFragment)
					.setIsShowKejian(true);
			((VideoClassTeacherScheduleVideoFragment) currentTabFragment)
					.setIsShowSelectImage(true);
		}
		if (isShowTimu) {
			if (llShow != null && llShow.getVisibility() == View.GONE) {
				llShow.setVisibility(View.VISIBLE);
			}
		}
		if (bitmap == null) {
			pushing = false;
			ToastUtils.getInstance(getActivity()).show(
					ResUtils.getString(R.string.push_failure));
		} else {
			new ExAsyncTask<RequestParams>() {

				@Override
				public RequestParams doInBackground() {
					RequestParams params = new RequestParams();
					try {
						InputStream in;
						// Same upload format as sendData, except the JPEG fallback uses quality
						// 75.
						if (Build.VERSION.SDK_INT >= 14) {
							in = ImageUtils.bitmap2InputStream(bitmap,
									Bitmap.CompressFormat.WEBP, 10);
							params.addBodyParameter("file", in, in.available(),
									"123.webp");
							params.addBodyParameter("fileFileName", "123.webp");
						} else {
							in = ImageUtils.bitmap2InputStream(bitmap, 75);
							params.addBodyParameter("file", in, in.available(),
									"123.jpg");
							params.addBodyParameter("fileFileName", "123.jpg");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return params;
				}

				@Override
				public void onPostExecute(RequestParams params) {
					HttpUtils http = new HttpUtils();
					http.send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW,
							params, new RequestCallBack<String>() {

								@Override
								public void onFailure(HttpException erro,
										String message) {
									pushing = false;
									ToastUtils
											.getInstance(getActivity())
											.show(ResUtils
													.getString(R.string.push_failure));
								}

								@Override
								public void onSuccess(ResponseInfo<String> res) {
									pushing = false;
									JsonProtocol protocol = new JsonProtocol(
											"pushHandout");
									protocol.put("url", res.result);
									// The toBoard key is present only when true, and absent
									// otherwise.
									if (toBoard) {
										protocol.put("toBoard", true);
									}
									com.valdavio.littleant.ws.client.ClazzConnection
											.getInstance(getActivity()).send(
													protocol);
								}
							});
				}
			}.execute();
		}
	}

	/**
	 * Zeroes every coordinate, which createCutBitmap reads as "no rectangle".
	 */
	private void resetCutView() {
		mStartRowX = 0;
		mStartRowY = 0;
		mStartX = 0;
		mStartY = 0;
		mMoveX = 0;
		mMoveY = 0;
		mFrameTop = 0;
		mWidth = 0;
		mHeight = 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == REC_REQUEST_CODE) {
			String result = data.getStringExtra("result");
			if (result.startsWith("http://") || result.startsWith("www.")) {
				startFragment(new NoActionWebViewFragment(result) {

					public boolean refreshable() {
						return false;
					}
				});
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}
}
