package com.valdavio.littleant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdavio.littleant.R;
import com.valdavio.littleant.modle.PushSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * List of subjects, each rendered as HTML in its own WebView. mSubjects tracks the subjects
 * currently shown.
 */
public class SubjectsLinearView extends LinearLayout{
    private List<PushSubject> mSubjects=new ArrayList<>();
    public SubjectsLinearView(Context context, AttributeSet attrs){
        super(context, attrs);

    }


    public void addSubjects(final PushSubject subjects, boolean isShowLine){
        // A subject whose id is already present is ignored and adds no view.
        boolean isRepeat=false;
        for(int i=0;i<mSubjects.size();i++){
            if(mSubjects.get(i).getId()==subjects.getId()){
                isRepeat=true;
            }
        }
       if(isRepeat){
           return;
       }
        mSubjects.add(subjects);
        final ViewGroup view= (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.ex_item_webview, this,false);
        WebView web= (WebView) view.findViewById(com.valdavio.littleant.teacher.R.id.web);
        ImageView image_cancel= (ImageView) view.findViewById(com.valdavio.littleant.teacher.R.id.image_cancel);
        View lineView=view.findViewById(com.valdavio.littleant.teacher.R.id.lineView);
        if(isShowLine){
            lineView.setVisibility(VISIBLE);
        }else {
            lineView.setVisibility(GONE);
        }
        image_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeView(view);
                // Removes both the view and the list entry, so getSelectedSubjects reflects only
                // what remains.
                mSubjects.remove(subjects);
            }
        });
        web.setBackgroundColor(getResources().getColor(com.keyboard.view.R.color.white));
        web.loadDataWithBaseURL(null, subjects.getContent(), "text/html", "UTF-8", null);
        addView(view);
    }
    public void addSubjects(List<PushSubject> subjects){
        for(int i=0;i<subjects.size();i++){
            // Only the last subject of this list hides its separator line. An empty list adds
            // nothing.
            if(i==subjects.size()-1){
                addSubjects(subjects.get(i),false);
            }else {
                addSubjects(subjects.get(i),true);
            }
        }

    }
    public List<PushSubject> getSelectedSubjects(){

        // Returns the field itself, so callers that change it alter this view's tracking.
        return mSubjects;
    }
}
