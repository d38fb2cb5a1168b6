/*
 * Shows a pull-to-refresh list of one user's teaching schedules and lets the teacher open a
 * schedule or add a new one. The views are bound in onCreateContentView, which must run before
 * onActivityPrepared because the latter uses mPullToRefreshView and mListView. onActivityPrepared
 * then resolves the user id, installs the adapter and starts the first request, which the base
 * RequestFragment routes through requestData to WebService. Each item is a string whose text
 * before the first "#" is a schedule id and whose second "#" field is its title. Tapping a row
 * opens that schedule's plans, and the floating menu's add button opens a creation screen whose
 * finish refreshes this list.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.flask.floatingactionmenu.FadingBackgroundView;
import com.flask.floatingactionmenu.FloatingActionButton;
import com.flask.floatingactionmenu.FloatingActionMenu;
import com.flask.floatingactionmenu.FloatingActionToggleButton;
import com.flask.floatingactionmenu.OnFloatingActionMenuSelectedListener;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

@SuppressLint("ValidFragment")
public class TeachScheduleFragment_teachplan extends RequestFragment<String> implements AdapterView.OnItemClickListener,
        OnFloatingActionMenuSelectedListener {
    private FadingBackgroundView fadingBackgroundView;
    private FloatingActionMenu floatingActionMenu;
    private FloatingActionToggleButton toggleButton;
    private RelativeLayout mMenuContainer;
    private ListView mListView;
    private int mode;


    private ExSwipeRefreshLayout mPullToRefreshView;

    /**
     * Zero means not set; checkRuqestUserId then replaces it with the logged-in user's uid.
     */
    private long mRequestUserId;

    /**
     * @param requestUserId id of the user whose teaching schedules are requested.
     */
    public TeachScheduleFragment_teachplan(long requestUserId) {
        this.mRequestUserId = requestUserId;
    }

    /**
     * Leaves mRequestUserId at 0, so the logged-in user's schedules are shown.
     */
    public TeachScheduleFragment_teachplan() {
    }

    /**
     * Must run before the first request, because requestData sends mRequestUserId as text and
     * would otherwise send "0".
     */
    private void checkRuqestUserId() {
        /**
         * Check mRequestUserId, if not set, use the login user's.
         */
        if (mRequestUserId == 0) {
            mRequestUserId = App.getInstance(getActivity()).getLoginUsers().getColUid();
        }
    }

    @Override
    protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
        // Returns the view bound in onCreateContentView, so it is null if called before that
        // method runs.
        return mPullToRefreshView;
    }

    protected LinearLayout sendDanMu;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // The container must be non-null because its context is used, and attachToRoot is false so
        // the caller adds the returned view.
        View viewGroup = LayoutInflater.from(container.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.ex_teacher_plan_layout, container, false);
        mPullToRefreshView = (ExSwipeRefreshLayout) viewGroup.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
        sendDanMu = (LinearLayout) viewGroup.findViewById(R.id.send_danmu);
        mMenuContainer = (RelativeLayout) viewGroup.findViewById(com.valdavio.littleant.teacher.R.id.menu_container);
        floatingActionMenu = (FloatingActionMenu) viewGroup.findViewById(com.valdavio.littleant.teacher.R.id.fam);
        fadingBackgroundView = (FadingBackgroundView) viewGroup.findViewById(com.valdavio.littleant.teacher.R.id.fading);
        toggleButton = (FloatingActionToggleButton) viewGroup.findViewById(com.valdavio.littleant.teacher.R.id.fab_toggle);
        floatingActionMenu.setFadingBackgroundView(fadingBackgroundView);
        floatingActionMenu.setOnFloatingActionMenuSelectedListener(this);

        mListView = (ListView) viewGroup.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
        mListView.setOnItemClickListener(this);
        return viewGroup;
    }

    @Override
    protected AbsListView onCreateAbsListView() {
        return mListView;
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // Resolves the user id before requestFirstData, which depends on it.
        checkRuqestUserId();

        /*
          Allow pulling down to refresh
       */
        mPullToRefreshView.setCanRefresh(true);


        mAdapter = new TeachScheduleAdapter();
        mListView.setAdapter(mAdapter);
        requestFirstData();
    }

    protected TeachScheduleAdapter mAdapter;


    @Override
    protected void requestData(ObjectRequest<String, QXResponse<List<String>>> request, Pagination pagination) {
        // The id goes out as a decimal string, for example 42 becomes "42".
        WebService.getInsance(getActivity()).getTeachScheduleByIdent(request, mRequestUserId + "");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String data = mAdapter.getItem(position);
        // The item must contain "#"; for "17#Week one" the schedule id is "17".
        String scheduleId = data.split("#")[0];
        addContentFragment(new TeachPlansListFragment(scheduleId + "", mRequestUserId));
    }

    /**
     * Return whether or not this fragment is in class mode.
     */
    protected boolean inClass() {
        return false;
    }


    /**
     * 教学进度悬浮框添加教学进度
     */
    @Override
    public void onFloatingActionMenuSelected(FloatingActionButton fab) {

        // Clicks on the toggle button itself only open or close the menu, so only the other
        // buttons close it here.
        if (fab.getId() != com.valdavio.littleant.teacher.R.id.fab_toggle) {
            toggleButton.toggleOff();

            if (fab.getId() == com.valdavio.littleant.teacher.R.id.add_jiaoxuejindu) {

                // Overrides finish so that, once the creation screen closes, autoRefreshData
                // reloads this list and shows the new schedule.
                startFragment(new CreateTeacherScheduleFragment() {
                    @Override
                    public void finish() {
                        super.finish();
                        TeachScheduleFragment_teachplan.this.autoRefreshData();
                    }
                });
            }

        }

    }


    /**
     * Rows use the homowork_tongji_list_item layout, and each row keeps its ViewHolder in the view
     * tag so recycled rows skip inflation and injection.
     */
    public class TeachScheduleAdapter extends EXBaseAdapter<String> {

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            if (convertView == null) {

                convertView = LayoutInflater.from(container.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.homowork_tongji_list_item_layout, container, false);
                ViewHolder holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                //只显示图标和第一行
                holder.date.setVisibility(View.GONE);
                convertView.setTag(holder);

            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            String data = getItem(position);
            // Index 1 is the title, so "17#Week one" shows "Week one"; the item must have at least
            // one "#".
            holder.title.setText(data.split("#")[1]);
            // Every row gets the same class icon.
            holder.image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_class);


            return convertView;
        }


        private class ViewHolder {
            @ViewInject(org.webrtc.R.id.title)
            private TextView title;
            @ViewInject(org.webrtc.R.id.image)
            private ImageView image;
            @ViewInject(com.valdavio.littleant.teacher.R.id.date)
            private TextView date;
        }
    }

    @Override
    protected boolean hasFooterView() {
        // No footer view is added to this list.
        return false;
    }
}
