/*
 * Runs a chat tab that posts images, audio clips, text and emoji to a target made of type 3 and
 * the id passed to the constructor, wrapped around the parent chat view with a floating publish
 * button. The button either starts an input activity, whose result code in onActivityResult picks
 * which message is built, or, when isShowGongPingSendDialog is overridden to return true, opens a
 * bottom popup with its own text box and photo picker. Each send path builds a Message, wraps it
 * in a protocol and hands it to the parent's send method. The isClick flag gates publishing, and
 * the soft input mode of the host window is switched as the popup opens and closes.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.modle.ExpressionItem;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.MessageAttachMent;
import com.valdavio.littleant.modle.MessageToType;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.utils.ActivityUtils;
import com.valdavio.littleant.utils.CompetitionUtils;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.SoftKeyBoardListener;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.BackEditText;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.valdavio.littleant.ws.protocol.message.AudioMessageProtocol;
import com.valdavio.littleant.ws.protocol.message.ImageMessageProtocol;
import com.valdavio.littleant.ws.protocol.message.MessageProtocol;
import com.keyboard.bean.EmoticonBean;
import com.keyboard.utils.Utils;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Lint's ValidFragment check is suppressed because of the constructor that takes the id.
 */
@SuppressLint("ValidFragment")
public class TeacherElearningGongpingFragment extends ChatFragment implements View.OnClickListener {

    /**
     * Publish button inflated with the wrapper layout; it is hidden while the input activity is
     * open and shown again from onActivityResult.
     */
    private View mPublish;
    /**
     * Target id for every outgoing message. It is held only in this field, so an instance made by
     * the no-argument constructor keeps 0.
     */
    private long mVid;

    private Pagination mPager = new Pagination();

    public TeacherElearningGongpingFragment() {
    }

    public TeacherElearningGongpingFragment(long vid) {
        this.mVid = vid;
    }

    @Override
    public String getTitle(Context context) {
        return "公屏";
    }

    @Override
    protected MessageToType onCreateMessageToType() {
        // Builds a new object on each call. The send helpers call this several times per message
        // and read one field from each result.
        MessageToType messageToType = new MessageToType();
        messageToType.setType(3);
        messageToType.setToId(mVid);
        return messageToType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only in dialog mode, and only while the host activity is still alive, is the resize mode
        // put back, undoing the pan and nothing modes set for the popup.
        if (getActivity() != null && !ActivityUtils.getInstance().isDead(getActivity()) && isShowGongPingSendDialog()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // The wrapper layout holds the publish button. The parent's chat view is then added into
        // it as a later child.
        ViewGroup group = (ViewGroup) inflater.inflate(com.valdavio.littleant.teacher.R.layout.gongping_layout, container, false);
        mPublish = group.findViewById(com.valdavio.littleant.teacher.R.id.publish);
        View view = super.onCreateContentView(inflater, container);
        View tool_bar = view.findViewById(com.valdavio.littleant.teacher.R.id.tool_bar);
        // The parent's own tool bar is hidden, so the publish button is the only way to send from
        // this tab.
        tool_bar.setVisibility(View.GONE);
        group.addView(view);
        // The parent's view was added after the button and would draw over it; bringing the button
        // to the front keeps it visible above the list.
        mPublish.bringToFront();
        mPublish.setOnClickListener(this);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPublish.getLayoutParams();
        // Class mode 1 lifts the button higher. For example, mode 1 gives the dp_100 bottom
        // margin, and any other mode gives dp_20.
        int mode = App.getInstance(getActivity()).getClassMode();
        if (mode == 1) {
            layoutParams.bottomMargin = getResources().getDimensionPixelSize(it.liuting.imagetrans.R.dimen.dp_100);
        } else {
            layoutParams.bottomMargin = getResources().getDimensionPixelSize(it.liuting.imagetrans.R.dimen.dp_20);
        }
        // Resize mode is the default here; onActivityPrepared switches to pan when the popup is
        // used.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPublish.setLayoutParams(layoutParams);
        return group;
    }

    /**
     * True lets the publish button work. False makes a tap show the muted toast instead.
     */
    private boolean isClick = true;

    /**
     * The flag is stored inverted: passing true blocks publishing, and passing false allows it.
     */
    public void setIsClickPublish(boolean isClickPublish) {
        isClick = !isClickPublish;
    }

    /**
     * Left empty, so no message history is requested for this tab; the loading header is hidden in
     * onActivityPrepared.
     */
    @Override
    protected void requestData(ObjectRequest<Message, QXResponse<List<Message>>> request, Pagination pager) {

    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    @Override
    public void onClick(View v) {
        // While publishing is blocked, any tap only shows the toast and nothing else happens.
        if (!isClick) {
            ToastUtils.getInstance(getActivity()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.The_teacher_has_opened_the_gag));
        } else {
            if (v == mPublish) {
                // In dialog mode the button stays unclickable until the popup's dismiss listener
                // turns it back on, which stops a second tap from stacking another popup.
                mPublish.setClickable(false);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls to the last row; Math.max keeps the index at 0 when the list is
                        // empty, where count minus one would be -1.
                        mList.setSelection(Math.max(0, mList.getCount() - 1));
                    }
                });
                // Dialog mode opens the popup. Otherwise the input activity is started and its
                // result comes back through onActivityResult.
                if (isShowGongPingSendDialog()) {
                    showDownLoadPopupWindow();
                } else {
                    App.getInstance(App.getContext()).setStartPlanActivity(true);
                    Intent intent = new Intent(getActivity(), TeacherElearningMessageInputActivity.class);
                    if (isElearning()) {
                        intent.putExtra("isElearning", true);
                    }
                    // Request code 0; the input activity reports what was entered through the
                    // result codes handled in onActivityResult.
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(0, 0);
                    // The button and the tab widget stay hidden until onActivityResult posts them
                    // visible again and broadcasts showTabWidget.
                    mPublish.setVisibility(View.GONE);
                    mPublish.setClickable(true);
                    JsonProtocol protocol = new JsonProtocol("hideTabWidget");
                    sendBroadcast(protocol);
                }
            }
        }
    }


    /**
     * Reads the photo list extra. A null or empty list sends nothing; otherwise one image message
     * is built per photo.
     */
    private void onResultPhotos(Intent data) {
        final ArrayList<PhotoModel> photos = (ArrayList<PhotoModel>) data.getSerializableExtra("photos");
        if (photos != null && photos.size() > 0) {
            // The whole batch runs 30 ms later on the posted runnable, not inside the result
            // callback.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (PhotoModel photoModel : photos) {
                        Message message = new Message();
                        message.setCommand("message");
                        if (CompetitionUtils.getInstance().isCompetitionMode()) {
                            message.setCompetition(CompetitionUtils.getInstance().getCompetition());
                        }
                        message.setContent("");
                        message.setCreateTime(new Date(System.currentTimeMillis()));
                        message.setFromUser(App.getInstance(getActivity()).getLoginUsers());
                        message.setState(0);
                        // Type and id come from onCreateMessageToType, which gives type 3 and mVid
                        // here.
                        message.setToType(onCreateMessageToType().getType());
                        message.setToId(onCreateMessageToType().getToId());
                        // With the type 3 built in this class, neither the type 1 user branch nor
                        // the type 4 group branch is taken.
                        if (onCreateMessageToType() != null) {
                            if (onCreateMessageToType().getType() == 1) {
                                message.setToUser(onCreateMessageToType().getToUser());
                            } else if (onCreateMessageToType().getType() == 4) {
                                message.setToChatGroup(onCreateMessageToType().getChatGroup());
                            }
                        }
                        message.setUuid(UUID.randomUUID().toString());

                        MessageAttachMent messageAttachMent = new MessageAttachMent();
                        messageAttachMent.setAddress(photoModel.getOriginalPath());
                        messageAttachMent.setCreateTime(new Date(System.currentTimeMillis()));
                        // Attachment type 1 is used for images, both here and in onReceive; the
                        // audio path uses 2.
                        messageAttachMent.setType(1);
                        messageAttachMent.setUser(App.getInstance(getActivity()).getLoginUsers());
                        message.setAttachment(messageAttachMent);

                        ImageMessageProtocol protocol = new ImageMessageProtocol("message");
                        protocol.put("message", message);
                        sendImageMessageProtocol(protocol);
                        // Image messages are added to the local adapter right after sending, so
                        // they appear in the list at once.
                        mAdapter.add(message);
                    }

                }
            }, 30);
        }
    }

    /**
     * Sends a single audio message from the audio extra, which holds the attachment address; a
     * null extra sends nothing.
     */
    private void onResultAudio(Intent data) {
        String audio = data.getStringExtra("audio");
        if (audio != null) {
            Message message = new Message();
            message.setCommand("message");
            if (CompetitionUtils.getInstance().isCompetitionMode()) {
                message.setCompetition(CompetitionUtils.getInstance().getCompetition());
            }
            message.setContent("");
            message.setCreateTime(new Date(System.currentTimeMillis()));
            message.setFromUser(App.getInstance(getActivity()).getLoginUsers());
            message.setState(0);
            message.setToType(onCreateMessageToType().getType());
            message.setToId(onCreateMessageToType().getToId());
            if (onCreateMessageToType() != null) {
                if (onCreateMessageToType().getType() == 1) {
                    message.setToUser(onCreateMessageToType().getToUser());
                } else if (onCreateMessageToType().getType() == 4) {
                    message.setToChatGroup(onCreateMessageToType().getChatGroup());
                }
            }
            message.setUuid(UUID.randomUUID().toString());

            MessageAttachMent messageAttachMent = new MessageAttachMent();
            messageAttachMent.setAddress(audio);
            messageAttachMent.setCreateTime(new Date(System.currentTimeMillis()));
            // Attachment type 2 marks the audio attachment.
            messageAttachMent.setType(2);
            messageAttachMent.setUser(App.getInstance(getActivity()).getLoginUsers());
            message.setAttachment(messageAttachMent);

            AudioMessageProtocol protocol = new AudioMessageProtocol("message");
            protocol.put("message", message);
            sendAudioMessageProtocol(protocol);
            // Like images, the audio message is added to the adapter straight after it is sent.
            mAdapter.add(message);
        }
    }

    /**
     * Builds a text message from the text extra and sends it. Unlike the image and audio paths, it
     * is not added to the adapter here.
     */
    private void onResultText(Intent data) {
        String text = data.getStringExtra("text");
        Message message = new Message();
        message.setCommand("message");
        if (CompetitionUtils.getInstance().isCompetitionMode()) {
            message.setCompetition(CompetitionUtils.getInstance().getCompetition());
        }
        message.setContent(text);
        message.setCreateTime(new Timestamp(System.currentTimeMillis()));
        message.setFromUser(App.getInstance(getActivity()).getLoginUsers());
        message.setState(0);
        message.setToId(onCreateMessageToType().getToId());
        message.setToType(onCreateMessageToType().getType());
        message.setUuid(UUID.randomUUID().toString());

        if (onCreateMessageToType() != null) {
            if (onCreateMessageToType().getType() == 1) {
                message.setToUser(onCreateMessageToType().getToUser());
            } else if (onCreateMessageToType().getType() == 4) {
                message.setToChatGroup(onCreateMessageToType().getChatGroup());
            }
        }

        MessageProtocol pro = new MessageProtocol("message");
        pro.put("message", message);
        sendMessageProtocol(pro);
    }

    /**
     * Sends the chosen emoticon as a message carrying an ExpressionItem built from the bean's icon
     * URI and item id; a null bean sends nothing.
     */
    private void onResultEmoji(Intent data) {
        EmoticonBean bean = (EmoticonBean) data.getSerializableExtra("bean");
        if (bean != null) {
            Message message = new Message();
            message.setCommand("message");
            // The content is a fixed string, and no competition is attached on this path, unlike
            // the other builders.
            message.setContent("表情");
            message.setCreateTime(new Timestamp(System.currentTimeMillis()));
            message.setFromUser(App.getInstance(getActivity()).getLoginUsers());
            message.setState(0);
            ExpressionItem expressionItem = new ExpressionItem();
            expressionItem.setAddress(bean.getIconUri());
            expressionItem.setId(bean.getExpressionItemId());
            message.setExpressionItem(expressionItem);

            message.setToId(onCreateMessageToType().getToId());
            message.setToType(onCreateMessageToType().getType());
            message.setUuid(UUID.randomUUID().toString());

            if (onCreateMessageToType() != null) {
                if (onCreateMessageToType().getType() == 1) {
                    message.setToUser(onCreateMessageToType().getToUser());
                } else if (onCreateMessageToType().getType() == 4) {
                    message.setToChatGroup(onCreateMessageToType().getChatGroup());
                }
            }

            MessageProtocol pro = new MessageProtocol("message");
            pro.put("message", message);
            sendMessageProtocol(pro);
        }
    }

    @Override
    public void OnKeyBoardStateChange(int state, int height) {

    }

    /**
     * The parent handles each protocol first. Only competitionMessage commands also add their
     * message to this list here.
     */
    @Override
    public void onMessage(JsonProtocol protocol) {
        super.onMessage(protocol);
        Log.d("xgw2", "__" + protocol.getCommand());
        if (protocol.getCommand().equals("competitionMessage")) {
            Message message = protocol.getObject("message", Message.class);
            // A message that cannot be read from the protocol is skipped.
            if (message != null) {
                mAdapter.add(message);
            }
        }
    }

    /**
     * Dialog mode needs pan mode and the keyboard listener, which dismisses the popup when the
     * keyboard closes.
     */
    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        hideLoadingHeaderView();
        if (isShowGongPingSendDialog()) {

            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            initSoftKeyboardListener();
        }
    }

    /**
     * Returns false, so this class uses the input activity path. The popup, the pan mode and the
     * dialog branch in onActivityResult only apply when this is overridden.
     */
    protected boolean isShowGongPingSendDialog() {
        return false;
    }

    /**
     * Every branch ends by showing the publish button and broadcasting showTabWidget, undoing the
     * hide done in onClick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In dialog mode only the photo picker started from the popup returns here, so RESULT_OK
        // is read as a photo result.
        if (isShowGongPingSendDialog() && resultCode == Activity.RESULT_OK) {
            onResultPhotos(data);
            post(new Runnable() {
                @Override
                public void run() {
                    mPublish.setVisibility(View.VISIBLE);
                    JsonProtocol protocol=new JsonProtocol("showTabWidget");
                    sendBroadcast(protocol);
                }
            });
        } else {
            // Result codes map to send paths: 10 photos, 11 audio, 20 text, 30 emoji. Any other
            // code sends nothing and only restores the button after 100 ms.
            if (resultCode == 10) {
                onResultPhotos(data);
                post(new Runnable() {
                    @Override
                    public void run() {
                        mPublish.setVisibility(View.VISIBLE);
                        JsonProtocol protocol=new JsonProtocol("showTabWidget");
                        sendBroadcast(protocol);
                    }
                });
            } else if (resultCode == 11) {
                onResultAudio(data);
                post(new Runnable() {
                    @Override
                    public void run() {
                        mPublish.setVisibility(View.VISIBLE);
                        JsonProtocol protocol=new JsonProtocol("showTabWidget");
                        sendBroadcast(protocol);
                    }
                });
            } else if (resultCode == 20) {
                onResultText(data);
                // Text and emoji restore the button after 100 ms, while photos and audio restore
                // it on the next posted run.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPublish.setVisibility(View.VISIBLE);
                        JsonProtocol protocol=new JsonProtocol("showTabWidget");
                        sendBroadcast(protocol);
                    }
                }, 100);
            } else if (resultCode == 30) {
                onResultEmoji(data);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPublish.setVisibility(View.VISIBLE);
                        JsonProtocol protocol=new JsonProtocol("showTabWidget");
                        sendBroadcast(protocol);
                    }
                }, 100);
            } else {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPublish.setVisibility(View.VISIBLE);
                        JsonProtocol protocol=new JsonProtocol("showTabWidget");
                        sendBroadcast(protocol);
                    }
                }, 100);
            }
        }
    }

    @Override
    protected void configChangeLayout() {

    }

    /**
     * Handles a broadcast carrying a file path: it shows the toast and sends that file as an image
     * message, which is also added to the adapter.
     */
    @Override
    public void onReceive(final JsonProtocol data) {
        if (data.getCommand().equals("command_notes_to_gongping")) {//发送到公屏
            ToastUtils.getInstance(getActivity()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.Has_been_sent_to_the_public_screen));
            String filePath = data.getObject("filePath", String.class);
            Message message = new Message();
            message.setCommand("message");
            if (CompetitionUtils.getInstance().isCompetitionMode()) {
                message.setCompetition(CompetitionUtils.getInstance().getCompetition());
            }
            message.setContent("");
            message.setCreateTime(new Date(System.currentTimeMillis()));
            message.setFromUser(App.getInstance(getActivity()).getLoginUsers());
            message.setState(0);
            message.setToType(onCreateMessageToType().getType());
            message.setToId(onCreateMessageToType().getToId());
            if (onCreateMessageToType() != null) {
                if (onCreateMessageToType().getType() == 1) {
                    message.setToUser(onCreateMessageToType().getToUser());
                } else if (onCreateMessageToType().getType() == 4) {
                    message.setToChatGroup(onCreateMessageToType().getChatGroup());
                }
            }
            message.setUuid(UUID.randomUUID().toString());

            MessageAttachMent messageAttachMent = new MessageAttachMent();
            messageAttachMent.setAddress(filePath);
            messageAttachMent.setCreateTime(new Date(System.currentTimeMillis()));
            messageAttachMent.setType(1);
            messageAttachMent.setUser(App.getInstance(getActivity()).getLoginUsers());
            message.setAttachment(messageAttachMent);

            ImageMessageProtocol protocol = new ImageMessageProtocol("message");
            protocol.put("message", message);
            sendImageMessageProtocol(protocol);
            mAdapter.add(message);
        }
    }

    /**
     * Returns false here. When true, onClick adds an isElearning extra to the input activity
     * intent.
     */
    public boolean isElearning() {
        return false;
    }


    // 底部弹框
    // 软键盘监听
    private void initSoftKeyboardListener() {
        // Only keyboard hides are acted on: closing the keyboard also closes the popup if it is
        // showing.
        SoftKeyBoardListener.setListener(getActivity(),
                new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
                    @Override
                    public void keyBoardShow(int height) {
                    }

                    @Override
                    public void keyBoardHide(int height) {
                        if (downLoadWindow != null && downLoadWindow.isShowing()) {
                            downLoadWindow.dismiss();
                        }
                    }
                });
    }

    /**
     * Text box in the current popup; it is replaced each time the popup is built.
     */
    private BackEditText dialog_edit;
    /**
     * Any earlier popup is dismissed and dropped first, so only one is ever held in
     * downLoadWindow.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void showDownLoadPopupWindow() {
        if (downLoadWindow != null) {
            downLoadWindow.dismiss();
            downLoadWindow = null;
        }
        // Nothing mode is posted so the window does not resize or pan under the popup.
        post(new Runnable() {
            @Override
            public void run() {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            }
        });
        View view;
        view = LayoutInflater.from(getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.edit_dialog_gongping_layout, null);
        dialog_edit = (BackEditText) view.findViewById(com.valdavio.littleant.teacher.R.id.edit_message);

        dialog_edit.requestFocus();
        // Back pressed inside the text box closes the popup, and its dismiss listener then
        // restores the window.
        dialog_edit.setOnBackListener(new BackEditText.OnBackListener() {
            @Override
            public void onBack() {
                downLoadWindow.dismiss();
            }
        });
        //弹出软键盘
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The keyboard is opened 50 ms after focus is requested.
                Utils.openSoftKeyboard(dialog_edit);
            }
        }, 50);

        //选择图片
        FrameLayout selectImage = (FrameLayout) view.findViewById(com.valdavio.littleant.teacher.R.id.selectImage);
        //选择图片事件监听
        selectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is closed before the picker opens; the picked photos come back through
                // the dialog branch of onActivityResult.
                dismissPopupWindow();
                Intent intent = new Intent(getActivity(), PhotoSelectorActivity.class);

                // Caps the selection at 6 photos.
                intent.putExtra("key_max", 6);
                // In LianMai state the camera is turned off for every user. The isStudent extra is
                // false only when the user type is TEAC.
                boolean isLianMaiState = App.getInstance(getActivity()).isLianMaiState();
                if (isLianMaiState) {
                    if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                        intent.putExtra("key_is_can_camera", false);
                        intent.putExtra("isStudent", false);

                    } else {
                        intent.putExtra("key_is_can_camera", false);
                        intent.putExtra("isStudent", true);
                    }
                }
                startActivityForResult(intent, 0);
            }
        });

        // 确认
        view.findViewById(com.valdavio.littleant.teacher.R.id.edit_sure).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Input is trimmed, so a box of spaces counts as empty and only shows the
                        // toast.
                        String fenshu = dialog_edit.getText().toString().trim();
                        if (!fenshu.equals("")) {
                            dismissPopupWindow();
                            // Calls the String overload, not the Intent one.
                            onResultText(fenshu);
                        } else {
                            ToastUtils.getInstance(getActivity()).show("请输入您想说的话!");
                        }
                    }
                });
        // Full width, and as tall as its content.
        downLoadWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        downLoadWindow.setFocusable(true);
        downLoadWindow.setTouchable(true);
        // Needed input mode keeps the popup usable with the keyboard open, and its own resize mode
        // fits it above the keyboard.
        downLoadWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        downLoadWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The literal is zero, which gives a fully transparent colour. A background is set so the
        // popup has one behind its content.
        ColorDrawable dw = new ColorDrawable(00000000);
        downLoadWindow.setBackgroundDrawable(dw);
        // 0.6 is passed while the popup is open, and the dismiss listener passes 1 to restore it.
        setWindowAlpha(0.6f);
        downLoadWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
                // The keyboard close and button re-enable run only while the host activity is
                // alive.
                if (getActivity() != null && !((BaseActivity) getActivity()).isDead()) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.closeSoftKeyboard(getActivity());
                        }
                    });
                    // Re-enables the button disabled in onClick, so the next tap can open a new
                    // popup.
                    mPublish.setClickable(true);
                }
            }
        });
        // Opening the popup stamps the time that isFastClick measures from.
        lastClickTime = System.currentTimeMillis();
        downLoadWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches above the popup, with negative y, are swallowed during the first 300 ms
                // after it opens. For example, opened at 1000 and touched at 1200 gives 200 < 300,
                // so the touch is consumed; at 1400 it gives 400, so the touch is passed on to
                // normal handling.
                if (!(event.getY() >= 0) && isFastClick()) {
                    return true;
                }
                return false;
            }
        });
        downLoadWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }


    /**
     * Static, so it is shared across all instances of this fragment; only the popup code writes
     * it.
     */
    private static long lastClickTime;
    private static final int MIN_DELAY_TIME = 300;  // 两次点击间隔不能少于300ms

    /**
     * True when less than MIN_DELAY_TIME ms have passed since lastClickTime. For example, a 299 ms
     * gap gives true, and 300 gives false.
     */
    public static boolean isFastClick() {
        boolean flag = true;
        long currentClickTime = System.currentTimeMillis();
        if ((currentClickTime - lastClickTime) >= MIN_DELAY_TIME) {
            flag = false;
        }
        return flag;
    }


    /**
     * Builds the same text message as the Intent overload, from the popup text box. It is not
     * added to the adapter either.
     */
    private void onResultText(String text) {
        Message message = new Message();
        message.setCommand("message");
        if (CompetitionUtils.getInstance().isCompetitionMode()) {
            message.setCompetition(CompetitionUtils.getInstance().getCompetition());
        }
        message.setContent(text);
        message.setCreateTime(new Timestamp(System.currentTimeMillis()));
        message.setFromUser(App.getInstance(getActivity()).getLoginUsers());
        message.setState(0);
        message.setToId(onCreateMessageToType().getToId());
        message.setToType(onCreateMessageToType().getType());
        message.setUuid(UUID.randomUUID().toString());

        if (onCreateMessageToType() != null) {
            if (onCreateMessageToType().getType() == 1) {
                message.setToUser(onCreateMessageToType().getToUser());
            } else if (onCreateMessageToType().getType() == 4) {
                message.setToChatGroup(onCreateMessageToType().getChatGroup());
            }
        }

        MessageProtocol pro = new MessageProtocol("message");
        pro.put("message", message);
        sendMessageProtocol(pro);
    }

    /**
     * Current popup, or null before the first one is shown; dismissing does not clear it.
     */
    private PopupWindow downLoadWindow;
    /**
     * Safe to call with no popup open. Its dismiss listener runs the restore steps.
     */
    public void dismissPopupWindow() {
        if (downLoadWindow != null) {
            downLoadWindow.dismiss();
        }
    }
}
