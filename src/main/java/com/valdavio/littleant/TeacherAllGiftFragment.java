/*
 * Shows the gifts the logged-in user has received for the video mVid as a pull-to-refresh list,
 * and opens a gift's detail fragment when a row is tapped. onCreateContentView inflates the layout
 * and keeps the list and refresh views. The two onCreate…View overrides hand those same views to
 * the RequestFragment base. onActivityPrepared then attaches a GiftListAdapter and calls
 * requestFirstData. requestData sends the request, and each result row is a map read by key
 * ("gid", "count", "name", "icon") in the adapter and the click handler.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;
import java.util.Map;

/**
 * 礼品总数界面
 */

public class TeacherAllGiftFragment  extends RequestFragment<Map<String, Object>> implements AdapterView.OnItemClickListener {

    /**
     * Video id whose gifts are listed. It is sent with every request and passed, as text, to the
     * detail fragment.
     */
    private long mVid;
    private ExSwipeRefreshLayout mPullToRefreshView;
    private ListView mListView;
    private GiftListAdapter mAdapter;

    public TeacherAllGiftFragment(long mVid) {
        this.mVid = mVid;
    }

    @Override
    protected View onCreateAbsListView() {
        return mListView;
    }

    @Override
    protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
        return mPullToRefreshView;
    }

    /**
     * Both ids become strings through "" concatenation. The pagination argument is not used, so
     * every call asks for the same full list.
     */
    @Override
    protected void requestData(ObjectRequest<Map<String, Object>, QXResponse<List<Map<String, Object>>>> listener, Pagination pagination) {
        WebService.getInsance(getActivity()).getMyReceivedGift(listener,""+ App.getInstance(getActivity()).getLoginUsers().getColUid(),""+mVid);
    }

    /**
     * mListView and mPullToRefreshView are assigned in onCreateContentView, so this relies on that
     * method having run first. The adapter is attached before requestFirstData so the list has
     * somewhere to show results.
     */
    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        mPullToRefreshView.setCanRefresh(true);
        mAdapter = new GiftListAdapter();
        mListView.setAdapter(mAdapter);
        requestFirstData();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated through container's context, so a null container would throw
        // here.
        View rootView= LayoutInflater.from(container.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.ex_homowork_layout, container, false);
        mPullToRefreshView = (ExSwipeRefreshLayout)rootView.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
        mListView = (ListView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
        mListView.setOnItemClickListener(this);
        return rootView;
    }

    /**
     * No header is added to this list, so position maps straight to the adapter row. A missing
     * "gid" unboxes to null and throws, and a non-Integer value throws ClassCastException.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int gid = (Integer) mAdapter.getItem(position).get("gid");
        startFragment(new TeacherGiftItemFragment(""+mVid,""+gid));
    }
    @Override
    protected String onCreateEmptyMessage() {
        return ResUtils.getString(com.valdavio.littleant.teacher.R.string.no_gifts_received);
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return ResUtils.getString(com.valdavio.littleant.teacher.R.string.gift_list);
    }

    private class GiftListAdapter extends EXBaseAdapter<Map<String,Object>> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A holder is created and filled by ViewUtils.inject only for new rows. Recycled rows
            // reuse the one stored in the view's tag.
            if(convertView==null){
                convertView= LayoutInflater.from(parent.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.ex_teacher_video_class_gift_item,parent,false);
                ViewHolder holder=new ViewHolder();
                ViewUtils.inject(holder,convertView);
                convertView.setTag(holder);
            }
            ViewHolder holder= (ViewHolder) convertView.getTag();
            Map<String,Object> item=getItem(position);
            // "count" is cast and unboxed, so a missing key throws. Labels are built as resource
            // text plus ": " plus the value, e.g. gift label then ": 3" for count 3.
            int count= (int) item.get("count");
            String name= (String) item.get("name");
            String icon= (String) item.get("icon");
            App.getInstance(TeacherAllGiftFragment.this.getActivity()).getBitmapUtils().display(holder.gift_image,icon);
            holder.gift_name.setText(ResUtils.getString(com.valdavio.littleant.teacher.R.string.gift)+": "+name);
            holder.gift_num.setText(ResUtils.getString(com.valdavio.littleant.teacher.R.string.count)+": "+count);
            return convertView;
        }

        private class ViewHolder{
            @ViewInject(com.valdavio.littleant.teacher.R.id.gift_image)
            private ImageView gift_image;
            @ViewInject(com.valdavio.littleant.teacher.R.id.gift_name)
            private TextView gift_name;
            @ViewInject(com.valdavio.littleant.teacher.R.id.gift_num)
            private TextView gift_num;
        }
    }
}
