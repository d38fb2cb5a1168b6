/*
 * Shows the teachers of a union as a list marked online or offline, and lets the user pass the
 * speaking role to an online teacher over the class websocket connection. onCreateContentView
 * builds the views, then onActivityPrepared creates the adapter and registers the fragment as a
 * listener, so messages can only be shown after both have run. onMessage sends "teacherJoinList"
 * payloads to setUserOnLine, which rebuilds the rows, and "changeSpeaker" payloads to
 * setUniomTeacher, which updates teacherId. getView reads that shared teacherId to choose each
 * row's label, and both click paths send "changeSpeaker" requests.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import java.util.ArrayList;
import java.util.List;

public class TeacherUniomFragment extends BaseFragment implements View.OnClickListener,OnWSListener {

    private ListView mListView;
    private MyAdapter myAdapter;
    private TextView shouText;
    private TextView uniomTeacher;
    /**
     * speakerName is only read once, for the first header text. teacherId is the current speaker's
     * id: the constructor sets it, and later changeSpeaker messages replace it.
     */
    private String speakerName;
    private long speakerId;
    private long teacherId;

    /**
     * These values are stored in ItemData.isOnLine and compared in getView and in the row click
     * handler.
     */
    public static int ONLINE=1;//在线老师
    public static int NOT_ONLINE=2;//不在线老师
    public TeacherUniomFragment(String name, long id) {
        speakerName=name;
        speakerId=teacherId=id;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(com.valdavio.littleant.teacher.R.layout.uniom_teacher_layout, container, false);
        shouText=(TextView)rootView.findViewById(com.valdavio.littleant.teacher.R.id.shouText);
        uniomTeacher=(TextView)rootView.findViewById(com.valdavio.littleant.teacher.R.id.uniomTeacher);
        mListView=(ListView)rootView.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
        shouText.setOnClickListener(this);
        return rootView;
    }
    /**
     * Needs onCreateContentView and onActivityPrepared to have run first, since it uses
     * uniomTeacher and myAdapter.
     */
    public void setUniomTeacher(String name,long id){
        // A click never changes teacherId locally; it changes only here, when a changeSpeaker
        // message arrives. The refresh below makes getView redo every row's label against the new
        // id.
        teacherId=id;
        Log.d("xgw2","teacher");
        uniomTeacher.setText("正在讲课的是"+name+"老师");
        myAdapter.notifyDataSetChanged();
    }
    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        myAdapter=new MyAdapter();
        mListView.setAdapter(myAdapter);
        uniomTeacher.setText("正在讲课的是"+speakerName+"老师");
        // Registered after the adapter exists because onMessage writes to myAdapter. The matching
        // removal is in onDestroy.
        ClazzConnection.getInstance(getActivity()).addWSListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the connection from calling back into this fragment after it is destroyed.
        ClazzConnection.getInstance(App.getContext()).removeWSListener(this);
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }
    /**
     * Replaces the whole list each time it is called. A user counts as online when their colUid
     * appears among onLineUsers. Example: allusers ids 1, 2, 3 with onLineUsers id 2 gives rows 1
     * offline, 2 online, 3 offline.
     */
    public void setUserOnLine(List<Users> allusers,List<Users> onLineUsers){
        myAdapter.clear();
        // Holds the colUid of each online user. Duplicate ids do no harm because the list is only
        // checked with contains.
        ArrayList<Long> ids=new ArrayList<>();
        if(onLineUsers==null||onLineUsers.size()==0){
            //当没有在线老师的时候，不需要去设置是否在线的状态
        }else{
            for(int i=0;i<onLineUsers.size();i++){
                ids.add(onLineUsers.get(i).getColUid());
            }
        }
        if(allusers!=null&&allusers.size()!=0){
            for(int i=0;i<allusers.size();i++){
                if(ids.size()==0){
                    //如果没有在线老师,则全部设置为不在线老师
                    myAdapter.add(new ItemData(allusers.get(i),NOT_ONLINE));
                }else{
                    if(ids.contains(allusers.get(i).getColUid())){
                        // Online rows use the two-argument add overload; offline rows use the
                        // single-argument one.
                        myAdapter.add(new ItemData(allusers.get(i),ONLINE),true);
                    }else{
                        myAdapter.add(new ItemData(allusers.get(i),NOT_ONLINE));
                    }
                }

            }
            myAdapter.notifyDataSetChanged();
        }
    }
   /**
    * Caches one row's child views in the row's tag, so recycled rows skip the findViewById
    * lookups.
    */
   static class Holder{
        ImageView image;
        TextView teacherName;
        TextView qieText;
    }
    class MyAdapter extends EXBaseAdapter<ItemData>{
        @SuppressLint("WrongConstant")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder h;
            // A null convertView means no recycled row is available, so a new row is inflated and
            // its Holder is attached.
            if(convertView==null){
                h=new Holder();
                convertView= LayoutInflater.from(parent.getContext()).inflate(R.layout.uniom_list_item_layout,parent,false);
                h.image=(ImageView)convertView.findViewById(com.valdavio.littleant.teacher.R.id.userAvatar);
                h.teacherName=(TextView)convertView.findViewById(com.valdavio.littleant.teacher.R.id.userName);
                h.qieText=(TextView)convertView.findViewById(R.id.qieText);
                convertView.setTag(h);
            }else{
                h=(Holder)convertView.getTag();
            }
            final ItemData info=getItem(position);
            App.getContext().getBitmapUtils().display(h.image,info.getUsers().getAvatar());
            h.teacherName.setText(info.getUsers().getName());
            // Three label states. Example with teacherId 5: an online row with colUid 5 shows the
            // in-class label, an online row with colUid 7 shows a red switch label, and an offline
            // row shows a grey switch label. When teacherId is 0, every online row gets the grey
            // switch label.
            if(info.getIsOnLine()==ONLINE){
                if(teacherId==0){
                    //标签切换不可用
                    h.qieText.setText(ResUtils.getString(R.string.switch_uniom));
                    h.qieText.setTextColor(Color.rgb(102, 102, 102));
                    h.qieText.setBackgroundResource(R.drawable.uniom_qie_huise);
                }else{
                    if(teacherId!=info.getUsers().getColUid()){
                        h.qieText.setTextColor(Color.rgb(245, 106, 85));
                        h.qieText.setBackgroundResource(R.drawable.uniom_qie_red);
                        h.qieText.setText(ResUtils.getString(R.string.switch_uniom));
                    }else{
                        h.qieText.setTextColor(Color.rgb(245, 106, 85));
                        h.qieText.setText(ResUtils.getString(R.string.In_class));
                        h.qieText.setBackgroundResource(R.drawable.uniom_qie_class);
                    }
                }
            }else{
                h.qieText.setText(ResUtils.getString(R.string.switch_uniom));
                h.qieText.setTextColor(Color.rgb(153, 153, 153));
                h.qieText.setBackgroundResource(R.drawable.uniom_qie_huise);
            }
            // A new listener is set on every bind, so a recycled row always acts on the user it
            // currently shows.
            h.qieText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(info.getIsOnLine()==ONLINE){
                        // Sends the selected user's id and name as the new speaker. Clicking the
                        // current speaker, or an offline user, only shows a toast.
                        if(teacherId != info.getUsers().getColUid()){
                            JsonProtocol jsonProtocol=new JsonProtocol("changeSpeaker");
                            jsonProtocol.put("speakerId",info.getUsers().getColUid());
                            jsonProtocol.put("speakerName",info.getUsers().getName());
                            ClazzConnection.getInstance(getActivity()).send(jsonProtocol);
                        }else{
                            ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.other_in_class));
                        }
                    }else{
                        ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.other_not_online));
                    }
                }
            });
            return convertView;
        }
    }
    @Override
    public void onClick(View v) {
        // Asks for the speaking role to go back to the logged-in user. Unlike a row click, this
        // request carries only speakerId.
        if(v==shouText){
            //去收回讲课权限
            JsonProtocol jsonProtocol=new JsonProtocol("changeSpeaker");
            jsonProtocol.put("speakerId",App.getInstance(getActivity()).getLoginUsers().getColUid());
            ClazzConnection.getInstance(getActivity()).send(jsonProtocol);
        }
    }
    /**
     * Pairs one user with an ONLINE or NOT_ONLINE status, which is the element type the adapter
     * holds.
     */
    public class ItemData{
        private Users users;
        private int isOnLine;

        public ItemData(Users users,int isOnLine) {
            this.users=users;
            this.isOnLine=isOnLine;
        }

        public Users getUsers() {
            return users;
        }

        public void setUsers(Users users) {
            this.users = users;
        }

        public int getIsOnLine() {
            return isOnLine;
        }

        public void setIsOnLine(int isOnLine) {
            this.isOnLine = isOnLine;
        }
    }
    /**
     * The connection's warning, error, close and connect callbacks are ignored here; only
     * onMessage updates this screen.
     */
    @Override
    public void onWarn(String s) {

    }

    @Override
    public void onError(String s) {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onConnect(boolean b) {

    }

    @Override
    public void onMessage(JsonProtocol jsonProtocol) {
        // Commands other than these two are ignored.
        String command = jsonProtocol.getCommand();
        if("teacherJoinList".equals(command)){
            List<Users> allusers =jsonProtocol.getArray("unionedTeachers", Users.class);
            List<Users> onLineTeachers=jsonProtocol.getArray("onlineTeachers",Users.class);
            setUserOnLine(allusers,onLineTeachers);
        }else if ("changeSpeaker".equals(command)) {
            // The payload's speaker object supplies both the header name and the id used for the
            // row labels.
            Users speaker = jsonProtocol.getObject("speaker", Users.class);
            setUniomTeacher(speaker.getName(), speaker.getColUid());
        }
    }
}
