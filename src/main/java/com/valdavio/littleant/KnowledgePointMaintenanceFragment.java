/*
 * A knowledge-point chooser shown with its action bar; choosing a point opens
 * KnowledgeSubjectsPagerFragment for that point. The listener is set in the constructor, so it is
 * in place before any tap.
 */
package com.valdavio.littleant;

import android.content.Context;

import com.valdavio.littleant.modle.KnowledgePoint;

/**
 * 知识点维护：选一个知识点，进入它的题库（添加、删除、保存题目）。
 */
public class KnowledgePointMaintenanceFragment extends KnowledgeFragment {

    public KnowledgePointMaintenanceFragment() {
        super(false);
        setOnKnowledgeSelectListener(new OnKnowledgeSelectListener() {
            @Override
            public void onKnowledgeSelect(KnowledgePoint point) {
                startFragment(new KnowledgeSubjectsPagerFragment(point));
            }
        });
    }

    @Override
    public String getTitle(Context context) {
        return "知识点维护";
    }
}
