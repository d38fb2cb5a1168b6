/*
 * Shows the title of one of the logged-in user's notes. There is no lookup by id here, so it asks
 * getNotesByUser for page 1 and scans that page for a note whose id matches mId. It requests the
 * next page only after the previous one came back without a match. The single TextView ends as the
 * title, a not-found text or an error text.
 */
package com.valdavio.littleant.fragment.myspase;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.App;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.Notes;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.Pagination;

import java.util.List;

/**
 * 一条笔记：在 getNotesByUser 的各页里找到这条笔记，显示它的标题。
 */
public class NoteDetailFragment extends BaseFragment {

    private String mId;
    private boolean mShowActionBar;
    private TextView mText;

    /**
     * showActionBar：单独打开时为 true，课堂里作为内容界面打开时为 false。
     */
    public static NoteDetailFragment newInstance(String id, boolean showActionBar) {
        NoteDetailFragment fragment = new NoteDetailFragment();
        fragment.mId = id;
        fragment.mShowActionBar = showActionBar;
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putBoolean("showActionBar", showActionBar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are what survives when the system recreates the fragment through its empty
        // constructor, so the fields are reloaded from them here.
        Bundle args = getArguments();
        if (args != null) {
            mId = args.getString("id");
            mShowActionBar = args.getBoolean("showActionBar");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTitle(Context context) {
        return "笔记详情";
    }

    @Override
    protected boolean hasActionBar() {
        return mShowActionBar;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        mText = new TextView(inflater.getContext());
        // 16dp turned into pixels, e.g. 32 px on a density-2.0 screen.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        mText.setPadding(pad, pad, pad, pad);
        mText.setGravity(Gravity.CENTER_HORIZONTAL);
        mText.setTextSize(18);
        mText.setText("加载中...");
        return mText;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // Paging always starts at 1; each later page is requested from inside the previous page's
        // response handler.
        load(1);
    }

    private void load(final int pageNo) {
        WebService.getInsance(getActivity()).getNotesByUser(new ObjectRequest<Notes, QXResponse<List<Notes>>>() {
            @Override
            public void onResponse(QXResponse<List<Notes>> response) {
                List<Notes> notes = response == null ? null : response.getResult();
                if (notes != null) {
                    for (Notes note : notes) {
                        // The numeric note id is compared as text, so id 42 matches mId "42".
                        if (String.valueOf(note.getId()).equals(mId)) {
                            mText.setText(note.getTitle());
                            return;
                        }
                    }
                }
                Pagination pager = response == null ? null : response.getPager();
                // Stops when the page was empty, no pager came back, or this was the last page.
                // With pageCount 3, pages 1 to 3 are searched and then the not-found text is
                // shown.
                if (notes != null && !notes.isEmpty() && pager != null && pageNo < pager.getPageCount()) {
                    load(pageNo + 1);
                } else {
                    mText.setText("笔记不存在");
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The server receives both the user's colUid and the page number as strings.
                mText.setText(error.getMessage() == null ? "加载失败" : error.getMessage());
            }
        }, App.getInstance(getActivity()).getLoginUsers().getColUid() + "", pageNo + "");
    }
}
