/*
 * Shows a paged, pull-to-refresh, display-only list of gifts the logged-in user received, filtered
 * by a video id and a gift id. RequestFragment drives loading. The views built in
 * onCreateContentView are handed to it through onCreateAbsListView and onCreatePullToRefreshView.
 * onActivityPrepared then attaches the adapter and starts the first request. Each request is
 * forwarded to WebService with the user id, mVid and mGid as strings, and every row shows sender,
 * gift, count and time.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.modle.GiftGiven;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

public class TeacherGiftItemFragment extends RequestFragment<GiftGiven> {

    private ListView mListView;
    private ExSwipeRefreshLayout mPullToRefreshView;
    
    private String mVid;
    private String mGid;

    /**
     * Returns null until onCreateContentView has run, so the base class must query it only
     * afterwards.
     */
    @Override
    protected View onCreateAbsListView(){
        return mListView;
    }
    
    @Override
    protected ExSwipeRefreshLayout onCreatePullToRefreshView(){
        return mPullToRefreshView;
    }

    /**
     * Both ids are kept for every page request built in requestData.
     */
    public TeacherGiftItemFragment( String mVid, String gid) {
        this.mVid = mVid;
        this.mGid = gid;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        
        // The container's context is used instead of the given inflater, so container must be
        // non-null here.
        View rootView= LayoutInflater.from(container.getContext()).inflate(R.layout.ex_homowork_layout,container,false);
        mPullToRefreshView = (ExSwipeRefreshLayout) rootView.findViewById(R.id.pull_to_refresh);
        mListView = (ListView) rootView.findViewById(R.id.list_view);
        return rootView;
    }

    @Override
    protected void requestData(ObjectRequest<GiftGiven, QXResponse<List<GiftGiven>>> request, Pagination pagination) {
        // Each id is turned into a string with + "". The pagination argument is not passed on by
        // this call.
        WebService.getInsance(getActivity()).getMyReceivedGiftByGid(request, App.getInstance(getActivity()).getLoginUsers().getColUid() + "", mVid+"", mGid+"");
    }
    
    private GiftListAdapter mAdapter;
    
    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // Turns on pull-to-refresh before the first load so the user can reload the list.
        mPullToRefreshView.setCanRefresh(true);
        mAdapter = new GiftListAdapter();
        mListView.setAdapter(mAdapter);
        requestFirstData();
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return "礼物详情列表";
    }
    

    private class GiftListAdapter extends EXBaseAdapter<GiftGiven>{

        @Override
        public boolean isEnabled(int position) {
            // Disabling every position makes rows neither clickable nor selectable.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and its ViewHolder injected only when no recycled view is
            // offered. Reused rows get their holder back from the tag.
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ex_teacher_gift_list_item,parent,false);
                ViewHolder holder=new ViewHolder();
                ViewUtils.inject(holder,convertView);
                convertView.setTag(holder);
            }
            ViewHolder holder= (ViewHolder) convertView.getTag();
            GiftGiven item=getItem(position);
            // For sender "A" and gift "B" the line reads "A送给您B", meaning A gives you B.
            String name=item.getUser().getName()+"送给您"+item.getGiftName();
            App.getInstance(getActivity()).getBitmapUtils().display(holder.gift_image,item.getUser().getAvatar());
            holder.gift_name.setText(name);
            holder.gift_num.setText("数量: "+item.getCounts());
            Timestamp ts = item.getCreateTime();
            // A formatter is built per row; Timestamp is a Date, so it formats as year/month/day
            // with 24-hour time.
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String time=sdf.format(ts);
            holder.gift_date.setText(time+"");


            return convertView;
        }
        private class ViewHolder{
            @ViewInject(R.id.gift_image)
            private ImageView gift_image;
            @ViewInject(R.id.gift_name)
            private TextView gift_name;
            @ViewInject(R.id.gift_num)
            private TextView gift_num;
            @ViewInject(R.id.gift_date)
            private TextView gift_date;

        }
    }
}
