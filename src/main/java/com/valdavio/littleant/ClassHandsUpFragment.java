/*
 * Keeps a static, insertion-ordered set of users who raised hands, shared across instances, and
 * shows it in a list. Static add methods can be called from anywhere: they update the set and then
 * refresh the most recently constructed instance, but only while it is added and visible. Each
 * refresh clears the adapter, refills it from the set and sets the count tip. Hiding the fragment
 * or tapping clear empties the set and updates the parent's "hands_up" tab title. Tapping clear
 * also sends "clearHandsUp" over ClazzConnection, and onDestroy empties the set and drops the
 * static instance.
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
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class ClassHandsUpFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Captured in onCreateContentView so the static add methods can format the tip without an
	 * instance's activity.
	 */
	private static Context sContext;
	/**
	 * Points to the latest constructed instance; the static add methods refresh only this one.
	 */
	private static ClassHandsUpFragment sKaoQin;
	private ListView mListView;
	private HandsUpAdapter mAdapter;
	private TextView mTitleView;
	private View mClear;
	private static Object lock = new Object();
	/**
	 * A LinkedHashSet keeps arrival order and drops users already present by equals/hashCode. Only
	 * these five mutators take the lock; size and iteration do not.
	 */
	private static LinkedHashSet<Users> sUsers = new LinkedHashSet<Users>() {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean add(Users object) {
			synchronized (lock) {
				return super.add(object);
			}
		}

		@Override
		public boolean addAll(Collection<? extends Users> collection) {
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
	private LinearLayout mLlClean;

	public ClassHandsUpFragment() {
		sKaoQin = this;
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		this.sContext = inflater.getContext();
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.handsup_layout,
				container, false);
		mListView = (ListView) v.findViewById(R.id.list);
		mTitleView = (TextView) v.findViewById(R.id.title);
		mClear = v.findViewById(R.id.clear);
		mLlClean = (LinearLayout) v.findViewById(R.id.ll_clean_benci);
		mClear.setOnClickListener(this);
		mLlClean.setOnClickListener(this);
		return v;
	}

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	public static int getInStudentsCount() {
		// Reads the shared set, so the count is the same from every instance.
		return sUsers.size();
	}

	private class HandsUpAdapter extends EXBaseAdapter<Users> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated and injected once, and recycled rows reuse the holder kept in the
			// tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.homowork_tongji_list_item_layout, parent,
						false);
				ViewHolder holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				holder.date.setVisibility(View.GONE);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// Picks the row background by position. With three rows: 0 gets _up, 1 gets _middle
			// and 2 gets _bottom; a single row gets _quanjiao.
			if (position == 0) {
				if (getCount() == 1) {
					holder.content
							.setBackgroundResource(R.drawable.kaoqin_item_bg_quanjiao);
				} else
					holder.content
							.setBackgroundResource(R.drawable.kaoqin_item_bg_up);
			} else if (position == 0 || position == getCount() - 1) {
				if (position == getCount() - 1)
					holder.content
							.setBackgroundResource(R.drawable.kaoqin_item_bg_bottom);
			} else {
				holder.content
						.setBackgroundResource(R.drawable.kaoqin_item_bg_middle);
			}
			Users users = getItem(position);
			// The arrow and date are hidden, and every user shows the default header image.
			holder.arrow.setVisibility(View.GONE);
			holder.title.setText(users.getUserName());
			holder.image.setImageResource(R.drawable.header_default);
			return convertView;
		}

		private class ViewHolder {
			@ViewInject(R.id.ll_content)
			LinearLayout content;
			@ViewInject(R.id.image)
			ImageView image;
			@ViewInject(R.id.date)
			TextView date;
			@ViewInject(R.id.title)
			TextView title;
			@ViewInject(R.id.arrow)
			ImageView arrow;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Empties the shared set, so a later instance starts with no users.
		sUsers.clear();
		sKaoQin = null;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (mAdapter != null) {
			// On showing, the list is rebuilt from the set; on hiding, the set is emptied, so the
			// count resets each time the fragment is hidden.
			if (!hidden) {
				mAdapter.clear();
				mAdapter.addAll(sUsers);
				setTip(getActivity().getString(R.string.handsup_count)
						+ sUsers.size());
			} else {
				sUsers.clear();
				mAdapter.clear();
				setTip(getActivity().getString(R.string.handsup_count)
						+ sUsers.size());

				// After the clear the count is 0, so the tab reads the hands_up string followed by
				// "(0)".
				if (getParentFragment() != null
						&& getParentFragment() instanceof ClassTabHostFragmentImpl) {
					((ClassTabHostFragmentImpl) getParentFragment())
							.setTabTitle(
									"hands_up",
									getString(R.string.hands_up)
											+ "("
											+ this.getInStudentsCount()
											+ ")");
				}
			}
		}
	}

	public static void add(List<Users> users) {
		sUsers.addAll(users);
		// Guards against an instance not yet added or not visible; the set is still updated, and
		// onActivityPrepared or onHiddenChanged picks it up later.
		if (sKaoQin != null && sKaoQin.isAdded() && sKaoQin.isVisible()) {
			sKaoQin.mAdapter.clear();
			sKaoQin.mAdapter.addAll(sUsers);
			sKaoQin.setTip(sContext
					.getString(R.string.handsup_count)
					+ sUsers.size());
		}
	}

	public static void add(Users users) {
		sUsers.add(users);
		if (sKaoQin != null && sKaoQin.isAdded() && sKaoQin.isVisible()) {
			sKaoQin.mAdapter.clear();
			sKaoQin.mAdapter.addAll(sUsers);
			sKaoQin.setTip(sContext
					.getString(R.string.handsup_count)
					+ sUsers.size());
		}
	}

	private void setTip(String tip) {
		mTitleView.setText(tip);
	}

	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {
		// The adapter is created here, after the views exist, and filled with whatever the static
		// methods collected so far.
		mAdapter = new HandsUpAdapter();
		mListView.setAdapter(mAdapter);
		mAdapter.addAll(sUsers);
		setTip(getActivity().getString(R.string.handsup_count)
				+ sUsers.size());
	}

	@Override
	public void onClick(View view) {
		// The clear view and the ll_clean_benci row both trigger the same reset.
		if (view == mClear || view == mLlClean) {
			sUsers.clear();
			mAdapter.clear();
			setTip(getString(R.string.handsup_count) + sUsers.size());
			if (getParentFragment() != null
					&& getParentFragment() instanceof ClassTabHostFragmentImpl) {
				((ClassTabHostFragmentImpl) getParentFragment())
						.setTabTitle(
								"hands_up",
								getString(R.string.hands_up) + "("
										+ this.getInStudentsCount() + ")");
			}

			JsonProtocol protocal = new JsonProtocol("clearHandsUp");
			// Tells the connection's other side that the hands-up list was cleared.
			ClazzConnection.getInstance(getActivity()).send(protocal);
		}
	}
}
