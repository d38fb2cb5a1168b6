/*
 * Builds a two-page pager for one schedule: the schedule's subject list and its knowledge resource
 * list, each embedded without its own action bar and with deletion shown. While attached it
 * listens for "delete_status" broadcasts. During deletion mode it hides the tab indicator and
 * locks paging.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

public class SubjectAndTeacherPlanFragment extends PagerFragment implements
		BaseFragment.OnBroadcastRecieverListener {
	private Long scheduleId;
	private String name;
	private Long mRequestUserId;

	public SubjectAndTeacherPlanFragment(Long scheduleId, String name,
			Long requestUserId) {
		this.scheduleId = scheduleId;
		this.name = name;
		this.mRequestUserId = requestUserId;
	}

	@Override
	public String getTitle(Context context) {

		return getResources().getString(R.string.my_preparation_resources);
	}

	@Override
	public void onPagerPrepared(Bundle savedInstanceState) {
		// Items cannot be selected on the subject page; the second page receives the schedule id
		// as a string, so a null id becomes "null".
		addFragment(new TeachScheduleSubjectsListFragment(Long
				.valueOf(scheduleId), name, mRequestUserId) {
			@Override
			protected boolean selectAble() {
				return false;
			}

			@Override
			protected boolean hasActionBar() {
				return false;
			}
			@Override
			protected boolean isShowDelete() {
				return true;
			}

		});
		addFragment(new TeacherKnowledgeResourceFragment("" + scheduleId, name) {
			@Override
			protected boolean hasActionBar() {
				return false;
			}

			@Override
			public String getTitle(Context context) {
				return ResUtils.getString(R.string.my_resources);
			}

			@Override
			protected boolean isShowDelete() {
				return true;
			}

		});
	}

	@Override
	protected boolean hasActionBar() {
		return true;
	}

	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		// Registered here and removed in onDestroy, so broadcasts are handled only between those
		// two callbacks.
		this.addOnBroadcastRecieverListener(this);
	}

	@Override
	public void onReceive(JsonProtocol data) {
		if (data.getCommand().equals("delete_status")) {
			int status = (Integer) data.get("status");
			// Status 8 locks the pager and hides the indicator; any other status restores both.
			// The status entry is cast to Integer, so it must be present and integer-typed.
			if(status == 8){
				mIndicator.setVisibility(View.GONE);
				mPager.setScrollAble(false);
			}else{
				mIndicator.setVisibility(View.VISIBLE);
				mPager.setScrollAble(true);
				
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.removeOnBroadcastRecieverListener(this);
	}
}
