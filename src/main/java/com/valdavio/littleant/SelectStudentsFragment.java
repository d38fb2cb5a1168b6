/*
 * Shows the students of one class as a checkable list and returns the chosen ids to the caller.
 * The class string given to the constructor is used by requestData to fetch students. Item taps
 * toggle ids in a shared set that the adapter reads when it draws each row's checkbox. The action
 * bar's right text finishes the fragment with the checked ids joined into one string.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.modle.Student;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 学生列表页
 */
public class SelectStudentsFragment extends RequestFragment<Student> {
    private StudentsAdapter mAdapter;
    private ListView mList;
    /**
     * Uids of the students now checked; in a set, so tapping the same student twice removes it,
     * and rows read it so the check state survives view recycling.
     */
    private Set<Long> checked = new HashSet<>();
    private String clazz;

    SelectStudentsFragment(String clazz) {
        this.clazz = clazz;
    }

    @Override
    protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
        return null;
    }

    @Override
    protected AbsListView onCreateAbsListView() {
        // Returns the list built in onCreateContentView, so that method must have run first.
        return mList;
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    protected boolean hasFooterView() {
        return false;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        mList = new ListView(inflater.getContext());
        mList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return mList;
    }

    @Override
    protected void requestData(ObjectRequest<Student, QXResponse<List<Student>>> request, Pagination pagination) {
        // Only the part before the first '#' is used as the class code: "A12#x" gives "A12", and a
        // string with no '#' is used whole.
        WebService.getInsance(getActivity()).getStudentsByClazzCode(request, clazz.split("#")[0]);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        mAdapter = new StudentsAdapter();
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Student student = (Student) mAdapter.getItem(position);
                // Toggles the tapped student's uid, then refreshes so getView redraws every
                // checkbox from the set.
                if (checked.contains(student.getColUid())) checked.remove(student.getColUid());
                else checked.add(student.getColUid());
                mAdapter.notifyDataSetChanged();
            }
        });

        setTitle(getActivity().getString(R.string.select_students));
        setRightText(getActivity().getString(com.valdavio.littleant.R.string.share));
        getRightText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                String ids = "";
                // Each id is followed by a comma, so ids 12 and 7 give "12,7," with the order
                // following the HashSet, and no selection gives an empty string.
                for (Long id : checked
                        ) {
                    ids += id + ",";
                }
                bundle.putSerializable("student_ids", ids);
                finishForResult(bundle);
            }
        });
        requestFirstData();
    }

    private class StudentsAdapter extends EXBaseAdapter<Student> {
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.ex_select_students_layout, parent, false);
                ViewHolder holder = new ViewHolder();

                holder.mCheck = (CheckBox) convertView.findViewById(R.id.check_box);
                // A non-focusable checkbox lets taps on the row reach the list's item click
                // listener, which does the toggling.
                holder.mCheck.setFocusable(false);
                holder.mName = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            }
            Student student = (Student) getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();

            // Check state comes from the set, not from the recycled view, so a reused row shows
            // its own student's state.
            holder.mCheck.setChecked(checked.contains(student.getColUid()));
            holder.mName.setText(student.getColName());
            return convertView;
        }

        private class ViewHolder {
            CheckBox mCheck;
            TextView mName;
        }
    }
}
