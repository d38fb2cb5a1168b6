/*
 * Shows per-question statistics for one class, loading a list of ClazzPushSubject items from the
 * web service for the stored pointId and classId through the RequestFragment base class.
 * onCreateContentView builds the list and swipe-refresh views, and the two onCreate…View getters
 * hand those same fields to the base class, so they are null until the content view exists.
 * onActivityPrepared attaches SubjectsListAdapter and fires the first request. Each row shows the
 * question HTML, a type label coloured by setSubjectTypeBackground, correct-rate figures, and a
 * nested grid of the users who answered, fed by TongjiUserAdapter. Tapping the type label opens a
 * web detail page for that question.
 */
package com.valdavio.littleant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.modle.ClazzPushSubject;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.CircleImageView;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.valdavio.littleant.widget.GroupLinearLayout;
import com.valdavio.littleant.widget.PercentLemon;
import com.valdavio.littleant.widget.WrapcontentWebView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class TongjiWithSubjectFragment extends RequestFragment<ClazzPushSubject> {
    private ListView mListView;
    private ExSwipeRefreshLayout mPullToRefreshView;
    private SubjectsListAdapter mAdapter;
    private String pointId;
    private String classId;
    /**
     * Keeps the two identifiers that requestData passes to the web service on every load.
     */
    public TongjiWithSubjectFragment(String pointId, String classId) {
        super();
        this.pointId = pointId;
        this.classId = classId;
    }

    @Override
    protected View onCreateAbsListView() {
        return mListView;
    }

    @Override
    protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
        return mPullToRefreshView;

    }

    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // Turns on pull-to-refresh for this list.
        mPullToRefreshView.setCanRefresh(true);
        // The adapter is attached to the list before the first request is fired.
        mAdapter = new SubjectsListAdapter();
        mListView.setAdapter(mAdapter);
        requestFirstData();
    }
    @Override
    protected void requestData(ObjectRequest<ClazzPushSubject, QXResponse<List<ClazzPushSubject>>> request, Pagination pagination) {
        // Sends each load with this fragment's point and class identifiers.
        WebService.getInsance(getActivity()).getClassPushSubject(request, pointId, classId );
    }


    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Passing false for attachToRoot inflates against the container's layout params without
        // attaching, so the caller does the attaching.
        View view = LayoutInflater.from(container.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.ex_homowork_layout, container, false);
        mPullToRefreshView = (ExSwipeRefreshLayout) view.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
        mListView = (ListView) view.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
        return view;
    }
    /**
     * Grid adapter that shows each user's name and avatar; the delete icon from the shared item
     * layout is always hidden here.
     */
    private class TongjiUserAdapter extends EXBaseAdapter<Users>{
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // A holder is built only when a fresh view is inflated; recycled views reuse the one
            // stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_grid_item_layout, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.avatar_name = (TextView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.avatar_name);
                viewHolder.avatar_image = (CircleImageView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.avatar_image);
                viewHolder.delete_user = (ImageView) convertView.findViewById(R.id.delete_user);
                viewHolder.delete_user.setVisibility(View.GONE);
                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            Users users =(Users) getItem(i);
            // A null item leaves the recycled view's previous name and avatar in place.
            if(users != null){
                viewHolder.avatar_name.setText(users.getName());
                App.getInstance(getActivity()).getBitmapUtils().display(viewHolder.avatar_image, users.getAvatar());
            }
            return convertView;
        }
        private class ViewHolder{
            private TextView avatar_name;
            private CircleImageView avatar_image;
            private ImageView delete_user;
        }
    }
    /**
     * 题目统计列表adapter
     */
    private class SubjectsListAdapter extends EXBaseAdapter<ClazzPushSubject> {

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.tongji_sift_subject_layout, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                // Fills the @ViewInject-annotated holder fields from the inflated row.
                ViewUtils.inject(viewHolder, convertView);
                viewHolder.check.setVisibility(View.GONE);
                convertView.setTag(viewHolder);
            }
            final ClazzPushSubject clazzPushSubject = (ClazzPushSubject) getItem(i);
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            // The listener is replaced on every bind, so a recycled row opens the question it
            // currently shows, not the one it was first built for.
            viewHolder.subjectType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The push subject id is sent as both sid and fid, with type fixed at 1.
                    startFragment(new WebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/subjectsdo/subjectsDo!subjectDetailShow?sid=" + clazzPushSubject.getPushSubject().getId() + "&type=1&fid=" + clazzPushSubject.getPushSubject().getId()));

                }
            });
            // Renders the question body as UTF-8 HTML with no base URL and no history URL.
            viewHolder.web.loadDataWithBaseURL(null, clazzPushSubject.getPushSubject().getContent()
                    , "text/html", "UTF-8", null);
            // The background is chosen from the same type name that the label then shows.
            setSubjectTypeBackground(viewHolder.subjectType, clazzPushSubject.getPushSubject().getTypeName());
            viewHolder.subjectType.setText(clazzPushSubject.getPushSubject().getTypeName());
            // The count label shows the number of users, or zero when there are none.
            if (getItem(i).getSubjectUsers() != null&& getItem(i).getSubjectUsers().size()!=0 ) {
                viewHolder.userLayout.getGroupName().setText("做题人数 : "+((ClazzPushSubject) getItem(i)).getSubjectUsers().size()+"人");
            } else {
                viewHolder.userLayout.getGroupName().setText("做题人数 : 0人");
            }
            // The correct rate is turned into text and parsed back as a float; a value of 75
            // becomes 75.0f for the percent widget.
            viewHolder.subject_num_percent.setPercent(Float.parseFloat(String.valueOf(((ClazzPushSubject) getItem(i)).getCorrectRate())));
            viewHolder.subject_num.setText("正确率 : "+((ClazzPushSubject) getItem(i)).getCorrectRate()+"%");
            // A new user adapter is made on every bind, so the grid only ever holds the current
            // question's users.
            TongjiUserAdapter tongjiUserAdapter =new TongjiUserAdapter();
            viewHolder.userLayout.getmGridView().setAdapter(tongjiUserAdapter);
            viewHolder.subject_num_text.setText(getItem(i).getCorrectRate() + "%");
            tongjiUserAdapter.addAll(clazzPushSubject.getSubjectUsers());
            return convertView;
        }

        /**
         * Each field is bound by ViewUtils.inject to the view with the matching id.
         */
        private class ViewHolder {
            @ViewInject(com.valdavio.littleant.teacher.R.id.check)
            private CheckBox check;
            @ViewInject(com.valdavio.littleant.teacher.R.id.userLayout)
            private GroupLinearLayout userLayout;
            @ViewInject(com.valdavio.littleant.teacher.R.id.subject_num)
            private TextView subject_num;
            @ViewInject(com.valdavio.littleant.teacher.R.id.subject_num_percent)
            private PercentLemon subject_num_percent;
            @ViewInject(com.valdavio.littleant.teacher.R.id.subject_type_tv)
            private TextView subjectType;
            @ViewInject(com.valdavio.littleant.teacher.R.id.web)
            private WrapcontentWebView web;

            @ViewInject(com.valdavio.littleant.teacher.R.id.subject_num_text)
            private TextView subject_num_text;
        }
    }

    // 根据不同试题类型显示不同颜色
    private void setSubjectTypeBackground(View v, String typeName) {
        // The line drawable is set first as the default; a name that matches none of the four
        // types keeps it, and a null typeName throws a NullPointerException at the first equals.
        v.setBackgroundResource(com.valdavio.littleant.teacher.R.drawable.res_btn_line);
        // The four checks are independent, but the names are distinct, so at most one replaces the
        // default.
        if (typeName.equals("单选题")) {
            v.setBackground(getResources().getDrawable(com.valdavio.littleant.teacher.R.drawable.subject_type_xuanze));
        }
        if (typeName.equals("多选题")) {
            v.setBackground(getResources().getDrawable(com.valdavio.littleant.teacher.R.drawable.subject_type_duoxuan));
        }
        if (typeName.equals("简答题")) {
            v.setBackground(getResources().getDrawable(com.valdavio.littleant.teacher.R.drawable.subject_type_jianda));
        }
        if (typeName.equals("判断题")) {
            v.setBackground(getResources().getDrawable(com.valdavio.littleant.teacher.R.drawable.subject_type_panduan));
        }
    }
}
