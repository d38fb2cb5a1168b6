/*
 * Lists either the teacher's classes or one class's students in a single ListView whose adapter
 * holds both kinds of item. onActivityPrepared picks the request by whether a class string was
 * given, and show() fills the adapter with the result. onItemClick opens a new instance of this
 * fragment for a class string, or the student's space for a Student, so drilling into a class
 * reuses the same code with a class argument.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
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
import com.valdavio.littleant.modle.Student;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ToastUtils;

import java.util.List;

/**
 * 班级通讯录。clazz 为 null 时列出我教的班级（getTeacherClasses，"班级码#班级名#班级id"），点班级进入该班学生
 * （getStudentsByClazzCode），点学生进入学生空间。
 */
@SuppressLint("ValidFragment")
public class SelectClazzContactFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private final String mClazz;
    private ListView mList;
    /**
     * Items are Student objects or class strings. getView shows the student's name, or the name
     * part of the class string.
     */
    private final EXBaseAdapter<Object> mAdapter = new EXBaseAdapter<Object>() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            Object item = getItem(position);
            ((TextView) convertView).setText(item instanceof Student ? ((Student) item).getColName() : name((String) item));
            return convertView;
        }
    };

    public SelectClazzContactFragment(String clazz) {
        mClazz = clazz;
    }

    /**
     * The name is the second #-separated part. Example: "c1#Grade 3#77" gives "Grade 3"; a string
     * without # is shown whole.
     */
    private static String name(String clazz) {
        String[] parts = clazz.split("#");
        return parts.length < 2 ? clazz : parts[1];
    }

    /**
     * 班级列表嵌在别处时没有标题栏（打开者可重写）；某班的学生页有。
     */
    @Override
    protected boolean hasActionBar() {
        return mClazz != null;
    }

    @Override
    public String getTitle(Context context) {
        return mClazz == null ? "我的班级" : name(mClazz);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        mList = new ListView(inflater.getContext());
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        return mList;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        if (mClazz == null) {
            WebService.getInsance(getActivity()).getTeacherClasses(new ObjectRequest<String, QXResponse<List<String>>>() {
                @Override
                public void onResponse(QXResponse<List<String>> response) {
                    show(response.getResult());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    showError(error);
                }
            }, App.getInstance(getActivity()).getLoginUsers().getColUid() + "");
        } else {
            WebService.getInsance(getActivity()).getStudentsByClazzCode(new ObjectRequest<Student, QXResponse<List<Student>>>() {
                @Override
                public void onResponse(QXResponse<List<Student>> response) {
                    show(response.getResult());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    showError(error);
                }
            }, mClazz.split("#")[0]);
        }
    }

    private void show(List<?> items) {
        mAdapter.clear();
        mAdapter.addAll(items);
        // An empty result gives a toast whose text depends on whether classes or students were
        // asked for.
        if (mAdapter.getCount() == 0 && getActivity() != null) {
            ToastUtils.getInstance(getActivity()).show(mClazz == null ? "暂无班级" : "该班暂无学生");
        }
    }

    private void showError(VolleyError error) {
        if (getActivity() != null) {
            // A failure shows the error's message, or 加载失败 when the message is null.
            ToastUtils.getInstance(getActivity()).show(error.getMessage() == null ? "加载失败" : error.getMessage());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = mAdapter.getItem(position);
        if (item instanceof Student) {
            // The student space page gets a Users built from the student's uid and name, with type
            // STUD.
            Users users = new Users();
            users.setColUid(((Student) item).getColUid());
            users.setName(((Student) item).getColName());
            users.setColUtype("STUD");
            startFragment(new StudentSelfSpaceFragment(users));
        } else {
            // A class item opens this fragment again with that class string. That switches it to
            // the student list and gives it an action bar.
            startFragment(new SelectClazzContactFragment((String) item));
        }
    }
}
