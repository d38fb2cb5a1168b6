/*
 * Adapts KnowledgeFragment's selection callback to a one-method interface. setOnSelectListener
 * registers a wrapper that forwards each selected KnowledgePoint, unchanged, to the caller's
 * listener.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;

import com.valdavio.littleant.modle.KnowledgePoint;

/**
 * 选知识点（KnowledgeFragment），以 onSelectListener 交回选中的知识点。
 */
@SuppressLint("ValidFragment")
public class NewKnowledgePointFragment extends KnowledgeFragment {

    public interface onSelectListener {
        void onSelect(KnowledgePoint knowledgePoint);
    }

    public NewKnowledgePointFragment(boolean embedded) {
        super(embedded);
    }

    /**
     * listener must be non-null. It is dereferenced only when a point is actually selected, not at
     * registration.
     */
    public void setOnSelectListener(final onSelectListener listener) {
        setOnKnowledgeSelectListener(new OnKnowledgeSelectListener() {
            @Override
            public void onKnowledgeSelect(KnowledgePoint point) {
                listener.onSelect(point);
            }
        });
    }
}
