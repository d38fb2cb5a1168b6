/*
 * Teacher-side QiFenFragment for praising or criticising students. It hides the prompt and
 * flower-sending layouts, embeds a QiFenUserAssessFragment for choosing students, and routes
 * commend and criticise clicks to the inherited click handler. send turns the text into one chat
 * message per selected student and pushes each over the websocket while also storing it through
 * BusinessService. isSelectedUser reports false with a toast when no student is chosen.
 */
package com.valdavio.littleant;

import android.os.Bundle;
import android.view.View;

import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.service.BusinessService;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.client.MsgConnection;
import com.valdavio.littleant.ws.protocol.message.MessageProtocol;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TeacherKaoPingFragment extends QiFenFragment {



    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        layout_prompt.setVisibility(View.GONE);
        layout_sendFlower.setVisibility(View.GONE);
        qiFenUserAssessFragment=new QiFenUserAssessFragment();
        this.getFragmentManager().beginTransaction().replace(com.valdavio.littleant.teacher.R.id.fragment_layout, qiFenUserAssessFragment).commitAllowingStateLoss();

        // Passing this compiles only because the base fragment is a click listener, which handles
        // both buttons.
        layout_commend.setOnClickListener(this);
        layout_criticize.setOnClickListener(this);
    }


    @Override
    protected void send(String textStr,int assessType) {
        List<Users> users = qiFenUserAssessFragment.getSelectedUsers();
        // Each student gets its own message with a fresh UUID and time, addressed by toType 1 and
        // the student's uid. With three selected, the toast appears only at i == 2, after the
        // third send. An empty list sends nothing and shows no toast.
        for (int i=0;i<users.size();i++){
            Users user=users.get(i);
            Message m = new Message();
            m.setCommand("message");
            m.setContent(textStr);
            m.setCreateTime(new Date(System.currentTimeMillis()));
            m.setFromUser(App.getInstance(getActivity()).getLoginUsers());
            m.setState(0);
            m.setToType(1);
            m.setToId(user.getColUid());
            m.setToUser(user);
            m.setUuid(UUID.randomUUID().toString());
            sendMessage(m);
            if (i==users.size()-1){
                // 1 means praise and 2 means criticism; any other type sends silently.
                if (assessType==1){
                    ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.praise_success));
                }else if (assessType==2){
                    ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.critical_success));
                }
            }
        }
    }

    protected void sendMessage(Message message) {
        // The protocol is pushed over the websocket first, then the same message is saved locally.
        MessageProtocol protocol=new MessageProtocol("message");
        protocol.put("message", message);
        MsgConnection.getInstance(getActivity()).send(protocol);
        BusinessService.getInstance(getActivity()).updateMessage(message);
    }

    @Override
    protected boolean isSelectedUser() {
        if (qiFenUserAssessFragment.getSelectedUsers().size()==0){
        ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.no_students_how_to_comment));
            return false;

        }
        return true;
    }
    private QiFenUserAssessFragment qiFenUserAssessFragment;
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed through the same fragment manager that added it in onActivityPrepared.
        if (qiFenUserAssessFragment !=null){
            this.getFragmentManager().beginTransaction().remove(qiFenUserAssessFragment).commitAllowingStateLoss();
        }
    }

    @Override
    protected void clearData() {
            // Needs onActivityPrepared to have run, since the child is created there.
            qiFenUserAssessFragment.clearData();
    }
}
