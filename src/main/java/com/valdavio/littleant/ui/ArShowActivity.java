/*
 * Displays AR teaching material whose locations arrive in the launching intent as one path or a
 * comma-separated list, showing one item at a time in the videoPlayLayout container. playVideo
 * picks a viewer by file suffix: video files go to a player fragment and are announced over
 * ArSimpleConnection, PDFs open in a web view through a pdf.js viewer page, and any other file is
 * looked up through WebService for a converted PDF or HTML version. The left and right arrows move
 * currentPosition through the path array and call playVideo again. playRequestId is bumped on
 * every playVideo call so that only the newest lookup response may replace the shown fragment.
 */
package com.valdavio.littleant.ui;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.valdavio.littleant.ARWebViewFragment;
import com.valdavio.littleant.App;
import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.client.ArSimpleConnection;
import com.valdavio.littleant.modle.LittleVideoInfo;
import com.valdavio.littleant.modle.OfficeHandleFile;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.pili.pldroid.playerdemo.NewPLPlayerFragment;
import com.utils.ExUploadImageUtils;

import java.util.List;

/**
 * Handles clicks only for the two arrow images; initView registers this activity as their
 * listener.
 */
public class ArShowActivity extends BaseActivity implements View.OnClickListener{
    private NewPLPlayerFragment playerFragment  ;
    private FrameLayout videoPlayLayout;
    private LinearLayout videosLayout,bottomLayout;
    private Pagination mPagination;
    private ImageView imageLeft,imageRight;
    private ARWebViewFragment webViewFragment;
    /**
     * Set only when the intent path holds a comma; otherwise it stays null and both arrows are
     * hidden, so onClick is never reached.
     */
    private String[] path;
    private String arTag;
    private long userID;
    /**
     * Counter compared by the office-file callback; a response whose captured id no longer matches
     * it is dropped.
     */
    private int playRequestId;
    /**
     * Intent extra keys read by getData.
     */
    public static final String AR_TAG = "arTag";
    public static final String PLAY_PATH = "playPath";
    public static final String SIMPLE_UUID = "simpleUUID";
    @Override
    public boolean isFinishTwo() {
        return false;
    }

    @Override
    protected boolean hasBackState() {
        return true;
    }

    @Override
    public boolean isComeBackToActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ar_show_layout);
        // initView must run before getData, because getData changes the arrow visibility and
        // playVideo uses videoPlayLayout.
        initView();
        getData();

    }

    /**
     * 相关推荐 底部布局
     */
    private void initBottomView() {
        // Asks for recommended short videos for the logged-in user and arTag, then appends one
        // inflated item view per result to videosLayout; an empty or null list leaves bottomLayout
        // as it was.
        WebService.getInsance(getApplicationContext()).getARRecommenLittleVideoList(new ObjectRequest<LittleVideoInfo, QXResponse<List<LittleVideoInfo>>>() {
            @Override
            public void onResponse(QXResponse<List<LittleVideoInfo>> response) {
                super.onResponse(response);
                if (response.getResult() != null && response.getResult().size() != 0) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    // Paging info is kept from the response; the request itself always asks with
                    // the fixed argument "1".
                    mPagination = response.getPager();
                    List<LittleVideoInfo> result = response.getResult();
                    for (int i = 0; i < result.size(); i++) {
                        final LittleVideoInfo item = result.get(i);
                        View inflate = LayoutInflater.from(getApplicationContext()).inflate(R.layout.ar_short_video_item, null);
                        ImageView image = (ImageView) inflate.findViewById(R.id.image);
                        TextView title = (TextView) inflate.findViewById(R.id.title);
                        TextView playNum = (TextView) inflate.findViewById(R.id.playNum);
                        TextView zanNum = (TextView) inflate.findViewById(R.id.zanNum);
                        ExUploadImageUtils.getInstance(getApplicationContext()).display(item.getCoverPath(), image);
                        if (item.getVideoContent() != null)
                            title.setText(item.getVideoContent());
                        zanNum.setText(item.getLikeCount() + "赞");
                        playNum.setText(item.getReadCount() + "");
                        inflate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Each item after inflation gets the dp_6 dimension as its left margin so
                        // the items are spaced in the row.
                        p.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_6);
                        inflate.setLayoutParams(p);
                        videosLayout.addView(inflate);
                    }


                }
            }
        }, App.getInstance(getApplicationContext()).getLoginUsers().getColUid() + "", arTag + "", "1");
    }

    /**
     * 获取intent过来的数据
     */
    private void getData() {
        Intent intent = getIntent();
        String playPath = intent.getStringExtra(PLAY_PATH);
        arTag = intent.getStringExtra(AR_TAG);
        userID = App.getInstance(getApplicationContext()).getLoginUsers().getColUid();
        // A null or empty path shows nothing and leaves both arrows as the layout defines them.
        if (playPath !=null && !"".equals(playPath)){
            if (playPath.contains(",")){
                // String.split drops trailing empty strings, so "a.mp4," yields ["a.mp4"] (both
                // arrows hidden) and "," yields an empty array, which the next check skips without
                // playing anything.
                String[] split = playPath.split(",");
                if (split.length != 0){

                    path = split;
                    // Example: "a.mp4,b.pdf" sets path to two entries, plays a.mp4 at position 0,
                    // hides the left arrow and shows the right one.
                    playVideo(split[0]);
                    currentPosition = 0;
                    if (split.length>1)
                    {
                        imageLeft.setVisibility(View.GONE);
                        imageRight.setVisibility(View.VISIBLE);
                    }else {
                        imageRight.setVisibility(View.GONE);
                        imageLeft.setVisibility(View.GONE);
                    }
                }

            }else {
                imageLeft.setVisibility(View.GONE);
                imageRight.setVisibility(View.GONE);
                playVideo(playPath);
            }


        }



    }
    private void playVideo(String videoPath) {
        Log.d("xgw2","videoPath:"+videoPath);
        // Every call takes a new id, including the video and PDF branches, so switching items also
        // invalidates any office lookup still pending.
        final int requestId = ++playRequestId;
        // Case-sensitive suffix test; ".mp4" needs the dot, while "avi" and "3gp" match any path
        // ending in those letters.
        if (videoPath.endsWith(".mp4")||videoPath.endsWith("avi")||videoPath.endsWith("3gp")) {
            // Tells the shared connection which video this user is playing, but only when a user
            // id is known.
            if (userID != 0 && !"".equals(userID)){

                JsonProtocol protocol = new JsonProtocol("arsyc_play_playvideo");
                protocol.put("userId", userID);
                protocol.put("videoPath",videoPath);
                ArSimpleConnection.getInstance(getApplicationContext()).send(protocol);

            }
            videoPlayLayout.setVisibility(View.VISIBLE);
            // A fresh player is built for each call; the replace below swaps out whatever fragment
            // the container held.
            playerFragment = new NewPLPlayerFragment();
            playerFragment.setPluginContext(getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString("videoPath", videoPath);

            bundle.putBoolean("isHasActionBar", false);
            bundle.putBoolean("isShowProgress", true);
            playerFragment.setArguments(bundle);
            // The transaction is deferred through post and uses commitAllowingStateLoss so it does
            // not throw if the activity state has already been saved.
            post(new Runnable() {

                @Override
                public void run() {
                    getFragmentManager().beginTransaction().replace(R.id.videoPlayLayout, playerFragment).commitAllowingStateLoss();

                }
            });

        } else {
            videoPlayLayout.setVisibility(View.VISIBLE);

            if (videoPath.endsWith(".pdf")) {
                // The path is rewritten to the platform host and then appended, unencoded, as the
                // file parameter of the viewer page.
                videoPath = videoPath.replace("203.0.113.1", "www.edu-platform.example").replace("203.0.113.2", "www.edu-platform.example");
                webViewFragment = new ARWebViewFragment("http://www.edu-platform.example/Platform_For_Education/js/pdfjs/web/viewer.html?file=" + videoPath);
                post(new Runnable() {

                    @Override
                    public void run() {
                        getFragmentManager().beginTransaction().replace(R.id.videoPlayLayout, webViewFragment).commitAllowingStateLoss();

                    }
                });

            } else {
                // For any other suffix, the source path is sent to the service, which returns a
                // converted file; a PDF path is preferred over an HTML path.
                WebService.getInsance(getApplicationContext()).getOfficeHadleFileBySourcePath(new ObjectRequest<OfficeHandleFile, QXResponse<OfficeHandleFile>>() {
                    @Override
                    public void onResponse(QXResponse<OfficeHandleFile> response) {
                        super.onResponse(response);
                        // Example: a lookup starts with id 3, the user presses an arrow and the id
                        // becomes 4; when the response for 3 arrives it is ignored.
                        if (requestId != playRequestId) {
                            return;
                        }
                        // A null result shows neither a viewer nor a message.
                        if (response.getResult() != null) {
                            OfficeHandleFile officeHandleFile = response.getResult();
                            if (officeHandleFile.getPdfPath() != null && !"".equals(officeHandleFile.getPdfPath())) {
                                String pdfPath = officeHandleFile.getPdfPath().replace("203.0.113.1", "www.edu-platform.example").replace("203.0.113.2", "www.edu-platform.example");
                                webViewFragment = new ARWebViewFragment("http://www.edu-platform.example/Platform_For_Education/js/pdfjs/web/viewer.html?file=" + pdfPath);
                                post(new Runnable() {

                                    @Override
                                    public void run() {
                                        getFragmentManager().beginTransaction().replace(R.id.videoPlayLayout, webViewFragment).commitAllowingStateLoss();

                                    }
                                });
                            } else if (officeHandleFile.getHtmlPath() != null && !"".equals(officeHandleFile.getHtmlPath())) {
                                String htmlPath = officeHandleFile.getHtmlPath().replace("203.0.113.1", "www.edu-platform.example").replace("203.0.113.2", "www.edu-platform.example");
                                // An HTML conversion is loaded directly after the host rewrite,
                                // without the pdf.js viewer.
                                webViewFragment = new ARWebViewFragment(htmlPath);
                                post(new Runnable() {

                                    @Override
                                    public void run() {
                                        getFragmentManager().beginTransaction().replace(R.id.videoPlayLayout, webViewFragment).commitAllowingStateLoss();

                                    }
                                });
                            } else {
                                // Shown when the service answers but neither converted path is
                                // filled in.
                                Toast.makeText(getApplicationContext(), "打开失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        // Network or parse failures show the same failure message.
                        Toast.makeText(getApplicationContext(), "打开失败", Toast.LENGTH_SHORT).show();
                    }
                }, videoPath);
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove whichever player or viewer is still attached to the container when the activity
        // is destroyed, unless the fragment manager is already destroyed with it.
        Fragment videoFragment = getFragmentManager().findFragmentById(R.id.videoPlayLayout);
        if (videoFragment != null && !videoFragment.isDetached() && !getFragmentManager().isDestroyed()) {
            getFragmentManager().beginTransaction().remove(videoFragment).commitAllowingStateLoss();
        }
    }
    /**
     * 初始化控件
     */
    private void initView() {
        videoPlayLayout = (FrameLayout) findViewById(R.id.videoPlayLayout);
        videosLayout = (LinearLayout) findViewById(R.id.videosLayout);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        imageLeft = (ImageView) findViewById(R.id.imageLeft);
        imageRight = (ImageView) findViewById(R.id.imageRight);


        imageLeft.setOnClickListener(this);
        imageRight.setOnClickListener(this);
    }
    /**
     * Index into path of the item on screen; getData resets it to 0 whenever it fills path.
     */
    private int currentPosition;
    @Override
    public void onClick(View v) {
        if (v == imageLeft){
            // Plays the previous entry before decrementing; at index 0 the left arrow is already
            // hidden, so this runs only from index 1 upward.
            playVideo(path[currentPosition-1]);
            currentPosition--;
            if (currentPosition == 0){
                imageLeft.setVisibility(View.GONE);

            }

            // Moving back always leaves at least one later item, so the right arrow is shown
            // again.
            imageRight.setVisibility(View.VISIBLE);

        }else if (v == imageRight){
            // Example with three items: from index 0 it moves to 1, plays path[1] and keeps both
            // arrows; from index 1 it moves to 2, and since 3 == 2 + 1 the right arrow is hidden.
            if (path.length > currentPosition+1){
                currentPosition++;
                playVideo(path[currentPosition]);
                if (path.length == currentPosition+1){
                    imageRight.setVisibility(View.GONE);
                }else if (path.length > currentPosition+1){
                    imageRight.setVisibility(View.VISIBLE);
                }
                imageLeft.setVisibility(View.VISIBLE);

            }else {
                // Reached only if the right arrow is pressed while already on the last item.
                Toast.makeText(this,"没有教材了...",Toast.LENGTH_SHORT).show();
            }

        }

    }
}
