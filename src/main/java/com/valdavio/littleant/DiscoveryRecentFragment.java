/*
 * Shows a paged list of recent subjects for the logged-in identity, with mType sent as the list
 * type (the field's comment names 0 copy and 1 share). requestData is the hook that turns each
 * page request into a WebService call. onActivityPrepared sets the adapter and then asks for the
 * first page. Tapping another teacher's entry opens a copy screen for type 0. For type 1, an
 * "EADM" user gets that teacher's teach plans for the entry's creation time, and other users get a
 * teach-plan copy screen.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdavio.littleant.modle.RecentSubjects;
import com.valdavio.littleant.modle.TeachPlans;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.DiscoveryRecentSubkectsAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

import java.util.List;

@SuppressLint("ValidFragment")
public class DiscoveryRecentFragment extends
		RequestFragment<RecentSubjects> implements
		AdapterView.OnItemClickListener {

	private ListView mListView;
	private ExSwipeRefreshLayout mPullToRefreshView;

	private DiscoveryRecentSubkectsAdapter mAdapter;
	/**
	 * 0 copy 1 share
	 */
	private int mType;

	/**
	 * mType is read by requestData, the adapter and onItemClick; a value other than 0 or 1 still
	 * loads a list, but clicks on it start nothing.
	 */
	public DiscoveryRecentFragment(int type) {

		mType = type;
	}

	@Override
	protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
		return mPullToRefreshView;
	}

	@Override
	protected View onCreateAbsListView() {
		return mListView;
	}

	@Override
	protected void requestData(
			ObjectRequest<RecentSubjects, QXResponse<List<RecentSubjects>>> request,
			Pagination pagination) {
		// mType is sent as a string, so 1 becomes "1".
		WebService.getInsance(getActivity()).getRecentSubjectsList(
				request,
				App.getInstance(getActivity()).getIdent(),
				"" + mType, pagination);
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater,
			ViewGroup container) {
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(
				container.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.ex_homowork_layout,
				container, false);
		mPullToRefreshView = (ExSwipeRefreshLayout) rootView
				.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
		mListView = (ListView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
		mListView.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final RecentSubjects recent = mAdapter.getItem(position);
		// Entries whose teacher uid matches the logged-in user's uid open nothing.
		if (recent.getTeacher().getColUid() != App.getInstance(getActivity())
				.getLoginUsers().getColUid()) {
			if (mType == 0) {
				startFragment(new CopySubjectsListFragment( recent));

			} else if (mType == 1) {
				
				if(isMaster()){
					startFragment(new TeachPlansListFragment() {
						@Override
						protected void requestData(
								ObjectRequest<TeachPlans, QXResponse<List<TeachPlans>>> request,
								Pagination pagination) {
							// The teacher uid and the creation date, as epoch milliseconds in
							// string form, are both sent, so the request is keyed by that teacher
							// and that time.
							WebService.getInsance(getActivity())
									.getTeachPlansByDate(request,"" + recent.getTeacher().getColUid(), "" + recent.getCreateDate().getTime(), pagination);
						}

						@Override
						public String getTitle(Context context) {
						
							return recent.getTeacher().getUserName() + "上传了新的教案";
						}
						
						@Override
						protected boolean copyAble() {
							// Copying is offered only to users of type "TEAC", so the "EADM" user
							// who reaches this branch through isMaster gets copyAble false.
							return App.getInstance(getActivity())
							.getLoginUsers().getColUtype().equals("TEAC");
						}

						@Override
						protected boolean hasActionBar() {
							return true;
						}
					});
					
				}else{
					startFragment(new CopyTeachplansFragment( recent));

				}
			}

		}

	}
	private boolean isMaster(){
		return App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("EADM");
	}

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	@Override
	public String getTitle(Context context) {
		return "发现题目";
	}

	@Override
	public void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		// The adapter is built with the same mType and is set before requestFirstData is called.
		mAdapter = new DiscoveryRecentSubkectsAdapter(mType);
		mListView.setAdapter(mAdapter);
		requestFirstData();
	}

}
