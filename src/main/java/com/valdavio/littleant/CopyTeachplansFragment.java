/*
 * Shows another teacher's recently uploaded teaching plans in the inherited plan list, put in copy
 * mode, and lets the user copy the checked plans into one of their own teaching schedules.
 * requestData narrows the server query by the uploader and the recent entry's time, and
 * onCreateContentView adds a header with the schedule title. The popup menu fills or clears the
 * inherited checked map keyed by plan id. Its save item opens an inner schedule picker that reads
 * that map, sends the copy request and closes both fragments when it ends.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.popup.menu.PopupMenuCompat;
import com.android.volley.VolleyError;
import com.valdavio.littleant.modle.RecentSubjects;
import com.valdavio.littleant.modle.TeachPlans;
import com.valdavio.littleant.modle.TeachSchedule;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ToastUtils;

import java.util.List;

@SuppressLint({ "NewApi", "ValidFragment" })
public class CopyTeachplansFragment extends TeachPlansListFragment implements
		PopupMenuCompat.OnMenuItemClickListener {
	// Supplies the uploader, the time sent to the server, the header's schedule title and the page
	// title; its schedule list must not be empty.
	private RecentSubjects mRecent;
	@Override
	protected boolean copyAble() {
		return true;
	}

	public CopyTeachplansFragment(RecentSubjects recent) {
		mRecent=recent;
	}
	
    @Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
    	// An empty list has nothing to select, so taps, including the header, are dropped.
    	if(getCount()==0)
    		return;
    	    // Subtracts the single header row; a header tap gives -1, which is clamped to 0, so it
    	    // acts on the first plan. Example: list position 3 becomes plan 2.
    	    int p=position-1;
    	    if(p<0)
    	    	p=0;  
		     super.onItemClick(adapter, view, p,  id);
	}
	
	@Override
	public String getTitle(Context context) {		
    	return mRecent.getTeacher().getName()+"上传了新教案";
	}
	
	@Override
	protected void requestData(
			ObjectRequest<TeachPlans, QXResponse<List<TeachPlans>>> request,
			Pagination pagination) {
		 String ident=App.getInstance(getActivity()).getIdent();
		 // Sends the uploader's uid and the creation time, each as a string, with the session
		 // ident and the base class's pagination.
		 WebService.getInsance(getActivity()).getOtherTeacherTeachPlans(request, ident, mRecent.getTeacher().getColUid()+"", mRecent.getCreateDate().getTime()+"", pagination);

	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if(item.getItemId()==R.id.menu_select_all){
			// Select all covers only plans already loaded into the list; keys are plan ids, so
			// repeats collapse.
			for(TeachPlans sub:getDatas())
		     mChecked.put(sub.getColPid(), sub);
			  notifyDataSetChanged();
		}else if(item.getItemId()==R.id.menu_cancel_select_all){
			mChecked.clear();
			notifyDataSetChanged();
		}else if(item.getItemId()==R.id.menu_save){
			// Saving needs at least one checked plan; otherwise it shows a toast and does not
			// navigate.
			if(mChecked.isEmpty()){
				ToastUtils.getInstance(getActivity()).show("请先选择教案");
				return true;
			}
		   startFragment(new SaveTeachplansFragment(App.getInstance(getActivity()).getLoginUsers().getColUid()));
		} 
		// Every menu item is reported as consumed.
		return true;
	}
	
	// Same schedule picker as the subjects screen, but it copies plans through copyTeachPlans
	// using the outer fragment's mChecked.
	private class SaveTeachplansFragment extends  TeachScheduleFragment_my_all_subject{

		public SaveTeachplansFragment(long requestUserId) {
			super(requestUserId);
		}
		
		@Override
		public void onActivityPrepared(Bundle savedInstanceState) {
			super.onActivityPrepared(savedInstanceState);
	         setRightText("创建进度");
	         getRightText().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				  createTeachSchedule();
				}
			});
		}
		
		@Override
		public String getTitle(Context context) {
			return "请选择教学进度";
		}
		
		@Override
		protected boolean hasActionBar() {
			return true;
		}
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			String scheduleId = getItem(position).getColTsId()+"";
		    copySubjects(scheduleId);
		}
		   
		private void copySubjects(String scheduleId) {
			   // Joins plan ids, e.g. 5 and 9 give "5,9" once the trailing comma is cut; the order
			   // depends on the map's iteration.
			   String sids="";
			   for(Long key:CopyTeachplansFragment.this.mChecked.keySet()){
			    sids+=(key+",");   
			   }
			      if(sids.endsWith(","))
			    	  sids=sids.substring(0, sids.lastIndexOf(","));
				WebService.getInsance(getActivity()).copyTeachPlans(
						new ObjectRequest<Boolean, QXResponse<Boolean>>() {

							@Override
							public void onRequestStart() {
								showLoading();
							}

							@Override
							public void onErrorResponse(VolleyError error) {
								// On error the message is shown, then the picker and then the plan
								// list are closed, as on success.
								dismissLoading();
								ToastUtils.getInstance(getActivity()).show(
										error.getMessage());
								SaveTeachplansFragment.this.finish();
								CopyTeachplansFragment.this.finish();
							}

							@Override
							public void onResponse(
									QXResponse<Boolean> response) {
								dismissLoading();
								// Compares the Boolean result without unboxing. Only true shows the
								// toast.
								if (Boolean.TRUE.equals(response.getResult())) {
									ToastUtils.getInstance(getActivity())
											.show("保存成功,您可以去教学进度下面查看");
								}
								SaveTeachplansFragment.this.finish();
								CopyTeachplansFragment.this.finish();
							}
						}, scheduleId+"", sids);
			}
	
		  private void createTeachSchedule() {
			AlertDialog.Builder build=new AlertDialog.Builder(getActivity());
			final AlertDialog dialog=build.create();
			dialog.setTitle("请输入进度名称");
			final EditText edit=new EditText(getActivity());
			dialog.setView(edit);
			// The only button is the negative one, labelled as confirm; a blank trimmed title only
			// shows a toast and sends nothing.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String title=edit.getText().toString().trim();
					
					if (title.equals("")) {
						ToastUtils.getInstance(getActivity()).show("请输入内容");
					} else {
						WebService.getInsance(getActivity()).addTeachSchedule(
								new ObjectRequest<TeachSchedule, QXResponse<TeachSchedule>>() {

									@Override
									public void onRequestStart() {
										dialog.dismiss();
										showLoading();
										
									}

									@Override
									public void onResponse(QXResponse<TeachSchedule> response) {
										dismissLoading();
                                          // A null result is ignored; otherwise the new schedule
                                          // is passed to the inherited addTeachSchedule with
                                          // false.
                                          if(response.getResult()!=null)
                                        	  addTeachSchedule(response.getResult(),false);
									}

									@Override
									public void onErrorResponse(
											VolleyError error) {
										dismissLoading();
										ToastUtils.getInstance(getActivity()).show(error.getMessage());
									}
								},App.getInstance(getActivity()).getIdent(), title);
					}
				}
			});
			dialog.show();
		}
	}

	@Override
	public void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
	 // Unlike the subjects screen, every user gets the more button here, and an anonymous listener
	 // opens the copy menu.
	 setRightLogo(R.drawable.icon_more);
	 getRightLogo().setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			PopupMenuCompat menu=PopupMenuCompat.newInstance(getActivity(), getRightLogo());
			menu.inflate(R.menu.menu_copy_subjects);
			menu.setOnMenuItemClickListener(CopyTeachplansFragment.this);
			menu.show();
		}
	});
	}
	
	@Override
	protected boolean hasActionBar() {
		return true;
	}
	
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		View rootView= super.onCreateContentView(inflater, container);		
		    // The header is added after super builds the view, so it relies on super having
		    // assigned mListView.
		    TextView header=(TextView)LayoutInflater.from(getActivity()).inflate(R.layout.ex_copy_subjects_header, null);
		                     header.setText("所属教学进度:"+mRecent.getSchedules().get(0).getColTitle());
		    mListView.addHeaderView(header);
		return rootView;
	}
	
	@Override
	protected String onCreateEmptyMessage() {
		     return "教案已被您全部收录了";
	}
}
