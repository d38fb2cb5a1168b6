/*
 * Lets a teacher send an assessment message about the students selected in a child grid fragment
 * to the class connection. onActivityPrepared puts a DetailUserAssessGridFragment into the
 * fragment_layout container and wires the four action layouts to onClick. Most actions open a
 * bottom popup of preset phrases built by getAssessList. Picking a phrase calls send, which wraps
 * the grid's checked users and the phrase in a JsonProtocol, and the grid's selection is then
 * cleared through clearData. The isClear flag, shared by the popup's dismiss listener and the
 * free-assessment fragment, decides when that clearing happens.
 */
package com.valdavio.littleant;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.QXFlowLayout;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QiFenFragment extends BaseFragment implements View.OnClickListener {
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Only the layout and its four action views are looked up here; click listeners are
        // attached later in onActivityPrepared.
        rootView = (ViewGroup) inflater.inflate(R.layout.qifei__layout, container, false);
        layout_sendFlower = (LinearLayout) rootView.findViewById(R.id.send_flower);
        layout_commend = (LinearLayout) rootView.findViewById(R.id.commend);
        layout_criticize = (LinearLayout) rootView.findViewById(R.id.criticize);
        layout_prompt = (LinearLayout) rootView.findViewById(R.id.prompt);
        return rootView;
    }

    /**
     * Assessment type codes passed through showPopWindow, getAssessList and send; each code picks
     * a title, a phrase list and a message name.
     */
    protected final static int SONG_HUA = 0;  //送花
    protected final static int BIAO_YANG = 1;
    protected final static int PI_PING = 2;
    protected final static int TI_SHI = 3;
    private ViewGroup rootView;
    protected DetailUserAssessGridFragment detailUserAssessFragment;
    protected LinearLayout layout_commend;
    protected LinearLayout layout_criticize;
    protected LinearLayout layout_prompt;
    protected LinearLayout layout_sendFlower;
    /**
     * Most recent popup, replaced on each showPopWindow call and closed through dismissPopwindow.
     */
    private PopupWindow window;
    /**
     * When true, dismissing the popup clears the grid selection; the free-assessment path sets it
     * false so the selection survives until that fragment finishes.
     */
    private boolean isClear = true;
    private boolean isUniClass;

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // The grid fragment owns the checked-user list that send and isSelectedUser read, so it
        // must exist before any click can arrive.
        detailUserAssessFragment = new DetailUserAssessGridFragment();
        getFragmentManager().beginTransaction().replace(R.id.fragment_layout, detailUserAssessFragment).commit();
        layout_commend.setOnClickListener(this);
        layout_criticize.setOnClickListener(this);
        layout_prompt.setOnClickListener(this);
        layout_sendFlower.setOnClickListener(this);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nothing is removed when the activity reports itself dead; otherwise the child grid
        // fragment is removed and the reference dropped.
        if (((BaseActivity) getActivity()).isDead()) {
        } else {
            if (detailUserAssessFragment != null && !detailUserAssessFragment.isDetached()) {
                FragmentManager manager = getFragmentManager();
                if (manager != null) {
                    checkOnsaved(manager);
                    manager.beginTransaction().remove(detailUserAssessFragment).commit();
                    detailUserAssessFragment=null;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The prompt action and the popup close button are handled before the selection check, so
        // they work with no student checked; the other three actions need at least one.
        if (v.getId() == R.id.prompt) {
            showPopWindow(TI_SHI, R.drawable.icon_prompt);
        } else if (v.getId() == R.id.close) {
            dismissPopwindow();
        } else if (isSelectedUser()) {
            if (v.getId() == R.id.commend) {

                // While in class, commend and send-flower send at once with empty content instead
                // of showing the phrase popup; criticize always shows it.
                if (App.getInstance(getActivity()).isInclass()) {
                    send("", BIAO_YANG);
                    clearData();
                } else
                    showPopWindow(BIAO_YANG, R.drawable.icon_commend);
            } else if (v.getId() == R.id.criticize) {
                showPopWindow(PI_PING, R.drawable.icon_criticize);
            } else if (v.getId() == R.id.send_flower) {
                if (App.getInstance(getActivity()).isInclass()) {
                    send("", SONG_HUA);
                    clearData();
                } else
                    showPopWindow(SONG_HUA, R.drawable.icon_send_flower);
            }
        }
    }

    /**
     * Shows a toast and returns false when the grid has no checked users.
     */
    protected boolean isSelectedUser() {
        boolean find = true;
        int size = detailUserAssessFragment.getCheckLists().size();
        if (size == 0) {
            ToastUtils.getInstance(getActivity()).show("没有学生?怎么点评呢－ －...");
            find = false;
        }
        return find;
    }

    private void dismissPopwindow() {
        if (window != null) {
            if (window.isShowing())
                window.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dismissPopwindow();
    }

    private void showPopWindow(final int assessType, int imageResource) {

        // Inflated with a null parent, so its size comes from the PopupWindow dimensions set
        // below.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.assess_layout, null);
        TextView assess_title = (TextView) view.findViewById(R.id.assess_title);
        QXFlowLayout assess_grid = (QXFlowLayout) view.findViewById(R.id.grid_layout);
        ImageView assess_titleImage = (ImageView) view.findViewById(R.id.assess_titleImage);
        QXFlowLayout.FlowAdapter<String> assessGridAdapter = new QXFlowLayout.FlowAdapter<String>() {
            @Override
            public View getView(String s) {
                View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.assess_grid_item,
                        null);
                TextView textView = (TextView) convertView.findViewById(R.id.assess_grid_item_text);
                ImageView imageAssess = (ImageView) convertView.findViewById(R.id.imageAssess);
                LinearLayout assess_grid_item_layout = (LinearLayout) convertView.findViewById(R.id.assess_grid_item_layout);
                // The free-assessment entry gets its own background, a visible icon and white text
                // so it stands out from the preset phrases.
                if (s.equals("自由点评")) {
                    assess_grid_item_layout.setBackgroundResource(R.drawable.yellow_assess_grid_item);
                    imageAssess.setVisibility(View.VISIBLE);
                    textView.setTextColor(Color.WHITE);
                }
                textView.setText(s);
                return convertView;
            }

            @Override
            public void onItemClick(String s, View v) {
                if (s.equals("自由点评")) {
                    // Alpha is restored and isClear turned off before dismissing, so the dismiss
                    // listener keeps the selection that the free-assessment fragment will send to.
                    setWindowAlpha(1);
                    isClear = false;
                    dismissPopwindow();
                    startFragment(
                            new FreeAssessFragment() {
                                @Override
                                protected void finishForResult(Bundle bundle) {
                                    super.finishForResult(bundle);
                                    String content = bundle.getString("content");
                                    QiFenFragment.this.send(content, assessType);
                                    QiFenFragment.this.clearData();
                                }

                                @Override
                                public void onDestroy() {
                                    super.onDestroy();
                                    QiFenFragment.this.isClear = true;
                                    QiFenFragment.this.clearData();
                                }
                            }

                    );
                } else {
                    // A preset phrase is sent as is; the dismiss that follows clears the selection
                    // through the listener, since isClear is true on this path.
                    QiFenFragment.this.send(s, assessType);
                    QiFenFragment.this.dismissPopwindow();
                }
            }
        };
        assess_grid.setAdapter(assessGridAdapter);
        view.findViewById(R.id.close).setOnClickListener(this);
        if (assessType == BIAO_YANG)
            assess_title.setText("表扬");
        else if (assessType == SONG_HUA)
            assess_title.setText("送花");
        else if (assessType == PI_PING)
            assess_title.setText("批评");
        else if (assessType == TI_SHI)
            assess_title.setText("提示");
        assess_titleImage.setImageResource(imageResource);
        List<String> assessList = getAssessList(assessType);
        assessGridAdapter.add(assessList);
        // Popup height is a fraction of this fragment's view height: 10/16 on tablets and on
        // phones in portrait, 10/9 on phones in landscape. A 1600 px view in portrait gives 1000
        // px; a 900 px view in landscape also gives 1000 px, taller than the view itself.
        if (!App.isTablet(getActivity())) {
            if (!isScreenChange()) {
                window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, getView().getHeight() * 10 / 16);
            } else {
                window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, getView().getHeight() * 10 / 9);
            }

        } else {
            window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT
                    , getView().getHeight() * 10 / 16);
        }
        // Focusable so the popup receives touches and key events while it is shown.
        window.setFocusable(true);

        // Color 0 gives a fully transparent background, so only the inflated layout is visible.
        ColorDrawable dw = new ColorDrawable(0);
        window.setBackgroundDrawable(dw);
        window.setAnimationStyle(R.style.pop_anim_style);
        window.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        // The activity window is dimmed to half opacity while the popup shows; the dismiss
        // listener restores full opacity.
        setWindowAlpha(0.5F);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Skipped while the free-assessment fragment is open, so its later send still
                // finds the checked users.
                if (isClear)
                    clearData();
                setWindowAlpha(1F);
            }
        });
    }

    protected void clearData() {
        detailUserAssessFragment.clearData();
    }

    @Override
    public boolean isScreenChange() {
        // Only landscape returns true; portrait and any other orientation value return false.
        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息  
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        }
        return false;
    }


    protected void send(String content, int assessType) {
        // Every message carries the same checked-user list and content; only the message name
        // depends on the type, and a type outside the four codes sends nothing.
        List<Users> selectedUser = detailUserAssessFragment.getCheckLists();
        if (assessType == BIAO_YANG) {
            JsonProtocol jsonProtocol = new JsonProtocol("biaoxianBiaoyang");
            jsonProtocol.put("users", selectedUser);
            jsonProtocol.put("content", content);
            ClazzConnection.getInstance(getActivity()).send(jsonProtocol);
        } else if (assessType == SONG_HUA) {
            JsonProtocol jsonProtocol = new JsonProtocol("biaoxianSonghua");
            jsonProtocol.put("users", selectedUser);
            jsonProtocol.put("content", content);
            ClazzConnection.getInstance(getActivity()).send(jsonProtocol);
        } else if (assessType == PI_PING) {
            JsonProtocol jsonProtocol = new JsonProtocol("biaoxianPiping");
            jsonProtocol.put("users", selectedUser);
            jsonProtocol.put("content", content);
            ClazzConnection.getInstance(getActivity()).send(jsonProtocol);
        } else if (assessType == TI_SHI) {
            JsonProtocol jsonProtocol = new JsonProtocol("biaoxianTishi");
            jsonProtocol.put("users", selectedUser);
            jsonProtocol.put("content", content);
            ClazzConnection.getInstance(getActivity()).send(jsonProtocol);
        }

    }

    /**
     * Each known type gets its fixed phrases followed by the free-assessment entry, which always
     * comes last and is the entry showPopWindow's adapter treats specially; an unknown type yields
     * an empty list.
     */
    private List<String> getAssessList(int assessType) {
        ArrayList<String> strings = new ArrayList<String>();
        String[] arrays;
        if (assessType == SONG_HUA) {
        	/*送花*/
            arrays = new String[]{"积极举手发言", "字迹工整", "坐姿端正", "有创造性", "思维严谨"
                    , "表达流畅", "课堂笔记详细", "按时上下课"};
            strings.addAll(Arrays.asList(arrays));
            strings.add("自由点评");
        } else if (assessType == BIAO_YANG) {
        	/*表扬*/
            arrays = new String[]{"你的课外知识还不错哦~", "你的作业写的棒棒哒!", "你是一个尊敬老师的好孩子。", "你热情善良有爱心~", "互帮互助"
                    , "积极参加课外活动", "衣着干净又整齐", "你是一个环保小卫士~!"};
            strings.addAll(Arrays.asList(arrays));
            strings.add("自由点评");
        } else if (assessType == PI_PING) {
        	/*批评*/
            arrays = new String[]{"交头接耳", "上课开小差，做小动作", "迟到早退", "随意践踏草坪", "教学区大声喧哗", "破坏公共设施",
                    "课上睡觉", "态度不端正", "目无尊长"};

            strings.addAll(Arrays.asList(arrays));
            strings.add("自由点评");
        } else if (assessType == TI_SHI) {
        	/*提示*/
            arrays = new String[]{"集中注意力!!", "不要交头接耳!!", "不要上课打瞌睡!!", "认真完成课堂习题!!", "积极回答问题!!",
                    "看老师，看老师!!", "遵守课堂纪律!!", "大家赶紧做笔记了!!", "开动你的小脑筋，发挥你的想象力!!"};
            strings.addAll(Arrays.asList(arrays));
            strings.add("自由点评");
        }
        return strings;
    }

}
