/*
 * A list screen that pages one user's virtual-class records of one type from the web service into
 * a pull-to-refresh list, and opens a detail screen when a row is tapped. onCreateContentView
 * inflates the layout and keeps the refresh view and list. The overrides hand those views to the
 * RequestFragment superclass and supply the request call that fills each page. onActivityPrepared
 * uses the views kept by onCreateContentView, so it relies on that method having run first; on its
 * first call it creates the adapter and requests the first page.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.fragment.myspase.HandOutDetailFragment;
import com.valdavio.littleant.modle.VirtualClass;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.ClasshuiguListAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

import java.util.List;

/**
 * 作业
 *
 */
@SuppressLint("ValidFragment")
public class VirtureClassListFragment extends RequestFragment<VirtualClass> implements AdapterView.OnItemClickListener {

	private ExSwipeRefreshLayout mPullToRefreshView;
	private ListView mListView;
	protected ClasshuiguListAdapter mTeacherListAdapter;

	/**
	 * Decides what a tap opens (1 gives a web result page, any other value gives a handout detail)
	 * and is also sent as the type parameter of every list request.
	 */
	private int mType;
	/**
	 * The user whose list is fetched; it is sent to the service as a decimal string.
	 */
	private long mRequestUserId;

	public VirtureClassListFragment(int mType, long mRequestUserId) {
		super();
		this.mType = mType;
		this.mRequestUserId = mRequestUserId;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		VirtualClass clazz = mTeacherListAdapter.getItem(position);
		BaseFragment fragment;
		// For type 1 the URL is built from the row's teacher uid and vid; for example uid 7 and
		// vid 42 give ANT_SERVICE_ROOT + "/edu/subject_result_web?uid=7&vid=42".
		if (mType == 1) {
			String url = App.ANT_SERVICE_ROOT + "/edu/subject_result_web?uid=" + clazz.getColTeacherUid() + "&vid=" + clazz.getColVid();
			fragment = new WebViewFragment(url) {
				// The web page shows its own action bar only outside class mode, which matches the
				// placement chosen below.
				@Override
				protected boolean hasActionBar() {
					return !App.getInstance(getActivity()).isInclass();
				}
			};
		} else {
			fragment = HandOutDetailFragment.newInstance("" + clazz.getColVid(), false);
		}
		// In class mode the detail is added into the current content area; otherwise it is started
		// as a separate fragment.
		if (App.getInstance(getActivity()).isInclass()) {
			addContentFragment(fragment, true);
		} else {
			startFragment(fragment);
		}
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		// The layout, ids and string below all come from the teacher module's R class.
		View rootView = LayoutInflater.from(container.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.ex_homowork_layout, container, false);
		mPullToRefreshView = (ExSwipeRefreshLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
		mListView = (ListView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
		mListView.setOnItemClickListener(this);
		return rootView;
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
	protected void requestData(ObjectRequest<VirtualClass, QXResponse<List<VirtualClass>>> request, Pagination pagination) {
		// Concatenating with "" turns the long id and the int type into strings for the service
		// call; paging state travels in pagination.
		WebService.getInsance(getActivity()).getVclassList(request, "" + mRequestUserId, "" + mType, pagination);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(com.valdavio.littleant.teacher.R.string.done_homewrok);
	}

	@Override
	@SuppressLint("NewApi")
	public void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		// On the first preparation the adapter is created, refresh is enabled and the first page
		// is requested; later calls reuse the existing adapter and only notify it.
		if (mTeacherListAdapter == null) {
			mPullToRefreshView.setCanRefresh(true);
			mTeacherListAdapter = new ClasshuiguListAdapter();
			mListView.setAdapter(mTeacherListAdapter);
			requestFirstData();
		} else {
			mTeacherListAdapter.notifyDataSetChanged();
		}
	}

}
