/*
 * Shows a paged list of subjects for a teaching schedule or, when branch equals KNOWLEDGEBRANCH,
 * for a knowledge point, and lets the user pick, add or delete them. onCreateContentView finds the
 * views that onActivityPrepared then uses to attach the adapter and ask for the first page;
 * requestData chooses the web service call by mode. Row taps, the popup menu and delete-mode
 * commands all read and write one shared selection map keyed by subject id, the adapter repaints
 * checkboxes from it, and the title shows its size. Picks go back to the caller in a Bundle under
 * "subjects", or for knowledge points to SaveSubjectsFragment. Floating buttons open editors that
 * reload this list when they are destroyed.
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

@SuppressLint({"NewApi", "ValidFragment"})
public class ClazzTeachScheduleSubjectsListFragment extends RequestFragment<PushSubject> implements AdapterView.OnItemClickListener, OnFloatingActionMenuSelectedListener, AdapterView.OnItemLongClickListener {
    // Selected subjects keyed by id. Picking the same id again replaces the entry, so size() is
    // the count of distinct ids shown in the title. The LinkedHashMap keeps pick order for the
    // returned list and for the comma-joined ids sent on delete.
    @SuppressLint("UseSparseArrays")
    protected Map<Long, PushSubject> mChechedSubjects = new LinkedHashMap<Long, PushSubject>();
    private ListView mListView;
    private ExSwipeRefreshLayout mPullToRefreshView;
    // Holds either the schedule id or, through the four-argument constructor, the knowledge point
    // id; requestData, the add editors and delete requests all send it.
    private Long teachscheduleId;
    public SubjectsListAdapter mAdapter;
    private View mMenuContainer;
    private long mRequestUserId;
    private String teachscheduleName;
    private FadingBackgroundView fadingBackgroundView;
    private FloatingActionMenu floatingActionMenu;
    private FloatingActionToggleButton toggleButton;
    // Compared against KNOWLEDGEBRANCH throughout; null or any other value takes the
    // teaching-schedule path.
    private String branch;
    public static final String KNOWLEDGEBRANCH = "knowledgeBranch";
    // With no name, onCreateContentView adds no header row, so the list's header count stays zero.
    public ClazzTeachScheduleSubjectsListFragment(long teachscheduleId, long requestUserId) {
        super();
        this.teachscheduleId = teachscheduleId;
        mRequestUserId = requestUserId;
    }

    public ClazzTeachScheduleSubjectsListFragment(long teachscheduleId, String teachscheduleName, long requestUserId) {
        super();
        this.teachscheduleId = teachscheduleId;
        this.teachscheduleName = teachscheduleName;
        mRequestUserId = requestUserId;
    }

    // Passing KNOWLEDGEBRANCH as branch switches the request, header label, popup menu, save
    // action and add editors to knowledge point mode.
    public ClazzTeachScheduleSubjectsListFragment(String branch, long branchId, String branchName, long requestUserId) {
        super();
        this.teachscheduleId = branchId;
        this.teachscheduleName = branchName;
        mRequestUserId = requestUserId;
        this.branch = branch;
    }

    // Hook for subclasses: when true, getTitle shows the plain subjects title instead of the
    // selection count.
    protected boolean showDeleteImage() {
        return false;
    }

    // Returns the view found in onCreateContentView, so it is null if called before that method
    // has run.
    @Override
    protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
        return mPullToRefreshView;
    }

    @Override
    protected AbsListView onCreateAbsListView() {
        return mListView;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.ex_subjects_list_for_add_layout, container, false);
        floatingActionMenu = (FloatingActionMenu) rootView.findViewById(com.valdavio.littleant.teacher.R.id.fam);
        fadingBackgroundView = (FadingBackgroundView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.fading);
        toggleButton = (FloatingActionToggleButton) rootView.findViewById(com.valdavio.littleant.teacher.R.id.fab_toggle);
        floatingActionMenu.setFadingBackgroundView(fadingBackgroundView);
        floatingActionMenu.setOnFloatingActionMenuSelectedListener(this);
        mMenuContainer = rootView.findViewById(com.valdavio.littleant.teacher.R.id.menu_container);
        mPullToRefreshView = (ExSwipeRefreshLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
        mListView = (ListView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // The header is added only when a name is known, which is why onItemClick subtracts
        // getHeaderViewsCount; with one header, a tap on list position 3 selects adapter item 2.
        if (teachscheduleName != null) {
            View headview = inflater.inflate(com.valdavio.littleant.teacher.R.layout.ex_copy_subjects_header, null);
            TextView headText = (TextView) headview.findViewById(org.webrtc.R.id.text);
            if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {
                headText.setText(getResources().getString(R.string.knowledge_point) + ":" + teachscheduleName);
            } else {
                headText.setText(getResources().getString(R.string.Teaching_schedule) + ":" + teachscheduleName);
            }

            mListView.addHeaderView(headview);
        }
        // The add buttons stay hidden unless a subclass makes addAble return true.
        mMenuContainer.setVisibility(addAble() ? View.VISIBLE : View.GONE);
        return rootView;
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // The adapter is attached before requestFirstData so the list has an adapter to show the
        // loaded rows.
        mAdapter = new SubjectsListAdapter();
        mListView.setAdapter(mAdapter);

        // The popup menu trigger is only offered when selection is allowed and an action bar
        // exists to hold it.
        if (selectAble() && hasActionBar()) {
            setRightLogo(com.valdavio.littleant.teacher.R.drawable.icon_more);
            getRightLogo().setOnClickListener(this);
        }
        requestFirstData();
    }

    protected boolean selectAble() {
        return true;
    }

    protected boolean addAble() {
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The right text action returns the current picks at once, copied into an ArrayList
        // because putSerializable needs a Serializable value.
        if (v == getRightText()) {
            Bundle bundle = new Bundle();
            ArrayList<PushSubject> list = new ArrayList<PushSubject>();
            list.addAll(mChechedSubjects.values());
            bundle.putSerializable("subjects", list);
            finishForResult(bundle);
        } else if (v == getRightLogo()) {
            PopupMenuCompat menu = PopupMenuCompat.newInstance(getActivity(), getRightLogo());
            // The two modes inflate different menus; the listener below checks ids from both, so
            // select all, clear and confirm work in either.
            if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {
                menu.inflate(com.valdavio.littleant.teacher.R.menu.menu_copy_subjects);
            } else {
                menu.inflate(com.valdavio.littleant.teacher.R.menu.menu_select_subject);
            }

            menu.setOnMenuItemClickListener(new PopupMenuCompat.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_select_all) {
                        // Select all covers only the rows currently in the adapter; with none
                        // loaded it does nothing and leaves the title as it is.
                        if (mAdapter != null && mAdapter.getDatas().size() > 0) {
                            for (PushSubject sub : mAdapter.getDatas()) {
                                mChechedSubjects.put(sub.getId(), sub);
                            }
                            mAdapter.notifyDataSetChanged();
                            setTitle(ResUtils.getString(com.valdavio.littleant.teacher.R.string.already_selected) + "(" + mChechedSubjects.size() + ")");
                        }
                    } else if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_unselect_all || item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_cancel_select_all) {
                        mChechedSubjects.clear();
                        mAdapter.notifyDataSetChanged();
                        setTitle(ResUtils.getString(com.valdavio.littleant.teacher.R.string.already_selected) + "(" + mChechedSubjects.size() + ")");
                    } else if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_ok || item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_save) {
                        Bundle bundle = new Bundle();
                        ArrayList<PushSubject> list = new ArrayList<PushSubject>();
                        list.addAll(mChechedSubjects.values());
                        bundle.putSerializable("subjects", list);
                        // sureButton runs before the result is sent, letting a subclass act on the
                        // picks; it is empty here.
                        sureButton();
                        // With picks, knowledge point mode opens SaveSubjectsFragment with the
                        // selection map itself while schedule mode returns the Bundle; with no
                        // picks, finish() is called and the Bundle is not passed on.
                        if (list.size() > 0) {
                            if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {
                                startFragment(new SaveSubjectsFragment(mRequestUserId, mChechedSubjects));
                            } else {
                                finishForResult(bundle);
                            }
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

    protected void sureButton() {

    }

    @Override
    protected void requestData(ObjectRequest<PushSubject, QXResponse<List<PushSubject>>> request, Pagination pagination) {
        // The knowledge point call takes one extra argument, passed as an empty string; both ids
        // are sent as decimal strings built by concatenation.
        if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {
            WebService.getInsance(getActivity()).getUserSubjectsByKnowledgePoint(request, "" + mRequestUserId, "" + teachscheduleId, "", pagination);
        } else {
            WebService.getInsance(getActivity()).getAddedSubjects(request, "" + mRequestUserId, "" + teachscheduleId, pagination);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Delete status 0 is treated like DELETE_STATUS_OFF; outside delete mode a tap does
        // nothing unless selection is enabled.
        if ((getDeleteStatus() == 0 || getDeleteStatus() == DELETE_STATUS_OFF) && !selectAble()) {
            return;
        }
        // A null parent means the call came from the row's own click listener in the adapter,
        // whose position is already an adapter index; only ListView positions include header rows.
        if (parent != null) {
            position -= mListView.getHeaderViewsCount();
            if (position < 0) {
                return;
            }
        }
        PushSubject sub = mAdapter.getItem(position);
        // A tap toggles: a selected id is removed, any other is added.
        if (mChechedSubjects.containsKey(sub.getId())) {
            mChechedSubjects.remove(sub.getId());
        } else {
            mChechedSubjects.put(sub.getId(), sub);
        }

        mAdapter.notifyDataSetChanged();
        // The count title is refreshed only outside delete mode, so in delete mode the title is
        // left unchanged.
        if (selectAble() && (getDeleteStatus() == DELETE_STATUS_OFF || getDeleteStatus() == 0)) {
            setTitle(ResUtils.getString(com.valdavio.littleant.teacher.R.string.already_selected) + "(" + mChechedSubjects.size() + ")");
        }
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        // Starts at "(0)" to match the empty selection map; onItemClick and the popup menu rewrite
        // it as picks change.
        return selectAble() && !showDeleteImage() ? (ResUtils.getString(com.valdavio.littleant.teacher.R.string.already_selected) + "(0)") : ResUtils.getString(com.valdavio.littleant.teacher.R.string.my_subject);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // isShowDelete returns false in this class, so a long press is consumed with no effect
        // unless a subclass overrides it. A long press is also ignored when already in delete mode
        // or while App's isInclass() is true.
        if (!isShowDelete() || (App.getInstance(getActivity()).isInclass()) || getDeleteStatus() == DELETE_STATUS_ON) {
            return true;
        }
        Animation animation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.delete_listview_anim);
        mListView.startAnimation(animation);
        // Delete mode is set locally and broadcast as a "delete_status" message carrying the new
        // status; the pressed row then becomes the first pick.
        deleteBaseInterface.deleteStatus(DELETE_STATUS_ON);
        JsonProtocol jsonProtocol = new JsonProtocol("delete_status");
        jsonProtocol.put("status", DELETE_STATUS_ON);
        sendBroadcast(jsonProtocol);
        mChechedSubjects.put(mAdapter.getItem(position).getId(), mAdapter.getItem(position));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Pull to refresh is switched off once the animation starts and stays off in
                // delete mode until back() turns it on again.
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
        return true;
    }

    @Override
    protected boolean isIncreasingType() {
        return false;
    }

    // Returns true only when it left delete mode, so the back press counts as handled; otherwise
    // false leaves it to normal back handling.
    @Override
    public boolean back() {
        boolean re = false;
        if (getDeleteStatus() == DELETE_STATUS_ON) {
            deleteBaseInterface.deleteStatus(DELETE_STATUS_OFF);
            JsonProtocol jsonProtocol = new JsonProtocol("delete_status");
            jsonProtocol.put("status", DELETE_STATUS_OFF);
            sendBroadcast(jsonProtocol);
            // The selection is cleared and the list reloaded so rows return to their plain,
            // unchecked state.
            mChechedSubjects.clear();
            mPullToRefreshView.setCanRefresh(true);
            mAdapter.notifyDataSetChanged();
            mPullToRefreshView.autoRefresh();

            re = true;
        }

        return re;
    }

    @Override
    protected boolean isShowDelete() {
        return false;
    }

    private class SubjectsListAdapter extends EXBaseAdapter<PushSubject> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row gets its holder views injected once and is tagged with the holder;
            // recycled rows reuse it. The checkbox's first visibility follows selectAble.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.ex_subject_item_layout, parent, false);
                ViewHolder holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                holder.check.setVisibility(selectAble() ? View.VISIBLE : View.GONE);
                convertView.setTag(holder);
            }
            final PushSubject sub = getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Delete mode overrides that visibility; for any other status, such as 0, the row
            // keeps whatever it had.
            if (getDeleteStatus() == DELETE_STATUS_ON) {
                holder.check.setVisibility(View.VISIBLE);
            } else if (getDeleteStatus() == DELETE_STATUS_OFF) {
                holder.check.setVisibility(View.GONE);
            }
            // Listeners are set on every bind because they capture this row's subject and
            // position; a recycled view would otherwise act on an old item.
            holder.subjectType.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The detail page URL carries the subject id as both sid and fid plus the user
                    // ident; when that page is destroyed the list repaints.
                    startFragment(new WebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/subjectsdo/subjectsDo!subjectDetailShow?sid=" + sub.getId() + "&ident=" + App.getInstance(getActivity()).getIdent() + "&type=" + 1 + "&fid=" + sub.getId()) {
                        public void onDestroy() {
                            super.onDestroy();
                            mAdapter.notifyDataSetChanged();

                        }
                    });
                }
            });
            holder.frame.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The null parent tells onItemClick that position is already an adapter index,
                    // so no header offset is subtracted.
                    onItemClick(null, null, position, position);
                }
            });
            holder.frame.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    onItemLongClick(null, null, position, position);
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
            // Loaded as UTF-8 text with no base URL, so '#' and '%' in the HTML are kept as they are.
            holder.web.loadDataWithBaseURL(null, sub.getContent(), "text/html", "UTF-8", null);
            System.out.println(sub.getContent());
            // Checked state is read from the selection map on every bind, so a recycled row never
            // keeps the previous item's tick.
            holder.check.setChecked(mChechedSubjects.containsKey(sub.getId()));
            setSubjectTypeBackground(holder.subjectType, sub.getTypeName());
            holder.subjectType.setText(sub.getTypeName());
            return convertView;
        }

        private class ViewHolder {
            @ViewInject(com.valdavio.littleant.teacher.R.id.web)
            private WrapcontentWebView web;
            @ViewInject(com.valdavio.littleant.teacher.R.id.check)
            private CheckBox check;
            @ViewInject(com.valdavio.littleant.teacher.R.id.web_top)
            private View frame;
            @ViewInject(com.valdavio.littleant.teacher.R.id.subject_type_tv)
            private TextView subjectType;

        }
    }

    // Matches the exact Chinese type names. An unknown name gets the layout's plain background,
    // so a recycled row does not keep the previous subject's. A null type throws.
    private void setSubjectTypeBackground(View view, String type) {
        view.setBackgroundResource(com.valdavio.littleant.teacher.R.drawable.res_btn_line);
        if (type.equals("单选题")) {
            view.setBackground(getResources().getDrawable(com.valdavio.littleant.teacher.R.drawable.subject_type_xuanze));
        }
        if (type.equals("多选题")) {
            view.setBackground(getResources().getDrawable(com.valdavio.littleant.teacher.R.drawable.subject_type_duoxuan));
        }
        if (type.equals("简答题")) {
            view.setBackground(getResources().getDrawable(com.valdavio.littleant.teacher.R.drawable.subject_type_jianda));
        }
        if (type.equals("判断题")) {
            view.setBackground(getResources().getDrawable(com.valdavio.littleant.teacher.R.drawable.subject_type_panduan));
        }
    }

    @Override
    public void onFloatingActionMenuSelected(FloatingActionButton fab) {
        // Taps on the toggle button itself only open or close the menu; any other button first
        // closes it.
        if (fab.getId() != com.valdavio.littleant.teacher.R.id.fab_toggle) {
            toggleButton.toggleOff();
            // Each add button opens NewAddSubjectsPagerFragment with its own numeric code and the
            // current id, and knowledge point mode adds "_knowledgePoint" as the first argument.
            // Each editor's onDestroy override calls autoRefreshData so new subjects show up here.
            if (fab.getId() == R.id.add_danxuanti) {
                if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {
                    startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint", 1, teachscheduleId) {
                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            autoRefreshData();
                        }
                    });
                } else {
                    startFragment(new NewAddSubjectsPagerFragment(1, teachscheduleId) {
                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            autoRefreshData();
                        }
                    });
                }

            } else if (fab.getId() == R.id.add_duoxuanti) {
                if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {
                    startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint", 2, teachscheduleId) {

                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            autoRefreshData();
                        }
                    });
                } else {
                    startFragment(new NewAddSubjectsPagerFragment(2, teachscheduleId) {

                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            autoRefreshData();
                        }
                    });
                }

            } else if (fab.getId() == R.id.add_jiandati) {
                if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {
                    startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint", 4, teachscheduleId) {
                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            autoRefreshData();
                        }
                    });
                } else {
                    startFragment(new NewAddSubjectsPagerFragment(4, teachscheduleId) {
                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            autoRefreshData();
                        }
                    });
                }

            } else if (fab.getId() == R.id.add_panduanti) {
                if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {
                    startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint", 3, teachscheduleId) {
                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            autoRefreshData();
                        }
                    });
                } else {
                    startFragment(new NewAddSubjectsPagerFragment(3, teachscheduleId) {
                        @Override
                        public void onDestroy() {
                            super.onDestroy();
                            autoRefreshData();
                        }
                    });
                }

            }
        }

    }

    @Override
    protected void deleteItem(int status) {
        // Handles select all, clear and delete; select all and clear rely on the repaint at the
        // end of the method.
        if (status == DELETE_ITEM_SELECT_ALL) {
            List<PushSubject> datas = mAdapter.getDatas();
            for (int i = 0; i < datas.size(); i++) {
                mChechedSubjects.put(datas.get(i).getId(), datas.get(i));
            }
        } else if (status == DELETE_ITEM_UNSELECT_ALL) {
            mChechedSubjects.clear();
        } else if (status == DELETE_ITEM_DELETE) {
            // Deleting with no picks shows a toast and returns before any request or repaint.
            if (mChechedSubjects.size() == 0) {
                ToastUtils.getInstance(getActivity()).show("您还没有选择!");
                return;
            }
            // Ids are joined with commas and the trailing comma is cut, so picks 5 and 9 give
            // "5,9," and then "5,9". The subjects are also copied into a final list so the
            // callback can remove them from the adapter after the map is cleared.
            String subIds = "";
            final List<PushSubject> list = new ArrayList<PushSubject>();
            for (Map.Entry<Long, PushSubject> entries : mChechedSubjects.entrySet()) {
                subIds += entries.getKey() + ",";
                list.add(entries.getValue());
            }
            if (subIds.endsWith(",")) {
                subIds = subIds.substring(0, subIds.lastIndexOf(","));
            }
            WebService.getInsance(getActivity()).deleteScheduleSubjects(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
                @Override
                public void onResponse(QXResponse<Boolean> response) {
                    super.onResponse(response);
                    dismissLoadingDialog();
                    // Only a true result changes state; on false the dialog closes and the
                    // selection stays as it was.
                    if (response.getResult()) {
                        autoRefreshData();
                        mChechedSubjects.clear();
                        for (int i = 0; i < list.size(); i++) {
                            mAdapter.remove(list.get(i));
                        }
                        dismissLoadingDialog();
                        ToastUtils.getInstance(getActivity()).show("删除成功!");
                        mAdapter.notifyDataSetChanged();
                        // When no rows remain, back() is called, which leaves delete mode if it is
                        // on.
                        if (mAdapter.getDatas().size() == 0) {
                            back();
                        }
                    }

                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    // On a network error the dialog closes, the error message is shown, and the
                    // selection is kept.
                    dismissLoadingDialog();
                    ToastUtils.getInstance(getActivity()).show(error.getMessage());
                }

                @Override
                public void onRequestStart() {
                    super.onRequestStart();
                    // The loading dialog opens when the request starts and is closed in both the
                    // response and the error path.
                    showLoadingDialog();
                }
            }, App.getInstance(getActivity()).getIdent(), "" + teachscheduleId, subIds);
        }
        // For delete this runs as soon as the request is sent, before the server answers, so it
        // repaints rows that have not changed yet.
        mAdapter.notifyDataSetChanged();
    }


}
