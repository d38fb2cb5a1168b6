/*
 * Lists the materials used in one video class, reusing KnowledgePPTFragment's list and asking the
 * server page by page by class id.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;

import com.valdavio.littleant.modle.Material;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.Pagination;

import java.util.List;

/**
 * 资源回顾：一堂课用过的资料。
 */
@SuppressLint("ValidFragment")
public class ResouceReviewFragment extends KnowledgePPTFragment {

    private final long mVid;

    public ResouceReviewFragment(long vid) {
        mVid = vid;
    }

    @Override
    public String getTitle(Context context) {
        return "资源回顾";
    }

    @Override
    protected void requestData(ObjectRequest<Material, QXResponse<List<Material>>> request, Pagination pagination) {
        // Class id and page number are sent as strings; for example vid 42 on page 1 sends "42"
        // and "1".
        WebService.getInsance(getActivity()).getVclassUsedMaterials(request, mVid + "", pagination.getPageNo() + "");
    }
}
