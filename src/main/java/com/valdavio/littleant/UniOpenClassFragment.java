/*
 * Builds a joint class from several teachers' classes. The first load fetches the logged-in
 * teacher's own classes, and each account searched afterwards appends that teacher's classes as
 * another row in myAdapter. addedClass keeps the lowercased account ids so the same teacher cannot
 * be added twice. The user picks one class per teacher; initclassId checks that every row has a
 * pick, then gathers the own class id, the other class ids and the other teachers' uids.
 * openUniClass then starts a class host fragment, and when that fragment is destroyed, reSetPage
 * clears the picks and the search box.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.PBClazz;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.EXToastUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.widget.WrapContentListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 联合开班
 */
public class UniOpenClassFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "UniOpenClassFragment";
    private InputMethodManager imm;
    private WrapContentListView lv;
    private EditText et_search;
    private MyAdapter myAdapter;
    private ImageView im_search;
    private TextView btn_open_uni;
    private ArrayList<String> addedClass;//已添加过的老师，防止重复添加同一老师

    /**
     * Icons for rows after the first, chosen by position modulo 3: position 1 gives the second
     * icon, and position 3 wraps back to the first.
     */
    private int[] icons = {R.drawable.icon_uniclasss2, R.drawable.icon_uniclass3, R.drawable.icon_uniclass4};

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {

        // Inflated without a parent, so the root's layout params from the XML are not applied.
        View view = inflater.inflate(R.layout.uni_openclass_layout, null);

        lv = (WrapContentListView) view.findViewById(com.valdavio.littleant.teacher.R.id.lv);
        et_search = (EditText) view.findViewById(com.valdavio.littleant.teacher.R.id.et_search);

        im_search = (ImageView) view.findViewById(R.id.iv_search);
        btn_open_uni = (TextView) view.findViewById(R.id.btn_open);
        im_search.setOnClickListener(this);
        btn_open_uni.setOnClickListener(this);
        return view;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // The fragment's own account id is loaded first; its response adds that id to addedClass,
        // which is created here.
        String id = App.getInstance(getActivity()).getLoginUsers().getColAccount();
        initSelfClass(id);
        addedClass = new ArrayList<String>();
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by comparing against the stored view references.
        if (view == im_search) {//搜索
            searchTeachById();
        } else if (view == btn_open_uni) {//开展联合班课
            initclassId();
        }
    }


    //按账号加载老师的班
    private void initSelfClass(final String id) {
        // Used both for the initial own-class load and for every searched account; id is captured
        // for use in the response.
        Log.d(TAG, "initSelfClass: Id " + id);
        WebService.getInsance(getActivity()).
                getClazzesByAccount(new ObjectRequest<PBClazz, QXResponse<List<PBClazz>>>() {

                    @Override
                    public void onRequestStart() {
                        super.onRequestStart();
                        showLoadingDialog();
                    }

                    @Override
                    public void onResponse(QXResponse<List<PBClazz>> response) {
                        super.onResponse(response);
                        dismissLoadingDialog();
                        //收起键盘
                        HideInputSoftKeyBoard();
                        List<PBClazz> result = response.getResult();
                        // A null result adds no row and records no id; the loading dialog has
                        // already been dismissed.
                        if (result != null) {
                            // The toast shows only when the loaded id differs from the own
                            // account, compared case-sensitively.
                            if(!id.equals(App.getInstance(getActivity()).getLoginUsers().getColAccount())){
                                //添加老师的时候显示toast
                                EXToastUtils.getInstance(getActivity()).show(getResources().getString(com.valdavio.littleant.teacher.R.string.add_success));
                            }
                            // The adapter is created lazily on the first successful response;
                            // initclassId treats a null adapter as "nothing loaded".
                            if (myAdapter == null) {
                                myAdapter = new MyAdapter();
                            }
                            lv.setAdapter(myAdapter);
                            // The teacher's user record comes from the response's "user" entry,
                            // next to the class list.
                            Users user = response.getObject("user", Users.class);
                            TeacherClass teacherClass = new TeacherClass();
                            teacherClass.setClazzs(result);
                            teacherClass.setUser(user);
                            // Each response is appended as a new row, so rows follow the order in
                            // which responses arrive.
                            myAdapter.add(teacherClass);

                            /*
                            * 添加该老师的id到老师队列
                            * */
                            addedClass.add(exChange(id));
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        dismissLoadingDialog();
                        EXToastUtils.getInstance(getActivity()).show(error.getMessage());
                        Log.d("kk", "error:" + error.toString());
                    }
                }, id);
    }

    //隐藏输入者键盘
    @SuppressLint("WrongConstant")
    private void HideInputSoftKeyBoard() {

        if (imm == null) {
            // "input_method" is the value of Context.INPUT_METHOD_SERVICE; the manager is fetched
            // once and cached.
            imm = (InputMethodManager) getActivity().getSystemService("input_method");
        }
        imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
    }

    //搜索老师通过id
    private void searchTeachById() {
        // Whitespace is trimmed before the empty check, so "  " counts as empty.
        String text = et_search.getText().toString().trim();
        Log.d(TAG, "text: " + text);
        if (!TextUtils.isEmpty(text)) {
            // Linear scan comparing the lowercased search text with each stored id; a match stops
            // before any request is made.
            for (String addedId : addedClass) {
                if (addedId.equals(exChange(text))) {
                    EXToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.cant_add_duplicate_teacher));
                    return;
                }
            }
            initSelfClass(text);
        } else {
            EXToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.account_cannot_be_empty));
        }
    }

    //初始化ClassId
    private void initclassId() {
        // A null adapter means no class list has loaded yet.
        if (myAdapter == null) {
            EXToastUtils.getInstance(getActivity()).show(getResources().getString(com.valdavio.littleant.teacher.R.string.connection_failed));
            return;
        }
        List<TeacherClass> datas = myAdapter.getDatas();
        // One row means only the own teacher's classes are present.
        if (datas.size() == 1) {//没有要联合的老师班课
            EXToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.add_teacher_to_be_united));
            return;
        } else {//有要联合的老师班课
            // Every row, the own one included, must have a checked class; the first row without
            // one stops the process with a toast.
            for (TeacherClass data : datas) {
                boolean s = data.isChoice();
                if (!s) {//没有选择
                    EXToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.select_joint_open_class));
                    return;
                }
            }
        }
        StringBuffer classId = new StringBuffer();
        long selfId = App.getInstance(getActivity()).getLoginUsers().getColUid();
        String classCode = "";
        String unionTeacherIds = "";//被联合老师的id
        for (int i = 0; i < datas.size(); i++) {
            TeacherClass teacherClass = datas.get(i);

            // Rows whose uid differs from the logged-in user are collected as united teachers,
            // each followed by a comma.
            if (datas.get(i).getUser().getColUid() != App.getInstance(getActivity()).getLoginUsers().getColUid()) {

                unionTeacherIds += teacherClass.getUser().getColUid() + ",";
            }

            List<PBClazz> clazzs = teacherClass.getClazzs();
            long uid = teacherClass.getUser().getColUid();//用户Id
            // For the own row, the last checked class wins; the item click listener keeps at most
            // one checked per row.
            if (selfId == uid) {//自己选择的班
                for (PBClazz clazz : clazzs) {
                    if (clazz.isChecked()) {
                        classCode = clazz.getId() + "";
                    }
                }

            } else {
                for (PBClazz clazz : clazzs) {
                    if (clazz.isChecked()) {
                        // The comma is left off only when this is the last row; with rows own, A
                        // (class 11) and B (class 22), this gives "11,22".
                        if (i == datas.size() - 1) {
                            classId.append(clazz.getId());
                        } else {
                            classId.append(clazz.getId() + ",");
                        }

                    }
                }
            }
        }


        Log.d("kk", "classId: " + classId.toString());
        // Opening needs at least the own class code and one united teacher id.
        if (!classCode.equals("") && !classId.equals("") && !unionTeacherIds.equals("")) {

            // Strips the trailing comma, so "5,9," becomes "5,9".
            if (unionTeacherIds.endsWith(","))
                unionTeacherIds = unionTeacherIds.substring(0, unionTeacherIds.lastIndexOf(","));

            openUniClass(classCode, classId.toString(), unionTeacherIds);
        }
    }


    /**
     * Lowercases character by character, leaving other characters unchanged: "AbC1" becomes
     * "abc1", and null becomes "".
     */
    public static String exChange(String str) {
        StringBuffer sb = new StringBuffer();
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (Character.isUpperCase(c)) {
                    sb.append(Character.toLowerCase(c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }


    private void openUniClass(String classCode, String classId, String unionTeacherIds) {
        // An anonymous subclass marks the host fragment as a joint class by overriding
        // isUniOpenClass.
        startFragment(new ClassTabHostFragmentImpl(classCode, 0, true) {
            @Override
            public boolean isUniOpenClass() {
                return true;
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                // The reset is posted rather than run directly inside onDestroy.
                post(new Runnable() {
                    @Override
                    public void run() {
                        reSetPage();//退出页面后重置UniOpenClassFragment界面
                    }
                });

            }
        });


    }

    //取消所有班的选中状态并清空输入框
    public void reSetPage() {
        // Clears every class check and the search text; rows and addedClass stay as they are, so
        // loaded teachers remain.
        if (myAdapter != null) {
            List<TeacherClass> datas = myAdapter.getDatas();
            for (TeacherClass teacherClass : datas) {
                List<PBClazz> clazzs = teacherClass.getClazzs();
                for (PBClazz clazz : clazzs) {
                    clazz.setChecked(false);
                }
            }
            myAdapter.notifyDataSetChanged();
            et_search.setText(null);
        }
    }

    //模一个类表示老师下属各个班
    private class TeacherClass {
        /**
         * The classes of one teacher together with that teacher's user record; one instance per
         * adapter row.
         */
        private List<PBClazz> clazzs;
        private Users user;

        public List<PBClazz> getClazzs() {
            return clazzs;
        }

        public void setClazzs(List<PBClazz> clazzs) {
            this.clazzs = clazzs;
        }

        public Users getUser() {
            return user;
        }

        public void setUser(Users user) {
            this.user = user;
        }

        /**
         * True once any class of this teacher is checked; an empty class list gives false.
         */
        public boolean isChoice() {
            for (PBClazz clazz : clazzs) {
                if (clazz.isChecked()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One row per teacher, each holding a nested list of that teacher's classes.
     */
    private class MyAdapter extends EXBaseAdapter<TeacherClass> {


        @SuppressLint("WrongConstant")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(getActivity(), R.layout.open_uniclass_item, null);
                holder.image = (ImageView) convertView.findViewById(org.webrtc.R.id.image);
                holder.listview = (WrapContentListView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.lv);
                holder.teacher_class = (TextView) convertView.findViewById(R.id.tv_teacher_class);
                holder.cancel = (ImageView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.cancel);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            final TeacherClass item = getItem(position);
            // A new class adapter is made on every bind over the same PBClazz objects, so check
            // flags survive rebinding.
            final MyClassAdapter myClassAdapter = new MyClassAdapter();
            holder.listview.setAdapter(myClassAdapter);
            myClassAdapter.addAll(item.getClazzs());

            // The nested list is hidden when the teacher has no classes.
            if (item.getClazzs().size() == 0) {
                holder.listview.setVisibility(View.GONE);
            } else {
                holder.listview.setVisibility(View.VISIBLE);
            }

            // Row 0 gets the self icon; other rows cycle through icons.
            if (position != 0) {
                int len = position % icons.length;
                holder.image.setImageResource(icons[len]);
            } else {
                holder.image.setImageResource(R.drawable.icon_uniclass_self);
            }

            // Label is the teacher's name followed by "的班".
            holder.teacher_class.setText(item.getUser().getName() + "的班");
            holder.cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Row 0 cannot be removed; position is the value captured when this row was
                    // bound.
                    if (position == 0) {
                        EXToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.cant_delete_self));
                    } else {
                        // The bind position is also used as the index into addedClass, which
                        // relies on rows and ids having been appended in the same order.
                        myAdapter.remove(item);
                        //删除的老师id同时从addedClass队列里面也删除
                        addedClass.remove(position);
                    }

                }
            });

            // Single choice within one teacher: tapping a checked class unchecks it, and tapping
            // an unchecked one checks it and unchecks the rest, so picking B after A leaves only B
            // checked.
            holder.listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                    List<PBClazz> datas = myClassAdapter.getDatas();

                    PBClazz clazz = myClassAdapter.getDatas().get(pos);
                    if (clazz.isChecked()) {
                        clazz.setChecked(false);
                    } else {
                        clazz.setChecked(true);
                        for (PBClazz temp : datas) {
                            if (clazz != temp) {
                                temp.setChecked(false);
                            }
                        }
                    }
                    // Redraws the nested list so the radio buttons reflect the new flags.
                    myClassAdapter.notifyDataSetChanged();
                }
            });

            return convertView;
        }

        private class Holder {
            ImageView image;
            WrapContentListView listview;

            TextView teacher_class;
            ImageView cancel;
        }

    }

    /**
     * Shows each class as a radio button plus its name; the button only mirrors the isChecked
     * flag, which changes through the parent's item click listener.
     */
    private class MyClassAdapter extends EXBaseAdapter<PBClazz> {

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            Holder holder;
            if (view == null) {
                holder = new Holder();
                view = View.inflate(getActivity(), R.layout.open_uniclass_child_item, null);
                holder.rb = (RadioButton) view.findViewById(R.id.rb);
                holder.tvClass = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.tv_class);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            PBClazz item = getItem(i);
            // The grade name is joined directly to the class name with no separator.
            holder.tvClass.setText(item.getGrade().getName() + item.getName());
            List<PBClazz> datas = getDatas();

            holder.rb.setChecked(item.isChecked());

            return view;
        }

        private class Holder {
            RadioButton rb;
            TextView tvClass;

        }
    }
}
