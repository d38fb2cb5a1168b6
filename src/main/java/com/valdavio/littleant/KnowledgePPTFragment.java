/*
 * Abstract material list built on the shared request-list base. Subclasses say in requestData
 * which materials to load, and this class supplies the pull-to-refresh list, the row layout and
 * the tap handling. Teaching aids, lectures and attached micro-lessons open on the material show
 * page in a WebViewFragment; any other type only shows a toast.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.modle.Material;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

/**
 * 资料列表：打开者在 requestData 里给出取哪些资料；点一条打开它的网页。
 */
public abstract class KnowledgePPTFragment extends RequestFragment<Material> implements AdapterView.OnItemClickListener {

    private ExSwipeRefreshLayout mPullToRefreshView;
    private ListView mListView;
    private MaterialAdapter mAdapter;

    @Override
    public String getTitle(Context context) {
        return "课件";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.ex_homowork_layout, container, false);
        mPullToRefreshView = (ExSwipeRefreshLayout) root.findViewById(R.id.pull_to_refresh);
        mListView = (ListView) root.findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        return root;
    }

    @Override
    protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
        return mPullToRefreshView;
    }

    @Override
    protected AbsListView onCreateAbsListView() {
        return mListView;
    }

    @Override
    protected String onCreateEmptyMessage() {
        return "暂无资料";
    }

    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // The adapter doubles as a first-run flag: refresh is enabled, the adapter attached and
        // the first request made only the first time this runs.
        if (mAdapter == null) {
            mPullToRefreshView.setCanRefresh(true);
            mAdapter = new MaterialAdapter();
            mListView.setAdapter(mAdapter);
            requestFirstData();
        }
    }

    /**
     * 微课、讲堂（type=2）和教辅（type=3）在资料展示页里打开。
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Material m = (Material) parent.getItemAtPosition(position);
        // A row whose data is null, such as a header or footer added without data, is ignored.
        if (m == null) {
            return;
        }
        // The show page type is 3 for teaching aids and 2 for both lectures and micro-lessons, the
        // same values JiaoFuListFragment and JiangTangListFragment use.
        if (m.getType() == Material.TYPE_JIAOFU || m.getType() == Material.TYPE_JIANGTANG
                || m.getType() == Material.TYPE_ATTACHEMENT_WEIKE) {
            startFragment(new WebViewFragment(App.VALDAVIO_PC + "/material/show/" + m.getUserId() + "/" + m.getId() + "/"
                    + App.getInstance(getActivity()).getLoginUsers().getColUid()
                    + "?type=" + (m.getType() == Material.TYPE_JIAOFU ? 3 : 2) + "&fid=" + m.getId()));
        } else {
            ToastUtils.getInstance(getActivity()).show("对不起，打不开此文件");
        }
    }

    private class MaterialAdapter extends EXBaseAdapter<Material> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.homowork_tongji_list_item_layout, parent, false);
                // The date field is hidden once at inflation; recycled rows keep it hidden, so the
                // later binding never touches it.
                convertView.findViewById(R.id.date).setVisibility(View.GONE);
            }
            Material m = getItem(position);
            ((TextView) convertView.findViewById(R.id.title)).setText(m.getName());
            ((ImageView) convertView.findViewById(R.id.image)).setImageResource(m.getType() == Material.TYPE_JIAOFU ? R.drawable.ic_jiaofu
                    : m.getType() == Material.TYPE_ATTACHEMENT_WEIKE ? R.drawable.icon_record_weike : R.drawable.icon_knowledge_ppt);
            return convertView;
        }
    }
}
