/*
 * Shows a grid of class sections and opens the screen for the one tapped. Sections are built in
 * onActivityPrepared with a fixed id, title and icon. onItemClick looks up the tapped Section and
 * branches on its id, so the grid order can change without touching the dispatch. Most branches
 * push a list fragment with a title and an action bar. The live class branch first fetches a cover
 * image, then starts PrepareLiveActivity_JS for a result, and onActivityResult opens
 * TeacherVideoClassNewFragment with the returned intent.
 */
package com.valdavio.littleant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.LiveCover;
import com.valdavio.littleant.modle.Material;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PersonalClassFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private GridView mGrid;
	private SectionAdapter mAdapter;

	/**
	 * Section ids matched in onItemClick; they only need to be distinct, not contiguous or in grid
	 * order.
	 */
	private static final int tab_kaike = 4;// 开课按钮
	private static final int tab_class_subject_tongji = 5;
	private static final int tab_handsout_review = 7; // 讲义回顾
	private static final int tab_ketang_shipin_kaike = 6;
	private static final int tab_gift = 8;
	private static final int tab_ketang_resourse = 9;

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.personal_grid_layout, container, false);
		mGrid = (GridView) root.findViewById(R.id.grid);
		return root;
	}

	@Override
	public String getTitle(Context context) {
		return "课堂区";
	}

	@Override
	protected void onActivityPrepared(Bundle arg0) {
		// The adapter and the listener are set before sections are added, and each add notifies
		// the grid.
		mAdapter = new SectionAdapter();
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(this);

		// Add order is grid order: this entry is position 0 and the resource review is last, at
		// position 5.
		mAdapter.add(new Section(tab_kaike, "本校课堂", R.drawable.ic_kaiqi_ketang));

		mAdapter.add(new Section(tab_class_subject_tongji, "课堂统计", R.drawable.ic_xiti_tongji));
		mAdapter.add(new Section(tab_handsout_review, "讲义回顾", R.drawable.ic_handsout_review));

		mAdapter.add(new Section(tab_ketang_shipin_kaike, "直播开课", R.drawable.icon_video_class));

		mAdapter.add(new Section(tab_gift, "收到礼物", R.drawable.icon_gift_tab));
		mAdapter.add(new Section(tab_ketang_resourse, "课堂资源回顾", R.drawable.icon_gift_tab));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the adapter list directly, matching getItemId, which returns the
		// position.
		Section section = (Section) mAdapter.getItem(position);
		int sectionId = section.getSectionId();
		if (sectionId == tab_kaike) {
			startFragment(new TeachingSelectClassesFragment() {

				@Override
				protected boolean hasActionBar() {
					return true;
				}

				@Override
				public String getTitle(Context context) {
					return "开启课堂";
				}
			});
		} else if (sectionId == tab_class_subject_tongji) {
			// The three VirtureClassListFragment branches differ in their first argument (1, 0 or
			// -2) and in their title; all of them pass the logged-in user's uid.
			startFragment(new VirtureClassListFragment(1, App.getInstance(getActivity()).getLoginUsers().getColUid()) {
				@Override
				public String getTitle(Context context) {
					return "课堂练习统计";
				}

				@Override
				protected boolean hasActionBar() {
					return true;
				}

			});
		} else if (sectionId == tab_handsout_review) {
			startFragment(new VirtureClassListFragment(0, App.getInstance(getActivity()).getLoginUsers().getColUid()) {
				@Override
				public String getTitle(Context context) {
					return "讲义回顾";
				}

				@Override
				protected boolean hasActionBar() {
					return true;
				}

			});
		} else if (sectionId == tab_ketang_shipin_kaike) {// 课堂视频开课
			// The loading indicator shows from request start until either the error or the
			// response arrives, and both paths dismiss it.
			WebService.getInsance(getActivity()).getLiveCover(new ObjectRequest<LiveCover, QXResponse<LiveCover>>() {
				@Override
				public void onRequestStart() {
					super.onRequestStart();
					PersonalClassFragment.this.showLoading();
				}
				@Override
				public void onErrorResponse(VolleyError error) {
					super.onErrorResponse(error);
					PersonalClassFragment.this.dismissLoading();
					ToastUtils.getInstance(PersonalClassFragment.this.getActivity()).show("获取封面图片失败");
				}
				@Override
				public void onResponse(QXResponse<LiveCover> response) {
					super.onResponse(response);
					PersonalClassFragment.this.dismissLoading();
					Intent intent = new Intent();
					intent.setClass(PersonalClassFragment.this.getActivity(), PrepareLiveActivity_JS.class);
					// The cover is passed only when a result exists and its cover is not empty;
					// otherwise the activity starts without an fmUrl extra.
					if (response.getResult() != null && !response.getResult().getCover().equals("")) {
						intent.putExtra("fmUrl", response.getResult().getCover());
					}
					// Uses request code 0, and the result comes back to onActivityResult.
					PersonalClassFragment.this.startActivityForResult(intent, 0);
				}
			}, App.getInstance(getActivity()).getLoginUsers().getColUid() + "");
		} else if (sectionId == tab_gift) {
			startFragment(new VideoClassListFragment() {
				@Override
				protected boolean hasActionBar() {
					return true;
				}

				@Override
				public String getTitle(Context context) {
					return "选择课堂";
				}
			});
		} else if (sectionId == tab_ketang_resourse) {
			// Overrides the list's own item click, so picking a class opens its material list
			// instead.
			startFragment(new VirtureClassListFragment(-2, App.getInstance(getActivity()).getLoginUsers().getColUid()) {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					startFragment(new KnowledgePPTFragment() {

						@Override
						protected void requestData(ObjectRequest<Material, QXResponse<List<Material>>> request,
								Pagination pagination) {
							// Fetches the used materials for the class at the tapped position in
							// the enclosing list's adapter, one page per call, sending the id and
							// the page number as strings.
							WebService.getInsance(getActivity()).getVclassUsedMaterials(request,
									mTeacherListAdapter.getItem(position).getColVid()+"", pagination.getPageNo()+"");
						}

						@Override
						protected boolean hasActionBar() {
							return true;
						}

						@Override
						public String getTitle(Context context) {
							return "课堂资源回顾";
						}
					});
				}

				@Override
				protected boolean hasActionBar() {
					return true;
				}

				@Override
				public String getTitle(Context context) {
					return "选择课堂";
				}
			});

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts on any RESULT_OK without checking the request code, and passes the returned intent
		// whole to the new fragment.
		if (resultCode==Activity.RESULT_OK) {
			String fmUrl=data.getStringExtra("fmUrl");
			String content=data.getStringExtra("content");
			startFragment(new TeacherVideoClassNewFragment( data));
			
		}
	}
	@Override
	protected boolean hasActionBar() {
		return true;
	}

	/**
	 * One grid entry; its badge stays null unless setBadge is called, and a null badge hides the
	 * badge view.
	 */
	private class Section {

		private int sectionId;
		private String title;
		private int icon;
		private String badge;

		public Section(int sectionId, String title, int icon) {
			this.sectionId = sectionId;
			this.title = title;
			this.icon = icon;
		}

		public int getSectionId() {
			return sectionId;
		}

		public String getTitle() {
			return title;
		}

		public int getIcon() {
			return icon;
		}

		public String getBadge() {
			return badge;
		}

		public void setBadge(String badge) {
			this.badge = badge;
		}
	}

	private class SectionAdapter extends BaseAdapter {

		private List<Section> datas = new ArrayList<Section>();

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Section getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are inflated only when no recycled view is given, and the holder caches the
			// three child views on the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.personal_item_layout, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.badgeView = (TextView) convertView.findViewById(R.id.badger);
				convertView.setTag(holder);
			}
			Section section = getItem(position);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.text.setText(section.getTitle());
			holder.image.setImageResource(section.getIcon());
			// Visibility is set in both branches because a recycled view may still show a badge
			// from another section.
			if (section.getBadge() != null) {
				holder.badgeView.setVisibility(View.VISIBLE);
				holder.badgeView.setText(section.getBadge());
			} else {
				holder.badgeView.setVisibility(View.GONE);
			}
			return convertView;
		}

		public void add(Section data) {
			datas.add(data);
			// Notifies after each item, so every add refreshes the grid.
			notifyDataSetChanged();
		}

		private class ViewHolder {
			TextView text;
			ImageView image;
			TextView badgeView;
		}
	}
}
