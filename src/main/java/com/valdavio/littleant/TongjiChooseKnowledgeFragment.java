/*
 * Lists the knowledge points fetched for the logged-in teacher's user id. Tapping one opens
 * TongjiChooseClassFragment with that point's id, and that screen then lists classes for it. This
 * fragment uses the same layout, refresh wiring and RequestFragment hooks as the class list, but
 * its rows are KnowledgePoint objects, not strings. The adapter and the first request are set up
 * again on every onActivityPrepared.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.modle.KnowledgePoint;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class TongjiChooseKnowledgeFragment extends
		RequestFragment<KnowledgePoint> implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private ExSwipeRefreshLayout mPullToRefreshView;
	private TongjiKnowledgeAdapter mAdapter;

	@Override
	protected View onCreateAbsListView() {
		return mListView;
	}

	@Override
	protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
		return mPullToRefreshView;
	}

	@Override
	protected void requestData(
			ObjectRequest<KnowledgePoint, QXResponse<List<KnowledgePoint>>> request,
			Pagination pagination) {
		// Pagination is not passed on; the request only carries the teacher's user id, made into a
		// string by joining it to "".
		WebService.getInsance(getActivity()).getStudentSubjectKnowLedgePointByTeacherId(
				request,
				""
						+ App.getInstance(getActivity()).getLoginUsers()
								.getColUid());

	}

	@Override
	public void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		mPullToRefreshView.setCanRefresh(true);
		mAdapter = new TongjiKnowledgeAdapter();
		mListView.setAdapter(mAdapter);
		requestFirstData();
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		View view = LayoutInflater.from(container.getContext()).inflate(
				R.layout.ex_homowork_layout, container, false);
		mPullToRefreshView = (ExSwipeRefreshLayout) view
				.findViewById(R.id.pull_to_refresh);
		mListView = (ListView) view.findViewById(R.id.list_view);
		mListView.setOnItemClickListener(this);
		return view;
	}

	/**
	 * The point's id is taken from the adapter item at the tapped position, and an anonymous
	 * subclass turns on the action bar and sets the "select class" title.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		startFragment(new TongjiChooseClassFragment(mAdapter.getItem(position)
				.getId()) {

			@Override
			protected boolean hasActionBar() {
				return true;
			}

			@Override
			public String getTitle(Context context) {
				return "选择班级";
			}
		});
	}

	private class TongjiKnowledgeAdapter extends EXBaseAdapter<KnowledgePoint> {

		/**
		 * Rows use the same inflate-once pattern as the class list: the date view is hidden at
		 * inflation and the injected holder is stored in the tag.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater
						.from(parent.getContext())
						.inflate(
								R.layout.homowork_tongji_list_item_layout,
								parent, false);
				ViewHolder vh = new ViewHolder();
				ViewUtils.inject(vh, convertView);
				vh.date.setVisibility(View.GONE);
				convertView.setTag(vh);
			}

			ViewHolder vh = (ViewHolder) convertView.getTag();
			// A null item skips the title, so a recycled row keeps the text it showed before. The
			// icon is always reset to the same drawable.
			if (getItem(position) != null) {
				vh.title.setText(getItem(position).getDescription());
			}
			vh.image.setImageResource(R.drawable.icon_knowledge_nochild);
			return convertView;
		}

		/**
		 * The fields are filled by ViewUtils.inject from the annotated ids, so the item layout
		 * must contain views with these ids.
		 */
		private class ViewHolder {
			@ViewInject(R.id.image)
			private ImageView image;

			@ViewInject(R.id.title)
			private TextView title;

			@ViewInject(R.id.date)
			private TextView date;
		}
	}
}
