/*
 * Lists the logged-in user's notes with pull-to-refresh and paging through RequestFragment, which
 * calls requestData with a Pagination. A tap opens the note's detail. In delete mode a tap instead
 * toggles the note in mChechedSubjects. A long press enters delete mode and pre-checks the pressed
 * note. back() leaves delete mode, broadcasts the new status and refreshes. deleteItem handles
 * select-all, unselect-all and delete, the last removing the checked notes from the adapter. The
 * adapter draws each row's checkbox from the same map, so every change ends with
 * notifyDataSetChanged.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.fragment.myspase.NoteDetailFragment;
import com.valdavio.littleant.modle.Notes;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的空间笔记类别的fragment
 */
public class NotesCategoryListFragment extends RequestFragment<Notes> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ExSwipeRefreshLayout mPullToRefreshView;
    private ListView mListView;
    private NotesItemAdapter mAdapter;
    /**
     * Checked notes keyed by id, so checking the same note twice keeps one entry; LinkedHashMap
     * keeps checking order for the id string built in deleteItem.
     */
    private Map<Long, Notes> mChechedSubjects = new LinkedHashMap<>();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A status of 0 counts as delete mode off.
        if (getDeleteStatus() == 0 || getDeleteStatus() == DELETE_STATUS_OFF) {
            final Notes notes = mAdapter.getItem(position);
            // In class, the detail is shown inside the content area with flag false; otherwise it
            // is started as its own fragment with flag true.
            if (App.getInstance(getActivity()).isInclass()) {
                addContentFragment(NoteDetailFragment.newInstance(notes.getId() + "", false), true);
            } else {
                startFragment(NoteDetailFragment.newInstance(notes.getId() + "", true));
            }
        } else {
            Notes mat = mAdapter.getItem(position);
            // Toggles selection by id; the redraw below makes the row's checkbox match.
            if (mChechedSubjects.containsKey(mat.getId())) {
                mChechedSubjects.remove(mat.getId());
            } else {
                mChechedSubjects.put(mat.getId(), mat);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = LayoutInflater.from(container.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.ex_homowork_layout, container, false);
        mPullToRefreshView = (ExSwipeRefreshLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
        mListView = (ListView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
        mListView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    protected boolean isIncreasingType() {
        return false;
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
    protected void requestData(ObjectRequest<Notes, QXResponse<List<Notes>>> request, Pagination pagination) {
        // The user id and page number are both sent as strings; the page number comes from the
        // pagination RequestFragment passes in.
        WebService.getInsance(getActivity()).getNotesByUser(request, App.getInstance(getActivity()).
                getLoginUsers().getColUid() + "", pagination.getPageNo() + "");
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(com.valdavio.littleant.teacher.R.string.my_notes);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // Only the first preparation builds the adapter and loads the first page; later ones just
        // redraw the existing data.
        if (mAdapter == null) {
            mPullToRefreshView.setCanRefresh(true);
            mAdapter = new NotesItemAdapter();
            mListView.setAdapter(mAdapter);
            requestFirstData();
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Enters delete mode only when deletion is shown, the user is not in class and the mode is
        // not already on. Returning true consumes every long press, so it never also triggers a
        // tap.
        if (isShowDelete() && !App.getInstance(getActivity()).isInclass() && getDeleteStatus() != DELETE_STATUS_ON) {
            deleteBaseInterface.deleteStatus(DELETE_STATUS_ON);
            mChechedSubjects.put(mAdapter.getItem(position).getId(), mAdapter.getItem(position));
            mAdapter.notifyDataSetChanged();
        }
        return true;
    }

    @Override
    protected boolean hasFooterView() {
        return true;
    }

    @Override
    protected String onCreateEmptyMessage() {
        return getString(com.valdavio.littleant.teacher.R.string.have_no_notes);
    }

    @Override
    public boolean back() {
        boolean res = false;
        // Consumes back only in delete mode. It switches the mode off, broadcasts "delete_status",
        // clears the selection and auto-refreshes the list; otherwise it returns false so the
        // caller handles back.
        if (getDeleteStatus() == DELETE_STATUS_ON) {
            deleteBaseInterface.deleteStatus(DELETE_STATUS_OFF);
            JsonProtocol jsonProtocol = new JsonProtocol("delete_status");
            jsonProtocol.put("status", DELETE_STATUS_OFF);
            sendBroadcast(jsonProtocol);

            mChechedSubjects.clear();
            mPullToRefreshView.setCanRefresh(true);
            mAdapter.notifyDataSetChanged();
            mPullToRefreshView.autoRefresh();
            res = true;
        }
        return res;
    }

    @Override
    protected void deleteItem(int type) {
        // Select-all checks every loaded note; notes already checked are just overwritten by id.
        if (type == DELETE_ITEM_SELECT_ALL) {
            List<Notes> classNotifications = mAdapter.getDatas();
            for (int i = 0; i < classNotifications.size(); i++) {
                mChechedSubjects.put(classNotifications.get(i).getId(), classNotifications.get(i));
            }
        } else if (type == DELETE_ITEM_UNSELECT_ALL) {
            mChechedSubjects.clear();
        } else if (type == DELETE_ITEM_DELETE) {
            // An empty selection shows a toast and returns before the redraw at the end.
            if (mChechedSubjects.size() == 0) {
                ToastUtils.getInstance(getActivity()).show("您还没有选择!");
                return;
            }
            String notesId = "";
            List<Notes> clazzList = new ArrayList<>();
            // Builds a comma-joined id string in checking order, e.g. ids 5 then 9 give "5,9,".
            for (Map.Entry<Long, Notes> entries : mChechedSubjects.entrySet()) {
                notesId += entries.getKey() + ",";
                clazzList.add(entries.getValue());
            }
            if (notesId.endsWith(",")) {
                notesId.substring(0, notesId.lastIndexOf(","));
            }
            // Notes are removed from the adapter after the loop over the map ends, not inside it.
            for (int i = 0; i < clazzList.size(); i++) {
                mAdapter.remove(clazzList.get(i));
            }
            mChechedSubjects.clear();
            ToastUtils.getInstance(getActivity()).show("删除成功!");
        }
        // Runs after select-all, unselect-all and a completed delete, so the checkboxes follow the
        // map.
        mAdapter.notifyDataSetChanged();
    }

    private class NotesItemAdapter extends EXBaseAdapter<Notes> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The date view is hidden once, when the row is created; recycled rows keep that
            // state.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.homowork_tongji_list_item_layout, parent, false);
                ViewHolder holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                holder.date.setVisibility(View.GONE);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Checkboxes appear only in delete mode, and each one's state is read from
            // mChechedSubjects by note id.
            if (getDeleteStatus() == DELETE_STATUS_ON) {
                holder.check.setVisibility(View.VISIBLE);
            } else {
                holder.check.setVisibility(View.GONE);
            }
            Notes notes = getItem(position);
            holder.check.setChecked(mChechedSubjects.containsKey(notes.getId()));
            holder.title.setText(notes.getTitle());
            holder.image.setImageResource(com.valdavio.littleant.teacher.R.drawable.teacher_note);
            return convertView;
        }

        private class ViewHolder {
            @ViewInject(org.webrtc.R.id.title)
            private TextView title;
            @ViewInject(org.webrtc.R.id.image)
            private ImageView image;
            @ViewInject(com.valdavio.littleant.teacher.R.id.date)
            private TextView date;
            @ViewInject(com.valdavio.littleant.teacher.R.id.check)
            private CheckBox check;

        }
    }
}
