/*
 * Builds a flat list of the teacher's teaching aids by fanning out requests: one call fetches the
 * schedules, then each schedule is paged through for its materials, and only materials of
 * getMaterialType() are appended to the adapter as pages arrive. A pending-request counter shared
 * by all these callbacks keeps one loading dialog up until the last request ends. Tapping a row
 * opens the material's show page in a WebViewFragment; subclasses change the type filter, the show
 * type, the title and the empty text.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.Material;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ToastUtils;

import java.util.List;

/**
 * 电子教辅：本人各教学进度（getTeachScheduleByIdent）里的资料（getMaterialsBySheduleId，逐页），
 * 只列类型为教辅的；点开显示资料页（同 TeacherKnowledgeResourceFragment）。
 */
public class JiaoFuListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Rows use the platform simple_list_item_1 layout, whose root is a single TextView, which is
     * why the cast below holds.
     */
    private final EXBaseAdapter<Material> mAdapter = new EXBaseAdapter<Material>() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            ((TextView) convertView).setText(getItem(position).getName());
            return convertView;
        }
    };
    /**
     * Requests started but not yet finished; 0 means the loading dialog is not shown.
     */
    private int mPending;

    protected int getMaterialType() {
        return Material.TYPE_JIAOFU;
    }

    /**
     * 资料页的 type 参数：教辅 3，讲堂 2。
     */
    protected int getShowType() {
        return 3;
    }

    @Override
    public String getTitle(Context context) {
        return "电子教辅";
    }

    @Override
    protected String onCreateEmptyMessage() {
        return "暂无电子教辅";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        ListView list = new ListView(container.getContext());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        String uid = "" + App.getInstance(getActivity()).getLoginUsers().getColUid();
        // Counting the schedule request first keeps the total above zero while its response queues
        // the material requests, so the dialog is not dismissed and reshown in between.
        started();
        WebService.getInsance(getActivity()).getTeachScheduleByIdent(new ObjectRequest<String, QXResponse<List<String>>>() {
            @Override
            public void onResponse(QXResponse<List<String>> response) {
                if (response.getResult() != null) {
                    // 每项为 "id#标题"
                    for (String schedule : response.getResult()) {
                        // Only the part before the first # is used as the id, and a string without
                        // # is passed whole; every schedule starts at page 1.
                        requestMaterials(schedule.split("#")[0], 1);
                    }
                }
                done();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                done();
                ToastUtils.getInstance(App.getContext()).show(error.getMessage());
            }
        }, uid);
    }

    private void requestMaterials(final String scheduleId, final int pageNo) {
        started();
        WebService.getInsance(getActivity()).getMaterialsBySheduleId(new ObjectRequest<Material, QXResponse<List<Material>>>() {
            @Override
            public void onResponse(QXResponse<List<Material>> response) {
                if (response.getResult() != null) {
                    for (Material material : response.getResult()) {
                        if (material.getType() == getMaterialType()) {
                            mAdapter.add(material);
                        }
                    }
                }
                Pagination pager = response.getPager();
                // The next page is requested only while pages remain and the fragment is still
                // attached. It is counted before this page's done(), so the dialog stays up across
                // pages: with pageCount 3, page 1 requests page 2 and page 2 requests page 3.
                if (pager != null && pager.getPageCount() > pageNo && isAdded()) {
                    requestMaterials(scheduleId, pageNo + 1);
                }
                done();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed page silently ends paging for that schedule; the other schedules carry
                // on.
                done();
            }
        }, scheduleId, "" + pageNo);
    }

    private void started() {
        // Post-increment: only the step from 0 to 1 shows the dialog, so three overlapping
        // requests show it once.
        if (mPending++ == 0) {
            showLoadingDialog();
        }
    }

    private void done() {
        // Pre-decrement: only the step back to 0 dismisses it.
        if (--mPending == 0) {
            dismissLoadingDialog();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Material material = mAdapter.getItem(position);
        startFragment(new WebViewFragment(App.VALDAVIO_PC + "/material/show/" + material.getUserId() + "/"
                + material.getId() + "/" + App.getInstance(getActivity()).getLoginUsers().getColUid()
                + "?type=" + getShowType() + "&fid=" + material.getId()));
    }
}
