/*
 * Shows a paged list of subjects tied to a teaching schedule or, when built with the
 * "knowledgeBranch" marker, to a knowledge point, and lets the user pick some of them. The base
 * RequestFragment is handed the list views and asks requestData for each page, while
 * mChechedSubjects, keyed by subject id, is the one selection shared by row taps, the popup menu,
 * delete mode and the result handed back. Rows are drawn by an inner adapter whose frame clicks
 * route back into onItemClick and onItemLongClick. A long press can turn on a delete mode that is
 * broadcast as "delete_status" and turned off again by back(), and deleteItem sends the chosen ids
 * to the server. The floating action menu opens a subject-creation pager and refreshes the list
 * when that pager is destroyed.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.popup.menu.PopupMenuCompat;
import com.android.volley.VolleyError;
import com.valdavio.littleant.fragment.myspase.SaveSubjectsFragment;
import com.valdavio.littleant.modle.PushSubject;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.valdavio.littleant.widget.WrapcontentWebView;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.flask.floatingactionmenu.FadingBackgroundView;
import com.flask.floatingactionmenu.FloatingActionButton;
import com.flask.floatingactionmenu.FloatingActionMenu;
import com.flask.floatingactionmenu.FloatingActionToggleButton;
import com.flask.floatingactionmenu.OnFloatingActionMenuSelectedListener;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 被加的课程list展示
 *
 */
@SuppressLint({"NewApi", "ValidFragment"})
public class TeachScheduleSubjectsListFragment extends
        RequestFragment<PushSubject> implements AdapterView.OnItemClickListener,
        OnFloatingActionMenuSelectedListener ,AdapterView.OnItemLongClickListener{

    // Marker compared with branch to pick knowledge-point mode, which changes the header text, the
    // popup menu, the web call, what OK does and how the creation pager is built.
    public static final String KNOWLEDGEBRANCH = "knowledgeBranch";
    private ExSwipeRefreshLayout mPullToRefreshView;
    private ListView mListView;
    public SubjectsListAdapter mAdapter;
    private FloatingActionMenu floatingActionMenu;
    private FadingBackgroundView fadingBackgroundView;
    private View mMenuContainer;
    // When non-null, a header row is added to the list; in knowledge-point mode it holds the
    // branch name.
    private String teachscheduleName;
    @SuppressLint("UseSparseArrays")
    protected Map<Long, PushSubject> mChechedSubjects = new LinkedHashMap<Long, PushSubject>();
    // Holds the branch id in knowledge-point mode; it is sent to the server as a string.
    private Long teachscheduleId;
    private long mRequestUserId;
    private FloatingActionToggleButton toggleButton;
    // Stays null for the first two constructors, so every knowledge-point check fails for them;
    // TextUtils.isEmpty keeps the equals call off null.
    private String branch;

    // No name is stored, so no header row is added.
    public TeachScheduleSubjectsListFragment(long teachscheduleId, long requestUserId) {
        super();
        this.teachscheduleId = teachscheduleId;
        this.mRequestUserId = requestUserId;
    }

    public TeachScheduleSubjectsListFragment(long teachscheduleId,
                                             String teachscheduleName, long requestUserId) {
        super();
        this.teachscheduleId = teachscheduleId;
        this.teachscheduleName = teachscheduleName;
        this.mRequestUserId = requestUserId;
    }

    // Only a branch equal to KNOWLEDGEBRANCH turns on knowledge-point mode; any other value
    // behaves like the schedule constructor apart from the stored field.
    public TeachScheduleSubjectsListFragment(String branch, long branchId,
                                             String branchName, long requestUserId) {
        super();

        this.teachscheduleId = branchId;
        this.teachscheduleName = branchName;
        this.mRequestUserId = requestUserId;
        this.branch = branch;

    }

    // Read by getTitle; returning false here keeps the selection-count title.
    protected boolean showDeleteImage() {
        return false;
    }

    // Returns the field set in onCreateContentView, so it is null if asked for before the content
    // view is built.
    @Override
    protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
        return mPullToRefreshView;
    }

    @Override
    protected AbsListView onCreateAbsListView() {
        return mListView;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater,
                                    ViewGroup container) {
        // The container's context is used, so container must be non-null; passing false leaves
        // attaching the root to the caller.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(
                container.getContext()).inflate(
                R.layout.ex_subjects_list_for_add_layout, container, false);
        floatingActionMenu = (FloatingActionMenu) rootView
                .findViewById(com.valdavio.littleant.teacher.R.id.fam);
        fadingBackgroundView = (FadingBackgroundView) rootView
                .findViewById(com.valdavio.littleant.teacher.R.id.fading);
        toggleButton = (FloatingActionToggleButton) rootView
                .findViewById(com.valdavio.littleant.teacher.R.id.fab_toggle);
        // The fading view is wired before the listener so an opened menu dims the screen behind
        // it.
        floatingActionMenu.setFadingBackgroundView(fadingBackgroundView);
        floatingActionMenu.setOnFloatingActionMenuSelectedListener(this);
        mMenuContainer = rootView.findViewById(com.valdavio.littleant.teacher.R.id.menu_container);
        mPullToRefreshView = (ExSwipeRefreshLayout) rootView
                .findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
        mListView = (ListView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // The header row shifts list positions by one, which is why the click handlers subtract
        // getHeaderViewsCount().
        if (teachscheduleName != null) {
            View headview = inflater.inflate(
                    com.valdavio.littleant.teacher.R.layout.ex_copy_subjects_header, null);
            android.widget.TextView headText = (android.widget.TextView) headview.findViewById(org.webrtc.R.id.text);
            if (!TextUtils.isEmpty(branch)&&branch.equals(KNOWLEDGEBRANCH)) {
                headText.setText(getResources().getString(R.string.knowledge_point) + ":" + teachscheduleName);
            } else {
                headText.setText(getResources().getString(R.string.Teaching_schedule) + ":" + teachscheduleName);
            }
            mListView.addHeaderView(headview);
        }
        // Shown only when addAble() returns true, which it does not in this class.
        mMenuContainer.setVisibility(addAble() ? View.VISIBLE : View.GONE);

        return rootView;
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);

        // The adapter is created here, after the views exist; the popup menu, row clicks and
        // deleteItem all use mAdapter and need this step to have run.
        mAdapter = new SubjectsListAdapter();
        mListView.setAdapter(mAdapter);
        // hasActionBar() is always true here, so the right logo and its popup menu depend on
        // selectAble() alone.
        if (selectAble() && hasActionBar()) {
            setRightLogo(com.valdavio.littleant.teacher.R.drawable.icon_more);
            getRightLogo().setOnClickListener(this);
        }
        // Loading starts only once the adapter is attached to the list.
        requestFirstData();

    }

    protected boolean selectAble() {
        return true;
    }

    protected boolean addAble() {
        return false;
    }

    // The right text hands the selection back at once, while the right logo opens a popup menu
    // whose items act on the same map.
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == getRightText()) {
            Bundle bundle = new Bundle();
            ArrayList<PushSubject> list = new ArrayList<PushSubject>();
            list.addAll(mChechedSubjects.values());
            // The caller reads the selection under the key "subjects" as an ArrayList in check
            // order.
            bundle.putSerializable("subjects", list);
            finishForResult(bundle);
        } else if (v == getRightLogo()) {

            PopupMenuCompat menu = PopupMenuCompat.newInstance(getActivity(),
                    getRightLogo());
            // Knowledge-point mode inflates a different menu; the handler below accepts item ids
            // from either menu.
            if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH))
                menu.inflate(com.valdavio.littleant.teacher.R.menu.menu_copy_subjects);
            else
                menu.inflate(com.valdavio.littleant.teacher.R.menu.menu_select_subject);
            menu.setOnMenuItemClickListener(new PopupMenuCompat.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_select_all) {
                        // Select-all puts every loaded row into the map, replacing entries with
                        // the same id; with 3 rows loaded and 1 already checked, the title then
                        // shows (3).
                        if (mAdapter != null&& mAdapter.getDatas().size()>0) {
                             List<PushSubject> subs=mAdapter.getDatas();
                                for (PushSubject sub : subs) {
                                    mChechedSubjects.put(sub.getId(), sub);
                                }
                                mAdapter.notifyDataSetChanged();
                                TeachScheduleSubjectsListFragment.this
                                        .setTitle(ResUtils
                                                .getString(com.valdavio.littleant.teacher.R.string.already_selected)
                                                + "("
                                                + mChechedSubjects.size()
                                                + ")");

                        }

                    } else if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_unselect_all
                            || item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_cancel_select_all) {
                        // Both the unselect and cancel items empty the map and reset the title
                        // count to (0).
                        mChechedSubjects.clear();
                        mAdapter.notifyDataSetChanged();
                        TeachScheduleSubjectsListFragment.this
                                .setTitle(ResUtils
                                        .getString(com.valdavio.littleant.teacher.R.string.already_selected)
                                        + "("
                                        + mChechedSubjects.size()
                                        + ")");
                    } else if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_ok
                            || item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_save) {
                        // sureButton() runs before the branch in every case; an empty selection
                        // finishes with no result, knowledge-point mode opens SaveSubjectsFragment
                        // with the live map and stays open, and schedule mode returns the bundle.
                        Bundle bundle = new Bundle();
                        ArrayList<PushSubject> list = new ArrayList<PushSubject>();
                        list.addAll(mChechedSubjects.values());
                        bundle.putSerializable("subjects", list);
                        sureButton();
                        if (list.size() > 0) {
                            if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {
                                startFragment(new SaveSubjectsFragment(
                                        mRequestUserId, mChechedSubjects));
                            }
                            else
                                finishForResult(bundle);
                        } else {
                            finish();
                        }
                    }
                    return true;
                }
            });
            menu.show();
        }
    }

    // Hook called when OK or save is chosen; it does nothing in this class.
    protected void sureButton() {
    }

    // Receives each loaded batch from onDataLoaded; empty here.
    public void setChecked(List<PushSubject> data) {
    }

    @Override
    protected void onDataLoaded(List<PushSubject> datas) {
        setChecked(datas);
    }

    @Override
    protected void requestData(
            ObjectRequest<PushSubject, QXResponse<List<PushSubject>>> request,
            Pagination pagination) {
        // Ids are turned into strings by concatenation; the knowledge-point call also passes an
        // empty string as its fourth argument.
        if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH))
            WebService.getInsance(getActivity()).getUserSubjectsByKnowledgePoint(request,"" +  mRequestUserId,
                    "" + teachscheduleId, "", pagination);
        else
            WebService.getInsance(getActivity()).getAddedSubjects(request, ""
                    + mRequestUserId, "" + teachscheduleId, pagination);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // && binds tighter than ||, so this reads (status is neither 0 nor 7) or selectAble().
        // With selectAble() returning true here, every click toggles the row's selection, whatever
        // the delete status. The list counts its header row; row frames pass the adapter position.
        if (parent != null) position -= mListView.getHeaderViewsCount();
        // A negative position means the header row was tapped and is ignored; otherwise the row
        // toggles, so tapping subject 42 twice first adds and then removes id 42.
        if (position >= 0 && (getDeleteStatus() != 0 && getDeleteStatus() != DELETE_STATUS_OFF || selectAble())) {
            PushSubject sub = mAdapter.getItem(position);
            if (mChechedSubjects.containsKey(sub.getId())) {
                mChechedSubjects.remove(sub.getId());
            } else {
                mChechedSubjects.put(sub.getId(), sub);
            }
            mAdapter.notifyDataSetChanged();
            // The count title is shown only outside delete mode.
            if (selectAble() && (getDeleteStatus() == DELETE_STATUS_OFF || getDeleteStatus() == 0)) {
                setTitle(ResUtils.getString(com.valdavio.littleant.teacher.R.string.already_selected) + "("
                        + mChechedSubjects.size() + ")");
            }
        }
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        // With the defaults here (selectable and no delete image) the first title is the selected
        // label followed by (0); the my_subject string is used otherwise.
        return selectAble() && !showDeleteImage() ? ResUtils
                .getString(com.valdavio.littleant.teacher.R.string.already_selected) + "(" + 0 + ")" : ResUtils
                .getString(com.valdavio.littleant.teacher.R.string.my_subject);
    }

    /**
     * 长按删除
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The header row is skipped as in onItemClick; isShowDelete() returns false in this class,
        // so the block below never runs here.
        if (parent != null) position -= mListView.getHeaderViewsCount();
        if (position >= 0 && isShowDelete()&& !App.getInstance(getActivity()).isInclass()&&getDeleteStatus() != DELETE_STATUS_ON) {
            // 开启删除模式动画
            final Animation animation = AnimationUtils.loadAnimation(
                    getActivity(), R.anim.delete_listview_anim);
            // 设定删除listview的局部动画
            mListView.startAnimation(animation);
            // Delete mode is set and broadcast before the pressed row is added, so the redraw at
            // the end shows check boxes with that row already ticked.
            deleteBaseInterface.deleteStatus(DELETE_STATUS_ON);
            JsonProtocol jsonProtocol =new JsonProtocol("delete_status");
            jsonProtocol.put("status", DELETE_STATUS_ON);
            sendBroadcast(jsonProtocol);
            mChechedSubjects.put(mAdapter.getItem(position).getId(), mAdapter.getItem(position));
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Pull-to-refresh is turned off while in delete mode; back() turns it on
                    // again.
                    mPullToRefreshView.setCanRefresh(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mAdapter.notifyDataSetChanged();
        }

        // Returning true consumes the long press even when delete mode was not entered.
        return true;
    }

    @Override
    protected boolean isIncreasingType() {
        return false;
    }


    /**
     * 短按和直接按返回按钮退出删除模式
     */
    @Override
    public boolean back() {
        // Returns true only when it has left delete mode, so the caller handles back normally
        // otherwise.
        boolean b = true;
        if (getDeleteStatus() == DELETE_STATUS_ON) {
            deleteBaseInterface.deleteStatus(DELETE_STATUS_OFF);
            JsonProtocol jsonProtocol =new JsonProtocol("delete_status");
            jsonProtocol.put("status", DELETE_STATUS_OFF);
            sendBroadcast(jsonProtocol);
            // Leaving delete mode clears every pick, then refresh is turned back on and the list
            // is reloaded.
            mChechedSubjects.clear();

            mPullToRefreshView.setCanRefresh(true);
            mAdapter.notifyDataSetChanged();
            mPullToRefreshView.autoRefresh();

        } else {
            b = false;
        }

        return b;
    }
    @Override
    protected boolean isShowDelete() {
        // Gates the long-press delete mode; false in this class.
        return false;
    }


    // The layout's plain background comes first, and only these four type names replace it, so a
    // recycled row does not keep the previous subject's. The type name must not be null.
    private void setSubjectTypeBackground(View view, String subjectType){
        view.setBackgroundResource(com.valdavio.littleant.teacher.R.drawable.res_btn_line);
        if (subjectType.equals("单选题")){
            view.setBackground(getResources().getDrawable(com.valdavio.littleant.teacher.R.drawable.subject_type_xuanze));
        }
        if (subjectType.equals("多选题")){
            view.setBackground(getResources().getDrawable(com.valdavio.littleant.teacher.R.drawable.subject_type_duoxuan));
        }
        if (subjectType.equals("简答题")){
            view.setBackground(getResources().getDrawable(com.valdavio.littleant.teacher.R.drawable.subject_type_jianda));
        }
        if (subjectType.equals("判断题")){
            view.setBackground(getResources().getDrawable(com.valdavio.littleant.teacher.R.drawable.subject_type_panduan));
        }
    }

    @Override
    public void onFloatingActionMenuSelected(FloatingActionButton fab) {
        // A tap on the toggle button itself does nothing here; any other button closes the menu
        // before opening its pager.
        if (fab.getId() != com.valdavio.littleant.teacher.R.id.fab_toggle) {
            toggleButton.toggleOff();
            // 单选题
            if (fab.getId() == R.id.add_danxuanti) {
                if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {
                    // The anonymous subclass reloads this list when the pager is destroyed, so a
                    // newly added subject appears without a manual refresh.
                    startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint",1,teachscheduleId) {
                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            TeachScheduleSubjectsListFragment.this.autoRefreshData();
                        }
                    });
                }else {
                    startFragment(new NewAddSubjectsPagerFragment(1,teachscheduleId) {
                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            TeachScheduleSubjectsListFragment.this.autoRefreshData();
                        }
                    });
                }

            }

            // 多选题
            else if (fab.getId() == R.id.add_duoxuanti) {

                // Same pattern as above with type number 2, with and without the knowledge-point
                // argument.
                if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {

                    startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint",2,teachscheduleId) {
                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            TeachScheduleSubjectsListFragment.this.autoRefreshData();
                        }
                    });
                }else {
                    startFragment(new NewAddSubjectsPagerFragment(2,teachscheduleId) {
                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            TeachScheduleSubjectsListFragment.this.autoRefreshData();
                        }
                    });
                }

            }

            // 简答题
            else if (fab.getId() == R.id.add_jiandati) {

                // This button passes 4 and the next one passes 3, so the numbers do not follow
                // button order.
                if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {

                    startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint",4,teachscheduleId) {
                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            TeachScheduleSubjectsListFragment.this.autoRefreshData();
                        }
                    });
                }else {
                    startFragment(new NewAddSubjectsPagerFragment(4,teachscheduleId) {
                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            TeachScheduleSubjectsListFragment.this.autoRefreshData();
                        }
                    });
                }
            }

            // 判断题
            else if (fab.getId() == R.id.add_panduanti) {

                if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {

                    startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint",3,teachscheduleId) {
                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            TeachScheduleSubjectsListFragment.this.autoRefreshData();
                        }
                    });
                }else {
                    startFragment(new NewAddSubjectsPagerFragment(3,teachscheduleId) {
                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            TeachScheduleSubjectsListFragment.this.autoRefreshData();
                        }
                    });
                }
            }
        }

    }

    // Rows keep their views in a ViewHolder stored as the view tag; check state comes from
    // mChechedSubjects and delete status on every bind.
    private class SubjectsListAdapter extends EXBaseAdapter<PushSubject> {

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The holder is injected only when a new row is inflated; recycled rows reuse it from
            // the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        com.valdavio.littleant.teacher.R.layout.ex_subject_item_layout, parent, false);
                ViewHolder holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                holder.check.setVisibility(selectAble() ? View.VISIBLE
                        : View.GONE);
                convertView.setTag(holder);
            }

            final PushSubject sub = getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Delete status overrides the check box visibility set at inflate time; any other
            // status value leaves it unchanged.
            if (getDeleteStatus() == DELETE_STATUS_ON)
                holder.check.setVisibility(View.VISIBLE);
            else if (getDeleteStatus() == DELETE_STATUS_OFF)
                holder.check.setVisibility(View.GONE);


            holder.subjectType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                                // The detail page gets the subject id as both sid and fid plus the
                                // user ident; the list is redrawn when that page closes.
                                startFragment(new WebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/subjectsdo/subjectsDo!subjectDetailShow?sid="
                                        + sub.getId()
                                        + "&ident=" + App.getInstance(getActivity()).getIdent()
                                        + "&type=" + 1
                                        + "&fid=" + sub.getId()) {
                                            @Override
                                            public void onDestroy() {
                                                super.onDestroy();
                                                TeachScheduleSubjectsListFragment.this.mAdapter.notifyDataSetChanged();
                                            }
                                        });

                }
            });


            holder.frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null parent tells onItemClick the position is already an adapter position.
                    onItemClick(null, null, position, position);
                }
            });

            holder.frame.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onItemLongClick(null, null, position, position);

                    // Returning false leaves the long press unconsumed by this listener.
                    return false;
                }
            });

            // The subject content is loaded as UTF-8 HTML with no base URL.
            holder.web.loadDataWithBaseURL(null, sub.getContent(), "text/html", "UTF-8",
                    null);
            System.out.println(sub.getContent());
            // The check state is set on every bind so a recycled row does not show the previous
            // subject's tick.
            holder.check.setChecked(mChechedSubjects.containsKey(sub.getId()));
            setSubjectTypeBackground(holder.subjectType,sub.getTypeName());
            holder.subjectType.setText(sub.getTypeName());


            return convertView;
        }

        /**
         * Fields are filled by ViewUtils.inject from the annotation ids.
         */
        private class ViewHolder {
            @ViewInject(com.valdavio.littleant.teacher.R.id.subject_type_tv)
            private TextView subjectType;

            @ViewInject(com.valdavio.littleant.teacher.R.id.web)
            private WrapcontentWebView web;
            @ViewInject(com.valdavio.littleant.teacher.R.id.check)
            private CheckBox check;
            @ViewInject(com.valdavio.littleant.teacher.R.id.web_top)
            private View frame;
        }

    }


    @Override
    protected void deleteItem(int deleteModType) {
        if (deleteModType == DELETE_ITEM_SELECT_ALL) { // 3全选
            List<PushSubject> datas=mAdapter.getDatas();
            for (int i = 0; i < datas.size(); i++) {
                mChechedSubjects.put(datas.get(i).getId(),datas.get(i));
            }
        }
        else if (deleteModType == DELETE_ITEM_UNSELECT_ALL)   // 4全不选
            mChechedSubjects.clear();
        else if (deleteModType == DELETE_ITEM_DELETE) {  // 6确认删除
            // Deleting with nothing selected only shows a toast.
            if (mChechedSubjects.size() == 0) {
                ToastUtils.getInstance(getActivity()).show("您还没有选择!");
                return;
            }
            // Ids are joined with commas and the trailing one is cut, so ids 5 and 9 give "5,9,"
            // and then "5,9".
            String subIds = "";
            // A separate list of the chosen subjects is kept so rows can still be removed after
            // the map is cleared in the response.
            final List<PushSubject> list=new ArrayList<>();
            for (Map.Entry<Long, PushSubject> entries : mChechedSubjects.entrySet()) {
                subIds += entries.getKey() + ",";
                list.add(entries.getValue());
            }
            if (subIds.endsWith(","))
                subIds = subIds.substring(0, subIds.lastIndexOf(","));

            // The request carries the user ident, the schedule id as a string and the joined ids.
            WebService.getInsance(getActivity()).deleteScheduleSubjects(
                    new ObjectRequest<Boolean, QXResponse<Boolean>>() {
                        @Override
                        public void onResponse(QXResponse<Boolean> response) {
                            super.onResponse(response);
                            dismissLoadingDialog();
                            // Only a true result changes the list: selection cleared, rows
                            // removed, list redrawn and, once no rows remain, back() leaves delete
                            // mode; a false result just closes the dialog.
                            if (response.getResult()) {
                                autoRefreshData();
                                mChechedSubjects.clear();
                                for (int i = 0; i < list.size(); i++) {
                                    mAdapter.remove(list.get(i));
                                }
                                dismissLoadingDialog();
                                ToastUtils.getInstance(getActivity()).show("删除成功!");
                                mAdapter.notifyDataSetChanged();
                                if (mAdapter.getDatas().size()==0){
                                    back();
                                }


                            }
                        }
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            dismissLoadingDialog();
                            // On failure the selection and rows are kept and the error message is
                            // shown.
                            ToastUtils.getInstance(getActivity()).show(error.getMessage());
                        }
                        @Override
                        public void onRequestStart() {
                            super.onRequestStart();
                            // The loading dialog opens when the request starts and is closed by
                            // either response handler.
                            showLoadingDialog();
                        }
                    }, App.getInstance(getActivity()).getIdent(),
                    teachscheduleId+"", subIds);

        }
        mAdapter.notifyDataSetChanged();
    }

}
