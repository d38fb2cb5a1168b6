/*
 * Shows another teacher's recently uploaded subjects as a paged, refreshable list and lets a
 * teacher tick some of them and copy them into one of their own teaching schedules. The inherited
 * request fragment pages the list through requestData, using the swipe layout and list view built
 * in onCreateContentView. Row frames and list taps both toggle entries in the checked-subject map,
 * which the popup menu can also fill or clear. Saving opens the inner schedule picker, which reads
 * that same map to build the id list for the copy request and closes both fragments when the
 * request ends.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.popup.menu.PopupMenuCompat;
import com.android.volley.VolleyError;
import com.valdavio.littleant.modle.PushSubject;
import com.valdavio.littleant.modle.RecentSubjects;
import com.valdavio.littleant.modle.TeachSchedule;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.valdavio.littleant.widget.WrapcontentWebView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 其他老师上传的题目 
 */
@SuppressLint({ "NewApi", "ValidFragment" })
public class CopySubjectsListFragment extends RequestFragment<PushSubject> implements
		AdapterView.OnItemClickListener, PopupMenuCompat.OnMenuItemClickListener {
	private ExSwipeRefreshLayout mPullToRefreshView;
	private ListView mListView;
	private SubjectsListAdapter mAdapter;
	// Checked subjects keyed by subject id, so ticking the same subject twice cannot add a
	// duplicate; rows read it back in getView, so it outlives any one row view.
	private Map<Long, PushSubject> mChechedSubjects=new HashMap<Long, PushSubject>();												// 记录选中的题目
	// Supplies the uploader, the time sent to the server, the header's schedule title and the page
	// title.
	private RecentSubjects mRecent;
	public CopySubjectsListFragment(RecentSubjects recent){
		mRecent=recent;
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
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		ViewGroup rootView=(ViewGroup)LayoutInflater.from(container.getContext()).inflate(R.layout.ex_homowork_layout, container,false);
		mPullToRefreshView=(ExSwipeRefreshLayout)rootView.findViewById(R.id.pull_to_refresh);
		mListView=(ListView)rootView.findViewById(R.id.list_view);
		// Taps arrive with header-inclusive positions, and onItemClick subtracts the header count.
		mListView.setOnItemClickListener(this);
		TextView header=(TextView) inflater.inflate(R.layout.ex_copy_subjects_header, null);
		 // mRecent must carry at least one schedule; get(0) throws on an empty list.
		 header.setText("所属教学进度:"+mRecent.getSchedules().get(0).getColTitle());
		mListView.addHeaderView(header);
		return rootView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		// mAdapter is created before requestFirstData, so the list has an adapter when the first
		// page is requested; onItemClick relies on it being non-null.
		mAdapter=new SubjectsListAdapter();
		mListView.setAdapter(mAdapter);
		requestFirstData();
	   // Only teacher accounts get the more button; its clicks reach this fragment's onClick,
	   // which opens the copy menu. Other users have no way to select all or save.
	   if(App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")){
	  	 setRightLogo(R.drawable.icon_more);
	   getRightLogo().setOnClickListener(this);
	   }
	}
	
	@Override
	protected void requestData(ObjectRequest<PushSubject, QXResponse<List<PushSubject>>> request, Pagination pagination) {
		 String ident=App.getInstance(getActivity()).getIdent();
		 // Uploader uid and creation time are turned into strings by concatenation with an empty
		 // string, then sent with the session ident and the base class's pagination.
		 String teacherId=""+mRecent.getTeacher().getColUid();
		 String dateTime=""+mRecent.getCreateDate().getTime();
		 WebService.getInsance(getActivity()).getOtherTeacherSubjects(request, ident, teacherId, dateTime, pagination);
	}
	
	// Toggles one subject's checked state. Row frames call this with the adapter position of their
	// own row, passing null for the parent and view; list taps count the header row.
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Example: with one header, tapping the second subject gives position 2, adjusted to 1;
		// that row's frame passes 1 directly.
		if (parent != null) position -= mListView.getHeaderViewsCount();
		// Guards getItem against an empty adapter and the header row.
		if(mAdapter.getCount()==0 || position < 0)
			return;
		PushSubject sub=(PushSubject) mAdapter.getItem(position);
		// A second toggle of the same id removes it; notifyDataSetChanged then redraws every
		// visible check box from the map.
		if(mChechedSubjects.containsKey(sub.getId()))
			mChechedSubjects.remove(sub.getId());
		else
			mChechedSubjects.put(sub.getId(), sub);
	    mAdapter.notifyDataSetChanged();
	}

	private class SubjectsListAdapter extends EXBaseAdapter<PushSubject> {
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Setup runs once per new view: xUtils fills the holder from the @ViewInject ids, and
			// EADM users have the check box hidden. Recycled views skip this and reuse the tagged
			// holder.
			if(convertView==null){
				convertView=LayoutInflater.from(parent.getContext()).inflate(R.layout.ex_subject_item_layout, parent, false);
				ViewHolder holder=new ViewHolder();
				ViewUtils.inject(holder, convertView);
				if(App.getInstance(parent.getContext()).getLoginUsers().getColUtype().equals("EADM")){
					holder.check.setVisibility(View.GONE);
				}
				convertView.setTag(holder);
			}
			final PushSubject sub=(PushSubject) getItem(position);
			ViewHolder holder=(ViewHolder) convertView.getTag();
			// Listeners are reset on every bind because views are recycled; the captured final sub
			// and position tie each listener to the row now shown.
			holder.subjectType.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the subject detail page, passing the subject id as both sid and fid.
					startFragment(new WebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT
							+ "/subjectsdo/subjectsDo!subjectDetailShow?sid=" + sub.getId()
							+ "&type=1&fid=" + sub.getId()));
				}
			});
			holder.frame.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A null parent tells onItemClick the position is already an adapter position;
					// the id argument is not used there.
					onItemClick(null, null, position, position);
				}
			});
			holder.web.loadDataWithBaseURL(null, sub.getContent(), "text/html", "UTF-8", null);
			// Check state comes from the map, not from the recycled view, so a reused row never
			// shows the previous subject's tick.
			holder.check.setChecked(mChechedSubjects.containsKey(sub.getId()));
			// A null type name throws here, since setSubjectTypeBackground calls equals on it.
			setSubjectTypeBackground(holder.subjectType,sub.getTypeName());
			holder.subjectType.setText(sub.getTypeName() + "\n-->查看");
			return convertView;
		}

		private class ViewHolder {
			@ViewInject(R.id.subject_type_tv)
			private TextView subjectType;
			@ViewInject(R.id.check)
			private CheckBox check;
			@ViewInject(R.id.web)
			private WrapcontentWebView web;
			@ViewInject(R.id.web_top)
			private View frame;

		}
	}

    @Override
	protected boolean hasActionBar() {
		return true;
	}
   
    @Override
	public String getTitle(Context context) {		
    	return mRecent.getTeacher().getName()+"上传了新的题目";
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if(item.getItemId()==R.id.menu_select_all){
			// Select all adds only the items the adapter currently holds; putting an id that is
			// already there just replaces the same subject.
			for(PushSubject sub:this.mAdapter.getDatas())
		     mChechedSubjects.put(sub.getId(), sub);
			  mAdapter.notifyDataSetChanged();
		}else if(item.getItemId()==R.id.menu_cancel_select_all){
			mChechedSubjects.clear();
			mAdapter.notifyDataSetChanged();
		}else if(item.getItemId()==R.id.menu_save){
			// Saving with nothing checked only shows a toast and stays on this screen.
			if(mChechedSubjects.isEmpty()){
				ToastUtils.getInstance(getActivity()).show("请先选择题目");
				return true;
			}
		    // The picker is an inner class, so it reads mChechedSubjects from this instance; its
		    // requestUserId is the logged-in user's uid.
		    startFragment(new SaveSubjectsFragment(App.getInstance(getActivity()).getLoginUsers().getColUid()));
		}		
		// Every menu item, handled or not, is reported as consumed.
		return true;
	}

	@Override
	protected String onCreateEmptyMessage() {
		     return "题目已被您全部收录了";
	}
	
	// Schedule picker that reuses the inherited schedule list, adds a button for creating a new
	// schedule, and on selection copies the outer fragment's checked subjects into the chosen
	// schedule.
	private class SaveSubjectsFragment extends  TeachScheduleFragment_my_all_subject{

		public SaveSubjectsFragment(long requestUserId) {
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
			// The chosen row's schedule id becomes the target of the copy.
			Long scheduleId = getItem(position).getColTsId();
		    copySubjects(""+scheduleId);
		}
		   
		private void copySubjects(String scheduleId) {
			   // Builds a comma-joined id list, e.g. ids 12 and 7 give "12,7," then "12,7"; the
			   // order follows HashMap iteration and is not fixed. The save item opens this picker
			   // only when the map is non-empty.
			   String sids="";
			   for(Long key:mChechedSubjects.keySet()){
			    sids+=(key+",");   
			   }
			      if(sids.endsWith(","))
			    	  sids=sids.substring(0, sids.lastIndexOf(","));
				WebService.getInsance(getActivity()).copySubjects(
						new ObjectRequest<Boolean, QXResponse<Boolean>>() {

							@Override
							public void onRequestStart() {
								showLoading();
							}

							@Override
							public void onErrorResponse(VolleyError error) {
								// On error the message is shown, then the picker and then the list
								// fragment are closed, as on success.
								dismissLoading();
								ToastUtils.getInstance(getActivity()).show(
										error.getMessage());
								SaveSubjectsFragment.this.finish();
								CopySubjectsListFragment.this.finish();
							}

							@Override
							public void onResponse(
									QXResponse<Boolean> response) {
								dismissLoading();
								// The success toast appears only for true, but both fragments
								// close either way.
								if (Boolean.TRUE.equals(response.getResult())) {
									ToastUtils.getInstance(getActivity())
											.show("保存成功,您可以去教学进度下面查看");
								}
								SaveSubjectsFragment.this.finish();
								CopySubjectsListFragment.this.finish();
							}
						}, scheduleId, sids);
			}
		    private void createTeachSchedule() {
				// The dialog's single button is the negative one, labelled as confirm; a blank
				// trimmed title only shows a toast and sends nothing.
				AlertDialog.Builder build=new AlertDialog.Builder(getActivity());
				final AlertDialog dialog=build.create();
				dialog.setTitle("请输入进度名称");
				final EditText edit=new EditText(getActivity());
				dialog.setView(edit);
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
                                              // A null result is ignored; otherwise the new
                                              // schedule is passed to the inherited
                                              // addTeachSchedule with false.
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
	// Types other than these four get the layout's plain background, so a recycled row does not
	// keep the previous subject's.
	private void setSubjectTypeBackground(View view,String subjectType){
	    // Type names are matched exactly against these four labels.
	    if(subjectType.equals("单选题"))
	    	view.setBackgroundResource(R.drawable.subject_type_xuanze);
	    else if(subjectType.equals("多选题"))
	    	view.setBackgroundResource(R.drawable.subject_type_duoxuan);
	    else if(subjectType.equals("简答题"))
	    	view.setBackgroundResource(R.drawable.subject_type_jianda);
	    else if(subjectType.equals("判断题"))
	    	view.setBackgroundResource(R.drawable.subject_type_panduan);
	    else
	    	view.setBackgroundResource(R.drawable.res_btn_line);
	}

	@Override
	public void onClick(View v) {
		// Only the more button is handled; the menu is rebuilt on every click and reports choices
		// to onMenuItemClick.
		if(v==getRightLogo()){
			PopupMenuCompat menu=PopupMenuCompat.newInstance(getActivity(), getRightLogo());
			menu.inflate(R.menu.menu_copy_subjects);
			menu.setOnMenuItemClickListener(this);
			menu.show();
		}
	}
	
}
