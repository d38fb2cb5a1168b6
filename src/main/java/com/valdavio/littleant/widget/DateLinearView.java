/*
 * Shows a list of day items, from the current time through seven days ahead, where at most one
 * item is checked at a time. addDate inflates each item and stores its date in datas in the same
 * order as the child views. notifyDataSetChanged relies on that order to match each checkbox with
 * mSelectedDate, and getSelectedDate returns the chosen day or null.
 */
package com.valdavio.littleant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateLinearView extends LinearLayout {
    /**
     * Null means no day is chosen; tapping the checked item sets it back to null.
     */
    private Date mSelectedDate=null;
    public DateLinearView(Context context, AttributeSet attrs){
        super(context, attrs);
        initDates();

    }
    private List<CheckBox> boxes=new ArrayList<>();
    private List<Date> datas=new ArrayList<>();
    private void initDates(){
        long current=System.currentTimeMillis();
        // Eight items, i from 0 to 7, and only the last one hides its separator line. For i = 7
        // the offset is 7*86,400,000 = 604,800,000 ms, which still fits in int arithmetic.
        for(int i=0;i<=7;i++){
            if(i==7){
                addDate(new Date(i*1000*60*60*24+current),false);
            }else {
                addDate(new Date(i*1000*60*60*24+current),true);
            }

        }
        // The first day starts selected, and the refresh checks its box.
        mSelectedDate=datas.get(0);
        notifyDataSetChanged();
    }
    public void addDate(List<Date> dates){
        for(int i=0;i<dates.size();i++){
            // The last date in the list is added without a separator line.
            if(i==dates.size()-1){
                addDate(dates.get(i),false);
            }else {
                addDate(dates.get(i),true);
            }
        }

    }
    public void notifyDataSetChanged(){
        for(int i=0;i<getChildCount();i++){
            View child=getChildAt(i);
            final Date date=datas.get(i);
            final CheckBox check= (CheckBox) child.findViewById(R.id.check);
            // Compares by reference, so only the exact Date object held in mSelectedDate matches.
            check.setChecked(date==mSelectedDate);
        }
    }
    public void addDate(final Date date,boolean isShowLine){
        datas.add(date);
        final ViewGroup view= (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.ex_item_date, this,false);
        final CheckBox check= (CheckBox) view.findViewById(R.id.check);
        View lineView=view.findViewById(R.id.lineView);
        if(isShowLine){
            lineView.setVisibility(VISIBLE);
        }else {
            lineView.setVisibility(GONE);
        }
        boxes.add(check);
        // The box cannot take taps itself, so the item's click listener below decides its checked
        // state.
        check.setFocusable(false);
        check.setClickable(false);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(check.isChecked()){
                    mSelectedDate=null;
                    check.setChecked(false);
                    return ;
                }
                mSelectedDate=date;
                // Unchecks every other box so that only one stays checked.
                for(CheckBox box:boxes){
                    if(box!=check){
                        box.setChecked(false);
                    }else {
                        check.setChecked(true);
                    }
                }
            }
        });
        TextView textView= (TextView) view.findViewById(org.webrtc.R.id.text);
        textView.setText(DateUtil.formatPretty(date,false));
        addView(view);
    }
    public Date getSelectedDate(){
        return mSelectedDate;
    }
}
