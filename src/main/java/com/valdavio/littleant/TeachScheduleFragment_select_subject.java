/*
 * Lists the login user's teaching schedules as "id#title" strings and lets the user pick subjects
 * from them, gathering the picks in mSubjects. Tapping a row opens
 * TeachScheduleSubjectsListFragment for that schedule as an anonymous subclass that reads and
 * writes this fragment's mSubjects. setChecked preloads the current picks as checked, sureButton
 * drops from mSubjects entries whose ids appear in the child's list, and finishForResult adds the
 * child's returned subjects without duplicates. The title shows the running count. The OK button
 * returns mSubjects under the key "subjects".
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.modle.PushSubject;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class TeachScheduleFragment_select_subject extends RequestFragment<String> implements AdapterView.OnItemClickListener {

	private ExSwipeRefreshLayout mPullToRefreshView;
	private ListView mListView;
	private TeachScheduleAdapter mAdapter;
	/**
	 * Picks accumulated across every schedule opened; duplicates are kept out by the contains
	 * check in the child's finishForResult, which relies on PushSubject's equals.
	 */
	protected ArrayList<PushSubject> mSubjects = new ArrayList<PushSubject>();

	@Override
	protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
		return mPullToRefreshView;
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.ex_homowork_layout, container, false);
		mPullToRefreshView = (ExSwipeRefreshLayout) rootView.findViewById(R.id.pull_to_refresh);
		mListView = (ListView) rootView.findViewById(R.id.list_view);
		mListView.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	protected AbsListView onCreateAbsListView() {
		return mListView;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.select_subjects_from_teachschedule);
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		setRightText(getActivity().getString(R.string.button_ok));
		// OK returns the whole accumulated selection, which may be empty.
		getRightText().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("subjects", mSubjects);
				finishForResult(bundle);
			}
		});

		mPullToRefreshView.setCanRefresh(true);
		mAdapter = new TeachScheduleAdapter();
		mListView.setAdapter(mAdapter);

		requestFirstData();
	}

	@Override
	protected void requestData(ObjectRequest<String, QXResponse<List<String>>> request, Pagination pagination) {
		// Only the login user's uid is sent; the pagination argument is not used here.
		WebService.getInsance(getActivity()).getTeachScheduleByIdent(request, "" + App.getInstance(getActivity()).getLoginUsers().getColUid());
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// The schedule id is the text before the first '#': "12#Math" gives 12. A non-numeric
		// prefix makes Long.valueOf throw NumberFormatException.
		String scheduleId = mAdapter.getItem(position).split("#")[0];
		startFragment(new TeachScheduleSubjectsListFragment(Long.valueOf(scheduleId), App.getInstance(getActivity()).getLoginUsers().getColUid()) {

			// Copy of the list passed to setChecked, kept for sureButton's id comparison.
			private List<PushSubject> data = new ArrayList<PushSubject>();

			@Override
			public void setChecked(List<PushSubject> data) {
				// Every subject already in mSubjects is marked checked in the child's own map,
				// keyed by getId; the title is set inside the loop, so it changes only when
				// mSubjects is non-empty.
				this.data.clear();
				this.data.addAll(data);
				for (int i = 0; i < TeachScheduleFragment_select_subject.this.mSubjects.size(); i++) {
					mChechedSubjects.put(TeachScheduleFragment_select_subject.this.mSubjects.get(i).getId(), TeachScheduleFragment_select_subject.this.mSubjects.get(i));
					setTitle("已选择(" + TeachScheduleFragment_select_subject.this.mSubjects.size() + ")");
				}
			}

			@Override
			public void finish() {
				super.finish();
				TeachScheduleFragment_select_subject.this.setTitle(getString(R.string.selected_subjects) + "(" + TeachScheduleFragment_select_subject.this.mSubjects.size() + ")");
			}

			@Override
			protected void sureButton() {
				//主页面的已经选中的
				//每个班级列表选中的
				ArrayList<PushSubject> removeData = new ArrayList<PushSubject>();
				// Matches are collected into removeData first and removed afterwards, so mSubjects
				// is not modified while it is being looped over.
				for (int i = 0; i < TeachScheduleFragment_select_subject.this.mSubjects.size(); i++) {
					for (int j = 0; j < data.size(); j++) {
						if (data.get(j).getId() == TeachScheduleFragment_select_subject.this.mSubjects.get(i).getId()) {
							removeData.add(TeachScheduleFragment_select_subject.this.mSubjects.get(i));
						}
					}
				}
				Log.d("xgw2", "-----" + removeData.size());
				for (int i = 0; i < removeData.size(); i++) {
					TeachScheduleFragment_select_subject.this.mSubjects.remove(removeData.get(i));
				}
			}

			@Override
			protected void finishForResult(Bundle bundle) {
				super.finishForResult(bundle);
				ArrayList<PushSubject> subjects = (ArrayList<PushSubject>) bundle.getSerializable("subjects");
				// A missing "subjects" entry leaves mSubjects unchanged, but the title is still
				// refreshed with the count.
				if (subjects != null) {
					for (int i = 0; i < subjects.size(); i++) {
						if (!TeachScheduleFragment_select_subject.this.mSubjects.contains(subjects.get(i))) {
							TeachScheduleFragment_select_subject.this.mSubjects.add(subjects.get(i));
						}
					}
				}
				TeachScheduleFragment_select_subject.this.setTitle(getString(R.string.selected_subjects) + "(" + TeachScheduleFragment_select_subject.this.mSubjects.size() + ")");
			}
		});
	}

	@Override
	protected boolean hasFooterView() {
		return false;
	}

	@Override
	protected boolean hasActionBar() {
		return true;
	}

	private class TeachScheduleAdapter extends EXBaseAdapter<String> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.homowork_tongji_list_item_layout, parent, false);
				// ViewUtils.inject fills the @ViewInject fields from the inflated row; the date
				// view is hidden once, at inflation.
				ViewUtils.inject(holder, convertView);
				holder.date.setVisibility(View.GONE);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			String clazz = getItem(position);
			// A string with no '#' leaves the title text as it was, which on a recycled row is the
			// previous item's title.
			if (clazz.split("#").length > 1) {
				holder.title.setText(clazz.split("#")[1]);
			}
			holder.image.setImageResource(R.drawable.icon_class);

			return convertView;
		}

		private class ViewHolder {

			@ViewInject(R.id.date)
			private TextView date;

			@ViewInject(R.id.image)
			private ImageView image;

			@ViewInject(R.id.title)
			private TextView title;
		}
	}

}
