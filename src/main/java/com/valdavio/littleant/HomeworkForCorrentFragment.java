/*
 * Lists a teacher's homework courses, and a tap fetches that homework's students, then opens a
 * pager with one correction page per student. The fragment's state, STATE_UNCORRECT by default or
 * STATE_CORRECT, goes both to the student request and to the pager. If no students come back, a
 * toast picked from the state and submit_user_count explains why. The inner pager gathers every
 * page's correction results and sends them in one batch request, closing itself when the server
 * returns true.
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

import com.android.volley.VolleyError;
import com.valdavio.littleant.modle.Course;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.HomeWorkTongJiListAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class HomeworkForCorrentFragment extends RequestFragment<Course> implements AdapterView.OnItemClickListener {

	/**
	 * State codes; they are sent as text, so "0" or "1".
	 */
	public static final int STATE_UNCORRECT = 0;
	public static final int STATE_CORRECT = 1;

	private int mState;

	public HomeworkForCorrentFragment(int type) {
		mState = type;

	}

	public HomeworkForCorrentFragment() {
		mState = STATE_UNCORRECT;
	}

	private ExSwipeRefreshLayout mPullToRefreshView;
	private ListView mListView;
	private View mRootView;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Final because the anonymous callback below reads it when it opens the pager.
		final Course course = mAdapter.getItem(position);
		String ident = App.getInstance(getActivity()).getIdent();
		String clazzId = course.getColClazzId() + "";
		String courseId = course.getColCid() + "";
		String useDate = course.getUseDate() + "";
		// The loading indicator is shown on request start and dismissed on both error and
		// response.
		WebService.getInsance(getActivity()).getHomeworkUsers(new ObjectRequest<Users, QXResponse<List<Users>>>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissLoading();
			}

			@Override
			public void onRequestStart() {
				showLoading();
			}

			@Override
			public void onResponse(QXResponse<List<Users>> response) {
				dismissLoading();
				// A non-empty user list opens the pager with those users, this course and the
				// current state.
				if (response.getResult() != null && response.getResult().size() > 0) {
					startFragment(new HomeworkUsersPagersFragment(response.getResult(), course, mState));
				} else {
					// With no users, the toast depends on state and count. For uncorrected with
					// count 3 it says all homework is corrected. For corrected with count 3 it
					// says to do the homework first. With count 0 either state says no one has
					// submitted.
					int submit_user_count = response.getObject("submit_user_count", Integer.class);
					if (mState == STATE_UNCORRECT) {
						if (submit_user_count > 0) {
							ToastUtils.getInstance(getActivity())
									.show(ResUtils.getString(R.string.all_the_homework_has_been_corrected));
						} else {
							ToastUtils.getInstance(getActivity())
									.show(ResUtils.getString(R.string.no_one_has_submitted_the_job_yet));
						}
					} else if (mState == STATE_CORRECT) {
						if (submit_user_count > 0) {
							ToastUtils.getInstance(getActivity())
									.show(ResUtils.getString(R.string.go_ahead_and_do_your_homework_first));
						} else {
							ToastUtils.getInstance(getActivity())
									.show(ResUtils.getString(R.string.no_one_has_submitted_the_job_yet));
						}
					}

				}
			}
		}, ident, courseId, clazzId, useDate, mState + "");
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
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
		// Uses the logged-in user's id at request time and the same service call as the
		// done-homework list.
		WebService.getInsance(getActivity()).getDoneHomeworkList(request,
				"" + App.getInstance(getActivity()).getLoginUsers().getColUid(), pagination);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(com.valdavio.littleant.teacher.R.string.select_homework);
	}

	private HomeWorkTongJiListAdapter mAdapter;

	@SuppressLint("NewApi")
	@Override
	public void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		// First preparation creates the adapter and loads page one; later ones only refresh the
		// adapter.
		if (mAdapter == null) {
			mPullToRefreshView.setCanRefresh(true);
			mAdapter = new HomeWorkTongJiListAdapter();
			mListView.setAdapter(mAdapter);
			requestFirstData();
		} else {
			mAdapter.notifyDataSetChanged();
		}

	}

	protected boolean inClass() {
		return false;
	}

	@Override
	protected boolean hasActionBar() {
		return true;
	}

	@SuppressLint("ValidFragment")
	private class HomeworkUsersPagersFragment extends PagerFragment implements View.OnClickListener {
		private List<Users> mUsers;

		private List<SubjectCorrectPagerFragmentForUser> mFragments;
		private Course mCourse;
		private int mState;

		public HomeworkUsersPagersFragment(List<Users> users, Course course, int state) {
			mUsers = users;
			mCourse = course;
			mState = state;
		}

		@Override
		public void onPagerPrepared(Bundle savedInstanceState) {
			// The page list is rebuilt on each preparation, one page per user in the order of
			// mUsers.
			mFragments = new ArrayList<SubjectCorrectPagerFragmentForUser>();
			for (Users user : mUsers) {
				mFragments.add(new SubjectCorrectPagerFragmentForUser(user, mCourse, mState));
			}
			addFragment(mFragments);
			// The right-hand text ends correction; onClick routes a tap on it to batchCorrect.
			setRightText(ResUtils.getString(R.string.end_correction));
			getRightText().setOnClickListener(this);

		}

		@Override
		protected void onPageSelected(int position) {
			// Forwards the selection to the page now shown, always passing 0; skipped while the
			// page list is not yet built.
			if (mFragments != null && mFragments.size() > 0) {
				mFragments.get(position).onPageSelected(0);
			}
		}

		@Override
		protected boolean hasActionBar() {
			return true;
		}

		@Override
		public void onClick(View v) {
			if (v == getRightText()) {
				batchCorrect();
			}
		}

		@Override
		public String getTitle(Context context) {
			return ResUtils.getString(com.valdavio.littleant.teacher.R.string.correcting_homework);
		}

		// Sends the correction results of all pages as one comma-separated list
		private void batchCorrect() {
			if (mFragments != null && mFragments.size() > 0) {
				List<String> results = new ArrayList<String>();
				for (SubjectCorrectPagerFragmentForUser fg : mFragments) {
					if (fg != null) {
						// Null pages, null result lists and null entries are skipped, so only real
						// strings are sent.
						List<String> rs = fg.getCorrectResultList();
						if (rs != null && rs.size() > 0) {
							for (String s : rs) {
								if (s != null) {
									results.add(s);
								}
							}
						}
					}
				}
				if (results != null && results.size() > 0) {
					// Joins the results, for example a and b give "a,b," and the trailing comma is
					// then cut to "a,b". Nothing is sent when no results were collected.
					String s = "";
					for (String rs : results) {
						s += rs + ",";
					}
					if (s.endsWith(",")) {
						s = s.substring(0, s.lastIndexOf(","));
					}

					WebService.getInsance(getActivity())
							.batchCorretHomework(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
								@Override
								public void onRequestStart() {
									showLoadingDialog(false);
								}

								@Override
								public void onErrorResponse(VolleyError error) {
									dismissLoadingDialog();
								}

								@Override
								public void onResponse(QXResponse<Boolean> response) {
									dismissLoadingDialog();
									// Only a true result shows the completion toast and closes the
									// pager; false leaves it open.
									if (response.getResult()) {
										ToastUtils.getInstance(getActivity())
												.show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.correct_completion));
										finish();
									}
								}
							}, s);
				}
			}
		}

	}

}
