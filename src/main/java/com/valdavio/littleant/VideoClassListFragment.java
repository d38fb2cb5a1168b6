/*
 * Pages through the logged-in user's virtual classes using RequestFragment, which calls
 * requestData with a Pagination and fills the list that onCreateAbsListView returns.
 * onCreateAbsListView and onCreatePullToRefreshView return fields set in onCreateContentView, so
 * the base class relies on that view being built first. Tapping a row opens TeacherAllGiftFragment
 * for that class's id.
 */
package com.valdavio.littleant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.modle.VirtualClass;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.DateUtil;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class VideoClassListFragment extends RequestFragment<VirtualClass> implements AdapterView.OnItemClickListener {

	private TeachingTeacherListAdapter mAdapter;
	private ExSwipeRefreshLayout mPullToRefreshView;
	private ListView mListView;

	@Override
	protected View onCreateAbsListView() {
		return mListView;
	}

	@Override
	protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
		return mPullToRefreshView;
	}

	@Override
	protected void requestData(ObjectRequest<VirtualClass, QXResponse<List<VirtualClass>>> request, Pagination page) {

		// The logged-in user's uid is turned into a string by concatenation with "", and "-1" is
		// passed unchanged as the next argument.
		WebService.getInsance(getActivity()).getVclassList(request, ""+App.getInstance(getActivity()).getLoginUsers().getColUid(), "-1", page);
	}

	@Override
	public void onActivityPrepared(Bundle savedInstanceState) {
		// The base class is prepared first; the adapter is attached before requestFirstData so the
		// first page has a list to fill.
		super.onActivityPrepared(savedInstanceState);
		mPullToRefreshView.setCanRefresh(true);
		mAdapter = new TeachingTeacherListAdapter();
		mListView.setAdapter(mAdapter);
		requestFirstData();
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		View rootView = LayoutInflater.from(container.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.ex_homowork_layout, container, false);
		mPullToRefreshView = (ExSwipeRefreshLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
		mListView = (ListView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
		mListView.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The tapped position indexes the adapter directly to get the class id for the next
        // screen.
        startFragment(new TeacherAllGiftFragment(mAdapter.getItem(position).getColVid()));
	}

	public class TeachingTeacherListAdapter extends EXBaseAdapter<VirtualClass> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.homowork_tongji_list_item_layout, parent, false);
				ViewHolder holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			VirtualClass clazz = getItem(position);

			// Every row shows the same class icon.
			holder.image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_class);
			// Title example: clazzName "A" and cname "B" give "A老师的B 课堂".
			holder.title.setText(clazz.getClazzName() + "老师的" + clazz.getCname() + " 课堂");
			// Start and finish times are each formatted by DateUtil.formatPretty and joined with
			// two spaces.
			holder.date.setText(DateUtil.formatPretty(clazz.getColStartTime(), true) + "  " + DateUtil.formatPretty(clazz.getColFinishTime(), true));

			return convertView;
		}

		private class ViewHolder {
			@ViewInject(org.webrtc.R.id.image)
			private ImageView image;
			@ViewInject(org.webrtc.R.id.title)
			private TextView title;
			@ViewInject(com.valdavio.littleant.teacher.R.id.date)
			private TextView date;
		}
	}
}
