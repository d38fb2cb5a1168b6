/*
 * Shows a school's organisation level as a simple space page, with a row for the school and, below
 * the school level, a row for the current level.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.Structure;

/**
 * 学校组织架构：显示 getStructureById 给出的组织（root 为学校一级，current 为当前一级）。
 */
@SuppressLint("ValidFragment")
public class SchoolFrameworkFragment extends BaseFragment {

    private final Structure mRoot;
    private final Structure mCurrent;

    public SchoolFrameworkFragment(Structure root, Structure current, boolean selectMode) {
        mRoot = root;
        mCurrent = current;
    }

    @Override
    public String getTitle(Context context) {
        // Titled by the current level, falling back to 组织架构 when it has no name.
        return mCurrent.getName() == null ? "组织架构" : mCurrent.getName();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View root = MySelfSpaceFragment.inflateSpace(inflater, container, null, null);
        MySelfSpaceFragment.addRow(root, "学校：" + mRoot.getName(), null);
        // Levels are compared by id, so a current level with the same id as the root shows only
        // the school row.
        if (mCurrent.getId() != mRoot.getId()) {
            MySelfSpaceFragment.addRow(root, "当前：" + mCurrent.getName(), null);
        }
        return root;
    }
}
