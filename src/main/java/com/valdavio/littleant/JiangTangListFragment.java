/*
 * Reuses the teaching-aid list with two changes: it keeps only lecture-type materials and opens
 * them with show type 2 instead of 3.
 */
package com.valdavio.littleant;

import android.content.Context;

import com.valdavio.littleant.modle.Material;

/**
 * 名师讲堂：同电子教辅的列表，只列类型为讲堂的资料，资料页 type 为 2。
 */
public class JiangTangListFragment extends JiaoFuListFragment {

    @Override
    protected int getMaterialType() {
        return Material.TYPE_JIANGTANG;
    }

    @Override
    protected int getShowType() {
        return 2;
    }

    @Override
    public String getTitle(Context context) {
        return "名师讲堂";
    }

    @Override
    protected String onCreateEmptyMessage() {
        return "暂无名师讲堂";
    }
}
