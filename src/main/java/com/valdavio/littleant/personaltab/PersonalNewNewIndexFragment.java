/*
 * Drives a teacher's home index: a left list of sections and a right grid of tiles for whichever
 * section is selected, where tapping a tile opens the matching screen through
 * gridSelectStartFragment. onCreateContentView binds the views, then onActivityPrepared installs
 * adapters and listeners and finally calls initDatas, which builds seven fixed sections and asks
 * the server for extra tile ids to append to the common section. leftSectionId, isGuanLi,
 * commonSestion, commonList and checkItems are shared by the click handlers and both section
 * adapters, so the grid's badges follow the current section and mode. Pressing guanliLayout enters
 * a management mode where tile badges toggle tiles into checkItems; pressing it again sends the
 * checked ids to the server as a removal from, or an addition to, the user's common tiles and
 * leaves the mode.
 */
package com.valdavio.littleant.personaltab;

import android.support.v4.app.FragmentOps;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.valdavio.littleant.AdminRoleGroupFragment;
import com.valdavio.littleant.AntCloudAndGroupFragment;
import com.valdavio.littleant.App;
import com.valdavio.littleant.ClassStudentNumber;
import com.valdavio.littleant.CloseVideoClassFragment;
import com.valdavio.littleant.CollectFragment;
import com.valdavio.littleant.DiscussFragment;
import com.valdavio.littleant.ExamFragment;
import com.valdavio.littleant.HomeworkDoneListFragment;
import com.valdavio.littleant.HomeworkForCorrentFragment;
import com.valdavio.littleant.KSYRecordScreenFragment;
import com.valdavio.littleant.KnowledgeMaterialPagerFragment;
import com.valdavio.littleant.MySelfSpaceFragment;
import com.valdavio.littleant.NewKnowledgePointFragment;
import com.valdavio.littleant.NotesCategoryListFragment;
import com.valdavio.littleant.NotesPhotoFragment;
import com.valdavio.littleant.PagerFragment;
import com.valdavio.littleant.PrepareLiveActivity_JS;
import com.valdavio.littleant.PrepareLiveActivity_RecordScreen;
import com.valdavio.littleant.PublishedHomeworkListFragment;
import com.valdavio.littleant.R;
import com.valdavio.littleant.RecordClassTabHostFragmentImpl;
import com.valdavio.littleant.ResouceReviewFragment;
import com.valdavio.littleant.SiftTeacherFragment;
import com.valdavio.littleant.TeachScheduleFragment_my_all_subject;
import com.valdavio.littleant.TeacherKaoPingFragment;
import com.valdavio.littleant.TeacherOpenElearningClassPagerFragment;
import com.valdavio.littleant.TeacherOutdoorShouhuanFragment;
import com.valdavio.littleant.TeacherVideoClassNewFragment;
import com.valdavio.littleant.TeacherWebViewFragment;
import com.valdavio.littleant.TeacherZuJuanListFragment;
import com.valdavio.littleant.TeachingSelectClassesFragment;
import com.valdavio.littleant.TongjiChooseKnowledgeFragment;
import com.valdavio.littleant.VideoClassListFragment;
import com.valdavio.littleant.VirtureClassListFragment;
import com.valdavio.littleant.WebViewFragment;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.broadcast.BadgeBroadCast;
import com.valdavio.littleant.fragment.myspase.HandOutDetailFragment;
import com.valdavio.littleant.modle.KnowledgePoint;
import com.valdavio.littleant.modle.LiveCover;
import com.valdavio.littleant.modle.NSectionItem;
import com.valdavio.littleant.modle.NSestion;
import com.valdavio.littleant.modle.VirtualClass;
import com.valdavio.littleant.quiz.QuizPoolFragment;
import com.valdavio.littleant.quiz.UserAnsweredQuizFragment;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ActivityUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.tencent.bugly.crashreport.inner.InnerAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the left section list (onItemClick) and for the manage button
 * (onClick); grid clicks and long clicks use anonymous listeners set in onActivityPrepared.
 */
public class PersonalNewNewIndexFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Left column; each row is one NSestion drawn by SectionAdapter.
     */
    private ListView indexListView;
    /**
     * Holds the seven sections in the order initDatas adds them, so a row position maps straight
     * to a section.
     */
    private SectionAdapter mAdapter;
    /**
     * Shows the tiles of the selected section; its contents are replaced on every section click,
     * so positions only make sense for the section in leftSectionId.
     */
    private SectionItemAdapter sectionItemAdapter;
    /**
     * Tile grid whose column width is chosen from device type and orientation in
     * onActivityPrepared and onConfigurationChanged.
     */
    private GridView grid;
    /**
     * gridLayout wraps the tile grid and is swapped with fl_jxgl by showGridOrFrame; guanliLayout
     * is the tappable manage button.
     */
    private LinearLayout gridLayout, guanliLayout;
    /**
     * Id of the section whose tiles the grid is showing; set to the common section at the end of
     * initDatas and updated on each list click. Both adapters and the manage logic compare against
     * it, so it has to be set before any of them runs.
     */
    private String leftSectionId;
    /**
     * Container that takes the grid's place for the teacher_tab_jiaoxueguanli section;
     * initTeachingManage puts a web page into it.
     */
    private FrameLayout fl_jxgl;

    /**
     * Registered for the "badgeBroadCast" action in startBadgeCast and unregistered in onDestroy;
     * it calls the base receiver first, then reads the "notify" extra.
     */
    private BadgeBroadCast badgeBroadCast = new BadgeBroadCast() {//实时刷新小助手
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            String key = intent.getStringExtra("notify");

            if (key != null && key.equals("notifyQuiz")) {

            }
        }

    };
    /**
     * Label inside guanliLayout; its text switches between the guanli and complete strings with
     * the mode, and its background is chosen per section in onItemClick.
     */
    private TextView guanliText;
    /**
     * Created on the first showPopupWindow call and reused afterwards; only its content view is
     * rebuilt each time.
     */
    private AlertDialog dialog;
    /**
     * Filled with four cells by LeftDaoHangAdapter in onActivityPrepared.
     */
    private GridView leftDaoHangGrid;
    /**
     * Filled with 40 cells by RightDaoHangAdapter in onActivityPrepared.
     */
    private GridView rightDaoHangGrid;


    /**
     * Inflates the index layout without attaching it and returns the root for the base class; only
     * the manage button gets its listener here, because the adapters and grid listeners are set
     * later in onActivityPrepared.
     */
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.personal_index_layout, container, false);
        indexListView = (ListView) rootView.findViewById(R.id.index_list);
        guanliText = (TextView) rootView.findViewById(R.id.guanliText);

        guanliLayout = (LinearLayout) rootView.findViewById(R.id.guanliLayout);
        gridLayout = (LinearLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.gridLayout);
        grid = (GridView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.grid);
        rightDaoHangGrid = (GridView) rootView.findViewById(R.id.rightDaoHangGrid);
        leftDaoHangGrid = (GridView) rootView.findViewById(R.id.leftDaoHangGrid);
        fl_jxgl = (FrameLayout) rootView.findViewById(R.id.fl_jxgl);
        // The fragment itself handles this click; onClick checks view identity, so only
        // guanliLayout reaches the management logic.
        guanliLayout.setOnClickListener(this);
        return rootView;
    }

    /**
     * The "teacher_common" section; its item list is the only section list changed at runtime, by
     * the server fetch, by removals and by additions from other sections.
     */
    private NSestion commonSestion;
    /**
     * The eight ids added at startup, in the same order; server ids found here are skipped, and
     * tiles with these ids get no badge in management mode, so they cannot be removed.
     */
    private ArrayList<Object> commonSectionIds;
    /**
     * True while management mode is on; then tile taps do not navigate, list clicks are ignored,
     * and back leaves the mode instead of closing the screen.
     */
    private boolean isGuanLi;
    /**
     * Snapshot of the common section's ids taken when management mode starts; in other sections,
     * tiles whose id is in it show a check badge and ignore badge taps.
     */
    private List<String> commonList = new ArrayList<>();
    /**
     * Tiles toggled by badge taps during management mode; emptied whenever the mode ends, whether
     * by the manage button or by back.
     */
    private List<NSectionItem> checkItems = new ArrayList<>();

    /**
     * Runs after onCreateContentView, so every view field is bound; the adapters must be set
     * before initDatas because initDatas adds sections and tiles straight into them.
     */
    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        LeftDaoHangAdapter leftDaoHangAdapter = new LeftDaoHangAdapter();
        leftDaoHangGrid.setAdapter(leftDaoHangAdapter);
        RightDaoHangAdapter rightDaoHangAdapter = new RightDaoHangAdapter();
        rightDaoHangGrid.setAdapter(rightDaoHangAdapter);
        // LeftDaoHangAdapter draws each cell from grid_layout without reading the item, so only
        // the count of four matters.
        leftDaoHangAdapter.add("d");
        leftDaoHangAdapter.add("d");
        leftDaoHangAdapter.add("d");
        leftDaoHangAdapter.add("d");
        // Adds 40 entries, "--0" through "--39", giving 40 cells; the grid is refreshed once after
        // the loop.
        for (int i = 0; i < 40; i++) {
            rightDaoHangAdapter.add("--" + i);
        }
        rightDaoHangAdapter.notifyDataSetChanged();
        // Column width comes from a two-by-two choice: phone landscape dp_100, phone portrait
        // dp_70_180, tablet landscape dp_100_180, tablet portrait dp_100_150;
        // onConfigurationChanged repeats the same choice after a rotation.
        if (!App.isTablet(getActivity())) {
            if (isScreenChange()) {
                grid.setColumnWidth(getResources().getDimensionPixelSize(it.liuting.imagetrans.R.dimen.dp_100));
            } else {
                grid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.dp_70_180));
            }
        } else {
            if (isScreenChange()) {
                grid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.dp_100_180));
            } else {
                grid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.dp_100_150));
            }
        }
        // Registers the receiver once the views exist; onDestroy pairs it with stopBadgeCast.
        startBadgeCast();

        mAdapter = new SectionAdapter();
        indexListView.setAdapter(mAdapter);
        sectionItemAdapter = new SectionItemAdapter();
        grid.setAdapter(sectionItemAdapter);
        // A long press on any tile enters management mode just like the manage button, with the
        // same refusal for a common section that holds only its eight built-in tiles.
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (isGuanLi) {
                    // Already managing: the press is consumed and nothing changes.
                    return true;
                } else {
                    // With exactly eight common tiles, all of them built in, there is nothing the
                    // user could remove, so a toast is shown and the mode stays off. leftSectionId
                    // is set synchronously by initDatas before this listener can fire, so it is
                    // not null here.
                    if (leftSectionId.equals(commonSestion.getSection()) && commonSestion.getItems().size() == 8) {
                        ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.common_no_new));
                        guanliText.setText(getString(R.string.guanli));
                        isGuanLi = false;
                        checkItems.clear();
                        return true;
                    }
                    guanliText.setText(ResUtils.getString(com.valdavio.littleant.teacher.R.string.complete));
                    //普通管理直接更改状态即可
                    commonList.clear();
                    // commonList is rebuilt from the common section's current ids, skipping null
                    // items, so badges in other sections can tell which tiles are already common.
                    if (commonSestion != null && commonSestion.getItems().size() != 0) {
                        for (int i = 0; i < commonSestion.getItems().size(); i++) {
                            if (commonSestion.getItems().get(i) != null) {
                                commonList.add(commonSestion.getItems().get(i).getSection());
                            }
                        }
                    }
                    isGuanLi = true;
                    sectionItemAdapter.notifyDataSetChanged();
                    // Returning false leaves the press unconsumed; an item click that may follow
                    // sees isGuanLi already true and does not navigate.
                    return false;
                }
            }
        });
        // The list click goes to this fragment's onItemClick, which swaps the grid contents.
        indexListView.setOnItemClickListener(this);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tile taps only navigate outside management mode; during it the badge listeners
                // in SectionItemAdapter handle selection instead.
                if (!isGuanLi) {
                    // The position indexes the adapter's current list, which belongs to the
                    // section in leftSectionId.
                    NSectionItem item = sectionItemAdapter.getItem(position);
                    String section = item.getSection();
                    gridSelectStartFragment(section);
                }

            }
        });
        // Runs last so the section data lands in adapters that are already attached.
        initDatas();
    }

    /**
     * Builds the sections in the order common, beike, ketang, homework, study, exam, space, which
     * is also the list order, then fills each with tiles by id. The grid first shows the eight
     * built-in common tiles; the server request then appends user-chosen ids asynchronously, and
     * leftSectionId is set to the common section before that response can arrive.
     */
    private void initDatas() {
        commonSestion = NSestion.createNSestion("teacher_common");
        mAdapter.add(commonSestion);

        NSestion beikeSestion = NSestion.createNSestion("teacher_beike");
        mAdapter.add(beikeSestion);

        NSestion classSestion = NSestion.createNSestion("teacher_ketang");
        mAdapter.add(classSestion);

        NSestion homeWorkSestion = NSestion.createNSestion("teacher_homework");
        mAdapter.add(homeWorkSestion);

        NSestion studyPingJiaSestion = NSestion.createNSestion("teacher_study");
        mAdapter.add(studyPingJiaSestion);

        NSestion examSestion = NSestion.createNSestion("teacher_exam");
        mAdapter.add(examSestion);

        NSestion spaceSestion = NSestion.createNSestion("teacher_space");
        mAdapter.add(spaceSestion);

        // Filled in step with the common section's built-in tiles, so it ends with the same eight
        // ids in the same order.
        commonSectionIds = new ArrayList<>();

        commonSestion.getItems().add(NSectionItem.createNSectionItem("teacher_local_class"));
        commonSectionIds.add("teacher_local_class");
        commonSestion.getItems().add(NSectionItem.createNSectionItem("teacher_jiaoxuejindu"));
        commonSectionIds.add("teacher_jiaoxuejindu");
        commonSestion.getItems().add(NSectionItem.createNSectionItem("teacher_publish_homework"));
        commonSectionIds.add("teacher_publish_homework");
        commonSestion.getItems().add(NSectionItem.createNSectionItem("teacher_discuss"));
        commonSectionIds.add("teacher_discuss");
        commonSestion.getItems().add(NSectionItem.createNSectionItem("teacher_video_class"));
        commonSectionIds.add("teacher_video_class");
        commonSestion.getItems().add(NSectionItem.createNSectionItem("teacher_record_weike"));
        commonSectionIds.add("teacher_record_weike");
        commonSestion.getItems().add(NSectionItem.createNSectionItem("teacher_ant_cloud"));
        commonSectionIds.add("teacher_ant_cloud");
        commonSestion.getItems().add(NSectionItem.createNSectionItem("teacher_more_jiaoxue"));
        commonSectionIds.add("teacher_more_jiaoxue");

        // Tiles are created per section from ids, and one id may sit in several sections, as
        // teacher_publish_homework does in common and homework; code that matches tiles across
        // sections compares ids.
        homeWorkSestion.getItems().add(NSectionItem.createNSectionItem("teacher_publish_homework"));
        homeWorkSestion.getItems().add(NSectionItem.createNSectionItem("teacher_pigai_homework"));
        homeWorkSestion.getItems().add(NSectionItem.createNSectionItem("teacher_homework_tongji"));

        classSestion.getItems().add(NSectionItem.createNSectionItem("teacher_local_class"));
        classSestion.getItems().add(NSectionItem.createNSectionItem("teacher_video_class"));
        classSestion.getItems().add(NSectionItem.createNSectionItem("teacher_class_huigu"));
        classSestion.getItems().add(NSectionItem.createNSectionItem("teacher_class_elearning"));
        classSestion.getItems().add(NSectionItem.createNSectionItem("teacher_class_shouhuan"));

        spaceSestion.getItems().add(NSectionItem.createNSectionItem("teacher_teacher_space"));
        spaceSestion.getItems().add(NSectionItem.createNSectionItem("teacher_record_weike"));
        spaceSestion.getItems().add(NSectionItem.createNSectionItem("teacher_more_jiaoxue"));
        spaceSestion.getItems().add(NSectionItem.createNSectionItem("teacher_ant_cloud"));

        studyPingJiaSestion.getItems().add(NSectionItem.createNSectionItem("teacher_zizhuxuexi"));
        studyPingJiaSestion.getItems().add(NSectionItem.createNSectionItem("teacher_kaoqin"));

        beikeSestion.getItems().add(NSectionItem.createNSectionItem("teacher_jiaoxuejindu"));
        beikeSestion.getItems().add(NSectionItem.createNSectionItem("teacher_jiaoanVideo"));
        beikeSestion.getItems().add(NSectionItem.createNSectionItem("teacher_subject"));
        beikeSestion.getItems().add(NSectionItem.createNSectionItem("teacher_discuss"));

        examSestion.getItems().add(NSectionItem.createNSectionItem("teacher_shijuan"));
        examSestion.getItems().add(NSectionItem.createNSectionItem("teacher_kaoshi"));

        // Until the server answers, the grid shows only these eight tiles.
        sectionItemAdapter.addAll(commonSestion.getItems());

        // The user id is sent as a string; the loading dialog opens when the request starts and is
        // dismissed on both the response and the error path.
        WebService.getInsance(getActivity()).getUserCustomizeSectionIds(new ObjectRequest<String, QXResponse<List<String>>>() {
            @Override
            public void onRequestStart() {
                super.onRequestStart();
                showLoadingDialog();
            }

            @Override
            public void onResponse(QXResponse<List<String>> response) {
                super.onResponse(response);
                dismissLoadingDialog();
                // A null or empty result leaves the common section with only its built-in tiles.
                if (response.getResult() != null && response.getResult().size() != 0) {
                    List<String> result = response.getResult();
                    for (int i = 0; i < result.size(); i++) {
                        String s = result.get(i);
                        // Ids of the 8 built-in tiles are skipped so they do not appear twice;
                        // every other returned id is appended. For example, a result of
                        // teacher_discuss and teacher_kaoshi adds only teacher_kaoshi, the size
                        // becomes 9, and the size-8 rule then allows entering isGuanLi on the
                        // common section.
                        if (!commonSectionIds.contains(s)) {
                            // createNSectionItem is called once for the section and once for the
                            // grid, which is why removal in onClick matches the section's tiles by
                            // id rather than by object.
                            commonSestion.getItems().add(NSectionItem.createNSectionItem(s));
                            sectionItemAdapter.add(NSectionItem.createNSectionItem(s));
                        }
                    }
                    // One refresh after all appends.
                    sectionItemAdapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // An error only closes the dialog; the built-in tiles stay as shown.
                super.onErrorResponse(error);
                dismissLoadingDialog();
            }
        }, App.getInstance(getActivity()).getLoginUsers().getColUid() + "");


        // The common section is the one shown first, so both adapters highlight and badge against
        // it from the start.
        leftSectionId = commonSestion.getSection();
    }

    /**
     * Ignored in management mode, so checkItems always refers to tiles of the section shown when
     * the mode began. Otherwise it replaces the grid contents with the tapped section's items,
     * records its id and redraws the list so the highlight moves; the id then picks the manage
     * button's background and whether the grid or fl_jxgl is shown.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        if (!isGuanLi) {
            NSestion section = mAdapter.getItem(position);
            List<NSectionItem> items = section.getItems();
            sectionItemAdapter.clear();
            sectionItemAdapter.addAll(items);
            // Must be set before mAdapter.notifyDataSetChanged, because SectionAdapter.getView
            // compares each row against it to pick the highlighted one.
            leftSectionId = section.getSection();
            mAdapter.notifyDataSetChanged();
            // An id matched by no branch leaves the button background and the grid/frame
            // visibility as they were.
            if (section.getSection().equals("teacher_common")) {
                guanliText.setBackgroundResource(R.drawable.guanli_common_bg);
                showGridOrFrame(false);
            } else if (section.getSection().equals("teacher_beike")) {
                guanliText.setBackgroundResource(R.drawable.guanli_beike_bg);
                showGridOrFrame(false);
            } else if (section.getSection().equals("teacher_ketang")) {
                guanliText.setBackgroundResource(R.drawable.guanli_class_bg);
                showGridOrFrame(false);
            } else if (section.getSection().equals("teacher_homework")) {
                guanliText.setBackgroundResource(R.drawable.guanli_zuoye_bg);
                showGridOrFrame(false);
            } else if (section.getSection().equals("teacher_study")) {
                guanliText.setBackgroundResource(R.drawable.guanli_xuexipingjia_bg);
                showGridOrFrame(false);
            } else if (section.getSection().equals("teacher_kewai")) {
                guanliText.setBackgroundResource(R.drawable.guanli_kewai_bg);
                showGridOrFrame(false);
            } else if (section.getSection().equals("teacher_space")) {
                guanliText.setBackgroundResource(R.drawable.guanli_space_bg);
                showGridOrFrame(false);
            } else if (section.getSection().equals("teacher_exam")) {
                guanliText.setBackgroundResource(R.drawable.guanli_exam_bg);
                showGridOrFrame(false);
            } else if (section.getSection().equals("teacher_tab_jiaoxueguanli")) {
                guanliText.setBackgroundResource(R.drawable.guanli_jiaoxueguanli_bg);
                showGridOrFrame(true);
            }

        }
    }

    /**
     * @param isManage 选择是教学管理还是普通
     *                 true为教务管理，false为普通
     */
    private void showGridOrFrame(boolean isManage) {
        // The hidden view is set to GONE rather than INVISIBLE, so it gives up its space to the
        // shown one.
        if (isManage) {
            gridLayout.setVisibility(View.GONE);
            fl_jxgl.setVisibility(View.VISIBLE);
        } else {
            gridLayout.setVisibility(View.VISIBLE);
            fl_jxgl.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false so the base fragment shows no action bar for this screen.
     */
    @Override
    protected boolean hasActionBar() {
        return false;
    }

    /**
     * Calls super first, then unregisters the receiver registered in startBadgeCast.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopBadgeCast();
    }

    /**
     * Registers only when the fragment is attached and ActivityUtils does not report the activity
     * dead; otherwise nothing is registered and the later unregister ends in stopBadgeCast's
     * catch.
     */
    private void startBadgeCast() {
        if (getActivity() != null
                && !ActivityUtils.getInstance().isDead(getActivity())) {
            getActivity().registerReceiver(badgeBroadCast,
                    new IntentFilter("badgeBroadCast"));
        }
    }

    private void stopBadgeCast() {
        if (getActivity() != null
                && !ActivityUtils.getInstance().isDead(getActivity())) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, for example when startBadgeCast skipped registration; the catch
                // ignores it.
                getActivity().unregisterReceiver(badgeBroadCast);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Works as a two-state toggle on guanliLayout. Outside management mode it enters the mode,
     * except in a common section holding only eight tiles; inside the mode it commits any checked
     * tiles and always leaves the mode.
     */
    @Override
    public void onClick(View v) {
        if (v == guanliLayout) {
            if (!isGuanLi) {
                if (leftSectionId.equals(commonSestion.getSection())) {
                    // Example: after the server added teacher_kaoshi the common section holds nine
                    // tiles, so this check fails and the mode starts; with only the eight
                    // built-ins there is nothing to remove.
                    if (commonSestion.getItems().size() == 8) {
                        ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.common_no_new));
                        guanliText.setText(getString(R.string.guanli));
                        isGuanLi = false;
                        checkItems.clear();
                    } else {
                        guanliText.setText(ResUtils.getString(com.valdavio.littleant.teacher.R.string.complete));
                        //普通管理直接更改状态即可
                        commonList.clear();
                        // Same snapshot as in the long-press handler: commonList gets the common
                        // section's ids, null items skipped.
                        if (commonSestion != null && commonSestion.getItems().size() != 0) {
                            for (int i = 0; i < commonSestion.getItems().size(); i++) {
                                if (commonSestion.getItems().get(i) != null) {
                                    commonList.add(commonSestion.getItems().get(i).getSection());
                                }
                            }
                        }
                        isGuanLi = true;
                        // Redraws so every tile shows its management badge.
                        sectionItemAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Outside the common section the mode always starts, since any tile not yet
                    // common can be added.
                    guanliText.setText(ResUtils.getString(com.valdavio.littleant.teacher.R.string.complete));
                    //普通管理直接更改状态即可
                    commonList.clear();
                    if (commonSestion != null && commonSestion.getItems().size() != 0) {
                        for (int i = 0; i < commonSestion.getItems().size(); i++) {
                            if (commonSestion.getItems().get(i) != null) {
                                commonList.add(commonSestion.getItems().get(i).getSection());
                            }
                        }
                    }
                    isGuanLi = true;
                    sectionItemAdapter.notifyDataSetChanged();
                }
            } else {
                //普通管理 发请求从个人常用里面 加减 item
                if (checkItems.size() != 0) {
                    // Whether checked tiles are removed or added depends on the section still
                    // shown, which cannot have changed because list clicks are ignored during the
                    // mode.
                    if (leftSectionId.equals(commonSestion.getSection())) {
                        // Ids are joined with commas and no leading comma: checking teacher_kaoshi
                        // then teacher_shijuan gives "teacher_kaoshi,teacher_shijuan".
                        String sectionIds = "";
                        for (int i = 0; i < checkItems.size(); i++) {
                            // checkItems holds the objects returned by this adapter's getItem, so
                            // the grid loses exactly the tapped tiles.
                            sectionItemAdapter.remove(checkItems.get(i));
                            if (i == 0) {
                                sectionIds = sectionIds + checkItems.get(i).getSection();
                            } else {
                                sectionIds = sectionIds + "," + checkItems.get(i).getSection();
                            }
                            // Matches are gathered by id into a separate list and removed
                            // afterwards, which copes with the section holding different objects
                            // for the same ids and avoids changing commonSestion's list while
                            // looping over it.
                            List<NSectionItem> list = new ArrayList<>();
                            for (int j = 0; j < commonSestion.getItems().size(); j++) {
                                NSectionItem nSectionItem = commonSestion.getItems().get(j);
                                if (nSectionItem.getSection().equals(checkItems.get(i).getSection())) {
                                    list.add(nSectionItem);
                                }
                            }
                            commonSestion.getItems().removeAll(list);
                        }

                        // The local lists are already updated when the request goes out; both
                        // callbacks only close the loading indicator.
                        WebService.getInsance(getActivity())
                                .removeUserCustomizeSectionId(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
                                    @Override
                                    public void onResponse(QXResponse<Boolean> response) {
                                        super.onResponse(response);
                                        dismissLoading();
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        super.onErrorResponse(error);
                                        dismissLoading();
                                    }

                                    @Override
                                    public void onRequestStart() {
                                        super.onRequestStart();
                                        showLoading();
                                    }
                                }, "" + App.getInstance(getActivity()).getLoginUsers().getColUid(), sectionIds);

                    } else {
                        // Adding: checked tiles are appended to the common section's list and
                        // their ids are joined the same way as for removal.
                        String sectionIds = "";
                        for (int i = 0; i < checkItems.size(); i++) {
                            // The grid keeps showing the current section; the new tiles appear in
                            // the common grid the next time it is selected, since onItemClick
                            // reloads that section's items. Badge taps on tiles already in
                            // commonList do nothing, so those are not appended again.
                            commonSestion.getItems().add(checkItems.get(i));
                            if (i == 0) {
                                sectionIds = sectionIds + checkItems.get(i).getSection();
                            } else {
                                sectionIds = sectionIds + "," + checkItems.get(i).getSection();
                            }
                        }

                        WebService.getInsance(getActivity())
                                .addUserCustomizeSectionId(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
                                    @Override
                                    public void onRequestStart() {
                                        super.onRequestStart();
                                        showLoading();
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        super.onErrorResponse(error);
                                        dismissLoading();
                                    }

                                    @Override
                                    public void onResponse(QXResponse<Boolean> response) {
                                        super.onResponse(response);
                                        dismissLoading();
                                    }
                                }, "" + App.getInstance(getActivity()).getLoginUsers().getColUid(), sectionIds);
                    }
                }
                // Runs whether or not anything was checked, so pressing complete with nothing
                // selected just leaves the mode.
                guanliText.setText(ResUtils.getString(R.string.guanli));
                isGuanLi = false;
                checkItems.clear();
                sectionItemAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Maps a tile's section id to the screen it opens; ids with no branch, and teacher_hongbao, do
     * nothing. Most branches compare with the constant first, but the student_close_class and
     * teacher_more_jiaoxue branches call equals on section, so a null id that gets that far throws
     * NullPointerException.
     */
    public void gridSelectStartFragment(String section) {
        if ("teacher_publish_homework".equals(section)) {
            // 老师发布作业
            startFragment(new PublishedHomeworkListFragment());
        } else if ("teacher_pigai_homework".equals(section)) {
            // 老师批改作业
            startFragment(new PagerFragment() {

                // Builds a two-tab pager from HomeworkForCorrentFragment(0) and
                // HomeworkForCorrentFragment(1), titled not_corrected and corrected; each tab
                // hides its own action bar while the pager shows one titled correcting_homework.
                @Override
                public void onPagerPrepared(Bundle savedInstanceState) {
                    addFragment(new HomeworkForCorrentFragment(0) {
                        @Override
                        protected boolean hasActionBar() {
                            return false;
                        }

                        @Override
                        public String getTitle(Context context) {
                            return ResUtils.getString(R.string.not_corrected);
                        }
                    });
                    addFragment(new HomeworkForCorrentFragment(1) {
                        @Override
                        protected boolean hasActionBar() {
                            return false;
                        }

                        @Override
                        public String getTitle(Context context) {
                            return ResUtils.getString(R.string.corrected);
                        }
                    });
                }

                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(com.valdavio.littleant.teacher.R.string.correcting_homework);
                }

                @Override
                protected boolean hasActionBar() {
                    return true;
                }
            });

        } else if ("teacher_homework_tongji".equals(section)) {
            // 老师作业统计
            startFragment(new HomeworkDoneListFragment(App.getInstance(getActivity()).getLoginUsers().getColUid()) {
                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(com.valdavio.littleant.teacher.R.string.homework_statistics);
                }

                @Override
                protected boolean hasActionBar() {
                    return true;
                }
            });
        } else if ("teacher_tiwenchi".equals(section)) {
            // 老师提问池
            startFragment(new QuizPoolFragment(
                    App.getInstance(getActivity()).getLoginUsers().getColUid()));
        } else if ("teacher_self_huida".equals(section)) {
            // 老师回答记录
            startFragment(new UserAnsweredQuizFragment(
                    App.getInstance(getActivity()).getLoginUsers().getColUid()));
        } else if ("teacher_local_class".equals(section)) {
            // 即时课堂(简易课堂直播)
            startFragment(new TeachingSelectClassesFragment());
        } else if ("teacher_video_class".equals(section)) {
            // 即时课堂(云直播)，先判断手机版本号
            String substringVerson = Build.VERSION.RELEASE.split("\\.")[0];
            // Takes the major version from the release string: "4.4.2" splits to "4" and gives 4,
            // "9" gives 9; parseInt throws NumberFormatException if the first part is not purely
            // digits.
            int releaseInt = Integer.parseInt(substringVerson);
            Log.d("devlog", "int" + releaseInt);
            // Below major version 5 the camera live screen opens straight after the cover request;
            // version 5 and above get the choice dialog from showPopupWindow.
            if (releaseInt < 5) {


                WebService.getInsance(getActivity()).getLiveCover(new ObjectRequest<LiveCover, QXResponse<LiveCover>>() {
                    @Override
                    public void onRequestStart() {
                        super.onRequestStart();
                        showLoading();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        dismissLoading();
                        ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.failed_to_get_picture_cover));
                    }

                    @Override
                    public void onResponse(QXResponse<LiveCover> response) {
                        super.onResponse(response);
                        dismissLoading();
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), PrepareLiveActivity_JS.class);
                        // Here PrepareLiveActivity_JS starts only when a non-empty cover URL comes
                        // back, otherwise nothing opens after the indicator closes; its result
                        // reaches onActivityResult with request code 0.
                        if (response.getResult() != null && !response.getResult().getCover().equals("")) {
                            intent.putExtra("fmUrl", response.getResult().getCover());
                            startActivityForResult(intent, 0);
                        }
                    }
                }, "" + App.getInstance(getActivity()).getLoginUsers().getColUid());


            } else {
                showPopupWindow();
            }

        } else if ("teacher_class_huigu".equals(section)) {
            // 课堂回顾
            startFragment(new VirtureClassListFragment(-2, App.getInstance(getActivity()).getLoginUsers().getColUid()) {
                // Tapping a class opens a four-tab pager for it: resource review, exercise
                // statistics web page, handout detail and student number, each keyed by the tapped
                // class's colVid.
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                    startFragment(new PagerFragment() {

                        @Override
                        public void onPagerPrepared(Bundle savedInstanceState) {
                            // position is final so this anonymous pager can read it after
                            // onItemClick returns; every tab reads the class again from
                            // mTeacherListAdapter at that position.
                            addFragment(new ResouceReviewFragment(((VirtualClass) mTeacherListAdapter.getItem(position)).getColVid()) {
                                @Override
                                protected boolean hasActionBar() {
                                    return false;
                                }

                                @Override
                                public String getTitle(Context context) {
                                    return ResUtils.getString(com.valdavio.littleant.teacher.R.string.resource_review);
                                }
                            });
                            ToastUtils.getInstance(getActivity()).show("vid::" + ((VirtualClass) mTeacherListAdapter.getItem(position)).getColVid());
                            // The statistics URL carries the class's teacher uid and vid as query
                            // parameters under ANT_SERVICE_ROOT.
                            String url = App.ANT_SERVICE_ROOT + "/edu/subject_result_web?uid=" + ((VirtualClass) mTeacherListAdapter.getItem(position)).getColTeacherUid() + "&vid=" + ((VirtualClass) mTeacherListAdapter.getItem(position)).getColVid();
                            addFragment(new WebViewFragment(url) {
                                @Override
                                public String getTitle(Context context) {
                                    return ResUtils.getString(com.valdavio.littleant.teacher.R.string.statistical_exercises);
                                }

                                @Override
                                protected boolean hasActionBar() {
                                    return false;
                                }
                            });
                            addFragment(HandOutDetailFragment.newInstance(((VirtualClass) mTeacherListAdapter.getItem(position)).getColVid() + "", false));
                            addFragment(new ClassStudentNumber(((VirtualClass) mTeacherListAdapter.getItem(position)).getColVid() + ""));
                        }

                        @Override
                        protected boolean hasActionBar() {
                            return true;
                        }

                        @Override
                        public String getTitle(Context context) {
                            return ResUtils.getString(com.valdavio.littleant.teacher.R.string.class_review);
                        }
                    });

                }

                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(com.valdavio.littleant.teacher.R.string.choice_class);
                }
            });
        } else if ("teacher_class_elearning".equals(section)) {
            // 老师网上课堂
            startFragment(new TeacherOpenElearningClassPagerFragment());

        } else if ("teacher_self_space".equals(section)) {
            // 个人空间
            startFragment(new MySelfSpaceFragment(App.getInstance(getActivity()).getLoginUsers()));
        } else if ("teacher_teacher_space".equals(section)) {
            // 老师空间
            startFragment(new SiftTeacherFragment());
        } else if ("teacher_shoucang".equals(section)) {
            // 我的收藏
            startFragment(new CollectFragment(App.getInstance(getActivity()).getLoginUsers()) {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(com.valdavio.littleant.teacher.R.string.my_collection);
                }
            });
        } else if ("teacher_notes".equals(section)) {
            // 我的笔记
            startFragment(new NotesCategoryListFragment() {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(com.valdavio.littleant.teacher.R.string.my_notes);
                }

                @Override
                protected boolean isShowDelete() {
                    return true;
                }
            });
        } else if ("teacher_liwu".equals(section)) {
            startFragment(new VideoClassListFragment() {

                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(com.valdavio.littleant.teacher.R.string.choice_class);
                }
            });
        } else if ("teacher_xueqingfenxi".equals(section)) {
            // 学情分析
            startFragment(new WebViewFragment(App.PHONE_SERVICE_ROOT + "/subjectReport/xueqingfenxi/" + App.getInstance(getActivity()).getIdent()));
        } else if ("teacher_zizhuxuexi".equals(section)) {
            // 自主学习
            startFragment(new TongjiChooseKnowledgeFragment() {

                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(R.string.Sselect_knowledge_points);
                }
            });
        } else if ("teacher_kaoqin".equals(section)) {
            startFragment(new TeacherKaoPingFragment() {

                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(R.string.evaluate_students);
                }
            });
        } else if ("teacher_jiaoxuejindu".equals(section)) {
            // 教学进度
            startFragment(new TeachScheduleFragment_my_all_subject(App.getInstance(getActivity()).getLoginUsers().getColUid()) {
                // Opens the teaching schedule for the logged-in user with an action bar and delete
                // controls shown.
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                protected boolean isShowDelete() {
                    return true;
                }
            });
        } else if ("teacher_jiaoanVideo".equals(section)) {
            // 课件
            enterResouce();
        } else if ("teacher_subject".equals(section)) {
            // 专题
            enterSubject();
        } else if ("teacher_record_weike".equals(section)) {
            // 录屏微课
            ActivityManager mActivityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most 30 running services and stops if RecordScreenService is among them,
            // so a second screen recording is not started; otherwise the recording screen opens.
            List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager.getRunningServices(30);
            for (int i = 0; i < mServiceList.size(); i++) {
                if (mServiceList.get(i).service.getClassName().equals("com.valdavio.littleant.service.RecordScreenService")) {
                    ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.classroom_is_not_open_again));
                    return;
                }
            }
            startFragment(new KSYRecordScreenFragment());
        } else if ("teacher_discuss".equals(section)) {
            // 我的调查
            startFragment(new DiscussFragment() {

                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(R.string.my_investigation);
                }
            });
        } else if ("teacher_shijuan".equals(section)) {
            // 我的试卷
            startFragment(new TeacherZuJuanListFragment() {

                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(R.string.my_paper);
                }
            });
        } else if ("teacher_kaoshi".equals(section)) {
            // 我的考试
            startFragment(new ExamFragment() {

                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(com.valdavio.littleant.teacher.R.string.my_exam);
                }
            });
        } else if ("teacher_hongbao".equals(section)) {
            // 发红包：不做处理
        } else if (section.equals("student_close_class")) {
            // 长闭课堂
            startFragment(new CloseVideoClassFragment());
        } else if (section.equals("teacher_more_jiaoxue")) {
            // Opens a web page at PHONE_SERVICE_ROOT whose last path segment is the user id;
            // initTeachingManage loads the same address.
            startFragment(new WebViewFragment(App.PHONE_SERVICE_ROOT + "/permission/functionTabList/"
                    + App.getInstance(getActivity()).getLoginUsers().getColUid()));
        } else if ("teacher_ant_cloud".equals(section)) {// 蚁云功能

            // The title is read from the given context's resources rather than through ResUtils.
            startFragment(new AntCloudAndGroupFragment() {

                @Override
                public String getTitle(Context context) {
                    return context.getResources().getString(com.valdavio.littleant.teacher.R.string.ant_cloud);
                }

            });
        } else if ("tab_jiaose".equals(section)) {
            startFragment(new AdminRoleGroupFragment());
        } else if ("tab_text_search".equals(section)) {
            String url = "http://203.0.113.34:8080/phone_service/test/test1";
            startFragment(new WebViewFragment(url));
        } else if ("test_ar".equals(section)) {
            // Opens a pager that moves forward one page every 5000 ms; the runnable reposts itself
            // after each step.
            startFragment(new PagerFragment() {
                @Override
                protected void onActivityPrepared(Bundle savedInstanceState) {
                    super.onActivityPrepared(savedInstanceState);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Each tick goes from the current item to the next one.
                            int currentItem = getCurrentItem();
                            setCurrentItem(currentItem + 1);
                            postDelayed(this, 5000);

                        }
                    };
                    postDelayed(runnable, 5000);

                }



                // Reads the image_json_new.json asset into one string and parses it as a JSON
                // array of strings; the photo fragment opens at the first entry.
                @Override
                public void onPagerPrepared(Bundle savedInstanceState) {
                    String imageJson = "image_json_new.json";
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bf = null;
                    try {
                        AssetManager assetManager = InnerAPI.context.getAssets();
                        bf = new BufferedReader(new InputStreamReader(
                                assetManager.open(imageJson)));

                        String line;
                        // Lines are appended without separators, which keeps the JSON valid
                        // because line breaks between tokens are only whitespace.
                        while ((line = bf.readLine()) != null) {

                            stringBuilder.append(line);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The reader is closed in finally so a failed read still releases the
                        // asset stream; a close failure is only printed.
                        if (bf != null) {
                            try {
                                bf.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    String json = stringBuilder.toString();
                    List<String> photos = JSON.parseArray(json, String.class);
                    // photos.get(0) needs the array to hold at least one entry.
                    addFragment(new NotesPhotoFragment(photos, photos.get(0)));
                }
            });

        } else if ("teacher_class_shouhuan".equals(section)) {// 教学手环

            startFragment(new TeacherOutdoorShouhuanFragment());

        }

    }

    /**
     * Opens the knowledge point picker with its select listener set beforehand; choosing a point
     * opens a non-refreshable web page at MOBILE_SUBJECT with the user id, the point id, the point
     * description as title and phoneType 0.
     */
    private void enterSubject() {
        NewKnowledgePointFragment knowledgeFragment = new NewKnowledgePointFragment(false);
        knowledgeFragment.setOnSelectListener(new NewKnowledgePointFragment.onSelectListener() {
            @Override
            public void onSelect(KnowledgePoint knowledgePoint) {
                // Uri.encode percent-encodes the description, so spaces, ampersands or non-ASCII
                // text cannot break the query string; the other values are added unencoded.
                String url = App.MOBILE_SUBJECT + "?ident=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&pointId=" + knowledgePoint.getId() + "&title=" + Uri.encode(knowledgePoint.getDescription()) + "&phoneType=" + 0;
                Log.d("devlog", "mobile_______________" + url);
                startFragment(new TeacherWebViewFragment(url) {
                    @Override
                    public boolean refreshable() {
                        return false;
                    }
                });
            }
        });
        startFragment(knowledgeFragment);
    }

    /**
     * Receives the results of the live-preparation activities started with request code 0,
     * treating any request code alike. -1 is Activity.RESULT_OK and hands the whole result intent
     * to TeacherVideoClassNewFragment; a result of 10 hands it to RecordClassTabHostFragmentImpl;
     * any other result does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == -1) {
            String fmUrl = data.getStringExtra("fmUrl");
            String content = data.getStringExtra("content");
            startFragment(new TeacherVideoClassNewFragment(data));
        } else if (resultCode == 10) {
            startFragment(new RecordClassTabHostFragmentImpl(data));
        }

    }

    /**
     * Repeats the column-width choice of onActivityPrepared for the new orientation, then redraws
     * the section list so SectionAdapter reapplies its orientation-dependent tablet padding.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!App.isTablet(getActivity())) {
            if (isScreenChange()) {
                grid.setColumnWidth(getResources().getDimensionPixelSize(it.liuting.imagetrans.R.dimen.dp_100));
            } else {
                grid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.dp_70_180));
            }
        } else {
            if (isScreenChange()) {
                grid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.dp_100_180));
            } else {
                grid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.dp_100_150));
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Like enterSubject it opens the knowledge point picker, but a chosen point opens its material
     * pager with the id as a string and the description as title.
     */
    private void enterResouce() {
        NewKnowledgePointFragment newKnowledgePointFragment = new NewKnowledgePointFragment(false);
        newKnowledgePointFragment.setOnSelectListener(new NewKnowledgePointFragment.onSelectListener() {
            @Override
            public void onSelect(KnowledgePoint knowledgePoint) {
                startFragment(new KnowledgeMaterialPagerFragment(knowledgePoint.getId() + "", knowledgePoint.getDescription()));
            }
        });
        startFragment(newKnowledgePointFragment);
    }

    /**
     * Draws the left section rows with the view-holder pattern: views are looked up once when a
     * row is inflated and kept as its tag, and every call rebinds all state because a recycled row
     * still carries the previous section's look.
     */
    private class SectionAdapter extends EXBaseAdapter<NSestion> {

        @Override
        @SuppressLint("WrongConstant")
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.personal_index_section_layout, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(org.webrtc.R.id.text);
                holder.image = (ImageView) convertView.findViewById(org.webrtc.R.id.image);
                holder.badgeView = (TextView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.badger);
                holder.layout = (LinearLayout) convertView.findViewById(com.keyboard.view.R.id.layout);
                holder.lineView = convertView.findViewById(com.valdavio.littleant.teacher.R.id.lineView);
                convertView.setTag(holder);
            }
            final NSestion section = getItem(position);
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.text.setText(section.getTitle());
            holder.image.setImageResource(section.getIcon());
            // The row for leftSectionId gets a colored line and a light grey background; all
            // others hide the line and go white, so recycled rows never keep a stale highlight.
            if (leftSectionId.equals(section.getSection())) {
                if (leftSectionId.equals("teacher_common")) {
                    //普通   251, 195, 0
                    holder.lineView.setBackgroundColor(Color.rgb(251, 195, 0));
                } else if (leftSectionId.equals("teacher_beike")) {
                    //备课
                    holder.lineView.setBackgroundColor(Color.rgb(127, 199, 35));
                } else if (leftSectionId.equals("teacher_ketang")) {
                    //课堂
                    holder.lineView.setBackgroundColor(Color.rgb(2, 207, 238));
                } else if (leftSectionId.equals("teacher_homework")) {
                    //作业
                    holder.lineView.setBackgroundColor(Color.rgb(255, 139, 2));
                } else if (leftSectionId.equals("teacher_study")) {
                    //学习
                    holder.lineView.setBackgroundColor(Color.rgb(245, 106, 85));
                } else if (leftSectionId.equals("teacher_kewai")) {
                    //课外
                    holder.lineView.setBackgroundColor(Color.rgb(52, 185, 187));
                } else if (leftSectionId.equals("teacher_space")) {
                    //空间
                    holder.lineView.setBackgroundColor(Color.rgb(164, 111, 231));
                } else if (leftSectionId.equals("teacher_exam")) {
                    //考试
                    holder.lineView.setBackgroundColor(Color.rgb(3, 95, 167));
                } else if (leftSectionId.equals("teacher_tab_jiaoxueguanli")) {
                    //教学管理

                    holder.lineView.setBackgroundColor(Color.rgb(122, 184, 255));

                }
                holder.lineView.setVisibility(View.VISIBLE);
                convertView.setBackgroundColor(Color.rgb(245, 245, 245));
            } else {
                holder.lineView.setVisibility(View.GONE);
                convertView.setBackgroundColor(Color.WHITE);
            }
            // Only tablets change the vertical padding: portrait uses dp_20_40 top and bottom,
            // landscape dp_10_30 top and dp_20 bottom; phone rows keep the layout's own padding.
            if (App.isTablet(getActivity())) {
                if (!isScreenChange()) {//竖屏时候的padding
                    holder.layout.setPadding(0, getResources().getDimensionPixelSize(R.dimen.dp_20_40), 0, getResources().getDimensionPixelSize(R.dimen.dp_20_40));
                } else {//横屏时候的padding
                    holder.layout.setPadding(0, getResources().getDimensionPixelSize(R.dimen.dp_10_30), 0, getResources().getDimensionPixelSize(it.liuting.imagetrans.R.dimen.dp_20));
                }
            }


            return convertView;
        }

        private class ViewHolder {
            LinearLayout layout;
            TextView text;
            ImageView image;
            TextView badgeView;
            /**
             * Colored bar shown only on the selected row.
             */
            View lineView;
        }

    }

    /**
     * 直播的选择弹出框
     */
    private void showPopupWindow() {
        // Inflates a fresh content view on each call while reusing the dialog; both options fetch
        // the live cover and then start a preparation activity with request code 0, camera for
        // PrepareLiveActivity_JS and screen for PrepareLiveActivity_RecordScreen.
        View view = LayoutInflater.from(getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.popup_publish_topic, null);
        if (dialog == null) {
            dialog = new AlertDialog.Builder(getActivity()).create();
        }
        TextView shuoshuo = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.publish_shuoshuo);
        shuoshuo.setText(ResUtils.getString(R.string.live_camera));
        shuoshuo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the choice dialog before the request, so only the loading indicator shows
                // while it runs.
                dialog.dismiss();
                WebService.getInsance(getActivity()).getLiveCover(new ObjectRequest<LiveCover, QXResponse<LiveCover>>() {
                    @Override
                    public void onRequestStart() {
                        super.onRequestStart();
                        showLoading();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        dismissLoading();
                        ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.failed_to_get_picture_cover));
                    }

                    @Override
                    public void onResponse(QXResponse<LiveCover> response) {
                        super.onResponse(response);
                        dismissLoading();
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), PrepareLiveActivity_JS.class);
                        // Unlike the direct path for older versions, the activity starts even
                        // without a cover; fmUrl is added only when the cover is non-empty.
                        if (response.getResult() != null && !response.getResult().getCover().equals("")) {
                            intent.putExtra("fmUrl", response.getResult().getCover());
                        }
                        startActivityForResult(intent, 0);
                    }
                }, App.getInstance(getActivity()).getLoginUsers().getColUid() + "");


            }
        });
        TextView  huati = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.publish_huati);
        huati.setText(ResUtils.getString(R.string.live_screen));
        huati.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                WebService.getInsance(getActivity())
                        .getLiveCover(new ObjectRequest<LiveCover, QXResponse<LiveCover>>() {
                            @Override
                            public void onRequestStart() {
                                super.onRequestStart();
                                showLoading();
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);
                                dismissLoading();
                                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.failed_to_get_picture_cover));
                            }

                            @Override
                            public void onResponse(QXResponse<LiveCover> response) {
                                super.onResponse(response);
                                dismissLoading();
                                Intent intent = new Intent();
                                intent.setClass(getActivity(),
                                        PrepareLiveActivity_RecordScreen.class);
                                if (response.getResult() != null && !response.getResult().getCover().equals("")) {
                                    intent.putExtra("fmUrl", response.getResult().getCover());
                                }
                                // Request code 0 sends the outcome to onActivityResult, the same
                                // as the camera option.
                                startActivityForResult(intent, 0);
                            }
                        }, App.getInstance(getActivity()).getLoginUsers().getColUid() + "");
            }
        });
        // setContentView comes after show() because showing an AlertDialog installs its own
        // content, which would replace a view set earlier.
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(com.valdavio.littleant.teacher.R.drawable.white_corner);
        WindowManager.LayoutParams l = window.getAttributes();
        WindowManager.LayoutParams nl = null;
        // If the forward-navigation soft-input bit is missing, the attributes are copied into a
        // new params object with the bit set.
        if ((l.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION) == 0) {
            nl = new WindowManager.LayoutParams();
            nl.copyFrom(l);
            nl.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
            l = nl;
        }
        // Phones get ten thirteenths of the fragment view's width, e.g. 1080 px gives 10800 / 13 =
        // 830 after integer division; tablets get a fixed 800 px. getView() must not be null at
        // this point.
        if (!App.isTablet(InnerAPI.context)) {
            l.width = (getView().getWidth() * 10) / 13;
        } else {
            l.width = 800;
        }
        // Height follows the content, and the bit is set again here so the applied params carry it
        // whether or not the copy above was made.
        l.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        l.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
        window.setAttributes(l);
        dialog.setContentView(view);
    }

    /**
     * Returns true only for landscape; portrait and any other orientation value give false.
     */
    @Override
    public boolean isScreenChange() {
        Configuration mConfiguration = getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            return false;//竖屏
        }
        return false;
    }

    /**
     * 初始化教学管理
     */
    private void initTeachingManage() {
        // Puts a web page with no action bar and fullAble on into fl_jxgl through the activity's
        // support fragment manager; commitAllowingStateLoss lets the commit go through even after
        // the activity's state was saved, at the cost of that change missing from the saved state.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        WebViewFragment jiaowuFragment = new WebViewFragment(App.PHONE_SERVICE_ROOT + "/permission/functionTabList/"
                + App.getInstance(getActivity()).getLoginUsers().getColUid()) {//教务管理
            @Override
            protected boolean hasActionBar() {
                return false;
            }

            @Override
            protected boolean fullAble() {
                return true;
            }
        };
        FragmentOps.replace(fm.beginTransaction(), R.id.fl_jxgl, jiaowuFragment).commitAllowingStateLoss();
    }

    /**
     * In management mode, back leaves the mode without sending anything, drops the checked tiles
     * and returns true so the screen stays open; otherwise the base class decides.
     */
    @Override
    public boolean back() {
        if (isGuanLi) {
            guanliText.setText(ResUtils.getString(R.string.guanli));
            isGuanLi = false;
            checkItems.clear();
            sectionItemAdapter.notifyDataSetChanged();
            return true;
        }
        return super.back();
    }

    /**
     * Draws the tile grid; in management mode each tile's addTabImage badge shows what a tap would
     * do, and the badge listener, attached again on every bind, toggles the tile in checkItems.
     */
    private class SectionItemAdapter extends EXBaseAdapter<NSectionItem> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.personal_item_layout, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(org.webrtc.R.id.text);
                holder.image = (ImageView) convertView.findViewById(org.webrtc.R.id.image);
                holder.addTabImage = (ImageView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.addTabImage);
                holder.badgeView = (TextView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.badger);
                convertView.setTag(holder);
            }
            final NSectionItem section = getItem(position);
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            if (section != null) {
                holder.text.setText(section.getTitle());
                holder.image.setImageResource(section.getIcon());
                if (isGuanLi) {
                    // In the common section built-in tiles get no badge and user-added tiles a cut
                    // badge; elsewhere tiles already common show a check and the rest an add
                    // badge.
                    if (leftSectionId.equals(commonSestion.getSection())) {
                        if (commonSectionIds.contains(section.getSection())) {
                            holder.addTabImage.setVisibility(View.GONE);
                        } else {
                            holder.addTabImage.setVisibility(View.VISIBLE);
                            holder.addTabImage.setImageResource(R.drawable.icon_cut_tab);
                        }
                    } else {
                        if (commonList.contains(section.getSection())) {
                            holder.addTabImage.setVisibility(View.VISIBLE);
                            holder.addTabImage.setImageResource(R.drawable.icon_ok_tab_check);
                        } else {
                            holder.addTabImage.setImageResource(R.drawable.icon_add_tab);
                            holder.addTabImage.setVisibility(View.VISIBLE);
                        }

                    }
                } else {
                    // Outside management mode the badge is hidden, so its listener cannot be
                    // reached.
                    holder.addTabImage.setVisibility(View.GONE);
                }
                holder.addTabImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tile in another section that is already common ignores taps; otherwise
                        // each tap flips its membership in checkItems and swaps the badge between
                        // the check and the section's own cut or add icon.
                        if (!leftSectionId.equals(commonSestion.getSection()) && commonList.contains(section.getSection())) {
                            //不是常用分区、同时该item已经是常用分区了
                        } else {//是常用分区或者该item还不在常用分区里
                            if (!checkItems.contains(section)) {
                                checkItems.add(section);
                                holder.addTabImage.setImageResource(R.drawable.icon_ok_tab_check);
                            } else {
                                if (leftSectionId.equals(commonSestion.getSection())) {
                                    holder.addTabImage.setImageResource(R.drawable.icon_cut_tab);
                                } else {
                                    holder.addTabImage.setImageResource(R.drawable.icon_add_tab);
                                }

                                checkItems.remove(section);
                            }
                        }

                    }
                });
            }

            return convertView;
        }

        private class ViewHolder {
            TextView text;
            ImageView image;
            /**
             * Badge that switches between the cut, add and check icons in management mode.
             */
            ImageView addTabImage;
            TextView badgeView;
        }
    }

    /**
     * Inflates each cell from grid_layout without reading the item or filling the holder, so the
     * grid shows as many identical cells as entries were added.
     */
    private class LeftDaoHangAdapter extends EXBaseAdapter<String> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_layout, parent, false);
                ViewHolder holder = new ViewHolder();
                convertView.setTag(holder);
            }
            final String section = getItem(position);
            final ViewHolder holder = (ViewHolder) convertView.getTag();

            return convertView;
        }

        private class ViewHolder {
        }
    }

    /**
     * Draws cells the same way as LeftDaoHangAdapter; onActivityPrepared gives it 40 entries.
     */
    private class RightDaoHangAdapter extends EXBaseAdapter<String> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_layout, parent, false);
                ViewHolder holder = new ViewHolder();
                convertView.setTag(holder);
            }
            final String section = getItem(position);
            final ViewHolder holder = (ViewHolder) convertView.getTag();

            return convertView;
        }

        private class ViewHolder {
        }
    }
}
