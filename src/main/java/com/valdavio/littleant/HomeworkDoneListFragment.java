/*
 * Shows a pull-to-refresh list of courses with done homework for one user id and opens a homework
 * statistics web page when a row is tapped. The RequestFragment base drives paging: it gets the
 * views from onCreatePullToRefreshView and onCreateAbsListView, and calls requestData with each
 * page. onCreateContentView must run first, because it fills the view fields that those hooks and
 * onActivityPrepared read. onActivityPrepared builds the adapter once and starts the first
 * request.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdavio.littleant.modle.Course;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.HomeWorkTongJiListAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

import java.util.List;

@SuppressLint("ValidFragment")
public class HomeworkDoneListFragment extends RequestFragment<Course> implements AdapterView.OnItemClickListener {

	/**
	 * User id sent with every page request; set only in a constructor.
	 */
	private long mRequestUserId;

	public HomeworkDoneListFragment(long uid) {
		mRequestUserId = uid;

	}

	public HomeworkDoneListFragment() {
		// Reads the logged-in user's id when the fragment is constructed, so App must already hold
		// logged-in users at that point.
		mRequestUserId = App.getInstance(App.getContext()).getLoginUsers().getColUid();
	}

	private ExSwipeRefreshLayout mPullToRefreshView;
	private ListView mListView;
	private View mRootView;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Course course = mAdapter.getItem(position);
		// Course fields are appended to the query string as they are; each tap builds a fresh URL
		// from that row's course.
		String url = App.ANT_SERVICE_ROOT + "/edu/homework_history_web?" + "uid=" + course.getColLeaderUid() + "&cid="
				+ course.getColCid() + "&clazzId=" + course.getColClazzId() + "&date=" + course.getUseDate();
		// Anonymous subclass fixes the page title and shows the action bar only when the app is
		// not in a class.
		WebViewFragment fragment = new WebViewFragment(url) {

			@Override
			public String getTitle(Context context) {
				return context.getString(R.string.homework_tongji);
			}

			@Override
			protected boolean hasActionBar() {
				return !App.getInstance(getActivity()).isInclass();
			}
		};
		// In a class but not a video class, the page goes in with addContentFragment(fragment,
		// true). In a video class, it goes in with addContentFragment(fragment). Outside a class,
		// startFragment pushes it.
		if (App.getInstance(getActivity()).isInclass() && !App.getInstance(getActivity()).isInVideoClass()) {
			addContentFragment(fragment, true);
		} else if (App.getInstance(getActivity()).isInclass() && App.getInstance(getActivity()).isInVideoClass()) {
			addContentFragment(fragment);
		} else {
			startFragment(fragment);
		}
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		// Uses the container's context, so the container must not be null; the found views are
		// kept in fields for the base-class hooks.
		mRootView = LayoutInflater.from(container.getContext())
				.inflate(com.valdavio.littleant.teacher.R.layout.ex_homowork_layout, container, false);
		mPullToRefreshView = (ExSwipeRefreshLayout) mRootView.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
		mListView = (ListView) mRootView.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
		mListView.setOnItemClickListener(this);
		return mRootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mRootView.requestLayout();
	}

	@Override
	protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
		return mPullToRefreshView;
	}

	@Override
	protected AbsListView onCreateAbsListView() {
		return mListView;
	}

	@Override
	protected void requestData(ObjectRequest<Course, QXResponse<List<Course>>> request, Pagination pagination) {
		// Concatenating with "" turns the id into a string, for example 42 becomes "42".
		WebService.getInsance(getActivity()).getDoneHomeworkList(request, "" + mRequestUserId, pagination);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(com.valdavio.littleant.teacher.R.string.done_homework);
	}

	private HomeWorkTongJiListAdapter mAdapter;

	@SuppressLint("NewApi")
	@Override
	public void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		// On the first preparation this enables refresh, attaches a new adapter and requests the
		// first page. Later calls only notify the existing adapter and send no request.
		if (mAdapter == null) {
			mPullToRefreshView.setCanRefresh(true);
			mAdapter = new HomeWorkTongJiListAdapter();
			mListView.setAdapter(mAdapter);
			requestFirstData();
		} else {
			mAdapter.notifyDataSetChanged();
		}

	}

}
