/*
 * Lists the teacher's classes for a point id given at construction; tapping a class opens
 * TongjiWithSubjectFragment with that point id and the class id. The rows come from the same
 * getTeacherClasses call used elsewhere, here keyed by App's ident value instead of the user id.
 * Each row is a "#"-separated string: the item at index 1 is shown as the title and the one at
 * index 2 is the class id.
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

import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class TongjiChooseClassFragment extends RequestFragment<String> implements
		AdapterView.OnItemClickListener {

	private ListView mListView;
	private ExSwipeRefreshLayout mPullToRefreshView;
	private TongjiClassAdapter mAdapter;

	/**
	 * Fixed for the fragment's lifetime; it is only passed on, as a string, to the next screen.
	 */
	private long pointId;

	public TongjiChooseClassFragment(long pointId) {
		this.pointId = pointId;
	}

	@Override
	protected View onCreateAbsListView() {
		return mListView;
	}

	@Override
	protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
		return mPullToRefreshView;
	}

	/**
	 * Pagination is not used, so each refresh sends the same request and reloads the whole list.
	 */
	@Override
	protected void requestData(ObjectRequest<String, QXResponse<List<String>>> request,
			Pagination pagination) {
		WebService.getInsance(getActivity()).getTeacherClasses(
				request,
				""
						+ App.getInstance(getActivity()).getIdent());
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
	 * Unlike TeachingSelectClassesFragment, this builds a new adapter and fetches again on every
	 * call, with no check for an existing adapter.
	 */
	@Override
	public void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		mPullToRefreshView.setCanRefresh(true);
		mAdapter = new TongjiClassAdapter();
		mListView.setAdapter(mAdapter);
		requestFirstData();
	}

	/**
	 * For example, the row "7#Class 2#57" gives classId "57". A row with fewer than three
	 * "#"-parts throws ArrayIndexOutOfBoundsException here.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String classStr = mAdapter.getItem(position);
		String[] strs = classStr.split("#");
		String classId = strs[2];

		// The anonymous subclass turns on the action bar and fixes the title for the next screen,
		// without changing TongjiWithSubjectFragment itself.
		startFragment(new TongjiWithSubjectFragment("" + pointId, classId) {

			@Override
			protected boolean hasActionBar() {
				return true;
			}

			@Override
			public String getTitle(Context context) {
				return "按照题目分";
			}
		});
	}

	private class TongjiClassAdapter extends EXBaseAdapter<String> {

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// The date view is hidden once, when the row is inflated; recycled rows keep it
			// hidden, so getView does not hide it again.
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
			vh.image.setImageResource(R.drawable.icon_class_subject_tongji);
			// The title is the item at index 1, so each row needs at least one "#"; the icon is
			// reset on every bind.
			String[] strs = getItem(position).split("#");
			vh.title.setText(strs[1]);
			return convertView;
		}

		/**
		 * ViewUtils.inject fills these private fields from the annotated view ids, which is why
		 * they have no findViewById calls.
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
