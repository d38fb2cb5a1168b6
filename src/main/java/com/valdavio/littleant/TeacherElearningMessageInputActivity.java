/*
 * Hosts a chat-input screen that collects one piece of input (text, a GIF emoticon, a recorded
 * audio reference or picked photos) and hands it back to the caller with setResult and a result
 * code per input type, then finishes. The activity only optionally tints the status bar and
 * installs the nested fragment in the content area. The fragment reuses the ChatFragment input UI
 * but hides the empty view, header, action bar and expression button. It also drops its websocket
 * listener, so it acts as a transparent overlay rather than a conversation. Lifting a finger on
 * the list closes the screen with no result set. A configuration change also closes it and sends
 * two broadcasts.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentOps;
import android.view.MotionEvent;
import android.view.View;

import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.MessageToType;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.StatusBarCompat;
import com.valdavio.littleant.ws.client.MsgConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.keyboard.bean.EmoticonBean;
import com.photoselector.model.PhotoModel;

import java.util.ArrayList;
import java.util.List;

public class TeacherElearningMessageInputActivity extends BaseActivity {
    /**
     * These go into the resultCode argument of setResult in place of RESULT_OK, so the caller
     * tells the input type from the code and reads the matching extra: "photos", "audio", "text"
     * or "bean".
     */
    public static final int RESULT_PHOTOS=10;
    public static final int RESULT_AUDIO=11;
    public static final int RESULT_TEXT=20;
    public static final int RESULT_EMOJI=30;

    private boolean isElearning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false when the launching intent lacks the extra, and then the status bar
        // keeps its default look.
        isElearning=getIntent().getBooleanExtra("isElearning",false);

        if (isElearning) {
            StatusBarCompat.compat(this,
                    Color.parseColor("#333333"), 0);
        }
        // commitAllowingStateLoss lets the transaction run even after state has been saved,
        // accepting that it may be lost on restore.
        FragmentOps.replace(getSupportFragmentManager().beginTransaction(),android.R.id.content,new MessageInputFragment()).commitAllowingStateLoss();


    }
    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public void finish() {
        super.finish();
        // Zero enter and exit animations make the overlay vanish without a transition.
        overridePendingTransition(0, 0);
    }

    @SuppressLint("ValidFragment")
    public static class MessageInputFragment extends ChatFragment{

        @Override
        protected MessageToType onCreateMessageToType() {
            // No recipient type is supplied, because input is returned to the caller instead of
            // being sent as a message here.
            return null;
        }

        /**
         * Left empty so no message history is ever loaded into the list.
         */
        @Override
        protected void requestData(ObjectRequest<Message, QXResponse<List<Message>>> request, Pagination pager) {

        }

        @Override
        protected void onActivityPrepared(Bundle savedInstanceState) {
            super.onActivityPrepared(savedInstanceState);
            dismissEmptyView();
            // The record control is hidden only for a user whose type is "TEAC" while a video
            // class is active.
            if (App.getInstance(getActivity()).isInVideoClass() && App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")){
                mToolbar.setRecordHide();
            }
            if (headView != null){
                mList.removeHeaderView(headView);
            }

            // Returning true consumes every touch, so the list never scrolls. ACTION_UP finishes
            // without setResult, so the caller sees RESULT_CANCELED.
            mList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        getActivity().finish();
                    }
                    return true;
                }
            });

            // Unregisters the inherited websocket listener so incoming messages are not handled by
            // this input overlay.
            MsgConnection.getInstance(getActivity()).removeWSListener(this);
        }

        @Override
        protected boolean hasActionBar() {
            return false;
        }

        @Override
        protected boolean isShowExpressionButton() {
            return false;
        }

        @Override
        public void OnTextChanged(String s) {

        }
        
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The request code is not checked, so any OK result is treated as a photo pick and
            // must carry a "photos" extra.
            if (resultCode == Activity.RESULT_OK){
                ArrayList<PhotoModel> photos= (ArrayList<PhotoModel>) data.getSerializableExtra("photos");
                Intent intent=new Intent();
                intent.putExtra("photos",photos);
                getActivity().setResult(RESULT_PHOTOS,intent);
                getActivity().finish();
            }
        }

        @Override
        public void onSendGifClick(EmoticonBean bean) {
            Intent intent=new Intent();
            intent.putExtra("bean",bean);
            getActivity().setResult(RESULT_EMOJI,intent);
            getActivity().finish();
        }


        @Override
        public void OnKeyBoardStateChange(int state, int keyBoadHeight) {
            // Only delegates to the base behaviour.
            super.OnKeyBoardStateChange(state, keyBoadHeight);
        }

        @Override
        public void OnSendBtnClick(String msg) {
            Intent intent=new Intent();
            intent.putExtra("text",msg);
            getActivity().setResult(RESULT_TEXT,intent);
            getActivity().finish();
        }

        @Override
        protected void onFinishedRecord(String audiourl) {
            Intent intent=new Intent();
            intent.putExtra("audio",audiourl);
            getActivity().setResult(RESULT_AUDIO,intent);
            getActivity().finish();
        }

        @Override
        public String getTitle(Context context) {
            return "";
        }

        @Override
        protected boolean isTransparent() {
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the application-wide start-plan flag whenever this screen is destroyed.
        App.getInstance(App.getContext()).setStartPlanActivity(false);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Closes the screen on any configuration change, then announces it through a
        // "showTabWidget" protocol broadcast and a plain "layoutChanged" intent.
        TeacherElearningMessageInputActivity.this.finish();
        JsonProtocol jsonProtocol=new JsonProtocol("showTabWidget");
        sendBroadcast(jsonProtocol);
        Intent layoutChangedIntent=new Intent("layoutChanged");
        sendBroadcast(layoutChangedIntent);
    }
}
