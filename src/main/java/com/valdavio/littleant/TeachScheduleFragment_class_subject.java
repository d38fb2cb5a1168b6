/*
 * Lists the logged-in user's teaching schedules and, on a tap, opens the subjects of the chosen
 * schedule in ClassPushsubjectsFragment. Items use the same id#name string form and single-request
 * load as TeachScheduleFragment. requestData sends the user's colUid to WebService; the adapter
 * shows the name part of each item and onItemClick uses the id part to build a server URL. Views
 * come from onCreateContentView, and the adapter is attached in onActivityPrepared before
 * requestFirstData.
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
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class TeachScheduleFragment_class_subject extends RequestFragment<String> implements AdapterView.OnItemClickListener
{

    private ExSwipeRefreshLayout mPullToRefreshView;
    private ListView mListView;
    private TeachScheduleAdapter mAdapter;

    @Override
    protected ExSwipeRefreshLayout onCreatePullToRefreshView()
    {
        return mPullToRefreshView;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container)
    {
        // Inflates with the container's context and attachToRoot false, and routes item taps to
        // onItemClick below.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.ex_homowork_layout, container, false);
        mPullToRefreshView = (ExSwipeRefreshLayout) rootView.findViewById(R.id.pull_to_refresh);
        mListView = (ListView) rootView.findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    protected AbsListView onCreateAbsListView()
    {
        return mListView;
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityPrepared(Bundle savedInstanceState)
    {
        super.onActivityPrepared(savedInstanceState);
        // The adapter is created and attached before requestFirstData, so the list has one in
        // place when results come back.
        mPullToRefreshView.setCanRefresh(true);
        mAdapter = new TeachScheduleAdapter();
        mListView.setAdapter(mAdapter);
        requestFirstData();
    }

    private class TeachScheduleAdapter extends EXBaseAdapter<String>
    {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.homowork_tongji_list_item_layout, parent, false);
                ViewHolder holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                // The date view is hidden once at inflation and never shown again for recycled
                // rows.
                holder.date.setVisibility(View.GONE);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            String clazz = getItem(position);
            // Each item must contain '#': for 12#Grade 3 Math the title is Grade 3 Math, while an
            // item without '#' splits into one element and index 1 throws.
            holder.title.setText(clazz.split("#")[1]);
            holder.image.setImageResource(R.drawable.icon_class);
            return convertView;
        }

        private class ViewHolder
        {
            @ViewInject(org.webrtc.R.id.image)
            private ImageView image;
            @ViewInject(org.webrtc.R.id.title)
            private TextView title;
            @ViewInject(R.id.date)
            private TextView date;
        }
    }

    /**
     * Returns false to the base class's footer hook; requestData also ignores the pagination, so
     * the whole list comes from one request.
     */
    @Override
    protected boolean hasFooterView()
    {
        return false;
    }

    @Override
    protected void requestData(ObjectRequest<String, QXResponse<List<String>>> request, Pagination pagination)
    {
        // The user id goes out as a decimal string built from the login user's colUid; onItemClick
        // sends the same value as ident.
        WebService.getInsance(getActivity()).getTeachScheduleByIdent(request, "" + App.getInstance(getActivity()).getLoginUsers().getColUid());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
    {
        // Index 0 of the id#name string is the schedule id, for example 12 for 12#Grade 3 Math.
        String teachScheduleId = mAdapter.getItem(position).split("#")[0];
        // For colUid 5 and schedule id 12 the URL is ANT_SERVICE_ROOT +
        // /vclass/teachschedule_subjects?ident=5&teachScheduleId=12&pageNo=1, so the first page is
        // always requested.
        String url = App.ANT_SERVICE_ROOT + "/vclass/teachschedule_subjects?ident=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&teachScheduleId=" + teachScheduleId + "&pageNo=1";
        addContentFragment(new ClassPushsubjectsFragment(url));
    }
}
