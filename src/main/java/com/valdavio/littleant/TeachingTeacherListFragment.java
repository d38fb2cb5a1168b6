/*
 * Shows one unpaged list of strings that the server returns for the logged-in user's school id,
 * one text row per string. The ListView is built in code, not inflated. The adapter is created and
 * the request sent in onActivityPrepared, and the only success handler appends the result.
 * BaseFragment gets the empty-list message and the title from the overrides at the end.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;

import java.util.List;

public class TeachingTeacherListFragment extends BaseFragment {
	private ListView mList;

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		mList = new ListView(container.getContext());
		
		// The divider gets zero height and a transparent drawable, so rows sit flush with no
		// visible line between them.
		mList.setDividerHeight(0);
		mList.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		return mList;
	}

	private MyAdapter mAdapter;

	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {
		// A new adapter is created on each call, so a repeated onActivityPrepared starts from an
		// empty list and does not show the rows twice.
		mAdapter = new MyAdapter();
		mList.setAdapter(mAdapter);
		WebService.getInsance(getActivity()).getSchoolCurrentVirtureClasses(
				new ObjectRequest<String, QXResponse<List<String>>>() {

					@Override
					public void onResponse(QXResponse<List<String>> response) {
						// Only success is handled. The result list is appended as it comes, with
						// no check on its contents.
						mAdapter.addAll(response.getResult());
					}
				}, "" + App.getInstance(getActivity()).getLoginUsers().getSchoolId());
	}

	@Override
	protected boolean hasActionBar() {
		return true;
	}

	private class MyAdapter extends EXBaseAdapter<String> {

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// A fresh row is inflated only when none can be reused; the TextView lookup is cached
			// in the tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.ex_all_kaike_teacher_item_layout, parent, false);
				ViewHolder vh = new ViewHolder();
				vh.text = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(vh);
			}

			ViewHolder vh = (ViewHolder) convertView.getTag();
			vh.text.setText(getItem(position));
			return convertView;
		}

		private class ViewHolder {
			public TextView text;
		}

	}

	@Override
	protected String onCreateEmptyMessage() {
		return "没有老师开课";
	}

	@Override
	public String getTitle(Context context) {
		return "正在开课的老师";
	}
}
