/*
 * Reuses the teaching-plan schedule list, but a tap opens a knowledge-point resource fragment for
 * the chosen schedule, passing on mode and vid.
 */
package com.valdavio.littleant;

import android.view.View;
import android.widget.AdapterView;

/**
 * 教学资源根据知识点分类显示
 */
public class TeacherResourceByKnowledgeFragment extends TeachScheduleFragment_teachplan {

	private long mVid;
	private int mode;
	public TeacherResourceByKnowledgeFragment() {
		
	}
	
	public TeacherResourceByKnowledgeFragment(int mode) {
		this.mode = mode;
	}

	public TeacherResourceByKnowledgeFragment(long vid) {
		this.mVid = vid;
	}
	
	/**
	 * The item string starts with the schedule id before the first '#', so "15#Math" gives 15;
	 * each constructor sets only one of mode and mVid, leaving the other at 0.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//跳转到根据知识点分类的Fragment
		String scheduleId =  mAdapter.getItem(position).split("#")[0];
		addContentFragment(new TeacherKnowledgeResourceFragment(scheduleId + "", mode, mVid));
	}

}
