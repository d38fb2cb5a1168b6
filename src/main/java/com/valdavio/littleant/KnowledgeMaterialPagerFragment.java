/*
 * Shows one page, with no indicator, holding a material list for one knowledge point. The list's
 * requestData ignores its Pagination argument. It fetches the teacher's schedules, and then
 * collect walks every page of every schedule one request at a time, keeps the materials whose
 * point id matches, and answers the list once with everything found.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.valdavio.littleant.modle.Material;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.Pagination;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个知识点的课件：老师各教学进度（getTeachScheduleByIdent）里的资料（getMaterialsBySheduleId）中
 * 属于这个知识点的那些，一次列出。
 */
@SuppressLint("ValidFragment")
public class KnowledgeMaterialPagerFragment extends PagerFragment {

    /**
     * Compared as text against String.valueOf of each material's point id.
     */
    private final String mPointId;
    private final String mDescription;

    public KnowledgeMaterialPagerFragment(String pointId, String description) {
        mPointId = pointId;
        mDescription = description;
    }

    @Override
    public String getTitle(Context context) {
        return mDescription == null ? "课件" : mDescription;
    }

    @Override
    protected boolean hasIndicator() {
        return false;
    }

    @Override
    public void onPagerPrepared(Bundle savedInstanceState) {
        addFragment(new KnowledgePPTFragment() {
            @Override
            protected boolean hasActionBar() {
                return false;
            }

            @Override
            protected void requestData(final ObjectRequest<Material, QXResponse<List<Material>>> request, Pagination pagination) {
                WebService.getInsance(getActivity()).getTeachScheduleByIdent(new ObjectRequest<String, QXResponse<List<String>>>() {
                    @Override
                    public void onResponse(QXResponse<List<String>> response) {
                        List<String> ids = new ArrayList<String>();
                        if (response.getResult() != null) {
                            for (String s : response.getResult()) {
                                ids.add(s.split("#")[0]);
                            }
                        }
                        // Starts at the first schedule and page 1 with an empty result; with no
                        // schedules, collect answers at once with an empty list.
                        collect(request, ids, 0, 1, new ArrayList<Material>());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        request.onErrorResponse(error);
                    }
                }, App.getInstance(getActivity()).getIdent());
            }
        });
    }

    /**
     * 依次取第 index 个进度的第 pageNo 页，收下本知识点的资料；全部取完后交给 request。
     */
    private void collect(final ObjectRequest<Material, QXResponse<List<Material>>> request, final List<String> ids,
                         final int index, final int pageNo, final List<Material> found) {
        // Also stops when the fragment has lost its activity, delivering what was found so far
        // instead of making more requests.
        if (index >= ids.size() || getActivity() == null) {
            request.onResponse(new QXResponse<List<Material>>(found));
            return;
        }
        WebService.getInsance(getActivity()).getMaterialsBySheduleId(new ObjectRequest<Material, QXResponse<List<Material>>>() {
            @Override
            public void onResponse(QXResponse<List<Material>> response) {
                List<Material> list = response.getResult();
                if (list != null) {
                    for (Material m : list) {
                        if (String.valueOf(m.getPointId()).equals(mPointId)) {
                            found.add(m);
                        }
                    }
                }
                Pagination pager = response.getPager();
                // The walk moves to the next page only if this page returned items and the pager
                // reports more pages; otherwise it moves to the next schedule at page 1. With ids
                // [a, b] and two pages for a, the steps are (0,1), (0,2), (1,1), and then index 2
                // ends the walk.
                boolean more = list != null && !list.isEmpty() && pager != null && pageNo < pager.getPageCount();
                collect(request, ids, more ? index : index + 1, more ? pageNo + 1 : 1, found);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any page error aborts the walk and drops the materials found so far; the list
                // receives only the error.
                request.onErrorResponse(error);
            }
        }, ids.get(index), pageNo + "");
    }
}
