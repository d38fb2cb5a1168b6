/*
 * Shows a paged list of one user's teaching schedules fetched through WebService, with a floating
 * action menu for creating a schedule and a multi-select delete mode. RequestFragment drives
 * loading: onCreateContentView must run first so onCreatePullToRefreshView and onCreateAbsListView
 * have views to return, then onActivityPrepared builds the adapter and calls requestFirstData,
 * which reaches requestData once per page. A long press switches delete mode on through
 * deleteBaseInterface. Taps then toggle entries in mChechedSubjects, which the adapter reads to
 * tick check boxes and deleteItem turns into a comma-joined id list for the server. back leaves
 * delete mode, clears the selection and refreshes.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.modle.TeachSchedule;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.DateUtil;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.flask.floatingactionmenu.FadingBackgroundView;
import com.flask.floatingactionmenu.FloatingActionButton;
import com.flask.floatingactionmenu.FloatingActionMenu;
import com.flask.floatingactionmenu.FloatingActionToggleButton;
import com.flask.floatingactionmenu.OnFloatingActionMenuSelectedListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class TeachScheduleFragment_my_all_subject extends RequestFragment<TeachSchedule> implements AdapterView.OnItemClickListener, OnFloatingActionMenuSelectedListener, AdapterView.OnItemLongClickListener {

	private ExSwipeRefreshLayout mPullToRefreshView;
	private ListView mListView;
	private TeachScheduleAdapter mAdapter;
	/**
	 * Selection keyed by getColTsId, so selecting the same schedule twice replaces rather than
	 * duplicates; LinkedHashMap keeps pick order, which becomes the order of ids in the delete
	 * request.
	 */
	private Map<Long, TeachSchedule> mChechedSubjects = new LinkedHashMap<Long, TeachSchedule>();
	private long mRequestUserId;
	private FloatingActionMenu floatingActionMenu;
	private FadingBackgroundView fadingBackgroundView;
	private FloatingActionToggleButton toggleButton;
	private RelativeLayout mMenuContainer;

	/**
	 * This id is sent as the user parameter of every page request and handed on to the detail
	 * fragment opened from a row.
	 */
	public TeachScheduleFragment_my_all_subject(long requestUserId) {
		this.mRequestUserId = requestUserId;
	}

	@Override
	protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
		return mPullToRefreshView;
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.ex_teacher_plan_layout, container, false);
		mPullToRefreshView = (ExSwipeRefreshLayout) rootView.findViewById(R.id.pull_to_refresh);
		mListView = (ListView) rootView.findViewById(R.id.list_view);
		mMenuContainer=(RelativeLayout) rootView.findViewById(R.id.menu_container);
		// The menu container is shown here, hidden while delete mode is on and shown again in
		// back.
		mMenuContainer.setVisibility(View.VISIBLE);
		floatingActionMenu = (FloatingActionMenu) rootView.findViewById(R.id.fam);
		fadingBackgroundView = (FadingBackgroundView) rootView.findViewById(R.id.fading);
		toggleButton = (FloatingActionToggleButton) rootView.findViewById(R.id.fab_toggle);
		// The menu gets the fading view as its backdrop, and button taps are routed to
		// onFloatingActionMenuSelected.
		floatingActionMenu.setFadingBackgroundView(fadingBackgroundView);
		floatingActionMenu.setOnFloatingActionMenuSelectedListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		return rootView;
	}

	@Override
	protected boolean isIncreasingType() {
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Delete mode starts only when deletion is allowed, the app is not in class and the mode
		// is not already on; the pressed row becomes the first selection. Returning true consumes
		// the long press so onItemClick does not also fire for it.
		if (isShowDelete() && !App.getInstance(getActivity()).isInclass() && getDeleteStatus() != DELETE_STATUS_ON) {
			mMenuContainer.setVisibility(View.GONE);
			deleteBaseInterface.deleteStatus(DELETE_STATUS_ON);
			mChechedSubjects.put(mAdapter.getItem(position).getColTsId(), mAdapter.getItem(position));
			mAdapter.notifyDataSetChanged();
		}
		return true;
	}

	@Override
	protected AbsListView onCreateAbsListView() {
		return mListView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		mPullToRefreshView.setCanRefresh(true);
		// The adapter must exist before requestFirstData so loaded pages have somewhere to go.
		mAdapter = new TeachScheduleAdapter();
		mListView.setAdapter(mAdapter);
		requestFirstData();
	}

	@Override
	public String getTitle(Context context) {
		return ResUtils.getString(R.string.my_teaching_plan);
	}

	@Override
	public boolean back() {
		// Returning true consumes the back press when it only leaves delete mode; false lets the
		// caller handle back normally. autoRefresh reloads the list afterwards.
		if (getDeleteStatus() == DELETE_STATUS_ON) {
			deleteBaseInterface.deleteStatus(DELETE_STATUS_OFF);
			mMenuContainer.setVisibility(View.VISIBLE);
			mChechedSubjects.clear();
			mAdapter.notifyDataSetChanged();
			mPullToRefreshView.autoRefresh();
			return true;
		}
		return false;
	}

	@Override
	protected void requestData(ObjectRequest<TeachSchedule, QXResponse<List<TeachSchedule>>> request, Pagination pagination) {
		// User id and page number go out as strings; the response is handled by the request object
		// RequestFragment supplies.
		WebService.getInsance(getActivity()).getTeachScheduls(request, "" + mRequestUserId, "" + pagination.getPageNo());
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// A status of 0 is treated like DELETE_STATUS_OFF and opens the detail fragment with id,
		// title and user id. In delete mode a tap toggles the row instead: tapping schedule 7
		// twice adds it, then removes it.
		if (getDeleteStatus() == 0 || getDeleteStatus() == DELETE_STATUS_OFF) {
			Long scheduleId = mAdapter.getItem(position).getColTsId();
			startFragment(new SubjectAndTeacherPlanFragment(scheduleId, mAdapter.getItem(position).getColTitle(), mRequestUserId));
		} else {
			TeachSchedule item = mAdapter.getItem(position);
			if (mChechedSubjects.containsKey(item.getColTsId())) {
				mChechedSubjects.remove(item.getColTsId());
			} else {
				mChechedSubjects.put(item.getColTsId(), item);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	private class TeachScheduleAdapter extends EXBaseAdapter<TeachSchedule> {

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			// A holder is built only for a newly inflated row; recycled rows reuse the one stored
			// as the tag.
			if (convertView == null) {
				final ViewHolder holder = new ViewHolder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.teach_plan_item_layout, parent, false);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.date = (TextView) convertView.findViewById(R.id.tv_date);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.check = (CheckBox) convertView.findViewById(R.id.check);
				holder.content_line = convertView.findViewById(R.id.content_line);
				holder.view_head = convertView.findViewById(R.id.view_head);
				holder.rl_content = (RelativeLayout) convertView.findViewById(R.id.rl_content);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.arrow = (ImageView) convertView.findViewById(R.id.im_arrow);

				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			TeachSchedule clazz = getItem(position);

			// Both branches set both views because rows are recycled and may carry the other
			// mode's state.
			if (getDeleteStatus() == DELETE_STATUS_ON) {
				holder.check.setVisibility(View.VISIBLE);
				holder.arrow.setVisibility(View.GONE);
			} else {
				holder.check.setVisibility(View.GONE);
				holder.arrow.setVisibility(View.VISIBLE);
			}
			holder.date.setText(DateUtil.formatPretty(clazz.getColUseDate(), false));
			holder.title.setText(clazz.getColTitle());

			holder.check.setChecked(mChechedSubjects.containsKey(clazz.getColTsId()));

			// Rows are grouped by formatted date: if this row's date text equals the previous
			// row's, the date and image are hidden and a connector line shown. E.g. rows 0 and 1
			// both formatting to the same day: row 0 shows the date, row 1 does not. view_head is
			// visible only on row 0.
			if (position > 0) {
				TeachSchedule proItem = getItem(position - 1);
				TeachSchedule afItem = getItem(position);
				String proTime = DateUtil.formatPretty(proItem.getColUseDate(), false);
				String afTime = DateUtil.formatPretty(afItem.getColUseDate(), false);
				if (afTime.equals(proTime)) {
					holder.view_head.setVisibility(View.GONE);
					hideToSame(holder);
				} else {
					holder.view_head.setVisibility(View.GONE);
					showToDiff(holder);
				}
			} else {
				holder.view_head.setVisibility(View.VISIBLE);
				showToDiff(holder);
			}

			return convertView;
		}

		/**
		 * A zero top margin pulls the content up into the space the hidden date would use.
		 */
		private void hideToSame(ViewHolder holder) {
			holder.date.setVisibility(View.GONE);
			holder.image.setVisibility(View.GONE);
			holder.content_line.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.rl_content.getLayoutParams();
			lp.topMargin = 0;
			holder.rl_content.setLayoutParams(lp);
		}

		/**
		 * Undoes every change hideToSame makes, so a recycled row always ends up in a known state;
		 * the margin comes from a dimension in the keyboard library's resources.
		 */
		private void showToDiff(ViewHolder holder) {
			holder.content_line.setVisibility(View.GONE);
			holder.date.setVisibility(View.VISIBLE);
			holder.image.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.rl_content.getLayoutParams();
			lp.topMargin = App.getContext().getResources().getDimensionPixelOffset(com.keyboard.view.R.dimen.dp_70_80);
			holder.rl_content.setLayoutParams(lp);
		}

		private class ViewHolder {

			private TextView date;

			private ImageView image;

			private TextView title;

			private CheckBox check;

			private View content_line;

			private View view_head;

			private RelativeLayout rl_content;

			private TextView tv_time;

			private ImageView arrow;
		}
	}

	public void addTeachSchedule(TeachSchedule teachSchedule, boolean first) {
		mAdapter.add(teachSchedule, first);
	}

	public TeachSchedule getItem(int position) {
		return mAdapter.getItem(position);
	}

	@Override
	public void onFloatingActionMenuSelected(FloatingActionButton fab) {
		// Taps on the toggle button itself are ignored; any other button closes the menu first.
		// Only add_jiaoxuejindu acts, opening the create fragment whose finish override refreshes
		// this list when it closes.
		if (fab.getId() != R.id.fab_toggle) {
			toggleButton.toggleOff();
			if (fab.getId() == R.id.add_jiaoxuejindu) {
				startFragment(new CreateTeacherScheduleFragment() {
					@Override
					public void finish() {
						super.finish();
						TeachScheduleFragment_my_all_subject.this.autoRefreshData();
					}
				});
			}
		}
	}

	@Override
	protected boolean hasFooterView() {
		return false;
	}

	@Override
	protected void deleteItem(int type) {
		// Select-all copies every loaded row into the selection; unselect clears it. Both rely on
		// the notifyDataSetChanged at the end to redraw check boxes.
		if (type == DELETE_ITEM_SELECT_ALL) {
			//全选
			List<TeachSchedule> datas = mAdapter.getDatas();
			for (int i = 0; i < datas.size(); i++) {
				mChechedSubjects.put(datas.get(i).getColTsId(), datas.get(i));
			}
		} else if (type == DELETE_ITEM_UNSELECT_ALL) {
			//取消全选
			mChechedSubjects.clear();

		} else if (type == DELETE_ITEM_DELETE) {

			// With nothing selected a toast is shown and the method returns before the final
			// redraw.
			if (mChechedSubjects.size() == 0) {
				ToastUtils.getInstance(getActivity()).show("您还没有选择!");
				return;
			}
			// Ids are joined with a trailing comma, then trimmed: selections 3 and 8 give "3,8,"
			// and then "3,8". list snapshots the selected items because the map is cleared before
			// they are removed from the adapter.
			String ids = "";
			final List<TeachSchedule> list = new ArrayList<TeachSchedule>();
			for (Map.Entry<Long, TeachSchedule> entries : mChechedSubjects.entrySet()) {
				ids += entries.getKey() + ",";
				list.add(entries.getValue());
			}
			if (ids.endsWith(",")) {
				ids = ids.substring(0, ids.lastIndexOf(","));
			}
			WebService.getInsance(getActivity()).deleteTeachSchedules(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
				@Override
				public void onErrorResponse(VolleyError error) {
					super.onErrorResponse(error);
					dismissLoadingDialog();
					ToastUtils.getInstance(getActivity()).show(error.getMessage());
				}

				@Override
				public void onResponse(QXResponse<Boolean> response) {
					super.onResponse(response);
					// On success the list is refreshed, selection cleared and items removed
					// locally; if no rows remain, back() leaves delete mode. A false result only
					// dismisses the dialog and keeps the selection.
					if (response.getResult()) {
						autoRefreshData();
						mChechedSubjects.clear();
						for (int i = 0; i < list.size(); i++) {
							mAdapter.remove(list.get(i));
						}
						dismissLoadingDialog();
						ToastUtils.getInstance(getActivity()).show("删除成功!");
						mAdapter.notifyDataSetChanged();
						if (mAdapter.getDatas().size() == 0) {
							back();
						}
					} else {
						dismissLoadingDialog();
					}
				}

				@Override
				public void onRequestStart() {
					super.onRequestStart();
					// The loading dialog shown here is dismissed on every response and error path.
					showLoadingDialog();
				}
			}, App.getInstance(getActivity()).getIdent(), ids);
		}
		// For a delete this runs as soon as the request is issued, before any response arrives.
		mAdapter.notifyDataSetChanged();
	}
}
