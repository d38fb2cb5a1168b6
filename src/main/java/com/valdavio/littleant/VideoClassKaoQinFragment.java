/*
 * Keeps a process-wide set of users, built from XunshiUsers, and shows it as a list under a title
 * carrying the set's size. The static add, addAll, remove and clear update the set and push the
 * change to the adapter of the live instance (sKaoQin, set in the constructor) only while it is
 * added and visible; onHiddenChanged and onActivityPrepared rebuild the adapter from the whole
 * set. Tapping a row opens a context menu whose items carry that user; the menu_tiren item removes
 * the user locally and sends "pushKickOff" through ClazzConnection. As a registered socket
 * listener, "punish_user" messages set the JinYan flag on the matching row. onDestroy empties the
 * set, drops the static reference and unregisters.
 */
package com.valdavio.littleant;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.ErrorInfo;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.UserPunish;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.modle.XunshiUsers;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class VideoClassKaoQinFragment extends BaseFragment implements OnWSListener{

	/**
	 * Reference the static methods use to reach the UI; it points at the last constructed instance
	 * and is nulled in onDestroy, which every static caller checks before use.
	 */
	private static VideoClassKaoQinFragment sKaoQin;
	private ListView mListView;
	private KaoQinAdapter mAdapter;
	private TextView mTitleView;
	/**
	 * Monitor held by the add, addAll, clear, remove and removeAll overrides of sUsers.
	 */
	private static Object lock = new Object();

	public VideoClassKaoQinFragment() {
		sKaoQin = this;
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		ViewGroup root = (ViewGroup) inflater.inflate(com.valdavio.littleant.teacher.R.layout.video_kaoqin_layout,container, false);
		mListView = (ListView) root.findViewById(com.valdavio.littleant.teacher.R.id.list);
		mTitleView = (TextView) root.findViewById(org.webrtc.R.id.title);
		return root;
	}
	@Override
	protected boolean hasActionBar() {

		return false;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Emptying the static set here means the next instance starts with an empty list;
		// getActivity is checked because ClazzConnection needs a context to look up the
		// connection.
		sUsers.clear();
		sKaoQin = null;
		if(getActivity()!=null)
		{
			ClazzConnection.getInstance(getActivity()).removeWSListener(this);
		}
	}

	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);
		// While hidden, isVisible is false and the static updates skip the adapter, so on showing
		// again the adapter is rebuilt from the whole set and the count refreshed.
		if (!hidden) 
		{
			synchronized (sUsers) 
			{
				mAdapter.clear();
				mAdapter.addAll(sUsers);
				sKaoQin.setTip(ResUtils.getString(R.string.class_number)+ allCount() + ResUtils.getString(com.valdavio.littleant.teacher.R.string.people));
			}
		}
	}

	/**
	 * Identity rests on userId alone in equals and hashCode, so the LinkedHashSet holds one entry
	 * per uid and a second add with the same uid is ignored, keeping the first object and its
	 * flags. hashCode folds the 64-bit id into 32 bits: userId 5 gives 5 ^ 0 = 5.
	 */
	public static class KaoQinUsers implements Comparable<KaoQinUsers>,Serializable{
		private long userId;
		private Users user;
		private boolean online;
		private boolean JinYan;

		public boolean isJinYan()
		{
			return JinYan;
		}

		public void setIsJinYan(boolean JinYan)
		{
			this.JinYan = JinYan;
		}

		public KaoQinUsers(XunshiUsers xunshiUsers) {
			user = xunshiUsers;

			// JinYan becomes true if any punish code equals ErrorInfo.USER_GAG; a null or empty
			// code list leaves it false.
			if(xunshiUsers.getPunishCode() != null&&xunshiUsers.getPunishCode().size() != 0){
				for (int i = 0; i < xunshiUsers.getPunishCode().size(); i++) {

					if (xunshiUsers.getPunishCode().get(i) == ErrorInfo.USER_GAG) {
						this.setIsJinYan(true);
					}
				}
			}
			// The id is copied once here, so a later setUser does not change the uid used for
			// equality and lookup.
			userId = user.getColUid();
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

		public void setOnline(boolean online) {
			this.online = online;
		}

		public long getUserId() {
			return userId;
		}

		public void setUserId(long userId) {
			this.userId = userId;
		}

		/**
		 * Orders by the online flag only, false before true, so a sort puts offline users first;
		 * users with the same flag compare equal and keep their relative order under
		 * Collections.sort, which is stable.
		 */
		@Override
		public int compareTo(KaoQinUsers another) {
			return Boolean.valueOf(isOnline()).compareTo(another.isOnline());
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof KaoQinUsers && ((KaoQinUsers) o).getUserId() == getUserId();
		}

		@Override
		public int hashCode() {
			return (int) (userId ^ (userId >>> 32));
		}


	}

	/**
	 * Size of the static set, not of the adapter; it is the number shown in the title.
	 */
	public static int allCount() {
		return sUsers.size();
	}

	/**
	 * LinkedHashSet keeps join order, which is the order the adapter receives before sorting.
	 */
	private static LinkedHashSet<KaoQinUsers> sUsers = new LinkedHashSet<KaoQinUsers>(){
		private static final long serialVersionUID = 1L;

		public boolean add(KaoQinUsers object) {
			synchronized (lock) {
				return super.add(object);
			}
		};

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

		public boolean remove(Object object) {
			synchronized (lock) {
				return super.remove(object);
			}
		};

		public boolean removeAll(Collection<?> collection) {
			synchronized (lock) {
				return super.removeAll(collection);
			}
		}
	};

	/**
	 * A null or empty list is ignored completely, including the UI refresh; users whose uid is
	 * already present are skipped by the set.
	 */
	public static void addAll(List<XunshiUsers> users) {
		if (users != null && users.size() > 0) {
			for (XunshiUsers user : users) {
				sUsers.add(new KaoQinUsers(user));
			}
			// When the fragment is hidden or detached only the set changes; onHiddenChanged or
			// onActivityPrepared shows the new state later.
			if (sKaoQin != null && sKaoQin.isAdded() && sKaoQin.isVisible()) {
				sKaoQin.mAdapter.addAll(sUsers);
				sKaoQin.setTip(ResUtils.getString(R.string.class_number)+ allCount() + ResUtils.getString(com.valdavio.littleant.teacher.R.string.people));
			}
		}
	}

	public static void add(XunshiUsers user) {
		sUsers.add(new KaoQinUsers(user));
		if (sKaoQin != null && sKaoQin.isAdded() && sKaoQin.isVisible()) {
			sKaoQin.mAdapter.addAll(sUsers);
			sKaoQin.setTip(ResUtils.getString(R.string.class_number)+ allCount() + ResUtils.getString(com.valdavio.littleant.teacher.R.string.people));
		}
	}

	/**
	 * The lookup is by uid; an unknown uid leaves the set unchanged, but the visible title is
	 * still refreshed.
	 */
	public static void remove(long uid) {
		KaoQinUsers item = getUser(uid);
		if (item != null) {
			sUsers.remove(item);
		}
		if (sKaoQin != null && sKaoQin.isAdded() && sKaoQin.isVisible()) {
			sKaoQin.mAdapter.remove(item);
			sKaoQin.mAdapter.notifyDataSetChanged();
		}
		if (allCount() >= 0 && sKaoQin != null && sKaoQin.isAdded()
				&& sKaoQin.isVisible()) {
			sKaoQin.setTip(ResUtils.getString(R.string.class_number)+ allCount() + ResUtils.getString(com.valdavio.littleant.teacher.R.string.people));
		}

	}

	/**
	 * Holds the set's own monitor while clearing and updating the adapter, so getUser cannot
	 * iterate halfway through.
	 */
	public static void clear() {
		synchronized (sUsers) 
		{
			sUsers.clear();
			if (sKaoQin != null && sKaoQin.isAdded() && sKaoQin.isVisible()) {
				sKaoQin.mAdapter.clear();
				sKaoQin.setTip(ResUtils.getString(R.string.class_number)+allCount() + ResUtils.getString(com.valdavio.littleant.teacher.R.string.people));
			}
		}
	}

	private void setTip(String tip) {
		mTitleView.setText(tip);
	}

	/**
	 * Linear scan of the set, returning the first entry whose uid matches or null when none does.
	 */
	private static KaoQinUsers getUser(long uid) {
		synchronized (sUsers) {
			for (KaoQinUsers user : sUsers) {
				if (user.getUserId()==(uid)) {
					return user;
				}
			}
			return null;
		}
	}

	// 适配器

	private class KaoQinAdapter extends EXBaseAdapter<KaoQinUsers> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.ex_kaoqin_list_item_layout, parent,false);
				ViewHolder holder = new ViewHolder();
				// ViewUtils fills the holder's @ViewInject fields from the inflated row.
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			}
			final KaoQinUsers  kaoqinUser = getItem(position);
			final ViewHolder holder = (ViewHolder) convertView.getTag();

			// 点击时弹出上下文菜单
			holder.llBackground.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					holder.llBackground.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
						@Override
						public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
						{
							MenuInflater menuInflater = new MenuInflater(v.getContext());
							menuInflater.inflate(com.valdavio.littleant.teacher.R.menu.menu_video_class, menu);
							Intent intent = new Intent();

							intent.putExtra("user", kaoqinUser);
							for (int i = 0; i < menu.size(); i++) {
								menu.getItem(i).setIntent(intent);
							}
						}
					});
					// The context menu is shown only while the row is attached to a parent.
					if (holder.llBackground != null&& holder.llBackground.getParent() != null) {
						holder.llBackground.showContextMenu();
					}
				}
			});

			// The background follows the row's place in the list: with one row it is fully
			// rounded; otherwise the first row gets the top shape, the last the bottom one and the
			// rest the middle one. With 3 rows: 0 top, 1 middle, 2 bottom.
			if (position == 0) {
				if(this.getCount() == 1)
				{
					holder.llBackground.setBackgroundResource(R.drawable.kaoqin_item_bg_quanjiao);
				}
				else
				{
					holder.llBackground.setBackgroundResource(R.drawable.kaoqin_item_bg_up);
				}

			} else if (position != 0 && position != this.getCount() - 1) {
				holder.llBackground.setBackgroundResource(R.drawable.kaoqin_item_bg_middle);
			} else if (position == this.getCount() - 1) {
				holder.llBackground.setBackgroundResource(R.drawable.kaoqin_item_bg_bottom);
			}

			if(kaoqinUser.isJinYan())
			{
				holder.jinYanImage.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.jinYanImage.setVisibility(View.GONE);
			}

			holder.title.setText(kaoqinUser.getUser().getUserName());
			App.getInstance(getActivity()).getBitmapUtils().display(holder.avatar, kaoqinUser.getUser().getAvatar());

			return convertView;
		}

		public void notifyDataSetChanged() {
			// Sorting the backing list before every redraw keeps offline users ahead of online
			// ones.
			Collections.sort(this.getDatas());
			super.notifyDataSetChanged();
		}

		private class ViewHolder {

			@ViewInject(com.valdavio.littleant.teacher.R.id.do_homework)
			private  LinearLayout llBackground;

			@ViewInject(com.valdavio.littleant.teacher.R.id.avatar)
			private ImageView avatar;
			@ViewInject(com.valdavio.littleant.teacher.R.id.jinYanImage)
			private ImageView jinYanImage;
			@ViewInject(org.webrtc.R.id.title)
			private TextView title;
			@ViewInject(com.valdavio.littleant.teacher.R.id.state)
			private TextView state;
		}
	}

	// 上下文菜单项选择
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item's Intent holds the user stored when the menu was built; only menu_tiren is
		// handled, and false is returned for any other item or a missing user.
		Intent intent = item.getIntent();
		if (intent != null) {
			KaoQinUsers kuser = (KaoQinUsers) intent.getSerializableExtra("user");
			if (kuser != null) {

				if (item.getItemId() == R.id.menu_tiren) {
					// The user is removed from the local set and list before the "pushKickOff"
					// command with that uid goes out.
					VideoClassKaoQinFragment.remove(kuser.getUserId());
					JsonProtocol pro = new JsonProtocol("pushKickOff");
					pro.put("uid",kuser.getUserId());
					ClazzConnection.getInstance(getActivity()).send(pro);
					return true;

				}

			}
		}

		return false;
	}

	@Override
	public void onMessage(JsonProtocol protocol) 
	{
		// The loading dialog and success toast come before parsing, so they appear even when the
		// payload has no userPunish.
		if (protocol.getCommand().equals("punish_user")) {
			dismissLoadingDialog();
			ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.gag_success));

			UserPunish userPunish = protocol.getObject("userPunish",UserPunish.class);
			
			if(userPunish != null)
			{
				// Rows are matched by uid against the adapter's current data; each match sets the
				// flag and triggers a redraw.
				for (int i = 0 ; i < mAdapter.getDatas().size() ; i++) {
					if (userPunish.getUser().getColUid() == mAdapter.getItem(i).getUserId()){
						mAdapter.getItem(i).setIsJinYan(true);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Warnings, errors, closing and connecting of the socket need no handling on this screen.
	 */
	@Override
	public void onWarn(String warn) 
	{
	}

	@Override
	public void onError(String error) 
	{
	}

	@Override
	public void onClose() 
	{
	}

	@Override
	public void onConnect(boolean isReconnect) 
	{
	}

	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {
		// The adapter is created and filled from the set here, so users added before this point
		// still appear; the socket listener is registered last.
		mAdapter = new KaoQinAdapter();
		mListView.setAdapter(mAdapter);
		mAdapter.addAll(sUsers);
		sKaoQin.setTip(ResUtils.getString(R.string.class_number)+allCount() + ResUtils.getString(com.valdavio.littleant.teacher.R.string.people));
		ClazzConnection.getInstance(getActivity()).addWSListener(this);
	}

}
