/*
 * Lets the user pick homework questions for one course from a paged list and delete the picked
 * ones on the server. requestData loads rows for the course's class id and use date through the
 * RequestFragment base, and the inner adapter renders each row's HTML content in a WebView beside
 * a checkbox and a type label. Row taps, the popup menu's select-all and clear items, and deletion
 * all share mChechedSubjects. Each change to that map is followed by notifyDataSetChanged and a
 * title showing the selected count. After a successful delete the screen either closes with a
 * result or clears the selection and reloads.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.popup.menu.PopupMenuCompat;
import com.android.volley.VolleyError;
import com.valdavio.littleant.modle.Course;
import com.valdavio.littleant.modle.PushSubject;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ExDialogUtils;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.valdavio.littleant.widget.WrapcontentWebView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({ "NewApi", "ValidFragment" })
public class HomeworkSubjectsForModifyListFragment extends
		RequestFragment<PushSubject> implements AdapterView.OnItemClickListener {

	private SubjectsListAdapter mAdapter;
	private ListView mListView;
	private ExSwipeRefreshLayout mPullToRefreshView;
	// Selected questions keyed by id, so selecting the same id twice keeps one entry; the adapter
	// reads it to tick checkboxes and delete() joins its keys into the request.
	private Map<Long, PushSubject> mChechedSubjects;
	// Supplies the class id and use date sent with both the list request and the delete request,
	// so it must be non-null.
	private Course mCourse;

	public HomeworkSubjectsForModifyListFragment(Course course) {
		this.mChechedSubjects = new HashMap<Long, PushSubject>();
		this.mCourse = course;
	}

	// Returns a view that is only assigned in onCreateContentView, so it is null until the content
	// view has been built.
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
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.ex_homowork_layout, container, false);
		mPullToRefreshView = (ExSwipeRefreshLayout) rootView.findViewById(R.id.pull_to_refresh);
		mListView = (ListView) rootView.findViewById(R.id.list_view);
		mListView.setOnItemClickListener(this);
		return rootView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		// Manual pull is turned off; the list loads through requestFirstData below and reloads
		// through autoRefreshData after a partial delete.
		mPullToRefreshView.setCanRefresh(false);
		mAdapter = new SubjectsListAdapter();
		mListView.setAdapter(mAdapter);

		setRightLogo(R.drawable.icon_more);
		// Clicks on the top-right icon come back to this fragment's onClick, which opens the popup
		// menu.
		getRightLogo().setOnClickListener(this);

		requestFirstData();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == getRightLogo()) {
			PopupMenuCompat menu = PopupMenuCompat.newInstance(getActivity(),getRightLogo());
			menu.inflate(R.menu.menu_homework_delete);
			menu.setOnMenuItemClickListener(new PopupMenuCompat.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (item.getItemId() == R.id.menu_select_all) {
						// Select-all puts every loaded row into the map by id, so rows already
						// selected are not counted twice; with no rows, nothing changes and the
						// title stays as it was.
						if (mAdapter != null && mAdapter.getDatas().size() > 0) {
							for (PushSubject sub : mAdapter.getDatas()) {
								mChechedSubjects.put(sub.getId(), sub);
							}
							mAdapter.notifyDataSetChanged();
							setTitle(getResources().getString(R.string.already_selected) + "(" + mChechedSubjects.size() + ")");
						}
					} else if (item.getItemId() == R.id.menu_cancel_select_all) {
						// Clearing runs even on an empty selection, and the title drops back to a
						// count of 0.
						mChechedSubjects.clear();
						mAdapter.notifyDataSetChanged();
						setTitle(getResources().getString(R.string.already_selected) + "(" + mChechedSubjects.size() + ")");
					} else if (item.getItemId() == R.id.menu_delete) {
						// Delete never sends a request directly; it goes through the confirmation
						// dialog, which first checks for an empty selection.
						showMakeSureDialog();
					}
					return true;
				}
			});
			menu.show();
		}
	}

	private void showMakeSureDialog() {
		// With nothing selected, only a toast is shown and no request is made, so delete() always
		// sees at least one id.
		if (mChechedSubjects.size() == 0) {
			ToastUtils.getInstance(getActivity()).show(getResources().getString(com.valdavio.littleant.R.string.select_the_topic_to_delete));
		} else {
			ExDialogUtils exDialogUtils = new ExDialogUtils(getActivity());
			exDialogUtils.setDialogAndShow(true, getView());
			exDialogUtils.setMessage(getResources().getString(com.valdavio.littleant.R.string.delete_selected_topic));
			exDialogUtils.setOnDiaLogClickListener(new ExDialogUtils.OnDiaLogClickListener() {
				
				@Override
				public void onRightButtonClick(AlertDialog dialog, String editTextInfo) {
					
				}
				
				@Override
				public void onRightButtonClick(AlertDialog dialog) {
					dialog.dismiss();
				}
				
				@Override
				public void onLeftButtonClick(AlertDialog dialog, String editTextInfo) {
					
				}
				
				// The left button confirms and runs delete(); the right button only dismisses the
				// dialog.
				@Override
				public void onLeftButtonClick(AlertDialog dialog) {
					delete();
					dialog.dismiss();
				}
			});
		}
	}

	private void delete() {
		// Joins the selected ids with commas and cuts the trailing one, e.g. ids 12 and 7 give
		// "12,7," and then "12,7"; the order follows HashMap key iteration, not list order.
		String subjectIds = "";
		for (Long id : mChechedSubjects.keySet()) {
			subjectIds += (id + ",");
		}
		if (subjectIds.endsWith(",")) {
			subjectIds = subjectIds.substring(0, subjectIds.lastIndexOf(","));
		}
		String ident =  App.getInstance(getActivity()).getIdent();
		// Concatenating with "" turns the numeric class id and use date into the strings the web
		// service takes.
		String clazzId = mCourse.getColClazzId() + "";
		String dateTime = mCourse.getUseDate() + "";

		WebService.getInsance(getActivity()).deleteHomeworkSubjects(
				new ObjectRequest<Boolean, QXResponse<Boolean>>() {
					@Override
					public void onRequestStart() {
						showLoading();
					}
					@Override
					public void onErrorResponse(VolleyError error) {
						dismissLoading();
					}

					@Override
					public void onResponse(QXResponse<Boolean> response) {
						if (response.getResult()) {
							dismissLoading();
							ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.delete_success));
							Log.d("kk", "Cheched:"
									+ mChechedSubjects.size() + "Datas:"
									+ mAdapter.getDatas().size());
							// If every loaded row was selected, nothing would remain, so the
							// screen closes with a null result; e.g. 5 of 5 selected closes, while
							// 3 of 5 clears the selection and reloads the list.
							if (mChechedSubjects.size() == mAdapter.getDatas().size()) {
								finishForResult(null);
							} else {
								mChechedSubjects.clear();
								mAdapter.notifyDataSetChanged();
								autoRefreshData();
							}
						} else {
							dismissLoading();
							ToastUtils.getInstance(getActivity()).show("删除失败");
						}
					}
				}, ident, clazzId, subjectIds, dateTime);
	}

	@Override
	protected void requestData(ObjectRequest<PushSubject, QXResponse<List<PushSubject>>> request, Pagination pagination) {
		WebService
				.getInsance(getActivity())
				.getHomeworkSubjects(request,
						App.getInstance(getActivity()).getIdent() + "", mCourse.getColClazzId() + "",
						mCourse.getUseDate() + "", pagination);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Toggles the tapped row: e.g. tapping id 12 twice adds then removes it, and the title
		// goes to count 1 and back to 0.
		PushSubject sub = mAdapter.getItem(arg2);
		if (mChechedSubjects.containsKey(sub.getId())) {
			mChechedSubjects.remove(sub.getId());
		} else {
			mChechedSubjects.put(sub.getId(), sub);
		}
		mAdapter.notifyDataSetChanged();
		setTitle(getResources().getString(R.string.already_selected) + "(" + mChechedSubjects.size() + ")");
	}

	// Recycles row views through a ViewHolder whose fields ViewUtils.inject fills from the
	// @ViewInject ids when a row is first inflated.
	private class SubjectsListAdapter extends EXBaseAdapter<PushSubject> {
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ex_subject_item_layout, parent, false);
				ViewHolder holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			}
			final PushSubject sub = (PushSubject) getItem(position);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.check.setVisibility(View.VISIBLE);
			
			// Listeners are reassigned on every bind so a recycled view captures the current row's
			// question and position, not an earlier one.
			holder.subjectType.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The same question id fills both the sid and fid query parameters of the
					// detail page URL.
					startFragment(new WebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT+ "/subjectsdo/subjectsDo!subjectDetailShow?sid="+sub.getId() +"&type=1&fid="+sub.getId()));
					
				}
			});
			
			holder.frame.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicks on the frame above the WebView are forwarded to onItemClick; only the
					// position is read there, so the null views are not used.
					onItemClick(null, null, position, position);
				}
			});
			holder.web.loadDataWithBaseURL(null, sub.getContent(), "text/html", "UTF-8", null);
			// The checkbox is set on every bind because recycled views would otherwise keep the
			// previous row's checked state.
			holder.check.setChecked(mChechedSubjects.containsKey(sub.getId()));
			setSubjectTypeBackground(holder.subjectType,sub.getTypeName());
			holder.subjectType.setText(sub.getTypeName());
			return convertView;
		}

		private class ViewHolder {
			@ViewInject(R.id.web_top)
			private View frame;
			@ViewInject(R.id.web)
			private WrapcontentWebView web;
			@ViewInject(R.id.check)
			private CheckBox check;
			@ViewInject(R.id.subject_type_tv)
			private TextView subjectType;
		}
	}
	@Override
	protected boolean hasActionBar() {
		return true;
	}

	@Override
	public String getTitle(Context context) {
		// The first title shows a count of 0; later changes come from setTitle calls after each
		// change to the selection.
		return getResources().getString(R.string.already_selected) + "(0)";
	}

	// Only the four exact type names set a background; any other name gets the layout's plain
	// background. subjectType must not be null.
	private void setSubjectTypeBackground(View view,String subjectType){
		// Resetting first keeps a recycled label from holding the previous row's type background
		// when the new name matches none of the branches.
		view.setBackgroundResource(R.drawable.res_btn_line);
		if (subjectType.equals("单选题")) {
			view.setBackgroundResource(R.drawable.subject_type_xuanze);
		} else if (subjectType.equals("多选题")) {
			view.setBackgroundResource(R.drawable.subject_type_duoxuan);
		} else if (subjectType.equals("简答题")) {
			view.setBackgroundResource(R.drawable.subject_type_jianda);
		} else if (subjectType.equals("判断题")) {
			view.setBackgroundResource(R.drawable.subject_type_panduan);
		}
	}
}
