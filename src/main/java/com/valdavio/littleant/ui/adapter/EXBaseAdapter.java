/*
 * Base list adapter that owns one ArrayList of items and leaves only getView to subclasses. Every
 * mutator changes the list and then calls notifyChanged, which refreshes the view on the main
 * thread, either directly or by posting.
 */
package com.valdavio.littleant.ui.adapter;

import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 列表适配器基类：持有一份数据列表，子类只写 getView。增删数据后自动刷新列表。
 */
public abstract class EXBaseAdapter<T> extends BaseAdapter {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final List<T> mDatas = new ArrayList<T>();

    /**
     * 数据列表本身（不是副本），可直接排序或加锁。
     */
    public List<T> getDatas() {
        // Changes made through this list skip notifyChanged, so the caller must call
        // notifyDataSetChanged itself on the main thread.
        return mDatas;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when items are inserted or removed in front of it.
        return position;
    }

    public void add(T data) {
        mDatas.add(data);
        notifyChanged();
    }

    /**
     * first 为 true 时放到最前面。
     */
    public void add(T data, boolean first) {
        if (first) {
            mDatas.add(0, data);
        } else {
            mDatas.add(data);
        }
        notifyChanged();
    }

    public void addAll(Collection<? extends T> datas) {
        // A null collection adds nothing but still triggers a refresh.
        if (datas != null) {
            mDatas.addAll(datas);
        }
        notifyChanged();
    }

    public void remove(T data) {
        mDatas.remove(data);
        notifyChanged();
    }

    public void clear() {
        mDatas.clear();
        notifyChanged();
    }

    /**
     * 数据可能在后台线程改动（如 socket 回调），刷新总在主线程做。
     */
    private void notifyChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyDataSetChanged();
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }
}
