/*
 * Builds a six-cell lesson-preparation grid in which each cell opens its own screen. The recording
 * cell first checks the running services and refuses to open if a recording service is already
 * running. A two-step first-run guide points at grid children 1 and 2. Its progress is kept as the
 * booleans "beike1" and "beike2" under "yindaoye" through SharePreferencesUtils. Dismissing guide
 * 1 shows guide 2 if it has not been seen yet. back() and configuration changes also hide the
 * guides and mark them as seen. myShape is chosen in onActivityPrepared before the posted runnable
 * can show either guide.
 */
package com.valdavio.littleant.personaltab;

import android.app.ActivityManager;
import android.content.Context;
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

import com.valdavio.littleant.App;
import com.valdavio.littleant.DiscussFragment;
import com.valdavio.littleant.KSYRecordScreenFragment;
import com.valdavio.littleant.KnowledgeFragment;
import com.valdavio.littleant.KnowledgeMaterialPagerFragment;
import com.valdavio.littleant.KnowledgeSubjectsPagerFragment;
import com.valdavio.littleant.TeachScheduleFragment_my_all_subject;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.guide.GuideView;
import com.valdavio.littleant.modle.KnowledgePoint;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.SharePreferencesUtils;
import com.valdavio.littleant.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

 /*
 * 个人中心的“备课”
 */

public class PersonalNewBeiKeFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private GridView mGrid;

    private SectionAdapter mAdapter;

    /**
     * Ids 1 to 6 are matched in onItemClick. The add order in onActivityPrepared places them at
     * grid positions 0 to 5.
     */
    private static final int tab_jiaoxuejindu = 1;// 教学进度

    private static final int tab_jiaoanVideo = 2;// 教案视频库

    private static final int tab_subject = 3;// 题库

    private static final int tab_record_weike = 4;// 录制微课

    private static final int tab_discuss = 5;// 讨论话题

    private static final int tab_shijuan = 6;//试卷
    @Override
    public android.view.View onCreateContentView(LayoutInflater inflater,
                                                 ViewGroup container) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.personal_grid_layout, container, false);
        mGrid = (GridView) root.findViewById(R.id.grid);
        return root;
    }

    @Override
    public String getTitle(Context context) {
        return "备课";
    }
    /**
     * The guide overlays are kept in fields so back() and onConfigurationChanged can hide them;
     * each stays null until its show method first runs.
     */
    GuideView guideView;
    private GuideView guideView2;
    /**
     * Chosen per device type in onActivityPrepared and passed to both guide builders.
     */
    private GuideView.MyShape myShape;
    /**
     * 备课页面第一个引导页
     */
    public void showGuideView() {
        // The cast below assumes the image's parent in index_guide_layout is a LinearLayout,
        // because a LinearLayout.LayoutParams is read from it.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.index_guide_layout, null);
        ImageView image = (ImageView)rootView.findViewById(R.id.image);
        image.setImageResource(R.drawable.icon_ziyuan_guide_);
        // Only phones are resized: landscape gets 400 by 280 pixels and portrait 700 by 700.
        // Because isScreenChange returns false for an undefined orientation, that case gets the
        // portrait size. Tablets keep the layout's own size.
        if (!App.isTablet(getActivity()) && isScreenChange()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
            layoutParams.width = 400;
            layoutParams.height = 280;
            image.setLayoutParams(layoutParams);
        }
        if (!App.isTablet(getActivity()) && !isScreenChange()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
            layoutParams.width = 700;
            layoutParams.height = 700;
            image.setLayoutParams(layoutParams);
        }


        // getChildAt indexes the grid's currently created child views, so index 1 is the second
        // cell on screen. Clicking the overlay hides it, shows guide 2 only when "beike2" is still
        // false, and then marks "beike1" as seen.
        guideView = GuideView.Builder.newInstance(getActivity()).setTargetView(mGrid.getChildAt(1)).setCustomGuideView(rootView).setDirction(GuideView.Direction.BOTTOM).setShape(myShape).setBgColor(getResources().getColor(R.color.shadow)).setOnclickListener(new GuideView.OnClickCallback() {
            @Override
            public void onClickedGuideView() {
                guideView.hide();
                boolean beike2 = SharePreferencesUtils.getInstance(getActivity()).getBoolean("yindaoye", "beike2");
                if(beike2 == false){
                    showGuideView2();
                }
                SharePreferencesUtils.getInstance(getActivity()).put("yindaoye","beike1",true);
            }
        }).build();
        guideView.show();

    }
    @Override
    public boolean isScreenChange() {
        Configuration mConfiguration = getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {

            return true;
            //横屏
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {

            return false;
            //竖屏
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation hides any guide that has been created and marks it as seen, so it will not be
        // shown again. Unlike back() and the click handler, this path does not go on to guide 2.
        if (guideView != null) {
            guideView.hide();
            SharePreferencesUtils.getInstance(getActivity()).put("yindaoye", "beike1", true);
        }
        if (guideView2 != null) {
            guideView2.hide();
            SharePreferencesUtils.getInstance(getActivity()).put("yindaoye", "beike2", true);
        }
    }

    @Override
    public boolean back() {
        if (guideView != null && guideView.isShown()) {
            guideView.hide();
            SharePreferencesUtils.getInstance(getActivity()).put("yindaoye", "beike1", true);
            boolean beike2 = SharePreferencesUtils.getInstance(getActivity()).getBoolean("yindaoye", "beike2");
            if (beike2 == false) {
                showGuideView2();
            }
            return true;
        } else if (guideView2 != null && guideView2.isShown()) {
            guideView2.hide();
            SharePreferencesUtils.getInstance(getActivity()).put("yindaoye", "beike2", true);
            return true;

        }
        return false;
    }
    /**
     * 展示做题页面引导页
     */
    public void showGuideView2() {
        // Same steps as showGuideView, except that the portrait size on phones is 770 by 770 and
        // the target is child 2, the third cell on screen.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.index_guide_layout, null);
        ImageView image = (ImageView)rootView.findViewById(R.id.image);
        image.setImageResource(R.drawable.icon_ti_guide__);
        if (!App.isTablet(getActivity()) && isScreenChange()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
            layoutParams.width = 400;
            layoutParams.height = 280;
            image.setLayoutParams(layoutParams);
        }
        if(!App.isTablet(getActivity()) && !isScreenChange()){
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
            layoutParams.width = 770;
            layoutParams.height = 770;
            image.setLayoutParams(layoutParams);
        }
        // Clicking the overlay hides it and marks "beike2" as seen; no further guide follows.
        guideView2 = GuideView.Builder.newInstance(getActivity()).setTargetView(mGrid.getChildAt(2)).setCustomGuideView(rootView).setDirction(GuideView.Direction.BOTTOM).setShape(myShape).setBgColor(getResources().getColor(R.color.shadow)).setOnclickListener(new GuideView.OnClickCallback() {
            @Override
            public void onClickedGuideView() {
                guideView2.hide();
                SharePreferencesUtils.getInstance(getActivity()).put("yindaoye","beike2",true);
            }
        }).build();
        guideView2.show();
    }
    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // Tablets get a rectangular highlight and phones an elliptical one.
        if (App.isTablet(getActivity())) {
            myShape = GuideView.MyShape.RECTANGULAR;
        } else {
            myShape = GuideView.MyShape.ELLIPSE;
        }
        // The check is posted instead of run inline, so it runs after this method has set the
        // adapter. The guides target grid children, which exist only once the grid has created its
        // cell views.
        post(new Runnable() {

            @Override
            public void run() {
                // If "beike1" is unseen, guide 1 is shown, and it chains to guide 2 itself. If
                // only "beike2" is unseen, guide 2 is shown directly. If both are seen, nothing is
                // shown.
                boolean beike = SharePreferencesUtils.getInstance(getActivity()).getBoolean("yindaoye", "beike1");
                if(beike == false){
                    showGuideView();
                }else{
                    boolean beike2 = SharePreferencesUtils.getInstance(getActivity()).getBoolean("yindaoye", "beike2");
                    if(beike2 == false){
                        showGuideView2();
                    }
                }
            }
        });
        mAdapter = new SectionAdapter();
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);
        mAdapter.add(new Section(tab_jiaoxuejindu, "教学进度", R.drawable.ic_tiku));
        mAdapter.add(new Section(tab_jiaoanVideo, "教案视频库",
                R.drawable.icon_knowledge_point));
        mAdapter.add(new Section(tab_subject, "题库",
                R.drawable.icon_knowledge_ppt));
        mAdapter.add(new Section(tab_record_weike, "录制微课", R.drawable.icon_record_weike));// 录制微课
        mAdapter.add(new Section(tab_discuss, "讨论话题",
                R.drawable.icon_discuss_tab));
        mAdapter.add(new Section(tab_shijuan, "试卷", R.drawable.icon_exam_system));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Section section = mAdapter.getItem(position);
        int sectionId = section.getSectionId();
        if (sectionId == tab_discuss) {// 讨论区话题
            // An anonymous subclass forces an action bar and replaces the discussion screen's
            // title.
            startFragment(new DiscussFragment() {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return "我的讨论";
                }

            });
        } else if (sectionId == tab_jiaoxuejindu) {// 教学进度

            // 显示全部教学计划
            startFragment(new TeachScheduleFragment_my_all_subject(App
                    .getInstance(getActivity()).getLoginUsers().getColUid()) {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                protected boolean isShowDelete() {
                    return true;
                }
            });
        } else if (sectionId == tab_subject) {// 题库
            // 知识点选区
            KnowledgeFragment knowledgeFragment = new KnowledgeFragment(false);
            // The listener is set before the fragment starts; picking a knowledge point opens its
            // question pager.
            knowledgeFragment
                    .setOnKnowledgeSelectListener(new KnowledgeFragment.OnKnowledgeSelectListener() {
                        @Override
                        public void onKnowledgeSelect(KnowledgePoint point) {
                            startFragment(new KnowledgeSubjectsPagerFragment(point));
                        }
                    });
            startFragment(knowledgeFragment);
        }
        else if (sectionId == tab_jiaoanVideo) {// 教案视频库
            // 知识点选区
            KnowledgeFragment knowledgeFragment = new KnowledgeFragment(false);
            knowledgeFragment
                    .setOnKnowledgeSelectListener(new KnowledgeFragment.OnKnowledgeSelectListener() {
                        @Override
                        public void onKnowledgeSelect(KnowledgePoint point) {
                            // Concatenating with "" turns the point's id into the string that the
                            // material pager takes, alongside the point's description.
                            startFragment(new KnowledgeMaterialPagerFragment(""
                                    + point.getId(), point.getDescription()));
                        }
                    });
            startFragment(knowledgeFragment);
        } else if (sectionId == tab_record_weike) {// 录制微课

            // 如果后台有正在录制微课的任务存在，直接提示并返回
            ActivityManager mActivityManager = (ActivityManager) getActivity()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager
                    .getRunningServices(30);
            for (int i = 0; i < mServiceList.size(); i++) {
                if (mServiceList.get(i).service.getClassName().equals(
                        "com.valdavio.littleant.service.RecordScreenService")) {
                    ToastUtils.getInstance(getActivity()).show("正在直播微课,无法再次开启");
                    return;
                }
            }
            startFragment(new KSYRecordScreenFragment());
        } else if(sectionId == tab_shijuan){
            // Opens the exam paper tab screen.
            startFragment(new PersonalShiJuanTabFragment());
        }
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    /**
     * Same cell holder as in the quiz tab. setBadge is never called in this class, so the badge
     * stays null and getView always hides the badge view.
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
     * List-backed adapter whose items are only appended; getItemId returns the position itself.
     */
    private class SectionAdapter extends BaseAdapter {
        private List<Section> datas = new ArrayList<>();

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
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            // Each newly inflated view stores its ViewHolder in its tag, so recycled views reuse
            // the found child views.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.personal_item_layout, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.badgeView = (TextView) convertView
                        .findViewById(R.id.badger);
                convertView.setTag(holder);
            }
            Section section = getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.text.setText(section.getTitle());
            holder.image.setImageResource(section.getIcon());
            // Showing and hiding the badge view on every bind keeps a recycled view from carrying
            // over another cell's badge.
            if (section.getBadge() != null) {
                holder.badgeView.setVisibility(View.VISIBLE);
                holder.badgeView.setText(section.getBadge());
            } else {
                holder.badgeView.setVisibility(View.GONE);
            }
            return convertView;
        }

        public void add(Section section) {
            // notifyDataSetChanged runs after every append, which is six times during
            // onActivityPrepared.
            datas.add(section);
            notifyDataSetChanged();
        }

        private class ViewHolder {
            TextView text;

            ImageView image;

            TextView badgeView;
        }
    }

}
