/*
 * Runs a classroom whiteboard screen. It wires a toolbar of clickable layouts, loads the user's
 * teaching schedule list and the class's current PPT state from WebService, and shows a drawboard
 * web page inside the white_fragment container. Files and materials can arrive from a picker
 * activity result or as clazz_open_file / clazz_open_material payloads in onReceive. Both go
 * through a startPath overload, which reports the use to the server, picks a page path, checks
 * isWhiteBoardLanded when mode is 0, and for a TEAC user sends a class_ppt message before
 * replacing the container. The screen_lock command is sent on jinyanLayout clicks and received in
 * onMessage, and both keep the jinyan label in step. The websocket and broadcast listeners
 * registered in onActivityPrepared are removed in onDestroy.
 */
package com.valdavio.littleant;

import android.support.v4.app.FragmentOps;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.valdavio.littleant.activity.SystemSubjectResouceActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.guide.GuideView;
import com.valdavio.littleant.modle.CloudFile;
import com.valdavio.littleant.modle.Material;
import com.valdavio.littleant.modle.PPTOpenInfo;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ActivityUtils;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.photoselector.model.PhotoModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for its own toolbar, a websocket listener on the shared
 * ClazzConnection, and a broadcast receiver listener, so messages reach it from both channels.
 */
@SuppressWarnings("unused")
public class ElearningClassWhiteBoardFragment extends BaseFragment implements View.OnClickListener, OnWSListener, OnBroadcastRecieverListener {

    /**
     * Toolbar entries found in onCreateContentView; onClick tells them apart by reference, not by
     * id.
     */
    protected LinearLayout kejianLayout, timuLayout, jinyanLayout;
    private LinearLayout backView, emojiLayout;
    protected FrameLayout zhiboOnClickLayout, goneLayout;
    private  OnClickBackListener listener;
    private FrameLayout white_fragment;

    /**
     * Page helper built with 20 at field initialisation; no method in this class reads it.
     */
    protected Pagination mPagination = new Pagination(20);
    private RelativeLayout emptyLayout;
    private ListView listview_resource, listView_teachplan;
    private TeachScheduleAdapter teachScheduleAdapter;
    /**
     * Starts true and gates every click in onClick; when false, each click only shows the
     * fu_teacher toast.
     */
    private boolean isClick = true;

    private ImageView goneImageView;
     private TextView jinyan;
    /**
     * Class id put into each server request and into the vid query parameter of every drawboard
     * URL built here.
     */
    private long mVid;
    /**
     * Chooses the startPath route: 0 asks the server isWhiteBoardLanded before opening the board,
     * and any other value opens it at once.
     */
    private int mode;
    /**
     * Compared with "videoClass" after a positive landing check to show an extra toast; stays null
     * with the two-argument constructor.
     */
    private String type;
    private String rtmpUrl;
    private List<JSONObject> lianMaiUsers;
    /**
     * Read once in onActivityPrepared to pick the first jinyan label; later changes go through the
     * label text, not this field.
     */
    private boolean isScreenLock;
    private LinearLayout yuntuLayout, actionBarLayout,backLayout;
    /**
     * Receives the SurfaceView moved out of zhiboOnClickLayout, and is removed from the activity
     * in onDestroy when set and still attached.
     */
    private TeacherPushVideoFragment teacherPushVideoFragment;
    private String scheduleId;
    private TeachScheduleAdapter timuTeachScheduleAdapter;
    private LinearLayout delete_layout;
    protected LinearLayout send_danmu;
    private int playType;
    GuideView guideView;
    
    /**
     * Filled by the schedule request in onActivityPrepared and passed to the course-ware popup as
     * the "schedules" extra. Entries are appended with addAll and never cleared here, so repeated
     * loads accumulate duplicates.
     */
    private List<String> scheduleData = new ArrayList<String>();


    /**
     * Leaves type, rtmpUrl and lianMaiUsers null and isScreenLock false, so the jinyan label
     * starts in the unlocked state.
     */
    public ElearningClassWhiteBoardFragment(long vid, int mode) {
        this.mVid = vid;
        this.mode=mode;
    }

    public ElearningClassWhiteBoardFragment(long vid,int mode,String type) {
        this.mVid = vid;
        this.mode=mode;
        this.type=type;
    }

    /**
     * Full form. Of the extra arguments, only isScreenLock and type are read by the code in this
     * class.
     */
    public ElearningClassWhiteBoardFragment(long vid,int mode, String type, String rtmpUrl, List<JSONObject> lianMaiUsers, boolean isScreenLock) {
        this.mVid = vid;
        this.mode=mode;
        this.type=type;
        this.rtmpUrl = rtmpUrl;
        this.lianMaiUsers = lianMaiUsers;
        this.isScreenLock=isScreenLock;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflates the whiteboard layout without attaching it; the container is handled by
        // BaseFragment.
        View view = inflater.inflate(R.layout.elearning_class_white_layout, container, false);
        send_danmu = (LinearLayout) view.findViewById(R.id.send_danmu);
        timuLayout = (LinearLayout) view.findViewById(R.id.timuLayout);
        kejianLayout = (LinearLayout) view.findViewById(R.id.kejianLayout);
        jinyanLayout = (LinearLayout) view.findViewById(R.id.jinyanLayout);
        zhiboOnClickLayout = (FrameLayout) view.findViewById(R.id.zhiboOnClickLayout);
        goneLayout = (FrameLayout) view.findViewById(R.id.goneLayout);
        actionBarLayout = (LinearLayout)view.findViewById(R.id.actionBarLayout);
        backLayout = (LinearLayout)view.findViewById(R.id.backLayout);
        emojiLayout = (LinearLayout) view.findViewById(R.id.emojiLayout);
        yuntuLayout = (LinearLayout) view.findViewById(R.id.yuntuLayout);
        goneImageView = (ImageView)view.findViewById(R.id.goneImageView);
        white_fragment=(FrameLayout) view.findViewById(R.id.white_fragment);
        jinyan=(TextView) view.findViewById(R.id.jinyan);
        // The danmu sender is always hidden on this screen, whatever type was given.
        send_danmu.setVisibility(View.GONE);
        if(type!=null){
            if(type.equals("elearning")){

            }
        }
        // Every toolbar view shares this fragment as its listener, so adding a new button needs a
        // matching branch in onClick.
        kejianLayout.setOnClickListener(this);
        emojiLayout.setOnClickListener(this);
        jinyanLayout.setOnClickListener(this);
        yuntuLayout.setOnClickListener(this);
        timuLayout.setOnClickListener(this);
        goneLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        zhiboOnClickLayout.setOnClickListener(this);
        return view;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {

        // Recolours the action bar pieces to dark grey with white title, right text and back icon;
        // each lookup goes through getActionBar(), so its views must exist by now.
        getActionBar().findViewById(R.id.actionbar_layout).setBackgroundColor(Color.parseColor("#333333"));
        getActionBar().findViewById(R.id.logo_container).setBackgroundColor(Color.parseColor("#333333"));
        TextView mTextView=((TextView)getActionBar().findViewById(R.id.title));
        mTextView.setTextColor(Color.parseColor("#ffffff"));
        TextView qTextView=((TextView)getActionBar().findViewById(R.id.right_text));
        qTextView.setTextColor(Color.parseColor("#ffffff"));
        qTextView.setBackgroundColor(Color.parseColor("#333333"));
        ImageView imageView= (ImageView)getActionBar().findViewById(R.id.logo);
        imageView.setImageResource(R.drawable.icon_back_white);
        teachScheduleAdapter = new TeachScheduleAdapter();
        addOnBroadcastRecieverListener(this);
        // Registers for websocket callbacks (onMessage, onConnect and the others); onDestroy
        // removes the same instance.
        ClazzConnection.getInstance(getActivity()).addWSListener(this);
        addOnBroadcastRecieverListener(this);
        // After 200 ms, slides actionBarLayout in with the "bf" animation and makes it visible,
        // the same pair onClick uses when re-showing the bar.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.delete_actionbar_anim_bf);
                actionBarLayout.startAnimation(animation);
                actionBarLayout.setVisibility(View.VISIBLE);
            }
        }, 200);

        // Picks the first label from string resources; onClick and onMessage later set the two
        // literal texts directly.
        if (isScreenLock) {
            jinyan.setText(getString(R.string.close_the_gag));
        } else{
            jinyan.setText(getString(R.string.gag));
        }

        // Fetches the schedule strings for the logged-in user's ident. The loading dialog opens in
        // onRequestStart and closes on both error and response, and a null result adds nothing.
        WebService.getInsance(getActivity()).getTeachScheduleByIdent(new ObjectRequest<String, QXResponse<List<String>>>() {
            @Override
            public void onRequestStart() {
                super.onRequestStart();
                showLoadingDialog();
                // Logs a timestamp at request start; paired with the stop log in onResponse to
                // time the request.
                Log.d("xgw2","start ::" + new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒").format(new Date(System.currentTimeMillis())));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(QXResponse<List<String>> response) {
                super.onResponse(response);
                dismissLoadingDialog();
                if (response.getResult() != null) {
                    scheduleData.addAll(response.getResult());
                }

                Log.d("xgw2","stop ::" + new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒").format(new Date(System.currentTimeMillis())));
            }
        }, App.getInstance(getActivity()).getIdent());

        // Starts the PPT-state request right after queueing the schedule request, without waiting
        // for its callback, so the two run side by side.
        initppt();
        Log.d("kk","vid:"+mVid);

    }

    /**
     * Asks the server which PPT is open for class mVid. A non-null result leads to a drawboard URL
     * with vid, userId, role=manager and ppt=<pptUrl>, which replaces the container, and then to a
     * jump to the current page. A null response or result leaves the container as it is, and
     * errors only reach the base ObjectRequest.
     */
    private void initppt() {
        WebService.getInsance(getActivity()).getVclassPPTOpenInfo(new ObjectRequest<PPTOpenInfo, QXResponse<PPTOpenInfo>>() {
            @Override
            public void onResponse(QXResponse<PPTOpenInfo> response) {
                super.onResponse(response);
                Log.d("kk","onResponse:"+response);
                if (response != null){
                    final PPTOpenInfo result = response.getResult();
                    Log.d("kk","result:"+result);
                    if (result != null){
                        String pptUrl = result.getPptUrl();
                        Log.d("kk","ppturl:"+pptUrl);
                        String html = App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + pptUrl;
                        Log.d("kk","html:"+html);

                        final FullWebViewFragment pptPlayerFragment=new FullWebViewFragment(html);
                        // commitAllowingStateLoss keeps the commit from throwing when the network
                        // callback lands after the activity has saved its state.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.white_fragment,pptPlayerFragment).commitAllowingStateLoss();
                        // Jump to the page that is currently open once the board has loaded
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs 3000 ms after the replace on a fixed timer, not on a
                                // page-load event; with currentPage 5 the call is
                                // "javascript:pptCheckPage(5);".
                                pptPlayerFragment.loadUrl("javascript:pptCheckPage(" + result.getCurrentPage() + ");");
                            }
                        }, 3000);
                    }

                }

            }
        }, "" + mVid);
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    /**
     * Routes each toolbar click by comparing the view reference with the stored fields; a view
     * that matches no branch does nothing.
     */
    @Override
    public void onClick(View v) {
        if (!isClick) {
            ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.fu_teacher));
            return;
        }
        if (v == kejianLayout) {
            // Sets App's start-plan flag before the popup opens, so code watching that flag sees
            // it while the popup is up.
            App.getInstance(getActivity()).setStartPlanActivity(true);
            showPopActivity();
        }   else if (v == timuLayout) {
            App.getInstance(getActivity()).setStartPlanActivity(true);
            showSubjectActivity();
        } else if (v == zhiboOnClickLayout) {
            // Hides the overlay and takes its first child as the SurfaceView. It must detach that
            // child with removeAllViews before handing it over, because an Android View can have
            // only one parent.
            zhiboOnClickLayout.setVisibility(View.GONE);
            SurfaceView surfaceView = (SurfaceView) zhiboOnClickLayout.getChildAt(0);
            zhiboOnClickLayout.removeAllViews();
            teacherPushVideoFragment.setSurfaceView(surfaceView);
            teacherPushVideoFragment.setPushViewVisible();
        }else if(v==backLayout){
            if(listener!=null){
                listener.onClickBack();
            }
        }else if (v == goneLayout) {
            // Toggles the bar by its current visibility: hiding plays the "af" animation and shows
            // the display icon, and showing plays "bf" and shows the hide icon.
            if (actionBarLayout.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.delete_actionbar_anim_af);
                actionBarLayout.startAnimation(animation);
                actionBarLayout.setVisibility(View.GONE);
                goneImageView.setImageResource(R.drawable.icon_display);
            } else {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.delete_actionbar_anim_bf);
                actionBarLayout.startAnimation(animation);
                actionBarLayout.setVisibility(View.VISIBLE);
                goneImageView.setImageResource(R.drawable.icon_hide);
            }
        } else if (v == jinyanLayout) {
            // Toggles mute by matching the label against two literal texts: the first sends
            // screen_lock true, the second sends false, and the label flips locally without
            // waiting for an echo. Text matching neither literal sends nothing.
            if (jinyan.getText().toString().equals("禁言")) {
                JsonProtocol protocol1 = new JsonProtocol("screen_lock");
                protocol1.put("screen_lock", true);
                ClazzConnection.getInstance(getActivity()).send(protocol1);
                jinyan.setText("关闭禁言");
            } else if (jinyan.getText().toString().equals("关闭禁言")) {
                JsonProtocol protocol1 = new JsonProtocol("screen_lock");
                protocol1.put("screen_lock", false);
                ClazzConnection.getInstance(getActivity()).send(protocol1);
                jinyan.setText("禁言");
            }
        } else if (v == emojiLayout) {
            // Opens the emoji statistics page for this class through an anonymous
            // FullWebViewFragment that turns its action bar back on.
            startFragment(new FullWebViewFragment(App.EMOJI_TONGJI+"?vid="+mVid){
                @Override
                protected boolean hasActionBar() {
                    return true;
                }
            });
        } else if (v == yuntuLayout) {

                // Opens the image picker; finishForResult reads "selectImagePaths" and "cloudId",
                // each defaulting to "" when absent.
                startFragment(new ClassSelectImageFragment(){
                    @Override
                    protected void finishForResult(Bundle bundle) {
                        super.finishForResult(bundle);
                        String selectImagePaths = bundle.getString("selectImagePaths", "");
                        String ids = bundle.getString("cloudId", "");

                        // An empty or missing path ends here, so nothing is broadcast, reported or
                        // reloaded.
                        if (selectImagePaths != null && !"".equals(selectImagePaths)) {
                            // Only a TEAC user broadcasts class_ppt with control 1 and the picked
                            // paths, so other clients follow the teacher's board.
                            if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                                JsonProtocol pr = new JsonProtocol("class_ppt");
                                pr.put("control", 1);
                                pr.put("html", selectImagePaths);
                                ClazzConnection.getInstance(getActivity()).send(pr);
                            }
                            ElearningClassWhiteBoardFragment.this.useCloudFileinClass(ids);
                            // The picked paths go into the ppt query parameter as they are, with
                            // no URL encoding.
                            FullWebViewFragment  pptPlayerFragment=new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + ElearningClassWhiteBoardFragment.this.mVid + "&userId=" + App.getInstance(ElearningClassWhiteBoardFragment.this.getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + selectImagePaths){

                            };
                            FragmentOps.replace(ElearningClassWhiteBoardFragment.this.getActivity().getSupportFragmentManager().beginTransaction(), R.id.white_fragment,pptPlayerFragment).commitAllowingStateLoss();
                        }
                    }
                });

        }

    }




    /**
     * Opens the subject resource activity with the pop_show enter animation and no exit animation.
     */
    private void showSubjectActivity() {
        Intent intent = new Intent(getActivity(), SystemSubjectResouceActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.pop_show, 0);
    }


    /**
     * Stores the single callback run by backLayout clicks; with none set, the back click is
     * ignored.
     */
    public void setOnClickBackListener(OnClickBackListener listener){
        this.listener=listener;
    }

    public interface  OnClickBackListener{
        void  onClickBack();
    }

    @Override
    public void onMessage(JsonProtocol data) {
        // Handles only screen_lock. A missing key counts as unlocked because has() is checked
        // before the value is read, and the label is set to the matching literal text.
        if ("screen_lock".equals(data.getCommand())) {
            boolean isScreenLock = false;
            if (data.has("screen_lock") && (boolean) data.get("screen_lock")) {
                isScreenLock = true;
            }
            if (isScreenLock) {
                jinyan.setText("关闭禁言");
            } else {
                jinyan.setText("禁言");
            }
        }
    }



    /**
     * Warnings, errors, close and connect events from ClazzConnection are accepted and ignored
     * here.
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

    @Override
    public void onConnect(boolean isReconnect) {

    }

    /**
     * Turns clazz_open_file into a CloudFile and clazz_open_material into a Material, then sends
     * each to the matching startPath overload; any other command is ignored.
     */
    @Override
    public void onReceive(JsonProtocol data) {
        if ("clazz_open_file".equals(data.getCommand())) {
            CloudFile cloudFile = data.getObject("CloudFile", CloudFile.class);
            startPath(cloudFile);

        } else if ("clazz_open_material".equals(data.getCommand())) {
            Material material = data.getObject("Material", Material.class);
            startPath(material);

        }
    }

    /**
     * Tells the server that cloud file id(s) cid were used in class mVid, with a bare
     * ObjectRequest, so its result and errors are not handled here.
     */
    private void useCloudFileinClass(String cid) {
        WebService.getInsance(getActivity()).useCloudFileInClass(new ObjectRequest<>(), "" + mVid, cid);
    }

    /**
     * Sorts picker results by resultCode: -1 (Activity.RESULT_OK) carries photos, 3 a Material and
     * 4 a CloudFile; any other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -1) {
            final ArrayList<PhotoModel> photos = (ArrayList<PhotoModel>) data.getSerializableExtra("photos");
            // A null or empty photo list returns before any fragment change.
            if (photos == null || photos.size() == 0)
                return;
            ArrayList<String> photoPaths = new ArrayList<String>();
            for (int i = 0; i < photos.size(); i++) {
                photoPaths.add(photos.get(i).getOriginalPath());
            }

            // Shows every picked photo's original path, opening on the first; with three photos
            // the fragment gets all three paths and starts at index 0.
            NotesPhotoFragment notesPhotoFragment = new NotesPhotoFragment(photoPaths, photoPaths.get(0));
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.white_fragment, notesPhotoFragment).commitAllowingStateLoss();
        } else if (resultCode == 3) {
            Material item = (Material) data.getSerializableExtra("Material");
            startPath(item);
        } else if (resultCode == 4) {
            CloudFile cloudFile = (CloudFile) data.getSerializableExtra("CloudFile");
            startPath(cloudFile);
        }
    }


    /**
     * Returns true only for landscape; portrait and any other orientation value return false.
     */
    @Override
    public boolean isScreenChange() {

        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        }
        return false;
    }

    public void setIsShowKejian(boolean isShowKejian) {


    }

    public void setIsShowSelectImage(boolean isShowSelectImage) {
        if (!isShowSelectImage) {
            Log.d("xgw2", "___false");
        }
    }

    /**
     * Uses equals, not endsWith, so "MP3" gives true but "song.mp3" gives false.
     */
    private boolean isAudioType(String type) {
        String s = type.toLowerCase();
        return s.equals("mp3");
    }

    /**
     * Defers the back-key question to a PPTPlayerFragment when one fills white_fragment; any other
     * fragment, or none, gives false.
     */
    @Override
    public boolean isOnkeyDown() {
        Fragment fragmentById = getActivity().getSupportFragmentManager().findFragmentById(R.id.white_fragment);
        if (fragmentById != null && fragmentById instanceof PPTPlayerFragment) {
            return ((PPTPlayerFragment) fragmentById).isOnkeyDown();
        }
        return false;
    }

    /**
     * Forwards the key type only to a PPTPlayerFragment in the container; otherwise the key is
     * dropped.
     */
    @Override
    public void onKeyDown(int type) {
        Fragment fragmentById = getActivity().getSupportFragmentManager().findFragmentById(R.id.white_fragment);
        if (fragmentById != null && fragmentById instanceof PPTPlayerFragment) {
            ((PPTPlayerFragment) fragmentById).onKeyDown(type);
        }
    }

    /**
     * Suffix test after lowercasing: "Notes.PDF" gives true, while "report.docx" gives false
     * because it ends in "x".
     */
    @SuppressLint("DefaultLocale")
    private boolean isOfficeType(String type) {
        String s = type.toLowerCase();
        return s.endsWith("pdf") || s.endsWith("doc");
    }

    /**
     * "Deck.PPTX" lowercases to "deck.pptx" and matches "pptx"; "a.ppt" matches "ppt".
     */
    @SuppressLint("DefaultLocale")
    private boolean isPPtType(String type) {
        String s = type.toLowerCase();
        return s.endsWith("ppt") || s.endsWith("pptx");
    }

    /**
     * Suffix test used by ResourceAdapter on a material's path to pick the video icon.
     */
    @SuppressLint("DefaultLocale")
    private boolean isVideoType(String type) {
        String s = type.toLowerCase();
        return s.endsWith("mp4") || s.endsWith("flv");
    }

    /**
     * Opens a cloud file on the board. It returns at once when the activity is gone, reports the
     * file id before checking its type, clears the container for supported names, picks a page
     * path, then either checks landing (mode 0) or opens the board directly.
     */
    private void startPath(CloudFile cloudFile) {
        if (getActivity() == null || ActivityUtils.getInstance().isDead(getActivity())) return;
        String name = cloudFile.getName();
        useCloudFileinClass("" + cloudFile.getId());
        // Uses contains, not a suffix test, so any name with "ppt", "pdf" or "doc" anywhere
        // passes. An unsupported name shows a toast and returns with the container untouched.
        if(name.contains("ppt")||name.contains("pptx")||name.contains("pdf")||name.contains("doc")||name.contains("docx")){
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.white_fragment);
            if(fragment!=null){
                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }else{
            ToastUtils.getInstance(getActivity()).show("云课堂不支持打开此文件!");
            return;
        }
        // For pdf/doc names, htmlPath wins and pdfPath is used only when htmlPath is null. For a
        // name "a.pdf" with htmlPath null and pdfPath "p", the path is "p"; with both null it
        // stays "". Other names take htmlPath, which may be null.
        String pptPath = "";
        if (name.contains("pdf")||name.contains("doc")||name.contains("docx")) {
            if (cloudFile.getHtmlPath()==null&&cloudFile.getPdfPath()!=null) {
                pptPath = cloudFile.getPdfPath();
            } else if (cloudFile.getHtmlPath()!=null) {
                pptPath = cloudFile.getHtmlPath();
            }
        }else {
            pptPath = cloudFile.getHtmlPath();
        }
        // Null and empty paths show the same toast; the container was already cleared above, so it
        // is left empty.
        if(pptPath==null){
            ToastUtils.getInstance(getActivity()).show("文件已损坏");
            return;
        }
        if("".equals(pptPath)){
            ToastUtils.getInstance(getActivity()).show("文件已损坏");
            return;
        }
        // With mode 0 the server is asked whether the whiteboard has landed. Both answers
        // broadcast the same path and open the same board; only the true answer adds the
        // videoClass toast.
        if(mode==0){
            // Final copy so the anonymous request callback can capture the chosen path.
            final String finalPptPath = pptPath;
            WebService.getInsance(getActivity()).isWhiteBoardLanded(new ObjectRequest<Boolean, QXResponse<Boolean>>(){
                @Override
                public void onRequestStart() {
                    super.onRequestStart();
                    showLoadingDialog();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    dismissLoadingDialog();
                    // Shows the Volley error message after closing the dialog; the board is not
                    // opened on error.
                    ToastUtils.getInstance(getActivity()).show(error.getMessage());
                }

                @Override
                public void onResponse(QXResponse<Boolean> response) {
                    super.onResponse(response);
                    dismissLoadingDialog();
                    if(response.getResult()){
                        if(type!=null&&!"".equals(type)){
                            if(type.equals("videoClass")){
                                ToastUtils.getInstance(getActivity()).show("PPT课件学生进入课堂同步接收!");
                            }
                        }

                        // Rewrite the old server addresses to the public host
                        String material = finalPptPath.replace("http://203.0.113.10", "https://www.classroom.example").replace("http://203.0.113.11", "https://www.classroom.example");
                        Log.d("xgw2","material:"+ finalPptPath);
                        // Only a teacher account broadcasts class_ppt, so students' boards follow
                        // the teacher's selection.
                        if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                            JsonProtocol pr = new JsonProtocol("class_ppt");
                            pr.put("control", 1);
                            pr.put("html", material);
                            ClazzConnection.getInstance(getActivity()).send(pr);
                        }

                        // Anonymous subclass that hides its own action bar and reports context
                        // menu selections as not consumed.
                        FullWebViewFragment pptPlayerFragment=new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material){
                            @Override
                            protected boolean hasActionBar() {
                                return false;
                            }

                            @Override
                            public boolean onContextItemSelected(MenuItem item) {
                                return false;
                            }
                        };
                        FragmentOps.replace(getActivity().getSupportFragmentManager().beginTransaction(), R.id.white_fragment,pptPlayerFragment).commitAllowingStateLoss();

                    }else{
                        String material = finalPptPath.replace("http://203.0.113.11", "https://www.classroom.example").replace("http://203.0.113.10", "https://www.classroom.example");
                        if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                            JsonProtocol pr = new JsonProtocol("class_ppt");
                            pr.put("control", 1);
                            pr.put("html", material);
                            ClazzConnection.getInstance(getActivity()).send(pr);
                        }
                        FullWebViewFragment  pptPlayerFragment=new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material){
                            @Override
                            protected boolean hasActionBar() {
                                return false;
                            }

                            @Override
                            public boolean onContextItemSelected(MenuItem item) {
                                return false;
                            }
                        };
                        FragmentOps.replace(getActivity().getSupportFragmentManager().beginTransaction(), R.id.white_fragment,pptPlayerFragment).commitAllowingStateLoss();
                    }
                }
            },""+mVid);

        }else{
            // Modes other than 0 skip the landing check and go straight to broadcast and board
            // load.
            String material = pptPath.replace("http://203.0.113.11", "https://www.classroom.example").replace("http://203.0.113.10", "https://www.classroom.example");
            if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                JsonProtocol pr = new JsonProtocol("class_ppt");
                pr.put("control", 1);
                pr.put("html", material);
                ClazzConnection.getInstance(getActivity()).send(pr);
            }
            FullWebViewFragment   pptPlayerFragment=new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material){
                @Override
                protected boolean hasActionBar() {
                    return false;
                }

                @Override
                public boolean onContextItemSelected(MenuItem item) {
                    return false;
                }
            };

            FragmentOps.replace(getActivity().getSupportFragmentManager().beginTransaction(), R.id.white_fragment,pptPlayerFragment).commitAllowingStateLoss();

        }
    }


    /**
     * Opens a teaching material. It reports the use, passes the material's knowledge point id to
     * sendBroadcast as a string, then branches on whether App says a class is in progress.
     */
    private void startPath(final Material material) {
        if (getActivity() == null || ActivityUtils.getInstance().isDead(getActivity())) return;
        WebService.getInsance(getActivity()).useMaterialInClass(new ObjectRequest<>(), "" + mVid, "" + material.getId());
        JsonProtocol jsonProtocol = new JsonProtocol("knowledgePointIdByClazz");
        jsonProtocol.put("pointId", "" + material.getPointId());
        sendBroadcast(jsonProtocol);
        // Outside class, weike attachments play in RecordPlayFragment and every other material
        // opens its show page built from userId, material id and the logged-in uid.
        if (!App.getInstance(getActivity()).isInclass()) {
            if (material.getType() == Material.TYPE_ATTACHEMENT_WEIKE) {
                startFragment(new RecordPlayFragment(material));
            } else
                startFragment(new WebViewFragment(App.VALDAVIO_PC + "/material/show/" + material.getUserId() + "/" + material.getId() + "/" + App.getInstance(getActivity()).getLoginUsers().getColUid()));

        } else {
            // In class, only PPT-suffixed names with a non-null htmlPath are shown; everything
            // else gets the cannot-open toast.
            if (isPPtType(material.getName().toLowerCase()) && material.getHtmlPath() != null) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.white_fragment);
                if (fragment != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
                // Same landing-check pattern as the CloudFile path: mode 0 asks the server first,
                // other modes load at once.
                if(mode==0){
                    WebService.getInsance(getActivity()).isWhiteBoardLanded(new ObjectRequest<Boolean, QXResponse<Boolean>>(){
                        @Override
                        public void onRequestStart() {
                            super.onRequestStart();
                            showLoadingDialog();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            dismissLoadingDialog();
                            ToastUtils.getInstance(getActivity()).show(error.getMessage());
                        }

                        @Override
                        public void onResponse(QXResponse<Boolean> response) {
                            super.onResponse(response);
                            dismissLoadingDialog();
                            if(response.getResult()){
                                if(type!=null&&!"".equals(type)){
                                    if(type.equals("videoClass")){
                                        ToastUtils.getInstance(getActivity()).show("PPT课件学生进入课堂同步接收!");
                                    }
                                }

                                // Rewrites the host of the material's html path before it is used
                                // in the board URL.
                                String material1 = material.getHtmlPath().replace("http://203.0.113.10", "https://www.classroom.example").replace("http://203.0.113.11", "https://www.classroom.example");
                                Log.d("xgw2","material:"+ material.getHtmlPath());
                                if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                                    JsonProtocol pr = new JsonProtocol("class_ppt");
                                    pr.put("control", 1);
                                    pr.put("html", material.getHtmlPath());
                                    ClazzConnection.getInstance(getActivity()).send(pr);
                                }

                                final FullWebViewFragment  pptPlayerFragment=new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material1);
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.white_fragment,pptPlayerFragment).commitAllowingStateLoss();

                            }else{
                                String material1 = material.getHtmlPath().replace("http://203.0.113.11", "https://www.classroom.example").replace("http://203.0.113.10", "https://www.classroom.example");
                                if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                                    JsonProtocol pr = new JsonProtocol("class_ppt");
                                    pr.put("control", 1);
                                    pr.put("html", material.getHtmlPath());
                                    ClazzConnection.getInstance(getActivity()).send(pr);
                                }
                                FullWebViewFragment  pptPlayerFragment=new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material1){
                                    @Override
                                    protected boolean hasActionBar() {
                                        return false;
                                    }

                                    @Override
                                    public boolean onContextItemSelected(MenuItem item) {
                                        return false;
                                    }
                                };
                                FragmentOps.replace(getActivity().getSupportFragmentManager().beginTransaction(), R.id.white_fragment,pptPlayerFragment).commitAllowingStateLoss();
                            }
                        }
                    },""+mVid);

                }else{
                    String material1 = material.getHtmlPath().replace("http://203.0.113.11", "https://www.classroom.example").replace("http://203.0.113.10", "https://www.classroom.example");
                    if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                        JsonProtocol pr = new JsonProtocol("class_ppt");
                        pr.put("control", 1);
                        pr.put("html", material.getHtmlPath());
                        ClazzConnection.getInstance(getActivity()).send(pr);
                    }
                    FullWebViewFragment  pptPlayerFragment=new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material1){
                        @Override
                        protected boolean hasActionBar() {
                            return false;
                        }

                        @Override
                        public boolean onContextItemSelected(MenuItem item) {
                            return false;
                        }
                    };
                    FragmentOps.replace(getActivity().getSupportFragmentManager().beginTransaction(), R.id.white_fragment,pptPlayerFragment).commitAllowingStateLoss();
                }

            } else {
                // Reached for non-PPT names or a null htmlPath while in class; the container is
                // left unchanged.
                ToastUtils.getInstance(getActivity()).show("暂时无法打开.");
            }
        }
    }


    /**
     * Accessor pair for a flag that starts true; this class only reads and writes it through these
     * methods.
     */
    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    private boolean isFirst = true;

    /**
     * Play type is stored for callers; nothing in this class acts on it.
     */
    public int getPlayType() {
        return playType;
    }

    public void setPlayType(int playType) {
        this.playType = playType;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sends the subject ids for display, then shows the success toast right after queueing, before
     * any server reply.
     */
    private void push(String sids) {
        JsonProtocol protocol = new JsonProtocol("pushSubjecShowContentUrl");
        protocol.put("sids", sids);
        ClazzConnection.getInstance(getActivity()).send(protocol);
        ToastUtils.getInstance(getActivity()).show(R.string.push_success);
    }


    /**
     * Removes both listeners before the activity check, so they are dropped even when the activity
     * is already dead. Only with a live activity does it remove the push video fragment and clear
     * App's course-ware and subject activity references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ClazzConnection.getInstance(getActivity()).removeWSListener(this);
        removeOnBroadcastRecieverListener(this);
        if (getActivity() == null || ActivityUtils.getInstance().isDead(getActivity())) return;
        if (teacherPushVideoFragment != null && !teacherPushVideoFragment.isDetached()) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(teacherPushVideoFragment).commitAllowingStateLoss();
        }
        App.getInstance(getActivity()).clearClassCourseWareActivity();
        App.getInstance(getActivity()).clearSystemSubjectActivity();

    }

    /**
     * Opens the course-ware popup with request code 2 and the collected schedules; the cast works
     * because scheduleData is created as an ArrayList. A chosen item comes back to
     * onActivityResult as code 3 or 4.
     */
    private void showPopActivity() {
        Intent intent = new Intent(getActivity(), ClassCourseWarePopActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putStringArrayListExtra("schedules", (ArrayList<String>) scheduleData);
        startActivityForResult(intent, 2);
        getActivity().overridePendingTransition(R.anim.pop_show, 0);
    }


    /**
     * Lists schedule strings. Each row reuses its holder through the view tag, hides the date,
     * shows the plan icon and titles the row with the text after the first "#".
     */
    public class TeachScheduleAdapter extends EXBaseAdapter<String> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.homowork_tongji_list_item_layout, parent, false);
                ViewHolder holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                holder.date.setVisibility(View.GONE);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            String schedule = getItem(position);
            // "12#Algebra" splits into two parts and shows "Algebra"; "12" has no "#" and shows
            // "...".
            String[] clazzInfos = schedule.split("#");
            if (clazzInfos.length > 1)
                holder.title.setText(clazzInfos[1]);
            else
                holder.title.setText("...");
            holder.image.setImageResource(R.drawable.icon_teach_plan);
            return convertView;
        }

        private class ViewHolder {
            @ViewInject(R.id.title)
            private TextView title;
            @ViewInject(R.id.date)
            private TextView date;
            @ViewInject(R.id.image)
            private ImageView image;
        }
    }

    /**
     * Lists materials by name and picks the video icon when the path ends in mp4 or flv, so
     * "clip.MP4" gets the video icon and "notes.pdf" the homework icon.
     */
    private class ResourceAdapter extends EXBaseAdapter<Material> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.homowork_tongji_list_item_layout, parent, false);
                ViewHolder holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                holder.date.setVisibility(View.GONE);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            Material duel = getItem(position);
            holder.title.setText(duel.getName());
            if (isVideoType(duel.getPath())) {
                holder.image.setImageResource(R.drawable.icon_video_class_white);
            } else
                holder.image.setImageResource(R.drawable.icon_homework);
            return convertView;
        }

        private class ViewHolder {
            @ViewInject(R.id.title)
            private TextView title;
            @ViewInject(R.id.date)
            private TextView date;
            @ViewInject(R.id.image)
            private ImageView image;
        }
    }

}
