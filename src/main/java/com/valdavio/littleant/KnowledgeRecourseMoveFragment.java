/*
 * Configures SaveSubjectsFragment to copy knowledge-point resources into a schedule. The login
 * user's id and the parsed subject ids go to its constructor, and a material id goes in as an
 * argument. The title and empty text fall back to defaults when not given.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdavio.littleant.fragment.myspase.SaveSubjectsFragment;
import com.valdavio.littleant.modle.PushSubject;
import com.valdavio.littleant.utils.UiUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 把知识点的资源用到（复制进）一个教学进度：选一个进度后复制资料 materialId，
 * 或复制题目 subjectIds（"id1,id2"），由 SaveSubjectsFragment 完成。
 */
@SuppressLint("ValidFragment")
public class KnowledgeRecourseMoveFragment extends SaveSubjectsFragment {

    private final String mTitle;
    private final String mEmptyMessage;
    private final int mType;

    /**
     * title、emptyMessage 为空时用默认文字；type 1 为“使用”，其它为“移动”。
     */
    public KnowledgeRecourseMoveFragment(String materialId, String subjectIds, String title, String emptyMessage, int type) {
        super(UiUtils.getContext().getLoginUsers().getColUid(), subjects(subjectIds));
        mTitle = title;
        mEmptyMessage = emptyMessage;
        mType = type;
        // Arguments are set only for a non-empty material id, so copying subjects alone leaves the
        // arguments untouched.
        if (!TextUtils.isEmpty(materialId)) {
            Bundle bundle = new Bundle();
            bundle.putString(MATERIAL_ID, materialId);
            setArguments(bundle);
        }
    }

    private static Map<Long, PushSubject> subjects(String subjectIds) {
        // LinkedHashMap keeps the ids in input order, and a repeated id keeps its first position:
        // "12, 34,,12" gives keys 12 and 34. Blank pieces are skipped, and a piece that is not a
        // number throws NumberFormatException.
        Map<Long, PushSubject> map = new LinkedHashMap<Long, PushSubject>();
        if (subjectIds != null) {
            for (String id : subjectIds.split(",")) {
                if (id.trim().length() > 0) {
                    PushSubject subject = new PushSubject();
                    subject.setId(Long.parseLong(id.trim()));
                    map.put(subject.getId(), subject);
                }
            }
        }
        return map;
    }

    @Override
    public String getTitle(Context context) {
        return !TextUtils.isEmpty(mTitle) ? mTitle : (mType == 1 ? "使用到教学进度" : "移动到教学进度");
    }

    @Override
    protected String onCreateEmptyMessage() {
        return !TextUtils.isEmpty(mEmptyMessage) ? mEmptyMessage : super.onCreateEmptyMessage();
    }
}
