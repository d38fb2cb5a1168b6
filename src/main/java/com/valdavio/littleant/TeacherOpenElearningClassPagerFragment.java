/*
 * Hosts one ELearningClassItemFragment, built with series value "1" and the stored class ids. Two
 * tabs above it switch that fragment's series value between "1" and "3". A tab click reloads the
 * first page only when the value actually changes, and it swaps both tab icons so the clicked tab
 * shows its active image. The tab views are found in onCreateContentView and get their listeners
 * in onActivityPrepared.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 开放课堂
 * 
 * 
 */
public class TeacherOpenElearningClassPagerFragment extends PagerFragment
		implements View.OnClickListener {

	private LinearLayout clazzLayout;// 课程
	private LinearLayout weikeLayout;// 微课
	private ImageView clazzImage, weikeImage;
	private ELearningClassItemFragment seriesFragment;//微课课程列表
	/**
	 * Null when the no-argument constructor is used; it is passed unchanged to the child list
	 * fragment.
	 */
	private String clazzIds;

	public TeacherOpenElearningClassPagerFragment(String clazzIds) {
		super();
		this.clazzIds = clazzIds;
	}

	public TeacherOpenElearningClassPagerFragment() {
		super();
	}

	@Override
	protected boolean hasIndicator() {
		return false;
	}

	@Override
	protected boolean hasActionBar() {
		return true;
	}

	@Override
	public String getTitle(Context context) {
		return "我的课程";
	}

	@Override
	public void onPagerPrepared(Bundle savedInstanceState) {
		//课程底部条目
		seriesFragment = new ELearningClassItemFragment("1",clazzIds){
			@Override
			protected boolean hasActionBar() {
				return false;
			}		
		};
		addFragment(seriesFragment);
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		ViewGroup rootView = (ViewGroup) super.onCreateContentView(inflater,
				container);
		View teacherOpenLayout = inflater.inflate(
				R.layout.teacher_elearning_open_layout, rootView, false);
		rootView.addView(teacherOpenLayout);
		clazzLayout = (LinearLayout) teacherOpenLayout
				.findViewById(com.valdavio.littleant.teacher.R.id.clazzLayout);
		weikeLayout = (LinearLayout) teacherOpenLayout
				.findViewById(R.id.weikeLayout);
		clazzImage = (ImageView) teacherOpenLayout
				.findViewById(com.valdavio.littleant.teacher.R.id.clazzImage);
		weikeImage = (ImageView) teacherOpenLayout
				.findViewById(R.id.weikeImage);
		return rootView;
	}

	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		clazzLayout.setOnClickListener(this);
		weikeLayout.setOnClickListener(this);
		// hasActionBar returns true in this class, so the right logo is hidden unless a subclass
		// overrides it.
		if(hasActionBar()){
			getRightLogo().setVisibility(
					View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == weikeLayout) {
			if (seriesFragment != null) {
				// Calling equals on the literal copes with a null series value without throwing. A
				// repeated tap on the tab that is already active skips the reload.
				if (!"3".equals(seriesFragment.getIsSeries())) {
					seriesFragment.setIsSeries("3");
					seriesFragment.requestFirstData();
				}
			}
			weikeImage.setImageResource(R.drawable.icon_weike_elearning_af);
			clazzImage
					.setImageResource(R.drawable.icon_clazz_open_elearning_bf);
		} else if (v == clazzLayout) {
			if (seriesFragment != null) {
				if (!"1".equals(seriesFragment.getIsSeries())) {
					seriesFragment.setIsSeries("1");
					seriesFragment.requestFirstData();
				}
			}
			// The course tab gets its active icon and the weike tab its inactive one, mirroring
			// the weike branch above.
			weikeImage.setImageResource(R.drawable.icon_weike_elearning_bf);
			clazzImage
					.setImageResource(R.drawable.icon_clazz_open_elearning_af);
		}
	}
}
