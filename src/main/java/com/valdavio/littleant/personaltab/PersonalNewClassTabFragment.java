/*
 * Shows a grid of three section tiles and sends each tap to a different destination. One tile
 * opens a class-selection screen. One requests a live cover and then launches the live-preparation
 * activity for a result. One opens a class list whose item tap opens a three-page review pager. On
 * first visits it also runs a two-step overlay guide that points at the first and second grid
 * cells, and records the "yindaoye" flags "ketang1" and "ketang2" as each step is dismissed. The
 * back key and configuration changes both close an open guide step and mark it seen.
 */
package com.valdavio.littleant.personaltab;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.App;
import com.valdavio.littleant.KnowledgePPTFragment;
import com.valdavio.littleant.PagerFragment;
import com.valdavio.littleant.PrepareLiveActivity_JS;
import com.valdavio.littleant.TeacherVideoClassNewFragment;
import com.valdavio.littleant.TeachingSelectClassesFragment;
import com.valdavio.littleant.VirtureClassListFragment;
import com.valdavio.littleant.WebViewFragment;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.fragment.myspase.HandOutDetailFragment;
import com.valdavio.littleant.guide.GuideView;
import com.valdavio.littleant.modle.LiveCover;
import com.valdavio.littleant.modle.Material;
import com.valdavio.littleant.modle.VirtualClass;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.SharePreferencesUtils;
import com.valdavio.littleant.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PersonalNewClassTabFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Tile identifiers stored in each Section and compared in onItemClick; only their distinctness
     * matters, not their order or values.
     */
    private static final int tab_local_class = 1;

    private static final int tab_video_class = 2;

    private static final int tab_class_huigu = 3;

    /**
     * Set in onCreateContentView, then filled in onActivityPrepared and used as the anchor for
     * both guide steps through getChildAt.
     */
    private GridView mGrid;

    private SectionAdapter mAdapter;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false, so the returned root is attached by the caller rather
        // than added to container here.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.personal_grid_layout, container, false);
        mGrid = (GridView) root.findViewById(R.id.grid);
        return root;
    }

    /**
     * Returns true when a back press was used to close a guide step, and false when no guide is
     * showing so normal back handling runs. If step one is showing, it is hidden and "ketang1" is
     * saved, and step two is opened unless "ketang2" is already set. If only step two is showing,
     * it is hidden and "ketang2" is saved.
     */
    @Override
    public boolean back() {
        if (guideView != null && guideView.isShown()) {
            guideView.hide();
            SharePreferencesUtils.getInstance(getActivity()).put("yindaoye",
                    "ketang1", true);

            boolean ketang2 = SharePreferencesUtils.getInstance(getActivity())
                    .getBoolean("yindaoye", "ketang2");
            if (!ketang2)
                showGuideView2();
            return true;
        } else if (guideView2 != null && guideView2.isShown()) {
            guideView2.hide();
            SharePreferencesUtils.getInstance(getActivity()).put("yindaoye",
                    "ketang2", true);

        } else {
            return false;
        }

        return true;
    }

    @Override
    public String getTitle(Context context) {
        return "课堂区";
    }

    /**
     * Step-one overlay; it stays null until showGuideView runs, which is why back and
     * onConfigurationChanged test it before use.
     */
    GuideView guideView;

    /**
     * Builds the step-one overlay from index_guide_layout and anchors it below the first grid
     * cell, using the shape chosen in onActivityPrepared. On phones the guide image is resized to
     * 400x280 in landscape and 500x500 in portrait, while tablets keep the layout's size. A tap
     * hides it, opens step two and saves "ketang1".
     */
    public void showGuideView() {
        // 引导第一步
        View view2 = LayoutInflater.from(getActivity()).inflate(
                R.layout.index_guide_layout, null);

        ImageView image = (ImageView) view2.findViewById(R.id.image);
        if (!App.isTablet(getActivity()) && isScreenChange()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image
                    .getLayoutParams();
            params.width = 400;
            params.height = 280;
            image.setLayoutParams(params);
        }
        if (!App.isTablet(getActivity()) && !isScreenChange()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image
                    .getLayoutParams();
            params.width = 500;
            params.height = 500;
            image.setLayoutParams(params);
        }
        // getChildAt(0) is the first visible grid child, so the guide depends on the grid having
        // laid out its cells by the time this runs.
        guideView = GuideView.Builder.newInstance(getActivity())
                .setTargetView(mGrid.getChildAt(0))
                .setCustomGuideView(view2)
                .setDirction(GuideView.Direction.BOTTOM).setShape(myShape)
                .setBgColor(getResources().getColor(R.color.shadow))
                .setOnclickListener(new GuideView.OnClickCallback() {
                    @Override
                    public void onClickedGuideView() {
                        guideView.hide();
                        // 引导二
                        showGuideView2();
                        SharePreferencesUtils.getInstance(getActivity())
                                .put("yindaoye", "ketang1",
                                        true);
                    }
                }).build();
        guideView.show();

    }

    /**
     * Chosen once in onActivityPrepared, before the posted guide check can read it: rectangular on
     * tablets, elliptical on phones.
     */
    private GuideView.MyShape myShape;

    /**
     * A rotation ends the guide for good: every non-null step is hidden and its flag saved, even
     * if that step was already dismissed, so neither step returns on later visits.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (guideView != null) {
            guideView.hide();
            SharePreferencesUtils.getInstance(getActivity()).put("yindaoye",
                    "ketang1", true);
        }
        if (guideView2 != null) {
            guideView2.hide();
            SharePreferencesUtils.getInstance(getActivity()).put("yindaoye",
                    "ketang2", true);
        }

    }

    private GuideView guideView2;

    /**
     * Mirrors step one but swaps in the live-class guide drawable, uses 1000x1000 in phone
     * portrait and anchors to the second grid cell. Its tap handler only hides the overlay and
     * saves "ketang2", because this is the last step.
     */
    public void showGuideView2() {
        View view2 = LayoutInflater.from(getActivity()).inflate(
                R.layout.index_guide_layout, null);
        ImageView image = (ImageView) view2.findViewById(R.id.image);

        image.setImageResource(R.drawable.icon_zhibo_guide);
        if (!App.isTablet(getActivity()) && isScreenChange()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image
                    .getLayoutParams();
            params.width = 400;
            params.height = 280;
            image.setLayoutParams(params);
        }
        if (!App.isTablet(getActivity()) && !isScreenChange()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image
                    .getLayoutParams();
            params.width = 1000;
            params.height = 1000;
            image.setLayoutParams(params);
        }
        guideView2 = GuideView.Builder.newInstance(getActivity())
                .setTargetView(mGrid.getChildAt(1))
                .setCustomGuideView(view2)
                .setDirction(GuideView.Direction.BOTTOM).setShape(myShape)

                .setBgColor(getResources().getColor(R.color.shadow))
                .setOnclickListener(new GuideView.OnClickCallback() {
                    @Override
                    public void onClickedGuideView() {
                        guideView2.hide();
                        SharePreferencesUtils.getInstance(getActivity())
                                .put("yindaoye", "ketang2",
                                        true);
                    }
                }).build();
        guideView2.show();

    }

    /**
     * Picks the guide shape, schedules the guide check with post, then attaches the adapter and
     * adds the tiles. The adapter is filled after post is called, so the guide relies on post
     * running later, once the grid has children to target.
     */
    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {

        if (App.isTablet(getActivity())) {
            myShape = GuideView.MyShape.RECTANGULAR;
        } else {
            myShape = GuideView.MyShape.ELLIPSE;
        }
        post(new Runnable() {
            public void run() {
                // Flag logic: if "ketang1" is unset, step one is shown, and it chains to step two
                // through its own handlers. If only "ketang2" is unset, step two is shown
                // directly. If both are set, no guide appears.
                boolean ketang1 = SharePreferencesUtils
                        .getInstance(getActivity()).getBoolean("yindaoye",
                                "ketang1");
                if (!ketang1) {
                    showGuideView();
                } else {
                    boolean ketang2 = SharePreferencesUtils
                            .getInstance(getActivity()).getBoolean("yindaoye",
                                    "ketang2");
                    if (!ketang2) {
                        showGuideView2();
                    }
                }
            }

        });
        mAdapter = new SectionAdapter();
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);

        // Insertion order is grid order, and the guides target cells 0 and 1, so reordering these
        // adds changes which tiles the guide points at.
        mAdapter.add(new Section(tab_local_class, "本校课堂", R.drawable.ic_kaiqi_ketang));
        mAdapter.add(new Section(tab_video_class, "直播课堂", R.drawable.icon_video_class));
        mAdapter.add(new Section(tab_class_huigu, "课堂回顾", R.drawable.icon_class_huigu_tab));
    }

    /**
     * Dispatches on the Section's id rather than on position, so the tile order can change without
     * breaking routing.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        Section section = mAdapter.getItem(position);

        if (section.getSectionId() == tab_local_class) {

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

        } else if (section.getSectionId() == tab_video_class) {
            // Requests the cover for the logged-in user's id, passed as a string. The loading
            // indicator is shown when the request starts and dismissed on both error and success.
            // An error only shows a toast, so the live-preparation activity opens only after a
            // successful response.
            WebService.getInsance(getActivity()).getLiveCover(
                    new ObjectRequest<LiveCover, QXResponse<LiveCover>>() {

                        @Override
                        public void onRequestStart() {
                            super.onRequestStart();
                            showLoading();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);

                            dismissLoading();
                            ToastUtils.getInstance(getActivity()).show("获取封面图片失败");
                        }

                        @Override
                        public void onResponse(QXResponse<LiveCover> response) {
                            super.onResponse(response);
                            dismissLoading();

                            Intent intent = new Intent();
                            intent.setClass(getActivity(),
                                    PrepareLiveActivity_JS.class);
                            // The "fmUrl" extra is added only when a result exists and its cover
                            // is non-empty; otherwise the activity starts with no cover extra.
                            if (response.getResult() != null && !response.getResult().getCover().equals("")) {
                                intent.putExtra("fmUrl", response.getResult().getCover());
                            }
                            // Request code 0; the outcome comes back through onActivityResult.
                            startActivityForResult(intent, 0);
                        }
                    }, "" + App.getInstance(getActivity()).getLoginUsers().getColUid());


        } else if (section.getSectionId() == tab_class_huigu) {
            // Opens the class list with the current user's uid and overrides its item click. Each
            // tapped class opens a pager whose pages all read that class from mTeacherListAdapter
            // at the captured final position.
            startFragment(new VirtureClassListFragment(-2, App.getInstance(
                    getActivity()).getLoginUsers().getColUid()) {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        final int position, long arg3) {

                    startFragment(new PagerFragment() {
                        @Override
                        public void onPagerPrepared(Bundle savedInstanceState) {
                            // First page: lists the materials used by the tapped class's vid, one
                            // page at a time, with the page number taken from the pagination
                            // passed in by the list fragment.
                            addFragment(new KnowledgePPTFragment() {
                                @Override
                                protected void requestData(
                                        ObjectRequest<Material, QXResponse<List<Material>>> request,
                                        Pagination pagination) {
                                    WebService
                                            .getInsance(getActivity())
                                            .getVclassUsedMaterials(
                                                    request,
                                                    ""
                                                            + ((VirtualClass) mTeacherListAdapter
                                                            .getItem(position))
                                                            .getColVid(),
                                                    ""
                                                            + pagination
                                                            .getPageNo());
                                }

                                @Override
                                protected boolean hasActionBar() {
                                    return false;
                                }

                                @Override
                                public String getTitle(Context context) {
                                    return "资源回顾";
                                }
                            });
                            // Second page: a web view whose query carries the tapped class's
                            // teacher uid and vid, appended to App.ANT_SERVICE_ROOT.
                            String url = App.ANT_SERVICE_ROOT
                                    + ("/edu/subject_result_web?uid="
                                    + ((VirtualClass) mTeacherListAdapter
                                    .getItem(position)).getColTeacherUid()
                                    + "&vid="
                                    + ((VirtualClass) mTeacherListAdapter
                                    .getItem(position)).getColVid());
                            addFragment(new WebViewFragment(url) {
                                @Override
                                public String getTitle(Context context) {
                                    return "习题统计";
                                }

                                @Override
                                protected boolean hasActionBar() {
                                    return false;
                                }
                            });
                            // Third page: handout details for the same vid.
                            addFragment(HandOutDetailFragment.newInstance(
                                    ""
                                            + ((VirtualClass) mTeacherListAdapter
                                            .getItem(position)).getColVid(),
                                    false));
                        }

                        @Override
                        protected boolean hasActionBar() {
                            return true;
                        }

                        @Override
                        public String getTitle(Context context) {
                            return "课堂回顾";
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

    /**
     * -1 equals Activity.RESULT_OK. Any OK result, whatever its request code, hands the whole
     * result intent to the new video-class fragment. Cancelled results do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == -1) {
            data.getStringExtra("fmUrl");
            data.getStringExtra("content");

            startFragment(new TeacherVideoClassNewFragment(data));
        }
    }

    /**
     * 是否有title
     */
    @Override
    protected boolean hasActionBar() {
        return true;
    }

    /**
     * Holds the tiles in insertion order. The item id is simply the position, and each add
     * refreshes the grid at once.
     */
    private class SectionAdapter extends BaseAdapter {

        private List<Section> datas = new ArrayList<PersonalNewClassTabFragment.Section>();

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Section getItem(int arg0) {
            return datas.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Inflates a row and its ViewHolder only when there is no recycled view, then reuses the
         * holder stored in the view's tag. The badge is set to GONE when null, so a recycled row
         * never keeps a badge left over from an earlier tile.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.personal_item_layout, parent,
                        false);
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
            if (section.getBadge() != null) {
                holder.badgeView.setVisibility(View.VISIBLE);
                holder.badgeView.setText(section.getBadge());
            } else {
                holder.badgeView.setVisibility(View.GONE);
            }

            return convertView;
        }

        public void add(Section section) {
            datas.add(section);
            notifyDataSetChanged();
        }

        private class ViewHolder {
            TextView text;
            TextView badgeView;
            ImageView image;
        }

    }

    /**
     * A tile's id, title text and drawable resource, fixed at construction. The badge is optional
     * and null unless setBadge is called, and null hides it.
     */
    private class Section {
        private int sectionId;
        private String title;
        private int icon;
        private String badge;

        public Section(int sectionId, String title, int icon) {
            super();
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

    /**
     * True only for landscape. Portrait and any other orientation value return false, so the guide
     * sizing treats them as portrait.
     */
    @Override
    public boolean isScreenChange() {
        Configuration mConfiguration = this.getResources()
                .getConfiguration(); // 获取设置的配置信息
        int ori = mConfiguration.orientation; // 获取屏幕方向
        if (ori == mConfiguration.ORIENTATION_LANDSCAPE) {
            return true;
        } else if (ori == mConfiguration.ORIENTATION_PORTRAIT) {
            return false;
        }
        return false;
    }

}
