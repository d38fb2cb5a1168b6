/*
 * Shows three counts for the logged-in user's school as colored HTML labels on three tabs, and
 * opens a detail screen from a tab only when its count is above zero. initCount writes zero into
 * every label. onActivityPrepared then starts an automatic refresh, whose onRefresh fires three
 * independent WebService requests keyed by school id. Each response stores its number in a count
 * field and rewrites its label. onClick reads those fields, so a tab does nothing until its
 * request returns a positive value.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.ExLog;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

public class JiaowuFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener{
	
	private ExSwipeRefreshLayout mPullToRefreshView;
	private View tabShangke;
	private View tabJiaoan;
	private View tabTimu;
	private TextView shangkeText;
	private TextView jiaoanText;
	private TextView timuText;
	/**
	 * These counts stay 0 until their responses arrive and gate the tab clicks in onClick.
	 */
	private int shangkeCount;
	private int jiaoanCount;
	private int timuCount;
	
	@Override
	public View onCreateContentView(LayoutInflater inflater,ViewGroup container) {
		View rootView= inflater.inflate(R.layout.ex_jiaowu_layout, container, false);
		mPullToRefreshView = (ExSwipeRefreshLayout) rootView.findViewById(R.id.pull_to_refresh);
		tabShangke = rootView.findViewById(R.id.tab_shangke);
		tabJiaoan = rootView.findViewById(R.id.tab_jiaoan);
		tabTimu = rootView.findViewById(R.id.tab_timu);
		shangkeText = (TextView) rootView.findViewById(R.id.tab_shangke_text);
		jiaoanText = (TextView) rootView.findViewById(R.id.tab_jiaoan_text);
		timuText = (TextView) rootView.findViewById(R.id.tab_timu_text);
		tabShangke.setOnClickListener(this);
		tabJiaoan.setOnClickListener(this);
		tabTimu.setOnClickListener(this);
		// Labels show zero before any request is made, using the same markup that the responses
		// later fill in.
		initCount();
		return rootView;
	}
	
	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {
		mPullToRefreshView.setOnRefreshListener(this);
		// autoRefresh leads to onRefresh through the listener set on the line above, which is what
		// issues the three requests.
		mPullToRefreshView.autoRefresh();
	}
	
	@SuppressWarnings("deprecation")
	private void initCount() {
		String shangke = "<font color='#168BFA'>正在上课的老师"+" " +0+ " "+"个</font>";
		shangkeText.setText(Html.fromHtml(shangke));
		
		String timu = "<font color='#FABF56'>本周上传的题目 " +0+ " 个</font>";
		timuText.setText(Html.fromHtml(timu));
		
		String jiaoanCount = "<font color='#EB5A51'>本周上传的教案 " +0+ " 个</font>";
		jiaoanText.setText(Html.fromHtml(jiaoanCount));
		
		
	}
	
	@Override
	protected boolean hasActionBar() {
		return false;
	}
	
	
	@Override
	public void onRefresh() {
		// The spinner is stopped after 2000 ms whether or not any response has arrived; the
		// responses themselves never stop it.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.setRefreshing(false);
			}
		}, 2000);
		// Requires a logged-in user; the school id is sent to each request as a string.
		long schoolId = App.getInstance(getActivity()).getLoginUsers().getSchoolId();
		WebService.getInsance(getActivity()).getSchoolTeachingClassCount(new ObjectRequest<Integer, QXResponse<Integer>>() {
			@Override
			public void onResponse(QXResponse<Integer> response) {
				// The Integer result is unboxed into the int field that onClick checks.
				shangkeCount = response.getResult();
				ExLog.e("shangkeCount:" + shangkeCount);
				String shangke = "<font color='#168BFA'>正在上课的老师"+" " + response.getResult() + " "+"个</font>";
				shangkeText.setText(Html.fromHtml(shangke));
			}
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failure is only logged, so the label and the count keep their earlier values.
				ExLog.e(error.getMessage());
			}
		}, schoolId+"");
		
		WebService.getInsance(getActivity()).getSchoolWeekUploadSubjectsCount(new ObjectRequest<Integer, QXResponse<Integer>>() {
			@Override
			public void onResponse(QXResponse<Integer> response) {
				timuCount = response.getResult();
				String timu = "<font color='#FABF56'>本周上传的题目 " + response.getResult() + " 个</font>";
				timuText.setText(Html.fromHtml(timu));
			}
		}, schoolId+"");
		
		WebService.getInsance(getActivity()).getSchoolWeekUploadTeachplansCount(new ObjectRequest<Integer, QXResponse<Integer>>() {
			@Override
			public void onResponse(QXResponse<Integer> response) {
				jiaoanCount = response.getResult();
				// The local String named jiaoanCount hides the int field inside this method; the
				// field was already set on the line above.
				String jiaoanCount = "<font color='#EB5A51' >本周上传的教案 " + response.getResult() + " 个</font>";
				jiaoanText.setText(Html.fromHtml(jiaoanCount));
			}
		}, schoolId+"");
	}

	@Override
	public void onClick(View v) {
		// A tab opens its screen only when its count is above 0, so a zero result or a request
		// that never succeeded leaves the click with no effect.
		if (v == tabTimu) {
			if(timuCount>0){
				// The anonymous subclass turns the action bar on and fixes the title; the
				// questions tab passes 0 here and the lesson-plans tab passes 1.
				startFragment(new DiscoveryRecentFragment(0){
					@Override
					protected boolean hasActionBar() {
						return true;
					}
					@Override
					public String getTitle(Context context) {
						return "题目发现";
					}
				});
			}
			
		} else if (v == tabJiaoan) {
			if(jiaoanCount>0){
				startFragment(new DiscoveryRecentFragment(1){
					@Override
					protected boolean hasActionBar() {
						return true;
					}
					
					@Override
					public String getTitle(Context context) {
						return "教案发现";
					}
				});
			}
			
		} else if (v == tabShangke) {
			if(shangkeCount>0){
				startFragment(new TeachingTeacherListFragment());
			}
		}
	}
}
