/*
 * Shows a paged list of teaching materials for one schedule id. Pages are fetched through the base
 * class's request and pagination logic in requestData. A tapped material opens according to its
 * type and whether the teacher is in class. A long press turns the shared delete mode on; after
 * that, taps toggle entries in a selection map that the adapter reads to tick check boxes, and
 * deleteItem sends the selected ids to the server. back leaves delete mode, clears the selection
 * and starts a refresh, and onCreateContentView must create the list and refresh views before
 * onActivityPrepared attaches the adapter and asks for the first page.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.modle.Material;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.IsClickFastUtils;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 教案资料
 * 
 */
public class TeacherKnowledgeResourceFragment extends RequestFragment<Material>
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	protected ListView mListView;
	private ResourceAdapter mAdapter;
	private ExSwipeRefreshLayout mPullToRefreshView;
	private String scheduleId;
	/**
	 * Selected materials keyed by id. A LinkedHashMap keeps insertion order, so the id string
	 * built in deleteItem lists ids in the order they were picked, and selecting the same id again
	 * overwrites instead of adding a second entry.
	 */
	protected Map<Long, Material> mChechedSubjects = new LinkedHashMap<Long, Material>();// 保存被选中的资料
	/**
	 * Chooses the video player on an in-class tap: 1 opens MDPlayerFragment, and any other value
	 * sends the video to ClassPlayToBoardFragment. That includes the default 0 left by
	 * constructors that never set it.
	 */
	private int mode;
	/**
	 * Set only by the two-string constructor. When non-null, onCreateContentView adds a header row
	 * showing it, which shifts list positions by one in both click handlers.
	 */
	private String teachscheduleName;
	@SuppressLint("ValidFragment")
	public TeacherKnowledgeResourceFragment(String scheduleId) {
		this.scheduleId = scheduleId;
	}
	@SuppressLint("ValidFragment")
	public TeacherKnowledgeResourceFragment(String scheduleId, int mode) {
		this.scheduleId = scheduleId;
		this.mode = mode;
	}

	@SuppressLint("ValidFragment")
	public TeacherKnowledgeResourceFragment(String scheduleId,
			String teachscheduleName) {
		this.scheduleId = scheduleId;
		this.teachscheduleName = teachscheduleName;
	}

	@SuppressLint("ValidFragment")
	public TeacherKnowledgeResourceFragment(String scheduleId, int mode,long mVid) {
		this.scheduleId = scheduleId;
		this.mode = mode;
		this.mVid=mVid;
	}

	/**
	 * Stays 0 unless the four-argument constructor is used. A nonzero value makes an in-class tap
	 * also report the material's use to the server.
	 */
	private long mVid;
	@Override
	protected View onCreateAbsListView() {
		return mListView;
	}

	@Override
	protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
		return mPullToRefreshView;
	}

	@Override
	protected void requestData(ObjectRequest<Material, QXResponse<List<Material>>> request, Pagination pagination) {
		WebService.getInsance(getActivity()).getMaterialsBySheduleId(request,
				scheduleId, pagination.getPageNo()+"");
	}

	@Override
	protected boolean isIncreasingType() {
		return false;
	}

	@Override
	public void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		// Pull-to-refresh is enabled here, disabled when the delete animation starts, and enabled
		// again only in back().
		mPullToRefreshView.setCanRefresh(true);
		// The item-click listener was set in onCreateContentView while the long-click listener is
		// set here; both handlers read mAdapter, which exists only from this point.
		mAdapter = new ResourceAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemLongClickListener(this);
		requestFirstData();
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(
				container.getContext()).inflate(
				com.valdavio.littleant.teacher.R.layout.ex_homowork_layout, container, false);
		mPullToRefreshView = (ExSwipeRefreshLayout) rootView
				.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
		mListView = (ListView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
		mListView.setOnItemClickListener(this);
		// The header is added here, before onActivityPrepared sets the adapter, which keeps the
		// header-before-adapter order that older ListView versions require.
		if(teachscheduleName != null){//显示头部
			//教学进度列表头部
			View headview = inflater.inflate(com.valdavio.littleant.teacher.R.layout.ex_copy_subjects_header, null);
			TextView headText = (TextView) headview.findViewById(org.webrtc.R.id.text);
			headText.setText(getResources().getString(R.string.Teaching_schedule)+":"+teachscheduleName);
			mListView.addHeaderView(headview);
		}
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A rapid repeat tap is rejected with a toast before any other work, so it cannot start a
		// second fragment or download.
		if (IsClickFastUtils.isFastClick()) {
			ToastUtils.getInstance(App.getContext()).show("你按的太快了!~");
			return;
		}
		// Header rows come first, so adapter index is position minus the header count.
		if (position < mListView.getHeaderViewsCount()) {
			return;
		}
		// With one header row, a tap at list position 3 maps to adapter item 2.
		Material material = mAdapter.getItem(position - mListView.getHeaderViewsCount());
		if (material == null)
			return;
		// In delete mode (status neither 0 nor the off constant), a tap only toggles the item's
		// selection, and the redraw updates its check box.
		if (getDeleteStatus() != 0 && getDeleteStatus() != DELETE_STATUS_OFF) {
			if (mChechedSubjects.containsKey(material.getId())) {
				mChechedSubjects.remove(material.getId());
			} else {
				mChechedSubjects.put(material.getId(), material);
			}
			mAdapter.notifyDataSetChanged();
		} else {
			// The use is reported only when a video id was given and the teacher is in class;
			// nothing is done with the response.
			if(mVid!=0 && App.getInstance(getActivity()).isInclass()){
				    WebService.getInsance(getActivity()).useMaterialInClass(new ObjectRequest<>(), mVid+"", material.getId()+"");
			}
			//广播当前资料所属的知识点id
			JsonProtocol jsonProtocol = new JsonProtocol("knowledgePointIdByClazz");
			jsonProtocol.put("pointId", material.getPointId()+"");
			sendBroadcast(jsonProtocol);
			// Outside class, the weike, teaching-aid and lecture types open the server's material
			// page in a web view, with the type query set per material type, and any other type
			// does nothing. In class, the else branch tries these in order: a PDF for pdf or doc
			// names, the HTML rendering for ppt or pptx names, the web page for the weike type, a
			// player for mp4 or flv paths, and the board player for mp3 names; otherwise it shows
			// a failure toast.
			if (App.getInstance(getActivity()).isInclass() == false) {
				if (material.getType() == Material.TYPE_ATTACHEMENT_WEIKE) {
					// The page address joins the base constant, the material owner's id, the
					// material id and the logged-in user's getColUid value, then adds the type and
					// file id as query values.
					startFragment(new WebViewFragment(App.VALDAVIO_PC
							+ "/material/show/" + material.getUserId() + "/"
							+ material.getId() + "/"
							+ App.getInstance(getActivity()).getLoginUsers().getColUid()
							+ "?type=2&fid=" + material.getId()));
				} else if (material.getType() == Material.TYPE_JIAOFU) {
					startFragment(new WebViewFragment(App.VALDAVIO_PC
							+ "/material/show/" + material.getUserId() + "/"
							+ material.getId() + "/"
							+ App.getInstance(getActivity()).getLoginUsers().getColUid()
							+ "?type=3&fid=" + material.getId()));
				} else if (material.getType() == Material.TYPE_JIANGTANG) {
					startFragment(new WebViewFragment(App.VALDAVIO_PC
							+ "/material/show/" + material.getUserId() + "/"
							+ material.getId() + "/"
							+ App.getInstance(getActivity()).getLoginUsers().getColUid()
							+ "?type=2&fid=" + material.getId()));
				}
			} else {
				//下载PDF文件
				if (isOfficeType(material.getName().toLowerCase())
						&& material.getPdfPath() != null) {
					// The local copy sits in the app save folder under the last segment of the PDF
					// path. For example, a path ending in /a/b.pdf is cached as b.pdf and reused
					// on later taps.
					File file = new File(App.getSaveFolder(), new File(material.getPdfPath())
							.getName());
					// An existing but empty file counts as missing, so it is deleted and
					// downloaded again.
					if (file.exists() && file.length() > 0) {
						addContentFragment(new PDFViewFragment(file
								.getAbsolutePath()));
						dismissLoadingDialog();
					} else {
						// Any stale or zero-length file is removed first, because the download
						// writes to this same path.
						file.delete();
						HttpUtils utils = new HttpUtils();
						utils.download(material.getPdfPath(),
								file.getAbsolutePath(),
								new RequestCallBack<File>() {
									@Override
									public void onStart() {
									}

									@Override
									public void onSuccess(
											ResponseInfo<File> responseInfo) {
										// A download that reports success but leaves no file, or
										// an empty one, is handled like a failure: the file is
										// deleted and a load-failed toast is shown.
										if (responseInfo == null
												|| responseInfo.result == null
												|| responseInfo.result
														.exists() == false
												|| responseInfo.result
														.length() <= 0) {
											file.delete();
											ToastUtils
													.getInstance(
															getActivity())
													.show(com.valdavio.littleant.teacher.R.string.load_failed);

										} else {
											addContentFragment(new PDFViewFragment(
													responseInfo.result
															.getAbsolutePath()));
											dismissLoadingDialog();
										}
									}

									@Override
									public void onFailure(HttpException error,
											String msg) {
										dismissLoading();
										file.delete();
										ToastUtils.getInstance(getActivity())
												.show(com.valdavio.littleant.teacher.R.string.load_failed);
									}
								});
					}

				} else if (isPPtType(material.getName().toLowerCase())
						&& material.getHtmlPath() != null) {
					// The anonymous subclass hides the web view's own action bar for the HTML
					// rendering of the slides.
					WebViewFragment webViewFragment = new WebViewFragment(
							material.getHtmlPath()) {
						@Override
						protected boolean hasActionBar() {
							return false;
						}
					};
					addContentFragment(webViewFragment);
				}

				else if (material.getType() == Material.TYPE_ATTACHEMENT_WEIKE) {
					startFragment(new WebViewFragment(App.VALDAVIO_PC
							+ "/material/show/" + material.getUserId() + "/"
							+ material.getId() + "/"
							+ App.getInstance(getActivity()).getLoginUsers().getColUid()
							+ "?type=2&fid=" + material.getId()));
				} else if (isVideoType(material.getPath())) {
					if (!material.getName().toLowerCase().endsWith(".mp4")) {// 只支持mp4
						ToastUtils.getInstance(getActivity()).show(
								com.valdavio.littleant.teacher.R.string.only_support_mp4);
					} else {
						if(mode==1){
						addContentFragment(new MDPlayerFragment(material
								.getPath(), material.getName()));
				        dismissLoadingDialog();
						}else{
							addContentFragment(new ClassPlayToBoardFragment(
									material.getPath()));
						}
					}
				} else if (isAudioType(material.getName())) {
					addContentFragment(new ClassPlayToBoardFragment(material
							.getPath()));
				} else {
					ToastUtils.getInstance(getActivity()).show("对不起，打不开此文件");
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Every path through this handler returns true, which consumes the long press so no
		// ordinary click follows it. That includes a press on the header.
		if (position < mListView.getHeaderViewsCount()) {// 是否点击headerview
			mAdapter.notifyDataSetChanged();
			return true;
		}
		Material material = mAdapter.getItem(position - mListView.getHeaderViewsCount());
		if (material == null) {
			mAdapter.notifyDataSetChanged();
			return true;
		}
		// Delete mode starts only when the base class allows deleting, the teacher is not in class
		// and the mode is not already on. Otherwise the press is consumed with no change.
		if (isShowDelete() && App.getInstance(getActivity()).isInclass() == false
				&& getDeleteStatus() != DELETE_STATUS_ON) {
			// 删除效果的控制
			Animation animation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.delete_listview_anim);
			mListView.startAnimation(animation);
			// The mode change goes both to deleteBaseInterface and out as a delete_status
			// broadcast, so other listeners can mirror it.
			deleteBaseInterface.deleteStatus(DELETE_STATUS_ON);
			JsonProtocol jsonProtocol = new JsonProtocol("delete_status");
			jsonProtocol.put("status", DELETE_STATUS_ON);
			sendBroadcast(jsonProtocol);
			// The long-pressed item becomes the first selected entry.
			mChechedSubjects.put(material.getId(), material);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {// 动画开始时候禁止刷新
					mPullToRefreshView.setCanRefresh(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}
			});
		} else {
			return true;
		}
		mAdapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * 是否是mp3格式
	 */
	private boolean isAudioType(String fileName) {
		// This is a suffix test without a dot, done after lowercasing, so any name ending in mp3
		// or MP3 matches.
		return fileName.toLowerCase().endsWith("mp3");
	}

	/**
	 * 是否是ppt格式
	 */
	@SuppressLint("DefaultLocale")
	private boolean isPPtType(String fileName) {
		String lowName = fileName.toLowerCase();
		// Both suffixes are needed, because a name ending in pptx does not end in ppt.
		return lowName.endsWith("ppt") || lowName.endsWith("pptx");
	}

	@SuppressLint("DefaultLocale") private boolean isOfficeType(String fileName) {
		String lowName = fileName.toLowerCase();
		// Only the pdf and doc suffixes match; a name ending in docx does not.
		return lowName.endsWith("pdf") || lowName.endsWith("doc");
	}

	@SuppressLint("DefaultLocale") private boolean isVideoType(String fileName) {
		String lowName = fileName.toLowerCase();
		return lowName.endsWith("mp4") || lowName.endsWith("flv");
	}

	@Override
	public boolean back() {
		// Back is consumed only while delete mode is on: the mode is switched off and broadcast,
		// the selection cleared, refresh re-enabled and a refresh started. Returning false lets
		// the caller handle back normally.
		if (getDeleteStatus() == DELETE_STATUS_ON) {
			deleteBaseInterface.deleteStatus(DELETE_STATUS_OFF);
			JsonProtocol jsonProtocol = new JsonProtocol("delete_status");
			jsonProtocol.put("status", DELETE_STATUS_OFF);
			sendBroadcast(jsonProtocol);
			mChechedSubjects.clear();
			mPullToRefreshView.setCanRefresh(true);
			mAdapter.notifyDataSetChanged();
			mPullToRefreshView.autoRefresh();
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void deleteItem(int type) {
		// Select-all adds every loaded item. Items already selected are overwritten by id, so none
		// is counted twice.
		if (type == DELETE_ITEM_SELECT_ALL) {// 点击了全选
			List<Material> list = mAdapter.getDatas();
			for (int i = 0; i < list.size(); i++) {
				mChechedSubjects.put(list.get(i).getId(), list.get(i));
			}
		} else if (type == DELETE_ITEM_UNSELECT_ALL) {// 点了取消全选
			mChechedSubjects.clear();
		} else if (type == DELETE_ITEM_DELETE) {// 点击了删除
			if (mChechedSubjects.size() == 0) {
				ToastUtils.getInstance(getActivity()).show("您还没有选择!");
				return;
			}

			// Builds a comma-separated id string; for example, selections 5 then 9 give "5,9" once
			// the trailing comma is cut. The matching Material objects are collected in list so
			// they can be removed locally after the server confirms.
			Set<Entry<Long, Material>> set = mChechedSubjects.entrySet();
			String materialIds = "";
			final List<Material> list = new ArrayList<Material>();

			for (Entry<Long, Material> entries : set) {
				materialIds += String.valueOf(entries.getKey()) + ",";
				list.add(entries.getValue());
			}
			if (materialIds.endsWith(",")) {
				materialIds = materialIds.substring(0,
						materialIds.lastIndexOf(","));
			}

			// 进行删除操作
			WebService.getInsance(getActivity()).deleteScheduleMaterials(
					new ObjectRequest<Boolean, QXResponse<Boolean>>() {
						@Override
						public void onResponse(QXResponse<Boolean> response) {
							super.onResponse(response);
							dismissLoadingDialog();
							// On a true result, a refresh starts, the selection is cleared and the
							// deleted items are removed from the adapter; if no rows remain,
							// back() leaves delete mode. A false result only dismisses the loading
							// dialog.
							if (response.getResult()) {
								autoRefreshData();
								mChechedSubjects.clear();
								dismissLoadingDialog();
								for (int i = 0; i < list.size(); i++) {
									mAdapter.remove(list.get(i));
								}

								ToastUtils.getInstance(getActivity()).show(
										"删除成功!");
								mAdapter.notifyDataSetChanged();
								if(mAdapter.getDatas().size()==0){
									back();
								}
							}
						}


						@Override
						public void onErrorResponse(VolleyError error) {
							super.onErrorResponse(error);
							dismissLoadingDialog();
							ToastUtils.getInstance(getActivity()).show(
									error.getMessage());
						}

						@Override
						public void onRequestStart() {
							super.onRequestStart();
							showLoadingDialog();
						}
					}, App.getInstance(getActivity()).getIdent(), scheduleId, materialIds);
		}

		// Runs for every type, redrawing the check boxes after select or unselect. After a delete
		// request it runs before the server's response arrives.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Recycles row views through a holder. The check box is shown only in delete mode, and it is
	 * ticked from the selection map.
	 */
	private class ResourceAdapter extends EXBaseAdapter<Material> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						com.valdavio.littleant.teacher.R.layout.homowork_tongji_list_item_layout, parent,
						false);
				ViewHolder holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				// The date view is hidden once, when the row is inflated; recycled rows keep it
				// hidden because nothing shows it again.
				holder.date.setVisibility(View.GONE);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (getDeleteStatus() == DELETE_STATUS_ON) {
				holder.check.setVisibility(View.VISIBLE);
			} else {
				holder.check.setVisibility(View.GONE);
			}
			Material item = getItem(position);
			holder.title.setText(item.getName());
			holder.check.setChecked(mChechedSubjects.containsKey(item.getId()));
			holder.image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_homework);
			return convertView;
		}

		private class ViewHolder {
			@ViewInject(com.valdavio.littleant.teacher.R.id.check)
			private CheckBox check;
			@ViewInject(org.webrtc.R.id.image)
			private ImageView image;
			@ViewInject(org.webrtc.R.id.title)
			private TextView title;
			@ViewInject(com.valdavio.littleant.teacher.R.id.date)
			private TextView date;

		}
	}
	

}
