/*
 * Paged, pull-to-refresh list of a teacher's online courses, driven by RequestFragment. This class
 * supplies the refresh layout, the list view and the empty text. requestData forwards each page
 * request to getCourseList with mIsSeries and mClazzIds. Clicking a course opens
 * TeacherCourseScheduleFragment for it.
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
import android.widget.TextView;

import com.valdavio.littleant.modle.ElCourse;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

import java.util.List;

/**
 * 老师的网上课程列表：isSeries "1" 为直播课程，"3" 为微课；点一门课打开它的课表。
 */
@SuppressLint("ValidFragment")
public class ELearningClassItemFragment extends RequestFragment<ElCourse> implements AdapterView.OnItemClickListener {

    /**
     * The series filter sent with every request. It also picks the title: "3" gives "微课", and any
     * other value, including null, gives "课程".
     */
    private String mIsSeries;
    /**
     * Passed unchanged to getCourseList with each page request.
     */
    private String mClazzIds;
    private ExSwipeRefreshLayout mRefreshLayout;
    private ListView mListView;
    private final CourseAdapter mAdapter = new CourseAdapter();

    public ELearningClassItemFragment(String isSeries, String clazzIds) {
        mIsSeries = isSeries;
        mClazzIds = clazzIds;
    }

    public String getIsSeries() {
        return mIsSeries;
    }

    /**
     * A new value changes later requests and the title, but does not reload the list by itself.
     */
    public void setIsSeries(String isSeries) {
        mIsSeries = isSeries;
    }

    @Override
    public String getTitle(Context context) {
        return "3".equals(mIsSeries) ? "微课" : "课程";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(com.valdavio.littleant.teacher.R.layout.ex_homowork_layout, container, false);
        mRefreshLayout = (ExSwipeRefreshLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
        mListView = (ListView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
        mListView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // The adapter is attached before requestFirstData asks for the first page.
        mListView.setAdapter(mAdapter);
        requestFirstData();
    }

    @Override
    protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
        return mRefreshLayout;
    }

    @Override
    protected AbsListView onCreateAbsListView() {
        return mListView;
    }

    @Override
    protected String onCreateEmptyMessage() {
        return "暂无课程";
    }

    @Override
    protected void requestData(ObjectRequest<ElCourse, QXResponse<List<ElCourse>>> request, Pagination pagination) {
        // The filters and pagination go straight to the web service; the request callback belongs
        // to RequestFragment.
        WebService.getInsance(getActivity()).getCourseList(request, mIsSeries, mClazzIds, pagination);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions beyond the adapter's items are ignored, so only real course rows open a
        // schedule.
        if (position < mAdapter.getCount()) {
            ElCourse course = mAdapter.getItem(position);
            // A course without its own series value takes the list's filter, so for a list fetched
            // with "3" the opened course carries "3".
            if (course.getIsSeries() == null) {
                course.setIsSeries(mIsSeries);
            }
            startFragment(new TeacherCourseScheduleFragment(course));
        }
    }

    private class CourseAdapter extends EXBaseAdapter<ElCourse> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row only when it is a TextView; otherwise it inflates the
            // platform's simple_list_item_1 layout.
            TextView text = convertView instanceof TextView ? (TextView) convertView
                    : (TextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            text.setText(getItem(position).getCourseName());
            return text;
        }
    }
}
