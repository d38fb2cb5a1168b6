/*
 * Extends the chat screen for one case: the logged-in user has type "EADM" and the chat partner
 * has type "TEAC". Then a more icon is set as the right logo, and a popup menu of that teacher's
 * records opens once right away and again on each icon tap. Each menu entry starts a fragment for
 * the partner's uid with a fixed title and hasActionBar returning true.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.actionbarsherlock.popup.menu.PopupMenuCompat;
import com.valdavio.littleant.modle.Users;

@SuppressLint("ValidFragment")
public class DetailUserChatFragment extends UserChatFragment {

	/**
	 * Kept beside super(user) because the menu handlers need the partner's uid and type.
	 */
	private Users mChatUser;
	public DetailUserChatFragment(Users user) {
		super(user);
		mChatUser=user;
	}
	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		/**
		 * 如果是教务管理查看教师的聊天，显示教师信息菜单
		 */
		if(App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("EADM")){
			if(mChatUser.getColUtype().equals("TEAC")){
				initPersonalInfo();
				showPersonalAction();
			}
		}
	}
	private void initPersonalInfo() {
		setRightLogo(com.valdavio.littleant.teacher.R.drawable.icon_more);
		getRightLogo().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPersonalAction();
			}

		});

	}
	private void showPersonalAction() {
		PopupMenuCompat popupMenu = PopupMenuCompat.newInstance(
				getActivity(), getRightLogo());
		popupMenu.inflate(com.valdavio.littleant.teacher.R.menu.menu_teacher_info);
		popupMenu
				.setOnMenuItemClickListener(new com.actionbarsherlock.popup.menu.PopupMenuCompat.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						
						// Items are matched by id in an if chain; an item whose id matches none of
						// the four branches starts nothing.
						if(item.getItemId()==com.valdavio.littleant.teacher.R.id.menu_teacher_class){
							startFragment(new VirtureClassListFragment(1, mChatUser.getColUid()) {
								@Override
								public String getTitle(Context context) {
									return "课堂练习统计";
								}
								@Override
								protected boolean hasActionBar() {
									return true;
								}
							});
						}else if(item.getItemId()==com.valdavio.littleant.teacher.R.id.menu_teacher_homework){
							startFragment(new HomeworkDoneListFragment(mChatUser.getColUid()) {
								
								@Override
								public String getTitle(Context context) {
									return "作业统计";
								}
								
								@Override
								protected boolean hasActionBar() {
									return true;
								}
							});
						}else if(item.getItemId()==com.valdavio.littleant.teacher.R.id.menu_teacher_jiaoan){
							startFragment(new TeachScheduleFragment_teachplan(mChatUser.getColUid()) {
								@Override
								protected boolean hasActionBar() {
									return true;
								}
								
								@Override
								public String getTitle(Context context) {
								return "我的教案" ;
								}
								
								@Override
								protected boolean inClass() {
									return false;
								}
							});
						}else if(item.getItemId()==com.valdavio.littleant.teacher.R.id.menu_teacher_tiku){
							startFragment(new TeachScheduleFragment_my_all_subject(mChatUser.getColUid()) {
								@Override
								protected boolean hasActionBar() {
								
									return true;
								}
								
								@Override
								public String getTitle(Context context) {
								return "我的题库" ;
								}
								
							});
						}
						// Returns false in every branch, so the click is reported as not consumed.
						return false;
					}
				});
		popupMenu.show();
	}
}
