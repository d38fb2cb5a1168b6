/*
 * Runs one live class session as a tabbed screen. When the activity is prepared it registers a
 * WebSocket listener on the shared ClazzConnection, connects with a TeachLoginProtocol, and starts
 * a timer that sends "classKaoqin" every ten seconds; the main teacher also gets a
 * "teacherJoinList" timer. The "teacherLogin" reply fills static state (mVid, speaker id and name,
 * classEwm, the student lists), and only after that are the tabs built, because the nested static
 * tab fragments read that state in their no-argument constructors. Most other server commands end
 * in toasts or in empty hook methods. Leaving the screen goes through a dialog that either
 * disconnects quietly and reopens a new fragment from onDestroy, or sends "classOver" first and
 * then finishes.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.Competition;
import com.valdavio.littleant.modle.SensorManagerHelper;
import com.valdavio.littleant.modle.Topic;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.ui.adapter.TopicAdapter;
import com.valdavio.littleant.utils.ActivityUtils;
import com.valdavio.littleant.utils.ExAsyncTask;
import com.valdavio.littleant.utils.ExDialogUtils;
import com.valdavio.littleant.utils.ImageUtils;
import com.valdavio.littleant.utils.PushModeUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.CircleImageView;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.valdavio.littleant.ws.protocol.clazz.TeachLoginProtocol;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract tab host for a class session whose hook methods are left empty here for subclasses to
 * fill. The lint suppression is there because the fragment takes its setup through constructor
 * arguments instead of a Bundle.
 */
@SuppressLint("ValidFragment")
public abstract class ClassTabHostFragment extends TabHostFragment implements BaseFragment.OnBroadcastRecieverListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Created with the fragment and used to run finish() 100 ms after a disconnect or a dialog
	 * choice.
	 */
	private Handler	mHandler	= new Handler();

	private String	mCurrentTabTag;

	public String getmCurrentTabTag() {
		return mCurrentTabTag;
	}

	public void setmCurrentTabTag(String mCurrentTabTag) {
		this.mCurrentTabTag = mCurrentTabTag;
	}

	public static final String YICHAO = "yichao", GROUP = "group", CLASS_EWM = "class_ewm", DIAOCHA = "diaocha";

	/**
	 * Per-instance role flag that stays true unless the three-argument constructor clears it. It
	 * chooses the login protocol variant and whether the speaker id starts as the user's own uid.
	 * It also decides whether the MORE tab and the teacherJoinList timer exist, and whether a
	 * speaker switch shows a toast.
	 */
	private boolean						isTeacherMain	= true;
	/**
	 * Static so that the nested static ClassEwmFragment and ClassMoreFragment can read it. Every
	 * constructor and onDestroy reset it to null, and it is set only from the "ewm" field of a
	 * teacherLogin reply.
	 */
	protected static String					classEwm;
	private PopupWindow						popupWindow;
	static final String					UNIOM_TEACHER	= "uniom_teacher", HANDS_UP = "hands_up";
	private static final String				TEACH_PLAN		= "teach_plan", KAOQIN = "kaoqin";
	public static final String				MORE			= "more";
	/**
	 * Session id taken from the teacherLogin reply. It is static because the no-argument
	 * constructors of the nested tab fragments pass it on, so those tabs have to be created after
	 * doTeacherLogin has set it.
	 */
	protected static Long					mVid;
	public static final String				ZHANSHI			= "zhanshi";
	public static final String				GONGPING		= "gongping";
	private static final String				TONGJI			= "tangji";
	private static final String				DONE_SUBJECT	= "done_subject";
	/**
	 * Values for mMode, which is passed to TeachLoginProtocol and to ClassWriteFragment.
	 */
	public static final int					MODE_PINGBAN	= 0, MODE_BAIBAN = 1;
	/**
	 * Both lists are static and are rebuilt from each teacherLogin reply: allUsers from "students"
	 * and inUsers from "members". They are cleared first, so a repeated reply replaces the entries
	 * instead of adding to them. ClassMoreFragment hands these same list objects to
	 * ClassKaoQinFragment.
	 */
	private static          List<Users>		allUsers		= new ArrayList<Users>();
	private static          List<Users>		inUsers			= new ArrayList<Users>();
	private static String					mClassCode;
	/**
	 * Static copy of isTeacherMain set in onActivityPrepared, read by the
	 * TeacherClassExhibitionFragment constructor.
	 */
	private static              boolean isTeacherMainLogin;
	private static              int		mMode;
	/**
	 * Uid of the current speaker. It starts as the user's own uid for the main teacher and as 0
	 * otherwise, and a non-zero speaker uid in a teacherLogin reply overwrites it. initFragments
	 * allows tab clicks only when it equals the user's own uid and is not 0.
	 */
	private static              long	speakerId;
	private static              long	mUid;
	/**
	 * Initialised once, from the logged-in user, when the class is first loaded. A speaker name in
	 * a teacherLogin reply replaces it, and it is passed with speakerId to TeacherUniomFragment.
	 */
	private static              String	speakerName	= App.getInstance(App.getContext()).getLoginUsers().getName();
	private ClassWsRecieveListener		classWsRecieveListener;
	private Timer							mTimer;
	private Timer							uniomTimer;
	/**
	 * Set only by the finish_no_class choice, just before finish(). onDestroy then starts a new
	 * ClassTabHostFragmentImpl with the same code, mode and role.
	 */
	private boolean							isReOpenClass	= false;
	/**
	 * Last value given to refreshTabClick. It is static so that the review row in
	 * ClassMoreFragment can pass it to TongjiAndReViewFragment.
	 */
	private static          boolean isTongjiClick;

	/**
	 * Each constructor overwrites the static class code and clears classEwm, so building an
	 * instance changes the values all nested tab fragments read. This constructor leaves mMode at
	 * its previous static value.
	 */
	public ClassTabHostFragment(String classCode) {
		super();
		mClassCode = classCode;
		classEwm = null;
	}

	public ClassTabHostFragment(String classCode, int mode) {
		super();
		mClassCode = classCode;
		mMode = mode;
		classEwm = null;
	}

	/**
	 * Only this constructor sets isTeacherMain; the other two keep its default of true.
	 */
	public ClassTabHostFragment(String classCode, int mode, boolean isTeacherMain) {
		super();
		mClassCode = classCode;
		mMode = mode;
		this.isTeacherMain = isTeacherMain;
		classEwm = null;
	}

	@Override
	protected boolean isScreenKeep() {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// When the activity is already gone or dead, only the timers and the WebSocket listener
		// are released here; none of the other steps below run, including the reopen.
		if (getActivity() == null || ActivityUtils.getInstance().isDead(getActivity())) {
			ClazzConnection.getInstance(App.getContext()).removeWSListener(classWsRecieveListener);
			if (mTimer != null) mTimer.cancel();
			if (uniomTimer != null) uniomTimer.cancel();
			return;
		}
		// Normal teardown: leave the in-class flag, stop broadcasts and keep-screen-on, and remove
		// the listener so that no further message reaches this fragment.
		App.getInstance(getActivity()).setInclass(false);
		removeOnBroadcastRecieverListener(this);
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ClazzConnection.getInstance(getActivity()).removeWSListener(classWsRecieveListener);
		// Cleared so that the next session has no code image until its own login reply supplies
		// one.
		classEwm = null;
		// Both timers are cancelled and set to null so their tasks stop sending classKaoqin and
		// teacherJoinList once this fragment is gone.
		if (mTimer != null) try {
			mTimer.cancel();
			mTimer = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (uniomTimer != null) try {
			uniomTimer.cancel();
			uniomTimer = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reopen path after the finish_no_class choice. Because mClassCode is static, the new
		// fragment gets the code of the most recently constructed instance.
		if (isReOpenClass && mClassCode != null) startFragment(new ClassTabHostFragmentImpl(mClassCode, mMode, isTeacherMain));
	}

	@Override
	public void onActivityPrepared(Bundle savedInstanceState) {
		// Speaker id and role are stored before openVclass connects, because the teacherLogin
		// reply that follows may overwrite speakerId and initFragments then compares it with the
		// user's own uid.
		super.onActivityPrepared(savedInstanceState);
		if (isTeacherMain) {
			speakerId = App.getInstance(getActivity()).getLoginUsers().getColUid();
		} else {
			speakerId = 0;
		}
		isTeacherMainLogin = isTeacherMain;
		App.getInstance(getActivity()).setInclass(true);
		mHoast.setKeepScreenOn(true);
		mUid = App.getInstance(getActivity()).getLoginUsers().getColUid();
		openVclass();
		addOnBroadcastRecieverListener(this);
		// Starts the classKaoqin poll; its first send comes 10 s after this call.
		periodRequestKaoqin();
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Only the main teacher requests the join list, once right away and then every ten
		// seconds.
		if (isTeacherMain) {
			JsonProtocol protocal = new JsonProtocol("teacherJoinList");
			ClazzConnection.getInstance(getActivity()).send(protocal);
			periodRequestUniom();
		}
	}

	/**
	 * @param locked 是否锁屏
	 */
	protected void notifyScreenLocked(boolean locked) {

	}

	/**
	 * 处理竞答状态
	 */
	protected void notifyCompeticioin(Competition competiion) {

	}

	@Override
	public void onReceive(JsonProtocol data) {
		// Broadcast hook: only hideTabWidget and showTabWidget change anything here, and any other
		// command is ignored.
		String command = data.getCommand();
		if (command.equals("hideTabWidget")) {
			showTabWidget(false);
		} else
			if (command.equals("showTabWidget")) {
				showTabWidget(true);
			}

	}

	protected void pushScreenshot() {
	}

	public void refreshUniomTeacher(boolean isTeacherMain) {
	}

	/**
	 * Sends a clazz_error JsonProtocol through sendBroadcast. It is called before the classOver
	 * prompt and before the connection-error prompt.
	 */
	private void sendWarn() {
		this.sendBroadcast(new JsonProtocol("clazz_error"));

	}

	private void openVclass() {
		// The listener is registered before connect so that it is in place when the login reply
		// comes back. Both branches connect to App.WS_URL; the non-main-teacher variant passes
		// true as a fourth argument to TeachLoginProtocol. The serialised protocol is only written
		// to the log.
		Users loginUser = App.getInstance(getActivity()).getLoginUsers();
		classWsRecieveListener = new ClassWsRecieveListener();
		ClazzConnection.getInstance(getActivity()).addWSListener(classWsRecieveListener);
		if (!isTeacherMain) {
			TeachLoginProtocol teachLoginProtocol = new TeachLoginProtocol(loginUser, mClassCode, mMode, true);
			ClazzConnection.getInstance(getActivity()).connect(App.WS_URL, teachLoginProtocol);
			String s = JSON.toJSONString(teachLoginProtocol);
			Log.d("kk", "s:" + s);
		} else {
			TeachLoginProtocol teachLoginProtocol = new TeachLoginProtocol(loginUser, mClassCode, mMode);
			ClazzConnection.getInstance(getActivity()).connect(App.WS_URL, teachLoginProtocol);
			String s = JSON.toJSONString(teachLoginProtocol);
			Log.d("kk", "s:" + s);
		}
	}

	public void refreshTabClick(boolean isClick) {
		// Applies one click permission to three places: the shoutu push of the GONGPING tab, the
		// TEACH_PLAN whiteboard, and, through isTongjiClick, the review page opened later. A tab
		// that is not created yet or has another type is skipped, because instanceof is false for
		// null.
		Fragment tabFragment = findTabFragment(GONGPING);
		Fragment teacherPlanFragment = findTabFragment(TEACH_PLAN);
		if (tabFragment != null && tabFragment instanceof GongPingTabFragment) ((GongPingTabFragment) tabFragment).setPushShouTuClick(isClick);
		if (teacherPlanFragment != null && teacherPlanFragment instanceof ClassWhiteBoardFragment) ((ClassWhiteBoardFragment) teacherPlanFragment).setClickEnable
				(isClick);
		isTongjiClick = isClick;
	}

	private void disconnect(boolean sendToStudent) {
		// With sendToStudent true, classOver is sent while the socket is still open, and then the
		// shared connection is closed.
		if (sendToStudent) {
			JsonProtocol protocol = new JsonProtocol("classOver");
			ClazzConnection.getInstance(getActivity()).send(protocol);
		}
		ClazzConnection.getInstance(getActivity()).disconnect();
	}

	@Override
	public boolean back() {
		// Back is always consumed. A content fragment stacked on the current tab gets the back
		// press; otherwise the leave-class dialog opens, so back never closes the screen directly.
		Fragment currentTabFragment = getCurrentTabFragment();
		if (currentTabFragment != null && currentTabFragment instanceof BaseFragment) {
			BaseFragment contentFragment = ((BaseFragment) currentTabFragment).findContentFragment();
			if (contentFragment != null) {
				contentFragment.back();
				return true;
			}
		}

		showElearningBackDialog();
		return true;
	}

	private void showElearningBackDialog() {
		// The dialog offers three choices. finish_no_class disconnects without telling students,
		// clears VideoClassKaoQinFragment and, after 100 ms, finishes with isReOpenClass set so
		// that onDestroy reopens the class. finish_close_class ends the class for everyone, and
		// cancel only dismisses the dialog.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		View view = LayoutInflater.from(getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.elearning_stop_class, null);
		TextView finish_no_class = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.finish_no_class);
		TextView finish_close_class = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.finish_close_class);
		TextView cancel = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.cancel);
		finish_no_class.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				disconnect(false);
				VideoClassKaoQinFragment.clear();
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						isReOpenClass = true;
						finish();
					}
				}, 100);
			}
		});
		finish_close_class.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finishVclass();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Window attributes and the custom view are applied after show(), which an AlertDialog
		// needs before setContentView can replace its built-in layout.
		dialog.show();
		Window window = dialog.getWindow();
		window.setBackgroundDrawableResource(com.valdavio.littleant.teacher.R.drawable.white_corner);

		WindowManager.LayoutParams l = window.getAttributes();
		// When forward navigation is not flagged yet, a copy of the attributes is edited instead
		// of the live object; the flag is added again below in either case.
		if ((l.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION) == 0) {
			WindowManager.LayoutParams nl = new WindowManager.LayoutParams();
			nl.copyFrom(l);
			nl.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
			l = nl;
		}
		// Phones get 10/13 of this fragment's view width in integer pixels, so 1040 px gives 800
		// px and 1000 px gives 769 px. Tablets get a fixed 800 px.
		if (!App.isTablet(getActivity())) l.width = getView().getWidth() * 10 / 13;
		else {
			l.width = 800;
		}
		l.height = WindowManager.LayoutParams.WRAP_CONTENT;
		l.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
		window.setAttributes(l);
		dialog.setContentView(view);
	}

	/**
	 * 初始化tab
	 */
	private void initFragments() {
		// Runs after every teacherLogin reply but adds tabs only while the host has none, so a
		// second login reply does not duplicate them. It returns at once when there is no activity
		// or the fragment is detached.
		if (getActivity() == null || isDetached()) return;
		if (mHoast.mTabs.size() == 0) {
			// Tabs are registered by class. The no-argument constructors of the nested tab classes
			// read the static mVid, mMode and isTeacherMainLogin that are already set by this
			// point.
			addTab(TEACH_PLAN, getActivity().getString(R.string.teaching_plan_), R.drawable.icon_import_tab_class, ClassWriteFragment.class);
			addTab(GONGPING, getActivity().getString(R.string.interaction), com.valdavio.littleant.teacher.R.drawable.icon_class_hudong, TeacherGongpingFragment.class);
			addTab(ZHANSHI, getActivity().getString(R.string.exhibition), com.valdavio.littleant.teacher.R.drawable.icon_class_zhanshi, TeacherClassExhibitionFragment.class);
			addTab(DONE_SUBJECT, getActivity().getString(com.valdavio.littleant.teacher.R.string.answer_resulr), R.drawable.icon_class_benjie_tongji, CePingFragment.class);
			// The MORE tab is added only for the main teacher.
			if (isTeacherMain) addTab(MORE, getActivity().getString(com.valdavio.littleant.teacher.R.string.more), R.drawable.icon_class_more, ClassMoreFragment.class);
			setCurrentTabByTag(GONGPING);
			setCurrentTabByTag(TONGJI);
			// TEACH_PLAN, selected last, is the tab left showing.
			setCurrentTabByTag(TEACH_PLAN);
			// Click permission is applied in a posted runnable, after the tab selections above. A
			// main teacher who is also the reply's speaker gets true; a teacher who is not main
			// and whose speakerId is still 0 gets false.
			if (speakerId == App.getInstance(getActivity()).getLoginUsers().getColUid() && speakerId != 0) {
				post(new Runnable() {
					@Override
					public void run() {
						refreshTabClick(true);
					}
				});
			} else {
				post(new Runnable() {
					@Override
					public void run() {
						refreshTabClick(false);
					}
				});
			}

		}
	}

	@Override
	public boolean shouldScroll() {
		return false;
	}

	private void finishVclass() {
		// Ends the class for everyone: classOver is sent before the disconnect, and finish()
		// follows 100 ms later. isReOpenClass stays false, so nothing is reopened.
		disconnect(true);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, 100);
	}

	/**
	 * 标记当前Fragment是否拥有ActionBar.
	 */
	@Override
	protected boolean hasActionBar() {
		return true;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.in_class);
	}

	@Override
	public void onTabChanged(String tabId) {
		// On every tab change the HANDS_UP title is rebuilt from the hands-up text plus the count
		// in parentheses, so three counted students read as the text followed by "(3)".
		setTabTitle(HANDS_UP, getString(com.valdavio.littleant.teacher.R.string.hands_up) + "(" + ClassHandsUpFragment.getInStudentsCount() + ")");

	}

	private void periodRequestKaoqin() {
		// Cancels any running timer first so that only one poll is active. The task runs on the
		// Timer's own thread, calls getActivity() at each tick, and repeats every 10000 ms after a
		// 10000 ms delay.
		try {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					JsonProtocol protocal = new JsonProtocol("classKaoqin");
					ClazzConnection.getInstance(getActivity()).send(protocal);
				}
			}, 10000, 10000);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void periodRequestUniom() {
		// Same pattern as periodRequestKaoqin, but it sends teacherJoinList; only the main teacher
		// starts it.
		try {
			if (uniomTimer != null) {
				uniomTimer.cancel();
				uniomTimer = null;
			}
			uniomTimer = new Timer();
			uniomTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					JsonProtocol protocal = new JsonProtocol("teacherJoinList");
					ClazzConnection.getInstance(getActivity()).send(protocal);
				}
			}, 10000, 10000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isUniOpenClass() {
		return false;
	}

	private void doTeacherLogin(JsonProtocol data) {
		// Parses vid through its string form, so it may arrive as a number or as numeric text, and
		// the reply has to carry it.
		mVid = Long.valueOf("" + data.get("vid"));
		Log.d("kk", "mVid:" + mVid);
		allUsers.clear();
		inUsers.clear();

		// When the reply has a speaker, its name and non-zero uid replace the stored values.
		// Whether that uid equals the user's own uid then sets the click permission, the speaker
		// hook argument and the isPush flag of the pushBroad broadcast.
		Users speaker = data.getObject("speaker", Users.class);
		if (speaker != null) {
			if (speaker.getName() != null) speakerName = speaker.getName();
			if (speaker.getColUid() != 0) speakerId = speaker.getColUid();
			JsonProtocol pushBroad = new JsonProtocol("pushBroad");
			if (speaker.getColUid() == App.getInstance(getActivity()).getLoginUsers().getColUid()) {
				refreshUniomTeacher(true);
				refreshTabClick(true);
				pushBroad.put("isPush", true);
			} else {
				refreshUniomTeacher(false);
				refreshTabClick(false);
				pushBroad.put("isPush", false);
			}
			sendBroadcast(pushBroad);
		}
		// classEwm is taken only when the reply has an ewm field; otherwise it keeps its previous
		// value, which is null right after construction.
		if (data.has("ewm")) {
			classEwm = data.get("ewm").toString();
		}
		// Both arrays have to be present. Each entry supplies uid and name for a new Users object,
		// which goes to allUsers or inUsers.
		JSONArray students = (JSONArray) data.get("students");
		for (int i = 0; i < students.size(); i++) {
			JSONObject jo = students.getJSONObject(i);
			Users user = new Users();
			user.setColUid(jo.getLong("uid"));
			user.setUserName(jo.getString("name"));
			allUsers.add(user);
		}
		JSONArray members = (JSONArray) data.get("members");
		for (int i = 0; i < members.size(); i++) {
			JSONObject jo = members.getJSONObject(i);
			Users user = new Users();
			user.setColUid(jo.getLong("uid"));
			user.setUserName(jo.getString("name"));
			inUsers.add(user);
		}
		// A raceStatus of open or close switches the bracelet answer hook; any other value, null
		// or empty text leaves it unchanged.
		if (data.has("raceStatus")) {
			Object raceStatus = data.get("raceStatus");
			if (raceStatus != null && !"".equals(raceStatus)) {
				if (raceStatus.equals("open")) openBraceletAnswer(true);
				else if (raceStatus.equals("close")) openBraceletAnswer(false);
			}
		}
		// screen_lock counts as unlocked when it is absent. Whatever getObject returns for
		// competition, null included, is passed to the hook unchanged.
		notifyScreenLocked(data.has("screen_lock") && (Boolean) data.get("screen_lock"));
		Competition competition = data.getObject("competition", Competition.class);
		notifyCompeticioin(competition);
	}

	public void openBraceletAnswer(boolean isOpen) {

	}

	@SuppressLint("WrongConstant")
	public void showToast(Users users) {
		// Returns early when the activity is gone or dead or the view is missing, because the
		// offsets below use getView().getHeight(). The name, count and gift image are hidden, so
		// only the like icon and the fixed text show, even though the name text is still set.
		if (getActivity() == null || ((BaseActivity) getActivity()).isDead() || getView() == null) return;
		Toast toast = new Toast(getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.toast_video_class_send_gift, null);
		TextView userNameTv = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.userName);
		TextView gift_content = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.gift_content);
		ImageView gift_num = (ImageView) view.findViewById(com.valdavio.littleant.teacher.R.id.gift_num);
		ImageView gift_image = (ImageView) view.findViewById(com.valdavio.littleant.teacher.R.id.gift_image);
		gift_num.setVisibility(View.GONE);
		gift_image.setVisibility(View.GONE);
		userNameTv.setVisibility(View.GONE);
		CircleImageView userAvatar = (CircleImageView) view.findViewById(com.valdavio.littleant.teacher.R.id.userAvatar);
		userAvatar.setImageResource(R.drawable.icon_zan);
		userNameTv.setText(users.getUserName());
		gift_content.setText(this.getResources().getString(R.string.You_have_received_a_spot_like));
		toast.setDuration(Toast.LENGTH_SHORT);
		// The vertical offset is a fraction of the view height: 10/36 on a phone in portrait,
		// 10/40 on a phone in landscape, 10/30 on a tablet. An 1800 px view gives 500, 450 or 600.
		if (!App.isTablet(getActivity())) {
			if (!isScreenChange()) toast.setGravity(0, 0, getView().getHeight() * 10 / 36);
			else toast.setGravity(0, 0, getView().getHeight() * 10 / 40);
		} else toast.setGravity(0, 0, getView().getHeight() * 10 / 30);
		toast.setView(view);
		toast.show();
	}

	private void doStudentHandsUp(JsonProtocol data) {

		// The student object has to carry uid and uname. The list update and the tab title change
		// are posted instead of being run on the listener's calling thread.
		JSONObject student = (JSONObject) data.get("student");
		long uid = student.getLong("uid");
		String uname = student.getString("uname");
		final Users user = new Users();
		user.setColUid(uid);
		user.setUserName(uname);
		post(new Runnable() {
			@Override
			public void run() {
				ClassHandsUpFragment.add(user);
				setTabTitle(HANDS_UP, getString(com.valdavio.littleant.teacher.R.string.hands_up) + "(" + ClassHandsUpFragment.getInStudentsCount() + ")");
			}
		});
	}

	@Override
	public boolean isScreenChange() {
		// Returns true only in landscape; portrait and any other orientation value give false.
		Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
		int ori = mConfiguration.orientation; //获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) return true;
		else if (ori == Configuration.ORIENTATION_PORTRAIT)
			return false;
		return false;
	}

	/**
	 * 已安装火狐浏览器时推送展台页面并用火狐打开,否则提示安装
	 */
	public void getAppProcessName(Context context) {
		// Scans every installed package for the browser package named below and logs each package
		// name.
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
		boolean isHasFireFox = false;
		for (int i = 0; i < installedPackages.size(); i++) {
			if ("org.mozilla.firefox".equals(installedPackages.get(i).packageName)) isHasFireFox = true;
			Log.d("xgw2", "---" + installedPackages.get(i).packageName);
		}
		// When that browser is present, a class_zhantai message with control 1 and a page address
		// built from mVid goes to the class. The same address with owner=1 appended then opens in
		// that browser.
		if (isHasFireFox) {
			String html = "https://classroom.example:9001/demos/RL-ONE.html?roomid=" + mVid;
			JsonProtocol closeZhantai = new JsonProtocol("class_zhantai");
			closeZhantai.put("control", 1);
			closeZhantai.put("html", html);
			ClazzConnection.getInstance(getActivity()).send(closeZhantai);
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(html + "&owner=1");
			intent.setData(content_url);
			intent.setPackage("org.mozilla.firefox");
			context.startActivity(intent);
		} else {
			// Otherwise a prompt that cannot be cancelled asks for the browser to be installed.
			AlertDialog alertDialog = showPromptDialog(getResources().getString(R.string.fire_fox), false);
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
		}
	}

	private void enterShiwuZhantai() {
		startFragment(new ClassShiwuZhanTaiFragment("" + mVid));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public static class EmptyFragment extends Fragment {
	}

	/**
	 * Reads the static mClassCode and mVid when it is constructed, so it uses whatever session
	 * values are current at that moment.
	 */
	public static class GroupTeacherFragment extends TeacherGroupFragment {
		public GroupTeacherFragment() {
			super(mClassCode, mVid + "");
		}
	}

	/**
	 * Full-size ImageView that shows the image at classEwm through the app's BitmapUtils once the
	 * activity is ready.
	 */
	public static class ClassEwmFragment extends BaseFragment {
		private ImageView mImage;

		@Override
		public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {

			mImage = new ImageView(container.getContext());
			mImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return mImage;
		}

		@Override
		protected void onActivityPrepared(Bundle savedInstanceState) {
			App.getInstance(getActivity()).getBitmapUtils().display(mImage, classEwm);
		}

		@Override
		protected boolean hasActionBar() {
			return false;
		}
	}

	/**
	 * Row page for the MORE tab. Each row opens another fragment, mostly stacked as a content
	 * fragment, and passes it the static session state read at click time.
	 */
	public static class ClassMoreFragment extends BaseFragment {
		LinearLayout				ll_yichao;
		LinearLayout				erweima;
		LinearLayout				review;
		LinearLayout				group;
		LinearLayout				kaoqin;
		LinearLayout				biaoxian;
		LinearLayout				diaocha;
		LinearLayout				uniom;
		LinearLayout uniomLayout;

		@Override
		public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
			View rootView = inflater.inflate(R.layout.class_more_pop_layout, container, false);
			biaoxian = (LinearLayout) rootView.findViewById(R.id.biaoXian);
			erweima = (LinearLayout) rootView.findViewById(R.id.erweima);
			review = (LinearLayout) rootView.findViewById(R.id.reviewLayout);
			group = (LinearLayout) rootView.findViewById(R.id.group);
			uniomLayout = (LinearLayout) rootView.findViewById(R.id.uniomLayout);
			kaoqin = (LinearLayout) rootView.findViewById(R.id.kaoqin);
			uniom = (LinearLayout) rootView.findViewById(R.id.uniom);
			diaocha = (LinearLayout) rootView.findViewById(R.id.diaocha);
			ll_yichao = (LinearLayout) rootView.findViewById(R.id.ll_yichao);
			// The erweima row shows only after a login reply has supplied an ewm value; the uniom
			// and group rows are always made visible.
			if (classEwm != null) erweima.setVisibility(View.VISIBLE);
			else erweima.setVisibility(View.GONE);
			uniom.setVisibility(View.VISIBLE);
			uniomLayout.setVisibility(View.VISIBLE);
			group.setVisibility(View.VISIBLE);
			return rootView;
		}

		@Override
		protected void onActivityPrepared(Bundle savedInstanceState) {
			// ll_yichao opens a topic list that cannot publish, whose items open photo viewers or
			// topic details.
			ll_yichao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TopicListFragment fragment = new TopicListFragment() {
						@Override
						protected boolean hasPublish() {
							return false;
						}

						@Override
						public String getTitle(Context context) {
							return ResUtils.getString(R.string.review_the_nest);
						}

						@Override
						public void onActivityPrepared(Bundle savedInstanceState) {
							super.onActivityPrepared(savedInstanceState);
							mAdapter.setOnTopicItemClickListener(new TopicAdapter.OnTopicItemClickListener() {
								@SuppressLint("NewApi")
								private void pushHandout(View view) {
									// Snapshots the view to a bitmap on the calling thread,
									// compresses it in the background and uploads it. If the
									// response body is not null, it is sent to the class as
									// pushHandout with toBoard true.
									final   Bitmap b = createViewBitmap(view);
									new ExAsyncTask<RequestParams>() {
										@Override
										public RequestParams doInBackground() {
											RequestParams params = new RequestParams();
											try {
												InputStream in;
												// Uses WEBP at quality 70 on API 14 and later,
												// otherwise JPEG at 75. The file name comes from the
												// number 123 plus the matching extension, for
												// example 123.webp.
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
													in = ImageUtils.bitmap2InputStream(b, Bitmap.CompressFormat.WEBP, 70);
													params.addBodyParameter("file", in, in.available(), 123 + ".webp");

													params.addBodyParameter("fileFileName", 123 + ".webp");
												} else {
													in = ImageUtils.bitmap2InputStream(b, 75);
													params.addBodyParameter("file", in, in.available(), 123 + ".jpg");
													params.addBodyParameter("fileFileName", 123 + ".jpg");
												}

											} catch (Exception e) {
												e.printStackTrace();
											}
											return params;
										}

										@Override
										public void onPostExecute(RequestParams params) {
											HttpUtils http = new HttpUtils();
											http.send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW, params, new RequestCallBack<String>() {

												@Override
												public void onLoading(long total, long current, boolean isUploading) {
												}

												@Override
												public void onFailure(HttpException erro, String smg) {
													ToastUtils.getInstance(getActivity()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.failed_to_upload));
												}

												@Override
												public void onSuccess(ResponseInfo<String> res) {
													if (res.result != null) {
														JsonProtocol protocol = new JsonProtocol("pushHandout");
														protocol.put("url", res.result);
														protocol.put("toBoard", true);
														ClazzConnection.getInstance(getActivity()).send(protocol);
													}
												}
											});
										}
									}.execute();
								}

								@Override
								public void onTopicItemClick(List<String> address, int position) {
									// Photo viewer for the tapped address. For a teacher during
									// class it listens for shakes and, while it is not hidden,
									// pushes its rootView as a handout.
									NotesPhotoFragment o = new NotesPhotoFragment(address, address.get(position)) {
										SensorManagerHelper sensorHelper;
										@Override
										public void onDestroy() {
											super.onDestroy();
											// Stops the shake sensor so that it does not keep
											// running after the viewer is destroyed.
											if (sensorHelper!=null) sensorHelper.stop();
										}

										@Override
										protected void onActivityPrepared(Bundle savedInstanceState) {
											super.onActivityPrepared(savedInstanceState);
											// Shake handling is set up only when the app flag says
											// in class and the user type is TEAC; other users get
											// a plain viewer.
											if (App.getInstance(getActivity()).isInclass() && App.getInstance(getActivity()).getLoginUsers()
													.getColUtype().equals("TEAC")) {
												sensorHelper = new SensorManagerHelper(getActivity());
												sensorHelper.setOnShakeListener(new SensorManagerHelper.OnShakeListener() {
													@Override
													public void onShake() {
														if (!(isHidden())) pushHandout(rootView);
													}
												});
											}
										}
									};
									addContentFragment(o, true);
								}

								@Override
								public void onTopicHuaTiClick(Topic topic) {
									HuatiDetailListFragment huatiDetailListFragment = new HuatiDetailListFragment(topic) {
										@Override
										protected boolean hasActionBar() {
											return false;
										}
									};
									huatiDetailListFragment.setClick(true);
									addContentFragment(huatiDetailListFragment, true);
								}
							});
						}
					};
					addContentFragment(fragment);
				}
			});
			review.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the permission last set by refreshTabClick.
					IndexTabHostFragment.TongjiAndReViewFragment tongjiAndReViewFragment = new IndexTabHostFragment.TongjiAndReViewFragment(isTongjiClick) ;
					addContentFragment(tongjiAndReViewFragment);
				}
			});
			group.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Built with the static class code and with mVid as text, both read at click
					// time.
					TeacherGroupFragment teacherGroupFragment = new TeacherGroupFragment(mClassCode, mVid + "");
					addContentFragment(teacherGroupFragment);
				}
			});
			kaoqin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Receives the static allUsers and inUsers lists filled by doTeacherLogin.
					ClassKaoQinFragment classKaoQinFragment = new ClassKaoQinFragment(allUsers, inUsers);
					addContentFragment(classKaoQinFragment);
				}
			});
			uniom.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Gets the speaker name and uid that are current at click time.
					TeacherUniomFragment teacherUniomFragment = new TeacherUniomFragment(speakerName, speakerId);
					addContentFragment(teacherUniomFragment);
				}
			});
			biaoxian.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opened with startFragment instead of as a content fragment. The overrides
					// hide the right logo, disable the context menu, and turn on popup mode with a
					// titled action bar.
					QiFenFragment qiFenFragment = new QiFenFragment() {
						@Override
						protected void onActivityPrepared(Bundle savedInstanceState) {
							super.onActivityPrepared(savedInstanceState);
							getRightLogo().setVisibility(View.GONE);
						}

						@Override
						public boolean onContextItemSelected(MenuItem item) {
							return false;
						}

						@Override
						protected boolean isPopupMode() {
							return true;
						}

						@Override
						protected boolean hasActionBar() {
							return true;
						}

						@Override
						public String getTitle(Context context) {
							return getResources().getString(R.string.classroom_performance);
						}
					};
					startFragment(qiFenFragment);
				}
			});
			erweima.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClassEwmFragment classEwmFragment = new ClassEwmFragment() {
						@Override
						protected boolean hasActionBar() {
							return false;
						}
					};
					addContentFragment(classEwmFragment);
				}
			});
			diaocha.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DiscussFragment discussFragment = new DiscussFragment() {
						@Override
						protected boolean hasActionBar() {
							return false;
						}
					};
					addContentFragment(discussFragment);
				}
			});
		}

		@Override
		protected boolean hasActionBar() {
			return false;
		}
	}

	public static class CePingFragment extends WebViewFragment {

		/**
		 * Builds the result page address from App.ANT_SERVICE_ROOT with the static mUid and mVid
		 * as query values, so it has to be created after both are set.
		 */
		public CePingFragment() throws MalformedURLException {
			this(App.ANT_SERVICE_ROOT + "/edu/subject_result_web?uid=" + mUid + "&vid=" + mVid);
		}

		public CePingFragment(String url) {
			super(url);
		}

		@Override
		protected boolean hasActionBar() {
			return false;
		}
	}
	/**
	 * Whiteboard tab bound to the static mVid and mMode at construction time.
	 */
	public static class ClassWriteFragment extends ClassWhiteBoardFragment {
		public ClassWriteFragment() {
			super(mVid, mMode);
		}
	}

	/**
	 * PushModeUtils reports in-gongping while this tab exists: the flag is set in onCreate and
	 * cleared in onDestroy.
	 */
	public static class TeacherGongpingFragment extends GongPingTabFragment {
		public TeacherGongpingFragment() {
			super(mVid);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			PushModeUtils.getInstance().setIngongping(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			PushModeUtils.getInstance().setIngongping(false);
		}
	}

	/**
	 * Exhibition tab built with the static role flag and mVid.
	 */
	public static class TeacherClassExhibitionFragment extends ClassExhibitionFragment {
		public TeacherClassExhibitionFragment() {
			super(isTeacherMainLogin,mVid);
		}
	}

	/**
	 * Receives every server message for the session and dispatches on the command string. It holds
	 * the outer fragment, which is why onDestroy removes it from the shared ClazzConnection.
	 */
	private class ClassWsRecieveListener implements OnWSListener {

		@Override
		public void onMessage(JsonProtocol protocol) {
			Log.d("kk", "onMessage: " + protocol.getCommand());
			final String command = protocol.getCommand();
			// The static state is filled before the tabs are built, because the tab constructors
			// read it.
			if ("teacherLogin".equals(command)) {
				doTeacherLogin(protocol);
				initFragments();
			} else
				if ("handsUp".equals(command)) {
					doStudentHandsUp(protocol);
				} else
					if ("pushSubject".equals(command)) {
						ToastUtils.getInstance(getActivity()).show(com.valdavio.littleant.teacher.R.string.subjects_push_success);

					} else
						if ("pushHandout".equals(command)) {
							ToastUtils.getInstance(getActivity()).show(com.valdavio.littleant.teacher.R.string.teachplan_push_success);
						} else if ("pushVideo".equals(command)) {
							// pushVideo matters only with control adjust_time. Its totle and
							// current values are parsed as doubles and stored statically in
							// ClassPlayToBoardFragment.
							if (protocol.has("control")) {
								String control = (String) protocol.get("control");
								if ("adjust_time".equals(control)) {
									ClassPlayToBoardFragment.setTotle(Double.valueOf(protocol.get("totle").toString()));
									ClassPlayToBoardFragment.setCurrent(Double.valueOf(protocol.get("current").toString()));
								}
							}
						} else
							if ("screen_lock".equals(command)) {
								// A missing screen_lock counts as unlocked. The toast names the
								// new state before the hook is told.
								boolean screenLocked = (protocol.has("screen_lock") && (Boolean) protocol.get("screen_lock")) ? true : false;
								ToastUtils.getInstance(getActivity()).show(
										screenLocked ? getResources().getString(R.string.lock_screen) : getResources().getString(R.string.cancel_lock_screen));
								notifyScreenLocked(screenLocked);
							} else
								if ("competition".equals(command)) {
									// The hook is told even when the competition is null. A toast
									// appears only for state 0 (open) or 1 (stop).
									Competition competition = (Competition) protocol.getObject("competition", Competition.class);
									notifyCompeticioin(competition);
									if (competition != null) {
										if (competition.getState() == 0) {
											ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.open_competition));
										} else if (competition.getState() == 1) {
											ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.stop_competition));
										}
									}

								} else
									if ("competitionToWall".equals(command)) {
										ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.successful_list));
									} else
										if ("biaoxianBiaoyang".equals(command)) {
											ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.praise_success));
										} else
											if ("biaoxianPiping".equals(command)) {
												ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.critical_success));
											} else
												if ("biaoxianSonghua".equals(command)) {
													ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.The_flowers_of_success));
												} else
													if ("biaoxianTishi".equals(command)) {
														ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.prompt_success));
													} else
														if ("pushUrl".equals(command)) {
															ToastUtils.getInstance(getActivity()).show(getResources().getString(com.valdavio.littleant.teacher.R.string.push_success));
														} else
															if ("classGroupMessage".equals(command)) {
																ToastUtils.getInstance(getActivity()).show(getResources().getString(com.valdavio.littleant.teacher.R.string
																		.push_success));
															} else
																if ("pushBraceletSubject".equals(command)) {
																	// Both subject pushes close the loading dialog
																	// before the success toast.
																	dismissLoadingDialog();
																	ToastUtils.getInstance(getActivity()).show(
																			getResources().getString(R.string.success_in_pushing));
																} else
																	if ("pushImageSubject".equals(command)) {
																		dismissLoadingDialog();
																		ToastUtils.getInstance(getActivity()).show(
																				getResources().getString(R.string.success_in_pushing));
																	} else
																		if (JsonProtocol.vclass_parent_zan_teacher.equals(command)) {
																			Users user = protocol.getObject("parent", Users.class);
																			showToast(user);
																		} else
																			if ("classOver".equals(command)) {
																				// Class ended by the server: the warning is
																				// broadcast, the connection is dropped without
																				// sending classOver back, and a prompt that cannot
																				// be cancelled finishes the fragment 100 ms after
																				// its left button.
																				sendWarn();
																				disconnect(false);
																				AlertDialog dialog = showPromptDialog(
																						getResources().getString(R.string.class_is_over), false,
																						new ExDialogUtils.OnDiaLogClickListener() {
																							@Override
																							public void onRightButtonClick(AlertDialog dialog) {
																							}

																							@Override
																							public void onRightButtonClick(AlertDialog dialog, String
																									editTextInfo) {
																							}

																							@Override
																							public void onLeftButtonClick(AlertDialog dialog) {
																								mHandler.postDelayed(new Runnable() {

																									@Override
																									public void run() {
																										finish();
																									}
																								}, 100);
																							}

																							@Override
																							public void onLeftButtonClick(AlertDialog dialog, String
																									editTextInfo) {

																							}
																						});
																				dialog.setCancelable(false);
																				dialog.setCanceledOnTouchOutside(false);
																			} else
																				if ("changeSpeaker".equals(command)) {
																					// A class_shoutu with type 1 is sent first. Whether
																					// this user is the new speaker then sets the click
																					// permission, the speaker hook and the isPush
																					// broadcast; when someone else is the speaker, only
																					// the main teacher sees the switch toast. The
																					// message has to carry a speaker.
																					Users speaker = (Users) protocol.getObject("speaker", Users.class);
																					JsonProtocol pushBroad = new JsonProtocol("pushBroad");
																					final JsonProtocol shoutu = new
																							JsonProtocol("class_shoutu");
																					shoutu.put("type", 1);
																					ClazzConnection.getInstance(getActivity()).send
																							(shoutu);
																					if (speaker.getColUid() == App.getInstance(getActivity()).getLoginUsers().getColUid()) {
																						refreshTabClick(true);
																						ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.Its_your_class));
																						refreshUniomTeacher(true);
																						pushBroad.put("isPush", true);
																					} else {
																						if (isTeacherMain)
																							ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.Switch_success));
																						refreshTabClick(false);
																						refreshUniomTeacher(false);
																						pushBroad.put("isPush", false);
																					}
																					sendBroadcast
																							(pushBroad);
																				} else
																					if ("needBoardImage".equals(command)) {
																						// The TEACH_PLAN tab is selected before the
																						// screenshot hook runs.
																						setCurrentTabByTag(TEACH_PLAN);
																						pushScreenshot();
																					}
		}

		@Override
		public void onWarn(String warn) {
			// A warning shows a plain prompt, and the session continues.
			showPromptDialog(warn, false);
		}

		@Override
		public void onError(String error) {
			// An error ends the session: clazz_error is broadcast, and a prompt that cannot be
			// cancelled finishes the fragment from its left button.
			sendWarn();
			final AlertDialog alertDialog = showPromptDialog(error, false, new ExDialogUtils.OnDiaLogClickListener() {
				@Override
				public void onRightButtonClick(AlertDialog dialog) {
				}

				@Override
				public void onRightButtonClick(AlertDialog dialog, String editTextInfo) {

				}

				@Override
				public void onLeftButtonClick(AlertDialog dialog) {
					finish();
				}

				@Override
				public void onLeftButtonClick(AlertDialog dialog, String editTextInfo) {

				}

			});
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		public void onClose() {
		}

		@Override
		public void onConnect(boolean connected) {
			// Shows the reconnect-success text when connected, otherwise the reconnecting text.
			ToastUtils.getInstance(getActivity())
					.show(connected ? getString(com.valdavio.littleant.teacher.R.string.reconnect_success) : getString(com.valdavio.littleant.teacher.R.string.reconnceting));
		}
	}
}
