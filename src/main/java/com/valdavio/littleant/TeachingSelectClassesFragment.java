/*
 * Lists the logged-in teacher's classes and, when one is tapped, asks the server about a
 * disconnected class before opening a ClassTabHostFragmentImpl. The RequestFragment parent is
 * given the list and refresh views through the onCreate… hooks and calls requestData for the rows.
 * onActivityPrepared builds mAdapter and starts the first load. Each row is a string, and the part
 * before the first "#" is taken as the class code. startClazz picks both the code and the mode
 * argument from the server reply, the error path and the simulator flag.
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
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.modle.DisconnectedVclass;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.TeachingSelectClassesAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

import java.util.List;

public class TeachingSelectClassesFragment extends RequestFragment<String>
		implements AdapterView.OnItemClickListener {

	private ExSwipeRefreshLayout mPullToRefreshView;
	private ListView mListView;
	public TeachingSelectClassesAdapter mAdapter;

	/**
	 * For example, "C12#Grade 3" yields "C12"; a row without "#" is used whole, because split then
	 * returns a single element.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String classStr = mAdapter.getItem(position);
		String[] strs = classStr.split("#");
		classStr = strs[0];

		startClazz(classStr);
	}

	/**
	 * The two views are kept in fields because onCreatePullToRefreshView and onCreateAbsListView
	 * only return them; called before this method, those hooks give null.
	 */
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

	@Override
	protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
		return mPullToRefreshView;
	}

	@Override
	protected AbsListView onCreateAbsListView() {
		return mListView;
	}

	@Override
	protected boolean isIncreasingType() {
		return false;
	}

	/**
	 * The Pagination argument is not used, so every load sends the same request, keyed by the
	 * teacher's user id turned into a string by joining it to "".
	 */
	@Override
	protected void requestData(
			ObjectRequest<String, QXResponse<List<String>>> request, Pagination pagination) {
		WebService.getInsance(getActivity()).getTeacherClasses(
				request,
				""
						+ App.getInstance(getActivity()).getLoginUsers()
								.getColUid());
	}

	/**
	 * A null adapter means a first setup, so refresh is enabled, the adapter attached and data
	 * fetched. When the fragment comes back with its adapter kept, the rows are only redrawn and
	 * nothing is reloaded.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		if (mAdapter == null) {
			mPullToRefreshView.setCanRefresh(true);

			mAdapter = new TeachingSelectClassesAdapter();
			mListView.setAdapter(mAdapter);
			requestFirstData();
		} else {
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected boolean hasFooterView() {
		return false;
	}

	@Override
	protected boolean hasActionBar() {
		return true;
	}

	@Override
	public String getTitle(Context context) {
		return ResUtils.getString(R.string.open_class);
	}

	/**
	 * The loading dialog is shown when the request starts and dismissed on both error and
	 * response. In every branch, the second ClassTabHostFragmentImpl argument is 1 when App
	 * reports a simulator and 0 otherwise.
	 */
	public void startClazz(final String classStr) {
		WebService.getInsance(getActivity()).getDisconnectedClass(
				new ObjectRequest<DisconnectedVclass, QXResponse<DisconnectedVclass>>() {

					@Override
					public void onRequestStart() {
						super.onRequestStart();
						showLoadingDialog();

					}

					// If the request fails, the tapped class code is opened directly, as if the
					// server had reported nothing.
					@Override
					public void onErrorResponse(VolleyError error) {
						super.onErrorResponse(error);
						dismissLoadingDialog();
						if (App.getInstance(getActivity()).isSimulator()) {
							ClassTabHostFragmentImpl mCurrentClassTabHostFragment = new ClassTabHostFragmentImpl(
									classStr, 1);
							startFragment(mCurrentClassTabHostFragment);

						} else {
							ClassTabHostFragmentImpl mCurrentClassTabHostFragment = new ClassTabHostFragmentImpl(
									classStr, 0);
							startFragment(mCurrentClassTabHostFragment);

						}
					}

					@Override
					public void onResponse(QXResponse<DisconnectedVclass> response) {
						super.onResponse(response);
						dismissLoadingDialog();
						// A null result is handled in the final else branch and opens the tapped
						// class, just like the error path.
						if (null != response.getResult()) {

							DisconnectedVclass d = response.getResult();
							// With no union class ids, a non-empty join type list shows a toast
							// and opens the class code sent by the server. An empty list opens the
							// code the user tapped.
							if (d.getUnionClassIds() == null || d.getUnionClassIds().size() == 0) {
								List<String> l = d.getJoinType();
								if (l.size() > 0) {
									ToastUtils.getInstance(getActivity()).show("已进入需协同的课堂!");
									if (App.getInstance(getActivity())
											.isSimulator()) {
										startFragment(new ClassTabHostFragmentImpl(d.getClassCode(), 1));
									} else {
										startFragment(new ClassTabHostFragmentImpl(d.getClassCode(), 0));
									}

								} else {
									if (App.getInstance(getActivity())
											.isSimulator()) {
										ClassTabHostFragmentImpl mCurrentClassTabHostFragment = new ClassTabHostFragmentImpl(
												classStr, 1);
										startFragment(mCurrentClassTabHostFragment);
									} else {
										ClassTabHostFragmentImpl mCurrentClassTabHostFragment = new ClassTabHostFragmentImpl(
												classStr, 0);
										startFragment(mCurrentClassTabHostFragment);
									}

								}
							} else {
								// This branch is reached only with at least one union id, so ids
								// is non-empty after the loop, and the server's class code is
								// opened.
								String ids = "";

								for (long id : d.getUnionClassIds()) {
									ids = id + ",";
								}
								if (!"".equals(ids)) {
									if (App.getInstance(getActivity())
											.isSimulator()) {
										startFragment(new ClassTabHostFragmentImpl(d.getClassCode(), 1));
									} else {
										startFragment(new ClassTabHostFragmentImpl(d.getClassCode(), 0));
									}

								}

							}

						} else {
							if (App.getInstance(getActivity()).isSimulator()) {
								ClassTabHostFragmentImpl mCurrentClassTabHostFragment = new ClassTabHostFragmentImpl(
										classStr, 1);
								startFragment(mCurrentClassTabHostFragment);

							} else {
								ClassTabHostFragmentImpl mCurrentClassTabHostFragment = new ClassTabHostFragmentImpl(
										classStr, 0);
								startFragment(mCurrentClassTabHostFragment);

							}

						}
					}
				}, "" + App.getInstance(getActivity()).getLoginUsers().getColUid());

	}
}
