/*
 * Shows the lessons (videos) of one course as a numbered timeline list and opens the right screen
 * when a lesson is tapped. The course is fetched by id when the fragment starts (initData, with a
 * loading dialog) and on pull-to-refresh (refreshData, with the refresh spinner). Each successful
 * load replaces both the shared course field and the adapter contents. The adapter reads
 * course.getVideos().size() to draw timeline connectors, so course and adapter must stay in step.
 * A tap goes through onItemClick, which skips the optional header, to playVideo. playVideo picks a
 * live class, a review or a plain player from course.getIsSeries() and the fetched video's status.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.modle.ElCourse;
import com.valdavio.littleant.modle.ElVideo;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

import java.text.SimpleDateFormat;

public class TeacherCourseScheduleFragment extends PagerItemFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private ExSwipeRefreshLayout refreshLayout;
    private ListView listView;
    private ScheduleListAdapter scheduleListAdapter;
    /**
     * Starts as the constructor's course and is replaced by each non-null server result.
     * getIsSeries decides the header and the click handling, and getVideos sizes the timeline.
     */
    private ElCourse course;

    public TeacherCourseScheduleFragment(ElCourse course) {
        this.course = course;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // The right logo is hidden only when an action bar is shown, which hasActionBar always
        // reports here.
        if (hasActionBar()) {
            getRightLogo().setVisibility(View.GONE);
        }
        scheduleListAdapter = new ScheduleListAdapter();
        // Only courses with isSeries "1" get a header row. It is added before setAdapter because
        // ListView on older Android versions rejects headers added after an adapter is set.
        if ("1".equals(course.getIsSeries())) {
            View headerView = LayoutInflater.from(getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.elearning_header_item_layout, null);
            listView.addHeaderView(headerView);
        }

        listView.setAdapter(scheduleListAdapter);
        initData();
    }
    /**
     * The loading dialog opens in onRequestStart and closes on both response and error. A null
     * result leaves the current course and list unchanged.
     */
    private void initData(){
        WebService.getInsance(getActivity()).findCourseByCourseId(new ObjectRequest<ElCourse, QXResponse<ElCourse>>(){
            @Override
            public void onResponse(QXResponse<ElCourse> response) {
                super.onResponse(response);
                dismissLoadingDialog();
                if (response.getResult()!=null){
                    course = response.getResult();
                    scheduleListAdapter.clear();
                    scheduleListAdapter.addAll(response.getResult().getVideos());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissLoadingDialog();
                // Errors also stop the refresh spinner and show the error message as a toast.
                refreshLayout.setRefreshing(false);
                ToastUtils.getInstance(getActivity()).show(error.getMessage());
            }

            @Override
            public void onRequestStart() {
                super.onRequestStart();
                showLoadingDialog();
            }
        },""+course.getId(),""+App.getInstance(getActivity()).getLoginUsers().getColUid());
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(com.valdavio.littleant.teacher.R.layout.ex_homowork_layout, container, false);
        refreshLayout = (ExSwipeRefreshLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
        listView = (ListView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
        listView.setOnItemClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        return rootView;
    }

    @Override
    public String getTitle(Context context) {
        return "课表";
    }

    /**
     * With one header, list position 0 is the header and is ignored, so the rest shift by one. For
     * example, a tap at position 3 plays adapter item 2. Without a header, positions map directly.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listView.getHeaderViewsCount() == 1) {
            if (position > 0) {
                playVideo(position - 1);
            }
        } else {
            playVideo(position);
        }
    }

    /**
     * For isSeries "1" the video is fetched again by id so the decision uses its current state.
     * For isSeries "3" the stored URL plays directly. Any other isSeries value does nothing.
     */
    private void playVideo(int position) {
        final ElVideo item = scheduleListAdapter.getItem(position);
        if ("1".equals(course.getIsSeries())) {
            WebService.getInsance(getActivity()).findVideoById(new ObjectRequest<ElVideo, QXResponse<ElVideo>>() {
                @Override
                public void onResponse(QXResponse<ElVideo> response) {
                    super.onResponse(response);
                    dismissLoadingDialog();
                    if(response.getResult()!=null){
                        // A null getVideoStatus() matches none of the statuses below.
                        // Statuses "1" and "2" both open the live class, but only when isCanMyself
                        // is true. Status "3" opens the review of the virtual class, and any other
                        // status does nothing.
                        if (response.getResult().isCanOpenClass()) {
                            if ("1".equals(response.getResult().getVideoStatus())) {
                                if (response.getResult().isCanMyself()) {
                                    openVClass(response.getResult());
                                } else {
                                    ToastUtils.getInstance(getActivity()).show("该章节不是您的课!");
                                }
                            } else if ("2".equals(response.getResult().getVideoStatus())) {
                                if (response.getResult().isCanMyself()) {
                                    openVClass(response.getResult());
                                } else {
                                    ToastUtils.getInstance(getActivity()).show("该章节不是您的课!");
                                }
                            } else if ("3".equals(response.getResult().getVideoStatus())) {
                                startFragment(new TeacherElearningReviewFragment(response.getResult().getVirtual_classId(), response.getResult().getName()));
                            }
                        }else{
                            // When isCanOpenClass is false, the only feedback is this toast,
                            // whatever the status.
                            ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.Time_of_class_is_not_available));
                        }
                    }
                }

                @Override
                public void onRequestStart() {
                    super.onRequestStart();
                    showLoadingDialog();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On error the dialog is closed but no message is shown.
                    super.onErrorResponse(error);
                    dismissLoadingDialog();
                }
            }, item.getId(), "" + App.getInstance(getActivity()).getLoginUsers().getColUid());
        } else if ("3".equals(course.getIsSeries())) {
            startFragment(new MDPlayerFragment(item.getUrl(), item.getName()));
        }
    }

    /**
     * The extras describe the class to open. "content" is the course name and the video name
     * joined with no separator, e.g. "Math" + "Lesson 1" gives "MathLesson 1". "targetType" is "1"
     * and "targetId" is the video id as text.
     */
    public void openVClass(ElVideo elVideo) {
        Intent intent = new Intent();
        intent.putExtra("content", course.getCourseName() + elVideo.getName());
        intent.putExtra("password", "");
        intent.putExtra("targetType", "1");
        intent.putExtra("targetId", "" + elVideo.getId());
        // The anonymous subclass triggers autoRefresh on the refresh layout when the class
        // fragment is destroyed, so the schedule can pick up changed statuses.
        startFragment(new ElearningVideoTeacherNewFragment(intent) {
            @Override
            public void onDestroy() {
                super.onDestroy();
                refreshLayout.autoRefresh();
            }
        });
    }

    /**
     * Makes the same request as initData but shows no loading dialog. The spinner is stopped on
     * both success and error.
     */
    public void refreshData() {
        WebService.getInsance(getActivity()).findCourseByCourseId(new ObjectRequest<ElCourse, QXResponse<ElCourse>>() {
            @Override
            public void onResponse(QXResponse<ElCourse> response) {
                super.onResponse(response);
                refreshLayout.setRefreshing(false);
                if (response.getResult() != null) {
                    course = response.getResult();
                    scheduleListAdapter.clear();
                    scheduleListAdapter.addAll(response.getResult().getVideos());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                refreshLayout.setRefreshing(false);
                ToastUtils.getInstance(getActivity()).show(error.getMessage());
            }
        }, "" + course.getId(), "" + App.getInstance(getActivity()).getLoginUsers().getColUid());
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    private class ScheduleListAdapter extends EXBaseAdapter<ElVideo> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are looked up once per inflated row and cached in the tag, and recycled rows
            // take the holder back from the tag.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getActivity(), com.valdavio.littleant.teacher.R.layout.details_course_schedule_item_layout, null);
                holder.leftLayout = (LinearLayout) convertView.findViewById(com.valdavio.littleant.teacher.R.id.leftLayout);
                holder.topView = convertView.findViewById(com.valdavio.littleant.teacher.R.id.topView);
                holder.lineView = convertView.findViewById(com.valdavio.littleant.teacher.R.id.lineView);
                holder.bottomView = convertView.findViewById(com.valdavio.littleant.teacher.R.id.bottomView);
                holder.position = (Button) convertView.findViewById(com.valdavio.littleant.teacher.R.id.position);
                holder.scheduleName = (TextView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.scheduleName);
                holder.time = (TextView) convertView.findViewById(org.webrtc.R.id.time);
                holder.state = (TextView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.state);
                holder.imageState = (ImageView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.imageState);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ElVideo item = getItem(position);

            // Connectors follow the course's video count, not the adapter's. With 3 videos, row 0
            // hides the top stub, row 2 hides the bottom stub and the line, and row 1 shows all
            // three. A single video hides everything except the invisible top stub.
            if (item != null) {
                if (course.getVideos().size() == 1) {
                    holder.topView.setVisibility(View.INVISIBLE);
                    holder.bottomView.setVisibility(View.GONE);
                    holder.lineView.setVisibility(View.GONE);
                } else {
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    if (position == course.getVideos().size() - 1) {
                        holder.bottomView.setVisibility(View.INVISIBLE);
                        holder.topView.setVisibility(View.VISIBLE);
                        holder.lineView.setVisibility(View.GONE);
                    } else if (position == 0) {
                        holder.lineView.setVisibility(View.VISIBLE);
                        holder.topView.setVisibility(View.INVISIBLE);
                        holder.bottomView.setVisibility(View.VISIBLE);
                    } else {
                        holder.topView.setVisibility(View.VISIBLE);
                        holder.lineView.setVisibility(View.VISIBLE);
                        holder.bottomView.setVisibility(View.VISIBLE);
                    }
                }

                // The title reads "第N课时 : name", or only "第N课时" when the name is null. The title
                // is set only when a sequence is present.
                if (item.getSquence()!=null){
                    if (item.getName()!=null) {
                        holder.scheduleName.setText("第"+item.getSquence()+"课时 : " + item.getName());
                    } else {
                        holder.scheduleName.setText("第"+item.getSquence()+"课时");
                    }
                }

                // A non-null status always hides the state text. When the class can open, statuses
                // "1" and "2" show one icon and any other status shows the second icon. When it
                // cannot open, the icon is hidden.
                if (item.getVideoStatus()!=null){
                    holder.state.setVisibility(View.GONE);
                    if (item.getVideoStatus() != null) {
                        if (item.isCanOpenClass()){
                            if (item.getVideoStatus().equals("1")) {
                                holder.imageState.setVisibility(View.VISIBLE);
                                holder.imageState.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_kaike_course);
                            } else if (item.getVideoStatus().equals("2")) {
                                holder.imageState.setVisibility(View.VISIBLE);
                                holder.imageState.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_kaike_course);
                            } else {
                                holder.imageState.setVisibility(View.VISIBLE);
                                holder.imageState.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_jieshu_course);
                            }
                        }else{
                            holder.imageState.setVisibility(View.GONE);
                        }

                    } else {
                        holder.imageState.setVisibility(View.GONE);
                    }
                }

                // The time line is the live time formatted with the device's default time zone,
                // then four spaces, then the user's name. Either part is left out when its source
                // is null.
                StringBuilder timeText = new StringBuilder();
                if (item.getLiveTime()!=null){
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                    String date = simpleDateFormat.format(item.getLiveTime().getTime());
                    timeText.append(date);
                }
                if (item.getUser()!=null) {
                    timeText.append("    ");
                    timeText.append(item.getUser().getUserName());
                }

                holder.time.setText(timeText.toString());
                // The number is 1-based and counts adapter rows only, so the header never shifts
                // it.
                holder.position.setText("" + (position + 1));
            }
            return convertView;
        }

        private class ViewHolder {
            public LinearLayout leftLayout;
            public View topView;
            public View lineView;
            public View bottomView;
            public Button position;
            public TextView scheduleName;
            public TextView time;
            public TextView state;
            public ImageView imageState;
        }
    }
}
