/*
 * Teacher homework menu with two buttons: one pushes PublishHomeworkInputFragment, the other
 * pushes HomeworkForCorrentFragment in its default uncorrected state. onCreateContentView keeps
 * the two button views in fields, and onClick compares the clicked view against them by identity.
 */
package com.valdavio.littleant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdavio.littleant.base.BaseFragment;

public class HomeworkOperationFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		ViewGroup root = (ViewGroup) inflater.inflate(com.valdavio.littleant.teacher.R.layout.ex_homework_operation_layout,
				container, false);
		mPublishHomewrok = root.findViewById(com.valdavio.littleant.teacher.R.id.publish_homewerk);
		mCorrentHomewrok = root.findViewById(com.valdavio.littleant.teacher.R.id.correct_homewerk);
		mPublishHomewrok.setOnClickListener(this);
		mCorrentHomewrok.setOnClickListener(this);
		return root;
	}

	/**
	 * Nothing to load here; all setup happens in onCreateContentView.
	 */
	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {

	}

	private View mPublishHomewrok;
	private View mCorrentHomewrok;

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	@Override
	public void onClick(View v) {
		// Each tap pushes a newly built fragment; a view that matches neither button does nothing.
		if (v == mPublishHomewrok) {
			startFragment(new PublishHomeworkInputFragment());
		} else if (v == mCorrentHomewrok) {
			startFragment(new HomeworkForCorrentFragment());
		}
	}

}
