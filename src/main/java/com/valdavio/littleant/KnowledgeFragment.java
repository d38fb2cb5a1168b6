/*
 * Reuses the knowledge-point chooser list but replaces its tap handling: a tapped KnowledgePoint
 * goes to a listener set by the caller. The action bar is shown only when the list is not
 * embedded.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.valdavio.littleant.modle.KnowledgePoint;

/**
 * 选知识点：列出老师的知识点（同 TongjiChooseKnowledgeFragment 的列表），点一个交给监听者。
 */
@SuppressLint("ValidFragment")
public class KnowledgeFragment extends TongjiChooseKnowledgeFragment {

    public interface OnKnowledgeSelectListener {
        void onKnowledgeSelect(KnowledgePoint point);
    }

    private final boolean mEmbedded;
    private OnKnowledgeSelectListener mListener;

    /**
     * embedded 为 true 时嵌在其它界面里，不显示标题栏。
     */
    public KnowledgeFragment(boolean embedded) {
        mEmbedded = embedded;
    }

    public void setOnKnowledgeSelectListener(OnKnowledgeSelectListener listener) {
        mListener = listener;
    }

    @Override
    public String getTitle(Context context) {
        return "选择知识点";
    }

    @Override
    protected boolean hasActionBar() {
        return !mEmbedded;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read through the AdapterView so header rows are accounted for. A row that is not a
        // KnowledgePoint, or a tap before a listener is set, does nothing.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof KnowledgePoint && mListener != null) {
            mListener.onKnowledgeSelect((KnowledgePoint) item);
        }
    }
}
