/*
 * Shows every student of the class whose id is in ClassTabHostFragment.mVid in a grid with check
 * boxes, sorted by sort letters. A side letter bar jumps to the first student under the touched
 * letter. initData requests the students and the response callback adds them to mAdapter. Tapping
 * a cell toggles that user in checkLists, and getView reads checkLists to set each check box.
 * Callers read the picks through getCheckLists and reset them with clearData.
 */
package com.valdavio.littleant;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.contacts.SideBar;
import com.valdavio.littleant.modle.Contact;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.EXToastUtils;
import com.valdavio.littleant.widget.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DetailUserAssessGridFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private DetailUserAssessGridAdapter mAdapter;
	protected GridView mGridView;
	private TextView mDialog;

	private SideBar mSideBar;

	private boolean isUniClass;

	/**
	 * Users currently ticked; membership is tested with contains and remove, so which users count
	 * as the same depends on Users.equals.
	 */
	private List<Users> checkLists = new ArrayList<Users>();

	public List<Users> getCheckLists() {
		return checkLists;
	}

	@Override
	public void onActivityPrepared(Bundle savedInstanceState) {
		initData();
		mSideBar.setOnTouchingLetterChangedListener(new OnLetterChangedListener());
		mAdapter = new DetailUserAssessGridAdapter();
		mGridView.setAdapter(mAdapter);

	}
	public void initData() {
			// On success the students are merged into the adapter; on failure loading is dismissed
			// and the error message is shown as a toast.
			WebService.getInsance(getActivity()).getUnionClassesStudents(
					new ObjectRequest<Users, QXResponse<List<Users>>>() {
						@Override
						public void onRequestStart() {
							super.onRequestStart();

							showLoadingDialog();
						}

						@Override
						public void onResponse(QXResponse<List<Users>> response) {
							super.onResponse(response);
							dismissLoadingDialog();
							List<Users> result = response.getResult();
							if (result != null) {
								// Appends rather than replaces, so calling initData again adds the
								// same students a second time.
								mAdapter.add(result);
								Log.d("kk", "----" + result.size());
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							super.onErrorResponse(error);
							dismissLoadingDialog();
							EXToastUtils.getInstance(getActivity()).show(
									error.getMessage());
							Log.d("kk", "error:" + error.getMessage());
						}
					}, ClassTabHostFragment.mVid + "", "-1");

	}
	@Override
	protected boolean hasActionBar() {
		return false;
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater,
									ViewGroup container) {
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(
				container.getContext()).inflate(
				com.valdavio.littleant.teacher.R.layout.detail_user_grid_layout, container, false);
		mGridView = (GridView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.grid_view);
		mSideBar = (SideBar)rootView.findViewById(com.valdavio.littleant.teacher.R.id.sidrbar);
		mDialog = (TextView)rootView.findViewById(touchvg.core.R.id.dialog);
		mSideBar.setTextView(mDialog);
		mGridView.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	public class DetailUserAssessGridAdapter extends BaseAdapter {

		private class ViewHolder {
			private CircleImageView avatar_image;
			private TextView avatar_name;
			private CheckBox cb_check;
		}

		/**
		 * Re-sorted by pinyinComparator after every add and clearAdd, so users sharing a first
		 * letter sit together and getPositionForSection finds the start of that group.
		 */
		private List<Users> mDatas = new ArrayList<Users>();

		/**
		 * A Handler built with no arguments is bound to the creating thread's Looper, so each
		 * posted notifyDataSetChanged runs on that thread after the list has changed.
		 */
		private Handler mHandler = new Handler();
		private PinyinComparator pinyinComparator;

		public DetailUserAssessGridAdapter() {
			super();
			pinyinComparator = new PinyinComparator();
		}

		public void add(final Users data) {
			mDatas.add(data);
			Collections.sort(mDatas, pinyinComparator);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
		
		public List<Users> getDatas(){
			return mDatas;
			
		}

		/**
		 * Re-sorts the whole data set after merging; Collections.sort is stable, so users with
		 * equal sort letters keep their arrival order.
		 */
		public void add(final List<Users> datas) {
			mDatas.addAll(datas);
			Collections.sort(mDatas, pinyinComparator);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}

		public void clear() {
			mDatas.clear();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}

		/**
		 * Replaces the contents and re-sorts in one call, followed by a single posted refresh.
		 */
		public void clearAdd(List<Users> datas) {
			mDatas.clear();
			mDatas.addAll(datas);
			Collections.sort(mDatas, pinyinComparator);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}

		/**
		 * 根据分类首字母的Char ascii值获取其第一次出现的位置，没有则返回-1
		 */
		public int getPositionForSection(int section) {
			// Linear scan of the upper-cased first sort letter against the section code; for
			// section 'A' (65), the first user whose sort letters start with 'a' or 'A' gives its
			// index. An empty sort-letter string would throw at charAt(0).
			for (int i = 0; i < getCount(); i++) {
				String sortStr = mDatas.get(i).getSortLetters();
				char firstChar = sortStr.toUpperCase(Locale.CHINESE).charAt(0);
				if (firstChar == section) {
					return i;
				}
			}

			return -1;
		}

		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public Users getItem(int position) {
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are inflated once and then reused; the holder caches the three child views,
			// and the check box is made visible on each newly inflated view.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.detail_user_item_layout, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.avatar_name = (TextView) convertView
						.findViewById(com.valdavio.littleant.teacher.R.id.avatar_name);
				holder.avatar_image = (CircleImageView) convertView
						.findViewById(com.valdavio.littleant.teacher.R.id.avatar_image);
				holder.cb_check = (CheckBox) convertView
						.findViewById(com.valdavio.littleant.teacher.R.id.cb_check);
				holder.cb_check.setVisibility(View.VISIBLE);

				convertView.setTag(holder);

			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			Users user = getItem(position);
			// Check state is set from checkLists on every bind, so a recycled view does not keep
			// the tick of the user it showed before.
			holder.cb_check.setChecked(checkLists.contains(user));
			App.getInstance(getActivity()).getBitmapUtils()
					.display(holder.avatar_image, user.getAvatar());
			holder.avatar_name.setText(user.getName());
			return convertView;
		}

		private class PinyinComparator implements
				Comparator<Contact> {

			@Override
			public int compare(Contact o1, Contact o2) {
				// '@' sorts before everything and '#' after everything, the rest by
				// String.compareTo: "A" vs "#" returns -1 in the second branch because o2 is "#",
				// and "#" vs "B" returns 1 in the third.
				if (o1.getSortLetters().equals(o2.getSortLetters())) {
					return 0;
				} else if (o1.getSortLetters().equals("@") || o2.getSortLetters().equals("#")) {
					return -1;
				} else if (o1.getSortLetters().equals("#") || o2.getSortLetters().equals("@")) {
					return 1;
				} else {
					return o1.getSortLetters().compareTo(o2.getSortLetters());
				}
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Toggles the user and redraws so that getView updates the check box.
		Users user = mAdapter.getItem(position);
		if (checkLists.contains(user)) {
			checkLists.remove(user);
		} else {
			checkLists.add(user);
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 清空数据
	 */
	public void clearData() {
		/**
		 * 重置为空 把光标置空
		 */
		checkLists.removeAll(checkLists);

		mAdapter.notifyDataSetChanged();
	}
	/**
	 * 字母改变的监听事件
	 */
	private final class OnLetterChangedListener implements SideBar.OnTouchingLetterChangedListener{
		@Override
		public void onTouchingLetterChanged(String s) {
			// The letter's first char is the section code; -1 means no student has that letter,
			// and the grid stays where it is.
			int position = mAdapter.getPositionForSection(s.charAt(0));
			if(position != -1){
				mGridView.setSelection(position);
			}
		}
	}
}
