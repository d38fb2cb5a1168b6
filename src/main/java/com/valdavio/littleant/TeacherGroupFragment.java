/*
 * Shows a teacher's class groups as tiles and lets the teacher create, rename, delete and score
 * them over the class WebSocket connection. When the fragment is ready, two web requests run: one
 * stores the class's student count, and the other builds the first set of group tiles. After that,
 * each change is sent as a "classGroup" JsonProtocol, and the tiles are rebuilt or patched only in
 * onMessage, when the server sends that action back. Each tile carries its ClassGroup as a view
 * tag, and onMessage, the adapter and the grouping dialog read those tags to find groups by id and
 * to check their createType. The isClick flag, set through setClickEnable, decides whether the
 * dialogs, the kick button and the grouping buttons send anything or only show the fu_teacher
 * toast.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.ClassGroup;
import com.valdavio.littleant.modle.Student;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ActivityUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.TextWatcherUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.CircleImageView;
import com.valdavio.littleant.widget.GroupLinearLayout;
import com.valdavio.littleant.widget.WrapContentGridView;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.keyboard.utils.Utils;

import java.util.List;

public class TeacherGroupFragment extends BaseFragment implements View.OnClickListener , OnWSListener {
    /**
     * suijiLayout opens the grouping dialog with isShouDong false and shoudongLayout with it true;
     * groupGridLayout is the container whose children are all GroupLinearLayout tiles tagged with
     * a ClassGroup, which onMessage relies on when it casts them.
     */
    private LinearLayout suijiLayout , shoudongLayout , groupGridLayout ;
    //接收学生数量
    private int classStudentNum;
    /**
     * Only used as the lookup key for the student-count request.
     */
    private String classCode;
    /**
     * Passed to getClassGroup and sent as "cid" in grouping and kick messages.
     */
    private String mVid;
    //是否允许进行分组操作
    private boolean isClick = true ;
    /**
     * Made visible when the content view is created.
     */
    private LinearLayout teacher_select ;

    /**
     * Leaves classCode and mVid null; the two-argument constructor is the one that supplies the
     * values later requests and messages need.
     */
    public TeacherGroupFragment() {
    }

    /**
     * Both values must be set before onActivityPrepared runs, because the requests there read
     * them.
     */
    public TeacherGroupFragment(String classCode, String mVid) {
        this.classCode = classCode;
        this.mVid = mVid;
    }

    @SuppressLint("WrongConstant")
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false because the caller adds the returned view itself.
        View view = inflater.inflate(R.layout.group_class_tab , container , false) ;
        suijiLayout = (LinearLayout) view.findViewById(R.id.suiji_layout) ;
        teacher_select = (LinearLayout) view.findViewById(R.id.teacher_select);
        shoudongLayout = (LinearLayout) view.findViewById(R.id.shoudong_layout) ;
        groupGridLayout = (LinearLayout) view.findViewById(R.id.group_grid_layout) ;

        // Both layouts share this fragment's onClick, which tells them apart by reference.
        suijiLayout.setOnClickListener(this);
        shoudongLayout.setOnClickListener(this);

        // VISIBLE is the static View constant, reached here through the instance.
        teacher_select.setVisibility(view.VISIBLE);
        return view ;
    }


    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // Runs asynchronously, so a grouping dialog opened before the reply arrives shows no
        // student count.
        WebService.getInsance(getActivity()).getStudentsByClazzCode(new ObjectRequest<Student, QXResponse<List<Student>>>(){
            @Override
            public void onResponse(QXResponse<List<Student>> response) {
                super.onResponse(response);
                // A null or empty list keeps the previous classStudentNum instead of resetting it
                // to 0.
                if (response.getResult() == null||response.getResult().size() == 0) return;
                classStudentNum = response.getResult().size();
            }
        },classCode);
        //为WS注册回调方法
        ClazzConnection.getInstance(getActivity()).addWSListener(this);

        // Requests the existing groups for the logged-in user's uid and mVid; the loading
        // indicator shown in onRequestStart is dismissed in both the success and the error
        // callback.
        WebService.getInsance(getActivity()).getClassGroup(new ObjectRequest<ClassGroup, QXResponse<List<ClassGroup>>>(){
            @Override
            public void onRequestStart() {
                super.onRequestStart();
                showLoading();
            }

            @Override
            @SuppressLint("WrongConstant")
            public void onResponse(QXResponse<List<ClassGroup>> response) {
                super.onResponse(response);
                // Dismissed before the result is checked, so the indicator also closes when the
                // list is null or empty.
                dismissLoading();
                final List<ClassGroup> result = response.getResult() ;
                if (result != null&&result.size()!= 0) {
                    //循环取Group的数据并加载
                    for (int i = 0; i < result.size(); i++) {
                        // Each group gets its own tile and its own adapter, so adapters never
                        // share member lists.
                        final ClassGroup classGroup = result.get(i) ;
                        GroupLinearLayout groupLinearLayout = new GroupLinearLayout(getActivity()) ;
                        WrapContentGridView wrapContentGridView  = groupLinearLayout.getmGridView() ;
                        //设置小组名称
                        groupLinearLayout.getGroupName().setText(classGroup.getName());
                        //绑定小组的适配器
                        TeacherGroupAdapter mGroupAdapter = new TeacherGroupAdapter() ;
                        // Stored as a string because the kick message sends it unchanged as
                        // "classGroupId".
                        mGroupAdapter.setClassGroupId(""+classGroup.getId());

                        //添加加分的点击事件
                        TextView add_point = groupLinearLayout.getAddPoint() ;
                        add_point.setVisibility(View.VISIBLE);
                        // This listener checks isClick itself; the dialog's confirm button checks
                        // it again before sending.
                        add_point.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!isClick){
                                    ToastUtils.getInstance(getActivity()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.fu_teacher));
                                }else {
                                    addPointDialog(classGroup.getId());
                                }
                            }
                        });
                        // The adapter is attached before items are added, so the grid shows
                        // whatever ends up in it.
                        wrapContentGridView.setAdapter(mGroupAdapter);
                        // The createType of the first group decides the tile style for every group
                        // in the list: with "hand", each tile gets the placeholder member, a
                        // rename button and a delete button.
                        if (result.get(0).getCreateType().equals("hand")){
                            // A Users whose ColUtype is "0" is drawn by getView as the grouping
                            // icon and label instead of a student.
                            Users users = new Users() ;
                            users.setColUtype("0");
                            mGroupAdapter.add(users,true);

                            TextView changeGroup_name = groupLinearLayout.getChangeName() ;
                            changeGroup_name.setVisibility(View.VISIBLE);
                            changeGroup_name.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showChangeNameDialog(classGroup.getId());
                                }
                            });

                            ImageView delete_classGroup = groupLinearLayout.getDelete_classGroup() ;
                            delete_classGroup.setVisibility(View.VISIBLE);
                            // This listener sends removeGroup without checking isClick.
                            delete_classGroup.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The loading dialog stays up until a "classGroup" message
                                    // comes back, because onMessage dismisses it; the tile is
                                    // removed only by the "removeGroup" branch there.
                                    showLoadingDialog();
                                    JsonProtocol jsonProtocol = new JsonProtocol("classGroup") ;
                                    jsonProtocol.put("classGroupId",""+classGroup.getId());
                                    jsonProtocol.put("action","removeGroup");
                                    jsonProtocol.put("uid",""+App.getInstance(getActivity()).getLoginUsers().getColUid());
                                    ClazzConnection.getInstance(getActivity()).send(jsonProtocol);
                                }
                            });
                        }
                        // The tag is needed later: onMessage matches tiles by its id, and getView
                        // and the grouping dialog read its createType.
                        groupLinearLayout.setTag(result.get(i));
                        // Students are added after the optional placeholder.
                        mGroupAdapter.addAll(result.get(i).getStudents());
                        groupGridLayout.addView(groupLinearLayout) ;
                    }
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissLoading();
                // Shows the raw VolleyError text to the user.
                ToastUtils.getInstance(getActivity()).show(error.toString());
            }
        },""+App.getInstance(getActivity()).getLoginUsers().getColUid(),mVid) ;
    }

    @Override
    protected boolean hasActionBar() {
        // The fragment has no action bar of its own.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed whenever the fragment is still attached to an activity,
        // including one that is finishing.
        if (getActivity() != null) {
            // Pairs with the addWSListener call in onActivityPrepared, so messages stop reaching
            // this fragment once it is destroyed.
            ClazzConnection.getInstance(getActivity()).removeWSListener(TeacherGroupFragment.this);
        }
    }

    /**
     * Connection events are ignored; tiles change only through onMessage.
     */
    @Override
    public void onConnect(boolean isReconnect) {

    }

    //接受ws通信过来的数据
    @Override
    public void onMessage(JsonProtocol protocol) {
        // Any "classGroup" reply dismisses the loading dialog, which closes the indicator opened
        // by whichever request was sent; an action that matches no branch still dismisses it.
        if (protocol.getCommand().equals("classGroup")){
            dismissLoadingDialog();
            // The action string selects the branch; each branch mirrors one outgoing request
            // (random, hand, kick, removeGroup, update, addPoint), and "join" also updates the
            // tiles.
            String action = (String) protocol.get("action");
            // Random grouping always replaces every tile; these tiles get only the add-point
            // button, with no placeholder, rename or delete.
            if (action.equals("random")){
                groupGridLayout.removeAllViews();
                List<ClassGroup> classGroups = protocol.getArray("classGroups", ClassGroup.class) ;
                if (classGroups != null&&classGroups.size() != 0){
                    //循环取GroupLinearLayout的数据并加载
                    for (int i = 0; i < classGroups.size(); i++) {
                        final ClassGroup classGroup = classGroups.get(i) ;
                        GroupLinearLayout groupLinearLayout = new GroupLinearLayout(getActivity()) ;
                        //绑定小组的适配器
                        TeacherGroupAdapter mGroupAdapter = new TeacherGroupAdapter() ;
                        mGroupAdapter.setClassGroupId(""+classGroup.getId());
                        groupLinearLayout.getGroupName().setText(classGroup.getName());
                        // Adapter and tag are set before members are added so the tile is complete
                        // before it enters the container.
                        groupLinearLayout.getmGridView().setAdapter(mGroupAdapter);
                        groupLinearLayout.setTag(classGroup);

                        TextView add_point = groupLinearLayout.getAddPoint() ;
                        add_point.setVisibility(View.VISIBLE);
                        add_point.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // No isClick check here; the dialog's confirm button performs it.
                                addPointDialog(classGroup.getId());
                            }
                        });
                        //添加小组成员
                        mGroupAdapter.addAll(classGroups.get(i).getStudents());
                        groupGridLayout.addView(groupLinearLayout) ;
                    }
                }
            }else if (action.equals("hand")){
                // "Y" clears all tiles first; "N" appends the new manual groups after the existing
                // ones. This matches the isClean value the grouping dialog chose when it sent the
                // request.
                String isClean = (String) protocol.get("isClean");
                if (isClean.equals("Y")){
                    groupGridLayout.removeAllViews();
                }
                List<ClassGroup> classGroups = protocol.getArray("classGroups",ClassGroup.class) ;
                // Debug log of how many manual groups arrived.
                Log.d("xgw2",":::hand:::"+classGroups.size());
                //循环取GroupLinearLayout的数据并加载
                for (int i = 0; i < classGroups.size(); i++) {
                    final ClassGroup classGroup = classGroups.get(i) ;
                    // Unlike the initial load, no students are added to these tiles; they start
                    // with only the placeholder, and members arrive later through "join".
                    GroupLinearLayout groupLinearLayout = new GroupLinearLayout(getActivity()) ;
                    groupLinearLayout.setTag(classGroup);
                    //绑定小组的适配器
                    TeacherGroupAdapter mGroupAdapter = new TeacherGroupAdapter() ;
                    //设置ID
                    mGroupAdapter.setClassGroupId(""+classGroup.getId());
                    //设置小组名称
                    groupLinearLayout.getGroupName().setText(classGroup.getName());
                    //删除按钮
                    ImageView delete_classGroup = groupLinearLayout.getDelete_classGroup() ;

                    TextView add_point = groupLinearLayout.getAddPoint() ;
                    add_point.setVisibility(View.VISIBLE);
                    add_point.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addPointDialog(classGroup.getId());
                        }
                    });
                    //显示删除按钮
                    delete_classGroup.setVisibility(View.VISIBLE);
                    // Rename and delete are offered on manual tiles, just as on the initial load
                    // when the first group is "hand".
                    TextView changeGroup_name = groupLinearLayout.getChangeName() ;
                    changeGroup_name.setVisibility(View.VISIBLE);
                    changeGroup_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showChangeNameDialog(classGroup.getId());
                        }
                    });
                    //点击删除，把整组删除
                    delete_classGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLoadingDialog();
                            // Same removeGroup message as the delete button on the initial tiles;
                            // the tile disappears when the server sends removeGroup back.
                            JsonProtocol jsonProtocol = new JsonProtocol("classGroup") ;
                            jsonProtocol.put("classGroupId",""+classGroup.getId());
                            jsonProtocol.put("action","removeGroup");
                            jsonProtocol.put("uid",""+App.getInstance(getActivity()).getLoginUsers().getColUid());
                            ClazzConnection.getInstance(getActivity()).send(jsonProtocol);
                        }
                    });
                    // The placeholder is added after the adapter is attached, so it appears as the
                    // tile's only cell.
                    groupLinearLayout.getmGridView().setAdapter(mGroupAdapter);
                    //设置+加组员
                    Users users = new Users() ;
                    users.setColUtype("0");
                    mGroupAdapter.add(users);

                    groupGridLayout.addView(groupLinearLayout) ;
                }

            }else if (action.equals("join")){
                // A joined user is appended to the adapter of each tile whose tagged group id
                // equals the message's group id; for example, a join for group 7 updates only the
                // tile tagged with id 7.
                ClassGroup mClassGroup = protocol.getObject("classGroup",ClassGroup.class);
                Users mUsers = (Users) protocol.getObject("user",Users.class);
                for (int i = 0; i < groupGridLayout.getChildCount(); i++) {
                    GroupLinearLayout mLinearLayout = (GroupLinearLayout) groupGridLayout.getChildAt(i);
                    ClassGroup mClassGroup1 = (ClassGroup) mLinearLayout.getTag();
                    if (mClassGroup1.getId() == mClassGroup.getId()){
                        ListAdapter addGridAdapter = mLinearLayout.getmGridView().getAdapter();
                        // The instanceof check skips any grid whose adapter is not a
                        // TeacherGroupAdapter.
                        if (addGridAdapter instanceof TeacherGroupAdapter){
                            ((TeacherGroupAdapter)addGridAdapter).add(mUsers);
                        }
                    }
                }
            }else if (action.equals("kick")){
                // The group id arrives as a string and is compared with the tile's id turned into
                // text; for example, id 12 matches "12".
                String classGroupId = (String) protocol.get("classGroupId");
                Users mUsers = (Users) protocol.getObject("user",Users.class);
                for (int i = 0; i < groupGridLayout.getChildCount(); i++) {
                    GroupLinearLayout groupLinearLayout = (GroupLinearLayout) groupGridLayout.getChildAt(i);
                    ClassGroup mClassGroup = (ClassGroup) groupLinearLayout.getTag();
                    if (("" + mClassGroup.getId()).equals(classGroupId)) {
                        ListAdapter addGridAdapter = groupLinearLayout.getmGridView().getAdapter();
                        if (addGridAdapter instanceof TeacherGroupAdapter) {
                            ((TeacherGroupAdapter) addGridAdapter).remove(mUsers);
                        }
                    }
                }
            }else if (action.equals("removeGroup")){
                String classGroupId = (String) protocol.get("classGroupId");
                // -1 marks "not found"; if several tiles match, the last matching index wins.
                int view = -1 ;
                for (int i = 0; i < groupGridLayout.getChildCount(); i++) {
                    GroupLinearLayout groupLinearLayout = (GroupLinearLayout) groupGridLayout.getChildAt(i);
                    ClassGroup mClassGroup = (ClassGroup) groupLinearLayout.getTag();
                    if (("" + mClassGroup.getId()).equals(classGroupId)) {
                        view = i ;
                    }
                }
                // getChildAt returns null for index -1, so no removal is attempted when no tile
                // matches or there are no tiles.
                if (groupGridLayout.getChildAt(view) != null){
                    groupGridLayout.removeViewAt(view);
                }
            }else if (action.equals("update")){
                // The id is parsed with Integer.parseInt, so a message for "5" renames only the
                // tile whose group id is 5 to classGroupName.
                String classGroupId = (String) protocol.get("classGroupId");
                String changeGroupName = (String) protocol.get("classGroupName");
                // With no tiles there is nothing to rename, so this branch does nothing.
                if (groupGridLayout.getChildCount() == 0) {

                } else {
                    for (int i = 0; i < groupGridLayout.getChildCount(); i++) {
                        GroupLinearLayout groupLinearLayout = (GroupLinearLayout) groupGridLayout.getChildAt(i);
                        ClassGroup mClassGroup = (ClassGroup) groupLinearLayout.getTag();
                        TextView group_name = groupLinearLayout.getGroupName() ;
                        if (mClassGroup.getId() == Integer.parseInt(classGroupId)) {
                            group_name.setText(changeGroupName);
                        }
                    }
                }
            }else if (action.equals("addPoint")){
                // A successful score only shows a toast; no tile changes.
                ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.plus_success));
            }
        }
    }


    /**
     * Warnings, errors and close events from the connection are ignored.
     */
    @Override
    public void onWarn(String warn) {

    }

    @Override
    public void onError(String error) {

    }

    @Override
    public void onClose() {

    }

    /**
     * Lets the host turn actions off; while false, the guarded controls show the fu_teacher toast
     * instead of sending.
     */
    public void setClickEnable(boolean b) {
        isClick = b ;
    }

    @Override
    public void onClick(View v) {
        // The isClick check runs before the view is identified, so both grouping buttons are
        // blocked together.
        if (!isClick){
            ToastUtils.getInstance(getActivity()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.fu_teacher));
        }else {
            if (v == suijiLayout) {
                showSuijiGroupDialog(false);
            } else if (v == shoudongLayout) {
                showSuijiGroupDialog(true);
            }

        }
    }

    /**
     * Builds the grouping dialog and, on confirm, sends a "random" or "hand" request with the
     * group count shown in the dialog. It shows nothing if the fragment is detached, the activity
     * is dead or the view is gone.
     */
    private void showSuijiGroupDialog(final boolean isShouDong){
        if (getActivity() != null) {
            // The cast assumes the host activity is a BaseActivity.
            if (!((BaseActivity) getActivity()).isDead()) {
                if (getView() != null) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.group_dialog_layout, null);
                    TextView group_type = (TextView) view.findViewById(R.id.group_type);
                    TextView studentNums = (TextView) view.findViewById(R.id.studentNums);
                    final TextView groupNumber = (TextView) view.findViewById(R.id.groupNumber);
                    ImageView add_group = (ImageView) view.findViewById(com.valdavio.littleant.teacher.R.id.add_group);
                    ImageView cancel_group = (ImageView) view.findViewById(R.id.cancel_group);
                    ImageView cut_goup = (ImageView) view.findViewById(R.id.cut_group);
                    cancel_group.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    TextView sureGroup = (TextView) view.findViewById(R.id.sure_group);
                    sureGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is dismissed before isClick is checked, so it closes even
                            // when sending is blocked.
                            alertDialog.dismiss();
                            if (!isClick){
                                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.fu_teacher));
                            }else {
                                showLoadingDialog();
                                JsonProtocol jsonProtocol = new JsonProtocol("classGroup");
                                // A random request always asks the server to clear the existing
                                // groups.
                                if (!isShouDong) {
                                    jsonProtocol.put("isClean", "Y");
                                    jsonProtocol.put("uid",""+App.getInstance(getActivity()).getLoginUsers().getColUid());
                                    jsonProtocol.put("cid", mVid);
                                    // The count is sent as the dialog's text, which the plus and
                                    // minus buttons keep at 1 or more.
                                    jsonProtocol.put("count", groupNumber.getText().toString());
                                    jsonProtocol.put("action", "random");
                                } else {
                                    // A manual request keeps existing groups ("N") only when the
                                    // first tile is a "hand" group; with random tiles or no tiles
                                    // it sends "Y". For example, on a screen of random groups, a
                                    // manual request replaces them, because the hand branch in
                                    // onMessage clears on "Y".
                                    if ( groupGridLayout.getChildCount() != 0){
                                        GroupLinearLayout groupLinearLayout = (GroupLinearLayout) groupGridLayout.getChildAt(0);
                                        ClassGroup mClassGroup = (ClassGroup) groupLinearLayout.getTag();
                                        if (mClassGroup.getCreateType().equals("hand")){//手动分组
                                            jsonProtocol.put("isClean", "N");
                                        }else {
                                            jsonProtocol.put("isClean", "Y");
                                        }
                                    }else {
                                        jsonProtocol.put("isClean", "Y");
                                    }
                                    jsonProtocol.put("uid",""+App.getInstance(getActivity()).getLoginUsers().getColUid());
                                    jsonProtocol.put("cid", mVid);
                                    jsonProtocol.put("count", groupNumber.getText().toString());
                                    jsonProtocol.put("action", "hand");
                                }
                                Log.d("xgw2", "send::::");
                                ClazzConnection.getInstance(getActivity()).send(jsonProtocol);
                            }
                        }
                    });
                    if (!isShouDong) {
                        group_type.setText(getResources().getString(R.string.random_grouping));
                    } else {
                        group_type.setText(getResources().getString(R.string.manual_grouping));
                    }

                    // When the count is still 0, the studentNums text keeps its layout default.
                    if (classStudentNum != 0) {
                        studentNums.setText("共有" + classStudentNum + "名学生");
                    }
                    add_group.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isClick){
                                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.fu_teacher));
                            }else {
                                // Reads the current number from the text and adds one, with no
                                // upper limit.
                                int group_num = Integer.parseInt(groupNumber.getText().toString());
                                ++group_num;
                                groupNumber.setText("" + group_num);
                            }
                        }
                    });
                    cut_goup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isClick){
                                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.fu_teacher));
                            }else {
                                int group_num = Integer.parseInt(groupNumber.getText().toString());
                                // Lower limit is 1: a shown 2 becomes 1, and a shown 1 stays 1.
                                if (group_num != 1) {
                                    --group_num;
                                    groupNumber.setText("" + group_num);
                                }
                            }
                        }
                    });
                    // The custom view is set before show so the dialog opens with it.
                    alertDialog.setView(view);
                    alertDialog.show();
                }
            }
        }
    }

    //修改小组名字
    private void showChangeNameDialog(final long groupId){
        if (getActivity() != null){
            if (!((BaseActivity)getActivity()).isDead()){
                if (getView() != null){
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    View view = LayoutInflater.from(getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.edit_dialog_layout,null) ;
                    TextView title = (TextView) view.findViewById(org.webrtc.R.id.title) ;
                    final EditText editText = (EditText) view.findViewById(com.valdavio.littleant.teacher.R.id.edit_message) ;
                    TextView edit_sure = (TextView)view.findViewById(com.valdavio.littleant.teacher.R.id.edit_sure) ;
                    TextView edit_cancel = (TextView)view.findViewById(com.valdavio.littleant.teacher.R.id.edit_cancel) ;
                    title.setText(getResources().getString(R.string.Please_enter_group_name));
                    // Plain single-line text input for the name.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    edit_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            // Cancel always closes the dialog; the toast only reports that actions
                            // are blocked.
                            if (!isClick){
                                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.fu_teacher));
                            }
                        }
                    });
                    edit_sure.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isClick){
                                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.fu_teacher));
                            }else {
                                String change_name = editText.getText().toString();
                                // Only an empty string is rejected; a name of spaces is sent as
                                // is.
                                if ("".equals(change_name)) {
                                    ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.Please_enter_group_name));
                                } else {
                                    // The dialog closes and the keyboard hides before sending, and
                                    // the loading dialog then waits for the server's reply.
                                    alertDialog.dismiss();
                                    Utils.closeSoftKeyboard(getActivity());

                                    showLoadingDialog();
                                    JsonProtocol protocol = new JsonProtocol("classGroup");
                                    protocol.put("uid", "" + App.getInstance(getActivity()).getLoginUsers().getColUid());
                                    protocol.put("classGroupName", change_name);
                                    protocol.put("classGroupId", "" + groupId);
                                    protocol.put("action", "update");
                                    ClazzConnection.getInstance(getActivity()).send(protocol);
                                }
                            }
                        }
                    });

                    alertDialog.setView(view);
                    alertDialog.show();
                }
            }
        }
}

    /**
     * One adapter per tile; it keeps the tile's group id as text so each member's delete button
     * can name the group in a kick request.
     */
    private class TeacherGroupAdapter extends EXBaseAdapter<Users>{
        private String classGroupId ;
        public String getClassGroupId(){
            return classGroupId ;
        }

        public void setClassGroupId(String classGroupId){
            // Must be set before any member's delete button is used, or the kick message carries a
            // null classGroupId.
            this.classGroupId = classGroupId;
        }

        @SuppressLint("WrongConstant")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern: the item layout is inflated only for new cells, and recycled cells
            // reuse the holder stored in their tag.
            if (convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_grid_item_layout,parent,false);
                ViewHolder viewHolder = new ViewHolder() ;
                viewHolder.avatar_name = (TextView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.avatar_name) ;
                viewHolder.avatar_image = (CircleImageView)convertView.findViewById(com.valdavio.littleant.teacher.R.id.avatar_image) ;
                viewHolder.delete_user = (ImageView)convertView.findViewById(R.id.delete_user);

                convertView.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag() ;
            // A null item leaves the recycled cell's old content in place.
            final Users mUsers = (Users) getItem(position) ;

            //加载成员数据
            if (mUsers != null){
                // The "0" placeholder shows the grouping icon and label; it gets no avatar, name
                // or delete listener.
                if (mUsers.getColUtype().equals("0")){
                    holder.avatar_image.setImageResource(R.drawable.icon_group_teacher_item);
                    holder.avatar_name.setText(getResources().getString(R.string.grouping));
                }else {
                    String userName = mUsers.getName() ;
                    // Names longer than four characters are cut to four plus "..."; for example
                    // "Alexander" becomes "Alex...", while "Anna" stays "Anna".
                    if (userName != null&&userName.length() > 4) {
                        userName = userName.substring(0, 4)+"...";
                    }
                    holder.avatar_name.setText(userName);
                    // The delete button's visibility follows the first tile's createType: hidden
                    // for "random", shown otherwise. With no tiles it is left as the layout or
                    // recycled cell had it.
                    if ( groupGridLayout.getChildCount() != 0){
                        GroupLinearLayout groupLinearLayout = (GroupLinearLayout) groupGridLayout.getChildAt(0);
                        ClassGroup mClassGroup = (ClassGroup) groupLinearLayout.getTag();
                        if (mClassGroup.getCreateType().equals("random")){//随机分组
                            holder.delete_user.setVisibility(View.GONE);
                        }else {
                            holder.delete_user.setVisibility(View.VISIBLE);
                        }
                    }
                    // Kicking sends the member with the tile's group id; the member leaves the
                    // grid only when the "kick" branch of onMessage removes it.
                    holder.delete_user.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isClick){
                                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.fu_teacher));
                            }else {
                                showLoadingDialog();
                                JsonProtocol jsonProtocol = new JsonProtocol("classGroup");
                                jsonProtocol.put("uid", "" + App.getInstance(getActivity()).getLoginUsers().getColUid());
                                jsonProtocol.put("cid", mVid);
                                jsonProtocol.put("classGroupId", getClassGroupId());
                                jsonProtocol.put("user", mUsers);
                                jsonProtocol.put("action", "kick");
                                ClazzConnection.getInstance(getActivity()).send(jsonProtocol);
                            }
                        }
                    });
                    // The avatar is loaded asynchronously into the circular image from the user's
                    // avatar value.
                    App.getInstance(getActivity()).getBitmapUtils().display(holder.avatar_image,mUsers.getAvatar());
                }
            }
            return convertView;
        }

        /**
         * Caches a cell's views so getView avoids repeated findViewById calls on recycled cells.
         */
        private class ViewHolder{
            private  TextView avatar_name ;
            private CircleImageView avatar_image ;
            private ImageView delete_user ;
        }
    }

    //加分弹框
    private void addPointDialog(final long groupId){
        if (getActivity() != null){
            if (!((BaseActivity)getActivity()).isDead()){
                if (getView() != null){
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    View view = LayoutInflater.from(getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.edit_dialog_layout,null) ;
                    TextView title = (TextView) view.findViewById(org.webrtc.R.id.title) ;
                    final EditText editText = (EditText) view.findViewById(com.valdavio.littleant.teacher.R.id.edit_message) ;
                    TextView edit_sure = (TextView)view.findViewById(com.valdavio.littleant.teacher.R.id.edit_sure) ;
                    TextView edit_cancel = (TextView)view.findViewById(com.valdavio.littleant.teacher.R.id.edit_cancel) ;
                    title.setText(getResources().getString(R.string.Please_enter_the_desired_score));
                    editText.addTextChangedListener(TextWatcherUtils.newInstance(2,editText));
                    // Number input type allows only digits, so parseInt below receives a
                    // non-negative numeric string.
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    edit_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    edit_sure.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isClick){
                                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.fu_teacher));
                            }else {
                                String addPoint = editText.getText().toString();
                                // Rejects an empty field and the literal "0" with the same prompt.
                                if ("".equals(addPoint) || "0".equals(addPoint)) {
                                    ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.Please_enter_the_desired_score));
                                } else {
                                    // More than 20 is refused and the field is cleared: "25" shows
                                    // the limit toast, while "15" is sent.
                                    if (Integer.parseInt(addPoint) > 20) {
                                        ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.Up_to_20_points_at_a_time));
                                        editText.setText("");
                                    } else {
                                        alertDialog.dismiss();
                                        Utils.closeSoftKeyboard(getActivity());

                                        showLoadingDialog();
                                        JsonProtocol protocol = new JsonProtocol("classGroup");
                                        // The score is sent as the typed string, not as the parsed
                                        // number.
                                        protocol.put("points", addPoint);
                                        protocol.put("uid", "" + App.getInstance(getActivity()).getLoginUsers().getColUid());
                                        protocol.put("classGroupId", "" + groupId);
                                        protocol.put("action", "addPoint");
                                        ClazzConnection.getInstance(getActivity()).send(protocol);
                                    }
                                }
                            }
                        }
                    });

                    // Dialogs here are created empty and get their layout just before being shown.
                    alertDialog.setView(view);
                    alertDialog.show();
                }
            }
        }
    }
}
