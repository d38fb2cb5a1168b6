/*
 * Shows a teacher's attendance roster for a class: every student with an in-class or absent state,
 * a count label and a progress bar of the share present. The roster lives in a static set, so
 * static methods can update it from anywhere. The current screen, kept in sKaoQin, mirrors that
 * set into its list adapter only while it is added and visible. onActivityPrepared seeds the set
 * from the constructor's lists and registers for class-connection messages, and each "classKaoqin"
 * message then replaces who is online. Two buttons send a reminder message to every absent
 * student.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.client.MsgConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.valdavio.littleant.ws.protocol.message.MessageProtocol;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

public class ClassKaoQinFragment extends BaseFragment implements
		View.OnClickListener, OnWSListener {
	/**
	 * The screen built most recently; static updates reach the UI only through it, and only while
	 * it is added and visible.
	 */
	private static ClassKaoQinFragment sKaoQin;
	private View mCallInClass;
	private ListView mListView;
	private TextView mTitleView;
	/**
	 * Kept so static methods can format the tip string without an instance.
	 */
	private static Context sContext;
	private LinearLayout llCallShangke;
	private List<Users> allUsers;
	private List<Users> inUsers;
	/**
	 * Static so the static setTotalProgress can reach it; it is nulled with the other statics when
	 * the current screen is destroyed.
	 */
	private static ProgressBar mPbPersons;
	private TextView tvShouldGo;
	private TextView tvTotal;
	/**
	 * Monitor held by the overridden mutators of sUsers below.
	 */
	private static Object lock = new Object();
	private KaoQinAdapter mAdapter;
	/**
	 * Insertion order keeps the roster order. KaoQinUsers does not override equals or hashCode, so
	 * entries are distinct by identity: adding the same student twice yields two entries, which is
	 * why onActivityPrepared clears the set before seeding it.
	 */
	private static LinkedHashSet<KaoQinUsers> sUsers = new LinkedHashSet<KaoQinUsers>() {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean add(KaoQinUsers object) {
			synchronized (lock) {
				return super.add(object);
			}
		}

		@Override
		public boolean addAll(Collection<? extends KaoQinUsers> collection) {
			synchronized (lock) {
				return super.addAll(collection);
			}
		}

		@Override
		public void clear() {
			synchronized (lock) {
				super.clear();
			}
		}

		@Override
		public boolean remove(Object object) {
			synchronized (lock) {
				return super.remove(object);
			}
		}

		@Override
		public boolean removeAll(Collection<?> collection) {
			synchronized (lock) {
				return super.removeAll(collection);
			}
		}
	};

	/**
	 * Stores the lists for onActivityPrepared and makes this the screen that static updates report
	 * to.
	 */
	public ClassKaoQinFragment(List<Users> allUsers, List<Users> inUsers) {
		super();
		sKaoQin = this;
		this.allUsers = allUsers;
		this.inUsers = inUsers;
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		sContext = inflater.getContext();

		ViewGroup root = (ViewGroup) inflater.inflate(
				com.valdavio.littleant.teacher.R.layout.kaoqin_layout, container, false);
		mListView = (ListView) root.findViewById(com.valdavio.littleant.teacher.R.id.list);
		mTitleView = (TextView) root.findViewById(org.webrtc.R.id.title);
		llCallShangke = (LinearLayout) root
				.findViewById(com.valdavio.littleant.teacher.R.id.ll_call_shangke);
		mCallInClass = root.findViewById(com.valdavio.littleant.teacher.R.id.call_in_class);
		mPbPersons = (ProgressBar) root.findViewById(com.valdavio.littleant.teacher.R.id.pb_renshu);
		tvShouldGo = (TextView) root.findViewById(com.valdavio.littleant.teacher.R.id.tv_yingdao);
		tvTotal = (TextView) root.findViewById(com.valdavio.littleant.teacher.R.id.tv_total);
		llCallShangke.setOnClickListener(this);
		mCallInClass.setOnClickListener(this);

		return root;
	}

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ClazzConnection.getInstance(App.getContext()).removeWSListener(this);
		// The roster is static. Only the current screen empties it here, so an older screen
		// destroyed after a new one was built leaves the new roster alone.
		if (sKaoQin == this) {
			sUsers.clear();
			sKaoQin = null;
			sContext = null;
			mPbPersons = null;
		}
	}

	/**
	 * When the fragment is shown again, the adapter is rebuilt from the static set, because static
	 * updates made while it was hidden skip the UI.
	 */
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			synchronized (sUsers) {
				mAdapter.clear();
				mAdapter.addAll(sUsers);
				sKaoQin.setTip(getString(com.valdavio.littleant.teacher.R.string.kaoqin_info, allCount(),
						onlineCount()));
			}
		}
	}

	/**
	 * Counts the entries marked online by a full scan; an empty set gives 0.
	 */
	public static int onlineCount() {
		int count = 0;
		for (KaoQinUsers user : sUsers) {
			if (user.isOnline()) {
				count++;
			}
		}

		return count;
	}

	public static int allCount() {
		return sUsers.size();
	}

	/**
	 * Wraps each student in a new KaoQinUsers, which starts absent; null or empty lists are
	 * ignored. Without a visible screen only the set changes, and onHiddenChanged copies it into
	 * the list later.
	 */
	public static void addAll(List<Users> users) {
		if (users == null || users.size() <= 0) {
			return;
		}
		for (Users user : users) {
			sUsers.add(new KaoQinUsers(user));
		}

		if (sKaoQin != null && sKaoQin.isAdded() && sKaoQin.isVisible()) {
			sKaoQin.mAdapter.addAll(sUsers);
			sKaoQin.setTip(sContext.getString(com.valdavio.littleant.teacher.R.string.kaoqin_info,
					allCount(), onlineCount()));
		}
	}

	/**
	 * Looks the student up by getColUid. An id that is not in the roster changes nothing, but a
	 * visible list is still refreshed.
	 */
	public static void online(Users u) {
		KaoQinUsers user = getUser(u.getColUid());
		if (user != null) {
			user.setOnline(true);
		}
		if (sKaoQin != null && sKaoQin.isAdded() && sKaoQin.isVisible()) {
			sKaoQin.mAdapter.notifyDataSetChanged();
		}
	}

	public static void online(List<Users> us) {
		for (Users u : us) {
			online(u);
		}
	}

	/**
	 * Same as the Users overload, but takes the roster entry directly and skips the lookup;
	 * clearOnLine uses it.
	 */
	public static void offline(KaoQinUsers user) {
		if (user != null) {
			user.setOnline(false);
		}
		if (sKaoQin != null && sKaoQin.isAdded() && sKaoQin.isVisible()) {
			sKaoQin.mAdapter.notifyDataSetChanged();
		}
	}

	public static void offline(Users u) {
		KaoQinUsers user = getUser(u.getColUid());
		if (user != null) {
			user.setOnline(false);
		}
		if (sKaoQin != null && sKaoQin.isAdded() && sKaoQin.isVisible()) {
			sKaoQin.mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Empties the roster and, if the screen is visible, the list, then resets the tip to zero of
	 * zero.
	 */
	public static void clear() {
		synchronized (sUsers) {
			sUsers.clear();
			if (sKaoQin != null && sKaoQin.isAdded() && sKaoQin.isVisible()) {
				sKaoQin.mAdapter.clear();
				sKaoQin.setTip(sContext.getString(com.valdavio.littleant.teacher.R.string.kaoqin_info,
						allCount(), onlineCount()));
			}
		}
	}

	/**
	 * Marks every entry absent; each call refreshes a visible list, so the list is refreshed once
	 * per student.
	 */
	public static void clearOnLine() {
		synchronized (sUsers) {
			for (KaoQinUsers u : sUsers) {
				offline(u);
			}
		}
	}

	/**
	 * Sets the title to the formatted tip and both count labels, e.g. "12人" total and "3人" online,
	 * then updates the progress bar.
	 */
	private void setTip(String tip) {
		mTitleView.setText(tip);
		tvTotal.setText(allCount() + "人");
		tvShouldGo.setText(onlineCount() + "人");
		setTotalProgress();
	}

	/**
	 * Gives the share of the roster online as a whole percent using integer division: 3 of 12
	 * gives 300 / 12 = 25, and 1 of 3 gives 33. An empty set has no one online, so it takes the
	 * zero branch and allCount is never 0 when the division runs.
	 */
	private static void setTotalProgress() {
		if(onlineCount() != 0){
			mPbPersons.setProgress(onlineCount() * 100 / allCount());
		}else{
			mPbPersons.setProgress(0);
		}
	}

	/**
	 * Linear scan for the first entry with this id; returns null if there is none.
	 */
	private static KaoQinUsers getUser(long uid) {
		synchronized (sUsers) {
			for (KaoQinUsers users : sUsers) {
				if (users.getUserId() == uid) {
					return users;
				}
			}
		}
		return null;
	}

	/**
	 * 考勤用户
	 * 
	 */
	public static class KaoQinUsers implements Comparable<KaoQinUsers> {
		/**
		 * Replacing the wrapped student with setUser leaves userId as it was, so lookups keep
		 * using the id read at construction.
		 */
		private Users user;
		/**
		 * Starts false, so a new entry shows as absent until online is called for it.
		 */
		private boolean online;
		private long userId;

		public KaoQinUsers(Users user) {
			super();
			this.user = user;
			this.userId = user.getColUid();
		}

		public Users getUser() {
			return user;
		}

		public void setUser(Users user) {
			this.user = user;
		}

		public boolean isOnline() {
			return online;
		}

		public void setOnline(boolean onLine) {
			this.online = onLine;
		}

		public long getUserId() {
			return userId;
		}

		public void setUserId(long userId) {
			this.userId = userId;
		}

		/**
		 * Orders by the online flag with false before true, so sorting puts absent students first
		 * and present ones last.
		 */
		@Override
		public int compareTo(KaoQinUsers another) {
			return Boolean.valueOf(this.isOnline()).compareTo(
					Boolean.valueOf(another.isOnline()));
		}
	}

	@Override
	public void onMessage(JsonProtocol protocol) {
		// The message carries the full list of students now in class. Everyone is set absent
		// first, then the listed students are set present, so anyone missing from the list ends up
		// absent.
		if ("classKaoqin".equals(protocol.getCommand())) {
			clearOnLine();
			List<Users> users = protocol.getArray("users", Users.class);
			online(users);
		}
	}

	@Override
	public void onError(String error) {

	}

	@Override
	public void onWarn(String warn) {

	}

	@Override
	public void onClose() {

	}

	@Override
	public void onConnect(boolean reset) {

	}

	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {
		// The adapter must exist before addAll and online run, since their visible-screen branches
		// use it.
		mAdapter = new KaoQinAdapter();
		mListView.setAdapter(mAdapter);
		// Clears entries left by an earlier screen, because the set is static and entries are not
		// deduplicated.
		sUsers.clear();
		addAll(allUsers);
		online(inUsers);
		// Pairs with removeWSListener in onDestroy.
		ClazzConnection.getInstance(getActivity()).addWSListener(this);
		sKaoQin.setTip(getString(com.valdavio.littleant.teacher.R.string.kaoqin_info, allCount(),
				onlineCount()));
	}

	private class KaoQinAdapter extends EXBaseAdapter<KaoQinUsers> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: the holder is built and injected only for a fresh view, and is
			// read back from the tag after that.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						com.valdavio.littleant.teacher.R.layout.ex_kaoqin_list_item_layout, parent, false);
				ViewHolder holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();

			KaoQinUsers kaoqinUser = (KaoQinUsers) getItem(position);
			holder.title.setText(kaoqinUser.getUser().getUserName());
			holder.state.setText(kaoqinUser.isOnline() ? getString(R.string.in_class)
					: getString(com.valdavio.littleant.teacher.R.string.out_class));
			if (kaoqinUser.isOnline()) {
				holder.imaState.setBackgroundResource(R.drawable.icon_shangke);
			} else {
				holder.imaState.setBackgroundResource(R.drawable.icon_queqin);
			}
			return convertView;
		}

		/**
		 * Every change notice re-sorts the backing list so absent students stay at the top, then
		 * refreshes the bar and the tip.
		 */
		@Override
		public void notifyDataSetChanged() {
			Collections.sort(getDatas());
			super.notifyDataSetChanged();
			setTotalProgress();
			sKaoQin.setTip(sContext.getString(com.valdavio.littleant.teacher.R.string.kaoqin_info,
					allCount(), onlineCount()));
		}

		private class ViewHolder {

			@ViewInject(com.valdavio.littleant.teacher.R.id.avatar)
			private ImageView avatar;

			@ViewInject(com.valdavio.littleant.teacher.R.id.do_homework)
			private LinearLayout llBackground;

			@ViewInject(org.webrtc.R.id.title)
			private TextView title;

			@ViewInject(com.valdavio.littleant.teacher.R.id.state)
			private TextView state;

			@ViewInject(com.valdavio.littleant.teacher.R.id.iv_state)
			private ImageView imaState;

		}

	}

	@Override
	public void onClick(View v) {
		// Both buttons do the same thing. For every absent student in the adapter, they send one
		// direct message with the reminder text from the logged-in user, each message with its own
		// random UUID.
		if (v == mCallInClass) {
			// Nothing is sent before the adapter is created or while the list is empty.
			if (mAdapter != null && mAdapter.getCount() != 0) {
				for (KaoQinUsers user : mAdapter.getDatas()) {
					if (!user.isOnline()) {
						Message message = new Message();
						message.setCommand("message");
						message.setContent(getString(R.string.quickly_come_to_class));
						message.setCreateTime(new Date(System
								.currentTimeMillis()));
						message.setFromUser(App.getInstance(getActivity())
								.getLoginUsers());
						message.setState(0);
						message.setToId(user.getUserId());
						message.setToType(1);
						message.setUuid(UUID.randomUUID().toString());
						MessageProtocol protocal = new MessageProtocol(
								"message");
						protocal.put("message", message);
						MsgConnection.getInstance(getActivity()).send(protocal,
								false);
					}
				}
			}
		} else if (v == llCallShangke) {
			if (mAdapter != null && mAdapter.getCount() != 0) {
				for (KaoQinUsers user : mAdapter.getDatas()) {
					if (!user.isOnline()) {
						Message message = new Message();
						message.setCommand("message");
						message.setContent(getString(R.string.quickly_come_to_class));
						message.setCreateTime(new Date(System
								.currentTimeMillis()));
						message.setFromUser(App.getInstance(getActivity())
								.getLoginUsers());
						message.setState(0);
						message.setToId(user.getUserId());
						message.setToType(1);
						message.setUuid(UUID.randomUUID().toString());
						MessageProtocol protocal = new MessageProtocol(
								"message");
						protocal.put("message", message);
						MsgConnection.getInstance(getActivity()).send(protocal,
								false);
					}
				}
			}
		}
	}
}
