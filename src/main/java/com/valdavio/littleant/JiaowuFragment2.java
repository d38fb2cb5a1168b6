/*
 * Shows a statistics web page for the logged-in user and lets that page call back into the app
 * through a JavaScript bridge named "phone". onActivityPrepared builds the page address from the
 * user's uid before calling super, then registers the bridge. The bridge's showLiveStatistics
 * opens a class list. Picking a class there opens a pager of four pages, all built from that row's
 * class id and teacher uid.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.fragment.myspase.HandOutDetailFragment;
import com.valdavio.littleant.javascript.inf.JSInterface;
import com.valdavio.littleant.modle.Material;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.Pagination;

import java.util.List;

@SuppressLint("ValidFragment")
public class JiaowuFragment2 extends WebViewFragment {

	public JiaowuFragment2() {
		super("");
	}
	
	@Override
	protected void onActivityPrepared(Bundle data) {
		// mUrl is assigned before super runs, replacing the empty string passed to the
		// constructor; the path ends with the logged-in user's uid.
		mUrl = App.PHONE_SERVICE_ROOT + "/user/admin/statistics/" + App.getInstance(getActivity()).getLoginUsers().getColUid();
		super.onActivityPrepared(data);
		
		// Registered after super, so page scripts reach the bridge as window.phone.
		addJavascriptInterface(new JiaoWuJSInterface(this), "phone");
	}

	@Override
	protected boolean hasActionBar() {
		return false;
	}
	
	private class JiaoWuJSInterface extends JSInterface {

		public JiaoWuJSInterface(BaseFragment fragment) {
			super(fragment);
		}
		
		/**
		 * The annotation is what exposes this method to page JavaScript through the bridge.
		 */
		@JavascriptInterface
		public void showLiveStatistics() {
			
			// Opens the class list for the current user's uid; only its item click, action bar and
			// title are overridden.
			JiaowuFragment2.this.startFragment(new VirtureClassListFragment(-1, App.getInstance(JiaowuFragment2.this.getActivity()).getLoginUsers().getColUid()){
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						final int position, long arg3) {
					// Pages are added in order: materials list, result web page, handout detail,
					// student number; each reads the tapped row through the captured final
					// position.
					startFragment(new PagerFragment(){
						@Override
						public void onPagerPrepared(Bundle savedInstanceState) {
							addFragment(new KnowledgePPTFragment(){
								@Override
								protected boolean hasActionBar() {
									return false;
								}
								@Override
								protected void requestData(
										ObjectRequest<Material, QXResponse<List<Material>>> request,
										Pagination pagination) {
									// Sends the tapped class id and the current page number, both
									// as strings.
									WebService.getInsance(getActivity()).getVclassUsedMaterials(request,
											mTeacherListAdapter.getItem(position).getColVid()+"", pagination.getPageNo()+"");
								}
								@Override
								public String getTitle(Context context) {
									return "资源回顾";
								}
							});
							// The URL takes the tapped row's teacher uid and class id, e.g. uid 42
							// and vid 7 give ".../edu/subject_result_web?uid=42&vid=7".
							String url = App.ANT_SERVICE_ROOT + "/edu/subject_result_web?uid=" + mTeacherListAdapter.getItem(position).getColTeacherUid()
									+"&vid=" + mTeacherListAdapter.getItem(position).getColVid();
							addFragment(new WebViewFragment(url){
								@Override
								public String getTitle(Context context) {
									return "习题统计";
								}
								@Override
								protected boolean hasActionBar() {
									return false;
								}
							});
							addFragment(HandOutDetailFragment.newInstance(mTeacherListAdapter.getItem(position).getColVid()+"", false));
							addFragment(new ClassStudentNumber(mTeacherListAdapter.getItem(position).getColVid() + ""));
						}
						@Override
						protected boolean hasActionBar() {
							return true;
						}
						@Override
						public String getTitle(Context context) {
							return "课堂回顾";
						}
					});
				}
				@Override
				protected boolean hasActionBar() {
					return true;
				}
				@Override
				public String getTitle(Context context) {
					return "选择课堂";
				}
			});
		}
	}

}
