/*
 * A class whiteboard screen: it fills the R.id.white_fragment container with whatever course
 * material, cloud file, photo or presentation the user or the class connection opens.
 * onActivityPrepared registers this fragment with ClazzConnection and the broadcast system, loads
 * the schedule list into scheduleData, and calls initppt to reopen the class's current
 * presentation. Toolbar buttons open pickers, activities or one of two bottom popups: a schedule
 * popup that pages through a schedule's materials, and a subject popup whose WebView can push
 * subject ids back through a JavaScript bridge. The startPath overloads pick a viewer from a
 * file's name or type and replace the container's content; for a teacher they first send a
 * class_ppt message. Shared state ties the pieces together: schechId remembers the chosen schedule
 * across popup reopenings, mPagination is shared by every paging callback, and isClick blocks all
 * clicks while false.
 */
package com.valdavio.littleant;

import android.support.v4.app.FragmentOps;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.valdavio.littleant.activity.SystemSubjectResouceActivity;
import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.guide.GuideView;
import com.valdavio.littleant.modle.CloudFile;
import com.valdavio.littleant.modle.Material;
import com.valdavio.littleant.modle.MaterialAttachment;
import com.valdavio.littleant.modle.PPTOpenInfo;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ActivityUtils;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.SharePreferencesUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance handles clicks on its own toolbar and on both popups, item taps in all three popup
 * lists, and messages from the class connection. The popup views are created lazily, so most view
 * fields stay null until their popup is first built.
 */
public class ClassWhiteBoardFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, OnWSListener, BaseFragment.OnBroadcastRecieverListener {
    /**
     * Gets the SurfaceView that is moved out of zhiboOnClickLayout when that layout is tapped.
     */
    private TeacherPushVideoFragment teacherPushVideoFragment;
    /**
     * Class id. Every class request here sends it as a string, and the drawboard URL carries it as
     * the vid parameter.
     */
    private long mVid;
    public NewFullWebViewFragment pptPlayerFragment;
    private ResourceAdapter resourceAdapter;
    /**
     * Paging state for the resource list, with a page size of 20. Each material response that has
     * a pager replaces it with the server's pager. A response without a pager sets the page count
     * to -1. With pageNo 1, the scroll listener then tests 1 < -1, which is false, so it shows
     * no_more_content instead of requesting again.
     */
    protected Pagination mPagination = new Pagination(20);
    private ImageView popupImage, popupTimu, cloudImage, selectImage;
    private PopupWindow window;
    private ListView listView_teachplan, listview_resource;
    private TeachScheduleAdapter teachScheduleAdapter;
    /**
     * scheduleId is the schedule that scroll paging requests pages for. type selects screen
     * variants such as "recordScreen", "elearningRecordScreen" and "videoClass". It is empty
     * unless a constructor supplies it, and a supplied value may be null.
     */
    private String scheduleId, type = "";
    protected FrameLayout zhiboOnClickLayout;
    /**
     * Controls of the two popups. They stay null until showPopWindow or showTimuPopWindow builds
     * its window. onClick compares the clicked view to them by identity.
     */
    private LinearLayout backView, delete_layout, saoLayout,timuDelete_layout,timuBackView;
    private RelativeLayout emptyLayout;
    /**
     * Every schedule string received so far, each in the form "id#title". A popup adapter copies
     * it once, when that popup is built, and showPopActivity passes it to
     * ClassCourseWarePopActivity.
     */
    private List<String> scheduleData = new ArrayList<String>();
    /**
     * Decides how presentations open. With 0, the server is asked isWhiteBoardLanded before the
     * viewer is chosen. With any other value, the viewer opens at once.
     */
    private int mode;
    private PopupWindow timuWindow;
    private WebView webView;
    private ListView timuListView_teachplan;
    private TeachScheduleAdapter timuTeachScheduleAdapter;
    protected LinearLayout send_danmu;
    GuideView guideView;
    /**
     * Schedule picked in either popup, or empty for none. It stays set after a popup is dismissed,
     * so reopening a popup goes straight back to that schedule's materials or subject page. The
     * popup back buttons reset it to empty.
     */
    private String schechId = "";
    /**
     * While false, every click only shows the fu_teacher toast. setClickEnable sets it.
     */
    private boolean isClick = true;
    /**
     * Footer of the resource list. It starts hidden and is shown when a response's pager has more
     * pages than its current page.
     */
    private TextView mFooter;
    private boolean isFirst = true;
    private int playType;
    private List<JSONObject>lianMaiUsers;

    /**
     * Leaves type empty. An empty type makes onCreateContentView show cloudImage and hide
     * popupTimu.
     */
    public ClassWhiteBoardFragment(long vid, int mode) {
        this.mVid = vid;
        this.mode = mode;
    }

    /**
     * type may be null. The checks below that call type.equals first test for null. The "".equals
     * checks treat null as not empty.
     */
    public ClassWhiteBoardFragment(long vid, int mode, String type) {
        this.mVid = vid;
        this.mode = mode;
        this.type = type;
    }

    public ClassWhiteBoardFragment(long vid, int mode, String type, List<JSONObject>lianMaiUsers) {
        this.mVid = vid;
        this.mode = mode;
        this.type = type;
        this.lianMaiUsers = lianMaiUsers;
    }

    /**
     * Binds the toolbar views and routes every one of them to onClick. The visibility set here is
     * the starting state; setIsShowKejian and setIsShowSelectImage can change it later.
     */
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.class_white_layout, container, false);
        popupImage = (ImageView) rootView.findViewById(R.id.popupImage);
        popupTimu = (ImageView) rootView.findViewById(R.id.popupTimu);
        cloudImage = (ImageView) rootView.findViewById(R.id.cloudImage);
        send_danmu = (LinearLayout) rootView.findViewById(R.id.send_danmu);
        zhiboOnClickLayout = (FrameLayout) rootView.findViewById(R.id.zhiboOnClickLayout);
        selectImage = (ImageView) rootView.findViewById(R.id.selectImage);
        saoLayout = (LinearLayout) rootView.findViewById(R.id.saoLayout);
        send_danmu.setVisibility(View.GONE);
        // The two record-screen types show the photo picker and the cloud button and hide the scan
        // layout.
        if (type != null && (type.equals("recordScreen") || type.equals("elearningRecordScreen"))) {
            selectImage.setVisibility(View.VISIBLE);
            cloudImage.setVisibility(View.VISIBLE);
            saoLayout.setVisibility(View.GONE);
        }
        // An empty type shows the cloud button and hides popupTimu. A null type passes neither
        // test and keeps the layout's defaults.
        if ("".equals(type)) {
            cloudImage.setVisibility(View.VISIBLE);
        }
        if ("".equals(type)) {
            popupTimu.setVisibility(View.GONE);
        }
        popupImage.setOnClickListener(this);
        popupTimu.setOnClickListener(this);
        cloudImage.setOnClickListener(this);
        saoLayout.setOnClickListener(this);
        selectImage.setOnClickListener(this);
        zhiboOnClickLayout.setOnClickListener(this);
        return rootView;
    }

    /**
     * The schedule adapter is created before the request starts, because the request callback and
     * showPopWindow both add items to it.
     */
    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        teachScheduleAdapter = new TeachScheduleAdapter();
        addOnBroadcastRecieverListener(this);
        // ClazzConnection is reached through getInstance, and this listener stays registered until
        // onDestroy removes it.
        ClazzConnection.getInstance(getActivity()).addWSListener(this);
        // The schedule list is fetched once, and the result is appended to scheduleData and to any
        // popup already built. The pop activity opened before the reply arrives sees an empty list.
        WebService.getInsance(getActivity()).getTeachScheduleByIdent(new ObjectRequest<String, QXResponse<List<String>>>() {
            @Override
            public void onRequestStart() {
                super.onRequestStart();
                showLoadingDialog();
                // Logs the start time. Together with the stop log in onResponse, it shows how long
                // the schedule request took.
                Log.d("xgw2","start ::" + new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5 HH\u65f6mm\u5206ss\u79d2").format(System.currentTimeMillis()));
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
                // A null result leaves every list unchanged, but the loading dialog was still
                // dismissed above.
                if (response.getResult() != null) {
                    scheduleData.addAll(response.getResult());
                    // A non-null window means showPopWindow has already copied scheduleData into
                    // the adapter, so only the new items are appended. Before the window exists,
                    // nothing is added here, because the build step copies the whole list, these
                    // items included.
                    if (window != null) {
                        teachScheduleAdapter.addAll(response.getResult());
                    }
                    // timuTeachScheduleAdapter only exists after showTimuPopWindow has built its
                    // window and copied scheduleData, so it follows the same rule as the adapter
                    // above.
                    if (timuTeachScheduleAdapter != null) {
                        timuTeachScheduleAdapter.addAll(response.getResult());
                    }
                }
                Log.d("xgw2","stop ::" + new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5 HH\u65f6mm\u5206ss\u79d2").format(System.currentTimeMillis()));
            }
        }, App.getInstance(getActivity()).getIdent());
        // Starts the presentation lookup separately from the schedule request. Whichever reply
        // arrives first is handled first.
        initppt();
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    /**
     * Matches the clicked view by identity against the stored fields. Branches for popup controls
     * can only match once their popup has been built, because until then those fields are null.
     */
    @Override
    public void onClick(View v) {

        // Blocked clicks do not dismiss anything or act. They only show the toast.
        if (!isClick) {
            ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.fu_teacher));
        } else {
            // popupImage sets the App flag first and then opens the course-ware activity. It does
            // not open the resource popup.
            if (v == popupImage) {
                App.getInstance(getActivity()).setStartPlanActivity(true);
                showPopActivity();
            } else if (v == backView) {
                // Back inside the resource popup works in two steps. If the resources or the empty
                // notice are showing, it returns to the schedule list and clears schechId, so the
                // next opening starts at the list. Otherwise it closes the popup.
                if (listview_resource.getVisibility()==View.VISIBLE||emptyLayout.getVisibility()==View.VISIBLE){
                    emptyLayout.setVisibility(View.GONE);
                    schechId = "";
                    listview_resource.setVisibility(View.GONE);
                    listView_teachplan.setVisibility(View.VISIBLE);
                }else {
                    dismissPopwindow();
                }
            } else if (v == timuBackView){
                // Same two-step back for the subject popup: from the WebView page back to the
                // schedule list, then close.
                if (webView.getVisibility() ==View.VISIBLE){

                    webView.setVisibility(View.GONE);
                    schechId="";
                    timuListView_teachplan.setVisibility(View.VISIBLE);
                }else {
                    dismissTimuPopwindow();
                }
            }
            else if (v == timuDelete_layout){
                dismissTimuPopwindow();
            }
            else if (v == delete_layout) {
                dismissPopwindow();
            } else if (v == popupTimu) {
                showSubjectActivity();
            } else if (v == selectImage) {
                // The photo picker only opens for a non-empty type and passes 6 under key_max.
                // Request code 0 is also used by the scan activity. onActivityResult does not
                // check the code, and a result without a photos extra does nothing there.
                if (type != null && !type.equals("")) {
                    Intent intent = new Intent(getActivity(), PhotoSelectorActivity.class);
                    intent.putExtra("key_max", 6);
                    startActivityForResult(intent, 0);
                }
            } else if (v == cloudImage) {
                // Opens the cloud image chooser. Its result bundle carries selectImagePaths and
                // cloudId, each defaulting to empty.
                startFragment(new ClassSelectImageFragment() {
                    @Override
                    protected void finishForResult(Bundle bundle) {
                        super.finishForResult(bundle);
                        String selectImagePaths = bundle.getString("selectImagePaths", "");
                        String ids = bundle.getString("cloudId", "");
                        // With a non-empty path, a TEAC user sends class_ppt with control 1 and
                        // the paths as html. The cloud file's use is then reported, and the
                        // drawboard page loads the paths as its ppt parameter.
                        if (selectImagePaths != null && !"".equals(selectImagePaths)) {
                            if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                                JsonProtocol pr = new JsonProtocol("class_ppt");
                                pr.put("control", 1);
                                pr.put("html", selectImagePaths);
                                ClazzConnection.getInstance(getActivity()).send(pr);
                            }
                            useCloudFileinClass(ids);
                            // This replacement is added to the back stack under the fragment's
                            // UUID. The presentation replacements in startPath are not.
                            FullWebViewFragment webViewFragment = new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(ClassWhiteBoardFragment.this.getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + selectImagePaths) {
                            };
                            FragmentOps.replace(ClassWhiteBoardFragment.this.getFragmentManager().beginTransaction(), R.id.white_fragment, webViewFragment).addToBackStack(webViewFragment.getUUID()).commitAllowingStateLoss();
                        }
                    }
                });
            } else if (v == zhiboOnClickLayout) {
                // The first child must be a SurfaceView, or the cast throws. It is detached from
                // this layout before being handed over, because a view can only have one parent.
                zhiboOnClickLayout.setVisibility(View.GONE);
                SurfaceView childAt = (SurfaceView) zhiboOnClickLayout.getChildAt(0);
                zhiboOnClickLayout.removeAllViews();
                teacherPushVideoFragment.setSurfaceView(childAt);
            } else if (v == saoLayout) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                startActivityForResult(intent,0);
            }

        }
    }

    /**
     * Reports that cloud file cid is used in class mVid. The plain ObjectRequest overrides no
     * callbacks here.
     */
    private void useCloudFileinClass(String cid) {
        WebService.getInsance(getActivity()).useCloudFileInClass(new ObjectRequest<>(), mVid + "", cid);

    }

    /**
     * Handles any OK result, whatever the request code. With one or more photos, their original
     * paths open in NotesPhotoFragment starting at the first. For example, three photos give three
     * urls, and the first is shown. This replaces the white_fragment content without adding a
     * back-stack entry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == getActivity().RESULT_OK) {
            // The picker returns a serialized ArrayList of PhotoModel under "photos". A missing
            // extra gives null, and nothing happens.
            ArrayList<PhotoModel> photos = (ArrayList<PhotoModel>) data.getSerializableExtra("photos");
            if (photos != null && photos.size() != 0) {
                ArrayList<String> urls = new ArrayList<String>();
                for (int i = 0; i < photos.size(); i++) {
                    urls.add(photos.get(i).getOriginalPath());
                }
                NotesPhotoFragment notesPhotoFragment = new NotesPhotoFragment(urls, urls.get(0));
                getFragmentManager().beginTransaction().replace(R.id.white_fragment, notesPhotoFragment).commitAllowingStateLoss();
            }
        }

    }

    /**
     * Closes both popups on every call. Enabling only lifts the block in onClick.
     */
    public void setClickEnable(boolean isClick) {
        this.isClick = isClick;
        dismissPopwindow();
        dismissTimuPopwindow();
        // When disabling, and only while the activity is alive, the current white_fragment content
        // is removed.
        if (isClick == false && getActivity() != null && !ActivityUtils.getInstance().isDead(getActivity())) {
            Fragment fragmentById = getFragmentManager().findFragmentById(R.id.white_fragment);
            if (fragmentById != null && !fragmentById.isDetached()) {
                getFragmentManager().beginTransaction().remove(fragmentById).commitAllowingStateLoss();
            }
            // If a content fragment is open, the class is told to stop pushed video ("pushVideo"
            // with control "stop") before that fragment is finished.
            BaseFragment contentfragment = findContentFragment();
            if (contentfragment != null && !contentfragment.isDetached()) {
                JsonProtocol protocol = new JsonProtocol("pushVideo");
                protocol.put("control", "stop");
                ClazzConnection.getInstance(getActivity()).send(protocol);
                contentfragment.finish();
            }
        }
    }

    /**
     * One handler for the three popup lists, told apart by the parent view.
     */
    @Override
    @SuppressLint({"NewApi", "SetJavaScriptEnabled", "DefaultLocale"})
    @TargetApi(11)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == listView_teachplan) {
            // The id is the text before the first "#". It is stored as scheduleId, which scroll
            // paging uses, and as schechId, which remembers the choice. A string without "#"
            // becomes the whole id.
            scheduleId = teachScheduleAdapter.getItem(position).split("#")[0];
            schechId = teachScheduleAdapter.getItem(position).split("#")[0];
            WebService.getInsance(getActivity()).getMaterialsBySheduleId(new ObjectRequest<Material, QXResponse<List<Material>>>() {
                @Override
                public void onResponse(QXResponse<List<Material>> response) {
                    super.onResponse(response);
                    dismissLoadingDialog();
                    if (response.getResult() != null) {
                        // A non-empty first page hides the schedule list, shows the resources and
                        // resets the adapter. An empty page shows emptyLayout, so back returns to
                        // the list. A null result changes no visibility.
                        if (response.getResult().size() != 0) {
                            emptyLayout.setVisibility(View.GONE);
                            listView_teachplan.setVisibility(View.GONE);
                            listview_resource.setVisibility(View.VISIBLE);
                            // A new adapter for each schedule, so materials from a previously
                            // chosen schedule do not stay in the list.
                            resourceAdapter = new ResourceAdapter();
                            listview_resource.setAdapter(resourceAdapter);
                            resourceAdapter.addAll(response.getResult());
                        } else {
                            emptyLayout.setVisibility(View.VISIBLE);
                            listView_teachplan.setVisibility(View.GONE);
                        }
                    }
                    // For example, pager pageNo 1 with pageCount 3 makes the footer visible. A
                    // missing pager sets pageCount to -1, so later scrolls report no more content.
                    if (response.getPager() != null) {
                        mPagination = response.getPager();
                    } else {
                        mPagination.setPageCount(-1);
                    }
                    if(response.getPager()!=null&&response.getPager().getPageCount()>response.getPager().getPageNo()){
                        mFooter.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    dismissLoadingDialog();
                }

                @Override
                public void onRequestStart() {
                    super.onRequestStart();
                    showLoadingDialog();
                }
            }, teachScheduleAdapter.getItem(position).split("#")[0], "1");
        } else if (parent == listview_resource) {
            // Opens the tapped material, then closes the popup. The footer was added as not
            // selectable, so it never reaches this branch.
            startPath(resourceAdapter.getItem(position));
            dismissPopwindow();
        } else if (parent == timuListView_teachplan){
            // The subject page URL uses the viewer's uid as ident, the chosen schedule and page 1.
            // The list is hidden and the WebView shown before loading.
            String scheduleId = timuTeachScheduleAdapter.getItem(position).split("#")[0];
            schechId = timuTeachScheduleAdapter.getItem(position).split("#")[0];
            String url = App.ANT_SERVICE_ROOT + "/vclass/teachschedule_subjects?ident=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&teachScheduleId="+scheduleId+"&pageNo=1";
            timuListView_teachplan.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            timuTeachScheduleAdapter.getItem(position);
            webView.loadUrl(url);
        }
    }

    /**
     * Builds the resource popup on the first call and reuses it afterwards. The height is taken
     * from this fragment's view when the window is built: 10/14 on phones and 10/12 on tablets.
     * For example, a 1400px view gives 1000px on a phone and 1166px on a tablet, because the
     * multiplication by 10 comes before the integer division.
     */
    @TargetApi(17)
    public void showPopWindow() {
        if (window == null) {
            View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.class_white_board_pop_layout, null);
            if (App.isTablet(getActivity()) == false) {
                if (isScreenChange() == false) {
                    // Both orientation branches give the same height.
                    window = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, getView().getHeight() * 10 / 14);
                } else {
                    window = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, getView().getHeight() * 10 / 14);
                }
            } else {
                window = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, getView().getHeight() * 10 / 12);
            }
            backView = (LinearLayout) popupView.findViewById(R.id.back_pop);
            emptyLayout = (RelativeLayout) popupView.findViewById(R.id.emptyLayout);
            delete_layout = (LinearLayout) popupView.findViewById(R.id.delete_layout);
            delete_layout.setOnClickListener(this);
            backView.setOnClickListener(this);
            listview_resource = (ListView) popupView.findViewById(R.id.listview_resource);

            // The footer is a TextView from R.layout.footer with 16dp vertical padding. It is
            // added as not selectable, so taps on it are not treated as item clicks.
            mFooter = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.footer,listview_resource,false);
            mFooter.setVisibility(View.GONE);
            int padding = getResources().getDimensionPixelSize(R.dimen.dp_16);
            mFooter.setPadding(0,padding,0,padding);
            mFooter.setText(R.string.click_load_more);
            listview_resource.addFooterView(mFooter,null,false);
            // Requests the next page when scrolling stops with the last row visible. The adapter
            // seen here wraps the footer, so the last row is the footer. For example, with pageNo
            // 2 and pageCount 3, page 3 is requested. The next idle scroll at the end tests 3 < 3,
            // which is false, and shows no_more_content. The page number is advanced before the
            // request is sent.
            listview_resource.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == SCROLL_STATE_IDLE && view.getAdapter().getCount() != 0 && view.getLastVisiblePosition() == (view.getAdapter().getCount() - 1)) {
                        if (mPagination != null) {
                            if (mPagination.getPageNo() == 1 && mPagination.getPageCount() == 0) {
                                mFooter.setText(R.string.click_load_more);
                                mPagination.setPageNo(1);
                            } else {
                                if (mPagination.getPageNo() < mPagination.getPageCount()) {
                                    mFooter.setText(R.string.click_load_more);
                                    mPagination.setPageNo(mPagination.getPageNo() + 1);
                                    WebService.getInsance(getActivity()).getMaterialsBySheduleId(new ObjectRequest<Material, QXResponse<List<Material>>>() {
                                        @Override
                                        public void onRequestStart() {
                                            super.onRequestStart();
                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            super.onErrorResponse(error);
                                        }

                                        @Override
                                        public void onResponse(QXResponse<List<Material>> response) {
                                            super.onResponse(response);
                                            // Appends to the current adapter. The footer stays
                                            // visible only while the new pager reports more pages
                                            // than its current page number.
                                            if (response.getResult() != null) {
                                                resourceAdapter.addAll(response.getResult());
                                            }
                                            if (response.getPager() != null) {
                                                mPagination = response.getPager();
                                            } else {
                                                mPagination.setPageCount(-1);
                                            }
                                            if (response.getPager() != null && response.getPager().getPageCount() > response.getPager().getPageNo()) {
                                                mFooter.setVisibility(View.VISIBLE);
                                            } else {
                                                mFooter.setVisibility(View.GONE);
                                            }
                                        }
                                    }, scheduleId + "", mPagination.getPageNo() + "");

                                } else {
                                    mFooter.setText(R.string.no_more_content);
                                }
                            }

                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
            // The schedule list always shows the shared teachScheduleAdapter.
            listView_teachplan = (ListView) popupView.findViewById(R.id.listview_teachplan);
            listView_teachplan.setAdapter(teachScheduleAdapter);
            // With a remembered schedule, the list is hidden at once and page 1 of its materials
            // is requested. Unlike onItemClick, a null result here also shows emptyLayout.
            if (schechId != null) {
                if (!schechId.equals("")) {
                    listView_teachplan.setVisibility(View.GONE);
                    scheduleId = schechId;
                    WebService.getInsance(getActivity()).getMaterialsBySheduleId(new ObjectRequest<Material, QXResponse<List<Material>>>() {
                        @Override
                        public void onResponse(QXResponse<List<Material>> response) {
                            super.onResponse(response);
                            dismissLoadingDialog();
                            if (response.getResult() != null) {
                                if (response.getResult().size() != 0) {
                                    emptyLayout.setVisibility(View.GONE);
                                    listView_teachplan.setVisibility(View.GONE);
                                    listview_resource.setVisibility(View.VISIBLE);
                                    resourceAdapter = new ResourceAdapter();
                                    listview_resource.setAdapter(resourceAdapter);
                                    resourceAdapter.addAll(response.getResult());
                                } else {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    listView_teachplan.setVisibility(View.GONE);
                                }
                            } else {
                                emptyLayout.setVisibility(View.VISIBLE);
                                listView_teachplan.setVisibility(View.GONE);
                            }
                            if (response.getPager() != null) {
                                mPagination = response.getPager();
                            } else {
                                mPagination.setPageCount(-1);
                            }
                            if(response.getPager()!=null&&response.getPager().getPageCount()>response.getPager().getPageNo()){
                                mFooter.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            dismissLoadingDialog();
                        }

                        @Override
                        public void onRequestStart() {
                            super.onRequestStart();
                            showLoadingDialog();
                        }
                    }, schechId + "", "1");
                } else {
                    listView_teachplan.setVisibility(View.VISIBLE);
                    listview_resource.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                }
            }
            listView_teachplan.setOnItemClickListener(this);
            listview_resource.setOnItemClickListener(this);
            // The window is shown only while the activity is alive and this fragment has a view.
            // Otherwise it is built but not shown, and because window is then non-null, the next
            // call takes the reuse branch.
            if (getActivity() != null && !((BaseActivity) getActivity()).isDead() && getView() != null) {
                // The schedule list is copied into the adapter when the window is first built.
                // Schedules that arrive later are added by the schedule request.
                if (scheduleData != null && scheduleData.size() != 0) {
                    teachScheduleAdapter.addAll(scheduleData);
                }

                // Focusable, with a fully transparent background drawable (color 0), so the popup
                // takes focus and can be dismissed by touching outside it.
                window.setFocusable(true);
                ColorDrawable dw = new ColorDrawable(0);
                window.setBackgroundDrawable(dw);
                window.setAnimationStyle(R.style.pop_anim_style);
                // Dims the activity to half alpha while the popup is open. The dismiss listener
                // restores 1.
                setWindowAlpha(0.5f);
                window.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setWindowAlpha(1f);
                    }
                });
            }
        } else {
            // Reopening refetches page 1 for a remembered schedule. On success it installs a new
            // scroll listener that pages with schechId, because this branch does not set
            // scheduleId. With no schedule chosen, it simply shows the schedule list.
            if (schechId != null) {
                if (!schechId.equals("")) {
                    listView_teachplan.setVisibility(View.GONE);
                    WebService.getInsance(getActivity()).getMaterialsBySheduleId(new ObjectRequest<Material, QXResponse<List<Material>>>() {
                        @Override
                        public void onResponse(QXResponse<List<Material>> response) {
                            super.onResponse(response);
                            dismissLoadingDialog();
                            if (response.getResult() != null) {
                                if (response.getResult().size() != 0) {
                                    emptyLayout.setVisibility(View.GONE);
                                    listView_teachplan.setVisibility(View.GONE);
                                    listview_resource.setVisibility(View.VISIBLE);
                                    listview_resource.setOnScrollListener(new AbsListView.OnScrollListener() {
                                        @Override
                                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                                            if (scrollState == SCROLL_STATE_IDLE && view.getAdapter().getCount() != 0 && view.getLastVisiblePosition() == (view.getAdapter().getCount() - 1)) {
                                                if (mPagination != null) {
                                                    if (mPagination.getPageNo() == 1 && mPagination.getPageCount() == 0) {
                                                        mFooter.setText(R.string.click_load_more);
                                                        mPagination.setPageNo(1);
                                                    } else {
                                                        if (mPagination.getPageNo() < mPagination.getPageCount()) {
                                                            mFooter.setText(R.string.click_load_more);
                                                            mPagination.setPageNo(mPagination.getPageNo() + 1);
                                                            WebService.getInsance(getActivity()).getMaterialsBySheduleId(new ObjectRequest<Material, QXResponse<List<Material>>>() {
                                                                @Override
                                                                public void onRequestStart() {
                                                                    super.onRequestStart();
                                                                }

                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {
                                                                    super.onErrorResponse(error);
                                                                }

                                                                @Override
                                                                public void onResponse(QXResponse<List<Material>> response) {
                                                                    super.onResponse(response);
                                                                    if (response.getResult() != null) {
                                                                        resourceAdapter.addAll(response.getResult());
                                                                    }
                                                                    if (response.getPager() != null) {
                                                                        mPagination = response.getPager();
                                                                    } else {
                                                                        mPagination.setPageCount(-1);
                                                                    }
                                                                    if (response.getPager() != null && response.getPager().getPageCount() > response.getPager().getPageNo()) {
                                                                        mFooter.setVisibility(View.VISIBLE);
                                                                    } else {
                                                                        mFooter.setVisibility(View.GONE);
                                                                    }
                                                                }
                                                            }, schechId + "", mPagination.getPageNo() + "");

                                                        } else {
                                                            mFooter.setText(R.string.no_more_content);
                                                        }
                                                    }

                                                }
                                            }
                                        }

                                        @Override
                                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                        }
                                    });
                                    // The adapter is replaced after the listener is set, so later
                                    // pages are appended to this new list.
                                    resourceAdapter = new ResourceAdapter();
                                    listview_resource.setAdapter(resourceAdapter);
                                    resourceAdapter.addAll(response.getResult());
                                } else {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    listView_teachplan.setVisibility(View.GONE);
                                }
                            } else {
                                emptyLayout.setVisibility(View.VISIBLE);
                                listView_teachplan.setVisibility(View.GONE);
                            }
                            if (response.getPager() != null) {
                                mPagination = response.getPager();
                            } else {
                                mPagination.setPageCount(-1);
                            }
                            if(response.getPager()!=null&&response.getPager().getPageCount()>response.getPager().getPageNo()){
                                mFooter.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            dismissLoadingDialog();
                        }

                        @Override
                        public void onRequestStart() {
                            super.onRequestStart();
                            showLoadingDialog();
                        }
                    }, schechId + "", "1");
                } else {
                    listView_teachplan.setVisibility(View.VISIBLE);
                    listview_resource.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            // Reuses the window, and the dismiss listener set when it was first built.
            window.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * popupTimu opens SystemSubjectResouceActivity with the pop_show entry animation, not the
     * subject popup.
     */
    private void showSubjectActivity() {
        Intent intent = new Intent(getActivity(), SystemSubjectResouceActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.pop_show, 0);
    }

    /**
     * Builds a second popup from the same layout, with a WebView for a schedule's subject page,
     * and reuses it afterwards. The height is always 10/18 of the display height. For example,
     * 1800px gives 1000px.
     */
    public void showTimuPopWindow() {

        if (timuWindow == null) {
            View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.class_white_board_pop_layout, null);
            WindowManager wm = getActivity().getWindowManager();
            int height = wm.getDefaultDisplay().getHeight();
            if (App.isTablet(getActivity()) == false) {
                if (isScreenChange() == false) {
                    timuWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, height * 10 / 18);
                } else {
                    timuWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, height * 10 / 18);
                }
            } else {
                timuWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, height * 10 / 18);
            }
            timuBackView = (LinearLayout) popupView.findViewById(R.id.back_pop);
            webView = (WebView) popupView.findViewById(R.id.webView);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setJavaScriptEnabled(true);
            // JavaScript is enabled and the bridge is registered under the name "android" before
            // any page loads, so the page can call pushSubjects.
            webView.addJavascriptInterface(new ClassSubjectJavaScriptInterface(), "android");
            timuDelete_layout = (LinearLayout) popupView.findViewById(R.id.delete_layout);
            timuDelete_layout.setOnClickListener(this);
            timuBackView.setOnClickListener(this);
            timuListView_teachplan = (ListView) popupView.findViewById(R.id.listview_teachplan);
            // Created only here, so the schedule callback can append to it only after the first
            // build.
            timuTeachScheduleAdapter = new TeachScheduleAdapter();
            timuListView_teachplan.setAdapter(timuTeachScheduleAdapter);
            // A remembered schedule opens directly on its subject page. An empty one shows the
            // schedule list.
            if (schechId != null) {
                if (schechId.equals("")) {
                    timuListView_teachplan.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                } else {
                    webView.setVisibility(View.VISIBLE);
                    timuListView_teachplan.setVisibility(View.GONE);
                    webView.loadUrl(App.ANT_SERVICE_ROOT + "/vclass/teachschedule_subjects?ident=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&teachScheduleId=" + schechId + "&pageNo=1");
                }
            }
            timuListView_teachplan.setOnItemClickListener(this);
            // Schedules are copied in at build time; later ones are added by the schedule request.
            if (scheduleData != null && scheduleData.size() != 0) {
                timuTeachScheduleAdapter.addAll(scheduleData);
            }

            timuWindow.setFocusable(true);
            ColorDrawable dw = new ColorDrawable(0);
            timuWindow.setBackgroundDrawable(dw);
            timuWindow.setAnimationStyle(R.style.pop_anim_style);
            setWindowAlpha(0.5f);
            timuWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            timuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setWindowAlpha(1f);
                }
            });
        }else {
            if (schechId != null) {
                if (schechId.equals("")) {
                    timuListView_teachplan.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                } else {
                    webView.setVisibility(View.VISIBLE);
                    timuListView_teachplan.setVisibility(View.GONE);
                    webView.loadUrl(App.ANT_SERVICE_ROOT + "/vclass/teachschedule_subjects?ident=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&teachScheduleId=" + schechId + "&pageNo=1");
                }
            }
            timuWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * The page calls pushSubjects on the WebView's bridge thread. The call is handed to post, so
     * push runs through the fragment's own queue and not on that thread.
     */
    private class ClassSubjectJavaScriptInterface {
        @JavascriptInterface
        public void pushSubjects(String sids) {
            post(new Runnable() {
                @Override
                public void run() {
                    push(sids);
                }
            });

        }
    }

    /**
     * Does nothing when the popup was never built or is already hidden. setClickEnable,
     * onConfigurationChanged and onDestroy call it without checks.
     */
    private void dismissPopwindow() {
        if (window != null) {
            if (window.isShowing()) {
                window.dismiss();
            }
        }
    }

    private void dismissTimuPopwindow() {
        if (timuWindow != null) {
            if (timuWindow.isShowing()) {
                timuWindow.dismiss();
            }
        }
    }

    /**
     * True only in landscape. Portrait and any other orientation value give false.
     */
    @Override
    public boolean isScreenChange() {
        Configuration mConfiguration = getResources().getConfiguration();
        int ori = mConfiguration.orientation;

        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        }
        return false;

    }

    /**
     * Passes scheduleData as "schedules". The cast works because the field is created as an
     * ArrayList and is not reassigned. It uses request code 2 and sets FLAG_ACTIVITY_NEW_TASK on
     * the intent. An OK result goes through onActivityResult like any other.
     */
    private void showPopActivity() {
        Intent intent = new Intent(getActivity(), ClassCourseWarePopActivity.class);
        intent.putStringArrayListExtra("schedules", (ArrayList<String>) scheduleData);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent,2);
        getActivity().overridePendingTransition(R.anim.pop_show, 0);
    }

    /**
     * This connection callback and the four below it take no action here.
     */
    @Override
    public void onMessage(JsonProtocol data) {

    }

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
     * Opens a file sent as a command: clazz_open_file carries a CloudFile under "CloudFile", and
     * clazz_open_material carries a Material under "Material". Both go through the same startPath
     * as local taps. Other commands are ignored.
     */
    @Override
    public void onReceive(JsonProtocol data) {
        if ("clazz_open_file".equals(data.getCommand())) {
            CloudFile cloudFile = data.getObject("CloudFile", CloudFile.class);
            startPath(cloudFile);
        }else if("clazz_open_material".equals(data.getCommand())){
            Material material = data.getObject("Material", Material.class);
            startPath(material);
        }
    }

    /**
     * Hiding hides both buttons. Showing always restores popupImage, but restores popupTimu only
     * for a non-empty type, matching onCreateContentView. A null type counts as non-empty here.
     */
    public void setIsShowKejian(boolean isShowKejian) {
        if (!isShowKejian) {
            popupImage.setVisibility(View.GONE);
            popupTimu.setVisibility(View.GONE);
        } else {
            popupImage.setVisibility(View.VISIBLE);
            if (!"".equals(type)) {
                popupTimu.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setIsShowSelectImage(boolean isShowSelectImage) {
        if (!isShowSelectImage) {
            selectImage.setVisibility(View.GONE);
            Log.d("xgw2", "___false");
        } else {
            selectImage.setVisibility(View.VISIBLE);
            Log.d("xgw2", "---true");
        }
    }

    /**
     * Lets the host route key events. Only a PPTPlayerFragment in white_fragment is asked. Any
     * other content, or none, gives false.
     */
    @Override
    public boolean isOnkeyDown() {
        Fragment fragmentById = getFragmentManager().findFragmentById(R.id.white_fragment);
        if (fragmentById != null && fragmentById instanceof PPTPlayerFragment) {
            return ((PPTPlayerFragment) fragmentById).isOnkeyDown();
        }
        return false;
    }

    /**
     * Forwards only under the same check as isOnkeyDown. The parameter type here hides the field
     * of the same name.
     */
    @Override
    public void onKeyDown(int type) {
        Fragment fragmentById = getFragmentManager().findFragmentById(R.id.white_fragment);
        if (fragmentById != null && fragmentById instanceof PPTPlayerFragment) {
            ((PPTPlayerFragment) fragmentById).onKeyDown(type);
        }
    }

    /**
     * Tests the suffix after lowercasing. "Notes.PDF" matches; "a.docx" does not, because only pdf
     * and doc endings count.
     */
    @SuppressLint("DefaultLocale")
    private boolean isOfficeType(String type) {
        String s = type.toLowerCase();
        return s.endsWith("pdf") || s.endsWith("doc");
    }

    /**
     * "slides.PPTX" matches through its "pptx" ending.
     */
    @SuppressLint("DefaultLocale")
    private boolean isPPtType(String type) {
        String s = type.toLowerCase();
        return s.endsWith("ppt") || s.endsWith("pptx");
    }

    /**
     * Only the suffix is tested, so "clip.MP4" matches, and so does a name that ends in mp4
     * without a dot.
     */
    @SuppressLint("DefaultLocale")
    private boolean isVideoType(String type) {
        String s = type.toLowerCase();
        return s.endsWith("mp4") || s.endsWith("flv");
    }

    /**
     * Only an mp3 suffix counts as audio.
     */
    private boolean isAudioType(String type) {
        String s = type.toLowerCase();
        return s.endsWith("mp3");
    }

    /**
     * Picks a viewer for a cloud file from substring tests on its name, in this order:
     * presentation or document words anywhere in the name, then a video suffix, then an audio
     * suffix. Use is reported before the name is tested, so unsupported files are reported too.
     * Nothing opens once the activity is gone.
     */
    private void startPath(CloudFile cloudFile) {

        if (type != null&&type.equals("recordScreen")){
            saoLayout.setVisibility(View.GONE);
        }

        if (getActivity() != null && !ActivityUtils.getInstance().isDead(getActivity())) {
            String name = cloudFile.getName();
            useCloudFileinClass(cloudFile.getId() + "");
            // These are contains tests, not suffix tests, so a name such as "pdf_notes.mp4" takes
            // this branch and not the video one.
            if (name.contains("ppt") || name.contains("pptx") || name.contains("pdf") || name.contains("doc") || name.contains("docx")) {
                String pptPath = "";
                // Documents prefer htmlPath and fall back to pdfPath only when htmlPath is null.
                // Presentations use htmlPath alone. A null or empty path shows a toast and opens
                // nothing.
                if (name.contains("pdf") || name.contains("doc") || name.contains("docx")) {
                    if (cloudFile.getHtmlPath() == null && cloudFile.getPdfPath() != null){
                        pptPath = cloudFile.getPdfPath();
                    }
                    if (cloudFile.getHtmlPath() != null){
                        pptPath = cloudFile.getHtmlPath();
                    }
                } else {
                    pptPath = cloudFile.getHtmlPath();
                }
                if (pptPath == null) {
                    ToastUtils.getInstance(getActivity()).show("\u6587\u4ef6\u5df2\u635f\u574f");
                } else if ("".equals(pptPath)) {
                    ToastUtils.getInstance(getActivity()).show("\u6587\u4ef6\u5df2\u635f\u574f");
                } else {
                    // The current content is removed before the new viewer is chosen. In mode 0
                    // the container stays empty until the server answers.
                    Fragment fragmentById = getFragmentManager().findFragmentById(R.id.white_fragment);
                    if (fragmentById != null) {
                        getFragmentManager().beginTransaction().remove(fragmentById).commitAllowingStateLoss();
                    }
                    // Both answers in mode 0 build the same drawboard page. They differ only in
                    // the order of the two host rewrites, and in a notice shown for "videoClass"
                    // when the answer is true.
                    if (mode == 0) {
                        // Copied to a local variable that does not change, because pptPath is
                        // reassigned above and the callback needs a value it can capture.
                        String finalPptPath = pptPath;
                        WebService.getInsance(getActivity()).isWhiteBoardLanded(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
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
                                if (response.getResult()) {
                                    if (type != null && !"".equals(type) && type.equals("videoClass")) {
                                        ToastUtils.getInstance(getActivity()).show("PPT\u8bfe\u4ef6\u5b66\u751f\u8fdb\u5165\u8bfe\u5802\u540c\u6b65\u63a5\u6536!");
                                    }
                                    // Server addresses in file paths are rewritten to the public host
                                    String material = finalPptPath.replace("http://203.0.113.10", "https://www.classroom.example").replace("http://203.0.113.20", "https://www.classroom.example");
                                    Log.d("xgw2","material:"+ finalPptPath);
                                    // Only a user of type TEAC tells the class what to show, with
                                    // class_ppt, control 1 and the rewritten path as html.
                                    if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                                        JsonProtocol pr = new JsonProtocol("class_ppt");
                                        pr.put("control", 1);
                                        pr.put("html", material);
                                        ClazzConnection.getInstance(getActivity()).send(pr);
                                    }
                                    // The drawboard URL carries the class id, the user id,
                                    // role=manager and the rewritten path as ppt. The path is
                                    // appended as is.
                                    FullWebViewFragment pptPlayerFragment = new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material) {
                                        @Override
                                        protected boolean hasActionBar() {
                                            return false;
                                        }

                                        @Override
                                        public boolean onContextItemSelected(MenuItem item) {
                                            return false;
                                        }
                                    };
                                    FragmentOps.replace(getFragmentManager().beginTransaction(), R.id.white_fragment, pptPlayerFragment).commitAllowingStateLoss();
                                } else {

                                    String material = finalPptPath.replace("http://203.0.113.20", "https://www.classroom.example").replace("http://203.0.113.10", "https://www.classroom.example");
                                    if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                                        JsonProtocol pr = new JsonProtocol("class_ppt");
                                        pr.put("control", 1);
                                        pr.put("html", material);
                                        ClazzConnection.getInstance(getActivity()).send(pr);
                                    }
                                    FullWebViewFragment webViewFragment = new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material) {
                                        @Override
                                        protected boolean hasActionBar() {
                                            return false;
                                        }

                                        @Override
                                        public boolean onContextItemSelected(MenuItem item) {
                                            return false;
                                        }
                                    };
                                    FragmentOps.replace(getFragmentManager().beginTransaction(), R.id.white_fragment, webViewFragment).commitAllowingStateLoss();
                                }
                            }
                        }, mVid + "");
                    } else {
                        String material = pptPath.replace("http://203.0.113.20", "https://www.classroom.example").replace("http://203.0.113.10", "https://www.classroom.example");
                        if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                            JsonProtocol pr = new JsonProtocol("class_ppt");
                            pr.put("control", 1);
                            pr.put("html", material);
                            ClazzConnection.getInstance(getActivity()).send(pr);
                        }
                        FullWebViewFragment webViewFragment = new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material) {
                            @Override
                            protected boolean hasActionBar() {
                                return false;
                            }

                            @Override
                            public boolean onContextItemSelected(MenuItem item) {
                                return false;
                            }
                        };
                        FragmentOps.replace(getFragmentManager().beginTransaction(), R.id.white_fragment, webViewFragment).commitAllowingStateLoss();

                    }
                }
            } else if (isVideoType(name)) {
                // isVideoType also accepts flv, but only names ending in ".mp4" play. Other names
                // show only_support_mp4.
                if (!name.toLowerCase().endsWith(".mp4")) {
                    ToastUtils.getInstance(getActivity()).show(R.string.only_support_mp4);
                } else {
                    // Mode 0 plays in ClassPlayToBoardFragment, except for "recordScreen". That
                    // type, like every non-zero mode, uses MDPlayerFragment with the file's path
                    // and name.
                    if (mode == 0) {
                        if (type != null && !"".equals(type) && type.equals("recordScreen")) {
                            addContentFragment(new MDPlayerFragment(cloudFile.getPath(), cloudFile.getName()));
                        }else {
                            addContentFragment(new ClassPlayToBoardFragment(cloudFile, cloudFile.getPath()));
                        }
                    } else {
                        addContentFragment(new MDPlayerFragment(cloudFile.getPath(), cloudFile.getName()));
                    }
                }
            } else if (isAudioType(name)) {
                // Audio always goes to ClassPlayToBoardFragment, whatever the mode.
                addContentFragment(new ClassPlayToBoardFragment(cloudFile, cloudFile.getPath()));
            } else {
                ToastUtils.getInstance(getActivity()).show("\u4e0d\u652f\u6301\u6253\u5f00\u6b64\u6587\u4ef6!");
            }
        }
    }

    /**
     * For "recordScreen" this only hides the scan layout and opens nothing. Otherwise, while the
     * activity is alive, it reports the material's use, broadcasts its pointId, and branches on
     * App.isInclass. Outside a class, the material opens as a full fragment. Inside one, it goes
     * into white_fragment by kind.
     */
    private void startPath(Material material) {

        if (type != null&&type.equals("recordScreen")){
            saoLayout.setVisibility(View.GONE);
        }else {
            if (getActivity() != null && !ActivityUtils.getInstance().isDead(getActivity())) {
                WebService.getInsance(getActivity()).useMaterialInClass(new ObjectRequest<>(), mVid + "", material.getId() + "");
                Log.d("kk", "startPath: " + material.getPath());

                JsonProtocol jsonProtocol = new JsonProtocol("knowledgePointIdByClazz");
                jsonProtocol.put("pointId", material.getPointId() + "");
                // The point id is sent as a string under "pointId" in a knowledgePointIdByClazz
                // broadcast, before any viewer opens.
                sendBroadcast(jsonProtocol);
                // Outside a class, TYPE_ATTACHEMENT_WEIKE materials open in RecordPlayFragment.
                // Others open a web page built from the material owner's user id, the material id
                // and the viewer's uid.
                if (!App.getInstance(getActivity()).isInclass()) {
                    if (material.getType() == Material.TYPE_ATTACHEMENT_WEIKE) {
                        dismissPopwindow();
                        startFragment(new RecordPlayFragment(material));
                    } else {
                        dismissPopwindow();
                        startFragment(new WebViewFragment(App.VALDAVIO_PC + "/material/show/" + material.getUserId() + "/" + material.getId() + "/" + App.getInstance(getActivity()).getLoginUsers().getColUid()));
                    }
                } else {
                    // The tests run in order: a presentation with htmlPath, an office file with
                    // pdfPath, video by path, then audio by name. A presentation without htmlPath
                    // falls through to the later tests.
                    if (isPPtType(material.getName().toLowerCase()) && material.getHtmlPath() != null) {
                        dismissPopwindow();
                        Fragment fragmentById = getFragmentManager().findFragmentById(R.id.white_fragment);
                        if (fragmentById != null) {
                            getFragmentManager().beginTransaction().remove(fragmentById).commitAllowingStateLoss();
                        }
                        if (mode == 0) {
                            WebService.getInsance(getActivity()).isWhiteBoardLanded(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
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
                                    if (response.getResult()) {
                                        if (type != null && !"".equals(type) && type.equals("videoClass")) {
                                            ToastUtils.getInstance(getActivity()).show("PPT\u8bfe\u4ef6\u5b66\u751f\u8fdb\u5165\u8bfe\u5802\u540c\u6b65\u63a5\u6536!");
                                        }
                                        // Unlike the cloud-file path, class_ppt here carries the
                                        // raw htmlPath, while the drawboard receives the rewritten
                                        // one.
                                        String material1 = material.getHtmlPath().replace("http://203.0.113.10", "https://www.classroom.example").replace("http://203.0.113.20", "https://www.classroom.example");
                                        Log.d("xgw2", "material:" + material.getHtmlPath());
                                        if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                                            JsonProtocol pr = new JsonProtocol("class_ppt");
                                            pr.put("control", 1);
                                            pr.put("html", material.getHtmlPath());
                                            ClazzConnection.getInstance(getActivity()).send(pr);
                                        }
                                        // This branch uses a plain FullWebViewFragment and a
                                        // direct replace. The false branch adds the hasActionBar
                                        // and context-menu overrides through FragmentOps.
                                        FullWebViewFragment pptPlayerFragment = new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material1);
                                        getFragmentManager().beginTransaction().replace(R.id.white_fragment, pptPlayerFragment).commitAllowingStateLoss();
                                    } else {

                                        String material1 = material.getHtmlPath().replace("http://203.0.113.20", "https://www.classroom.example").replace("http://203.0.113.10", "https://www.classroom.example");
                                        if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                                            JsonProtocol pr = new JsonProtocol("class_ppt");
                                            pr.put("control", 1);
                                            pr.put("html", material.getHtmlPath());
                                            ClazzConnection.getInstance(getActivity()).send(pr);
                                        }
                                        FullWebViewFragment webViewFragment = new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material1) {
                                            @Override
                                            protected boolean hasActionBar() {
                                                return false;
                                            }

                                            @Override
                                            public boolean onContextItemSelected(MenuItem item) {
                                                return false;
                                            }
                                        };
                                        FragmentOps.replace(getFragmentManager().beginTransaction(), R.id.white_fragment, webViewFragment).commitAllowingStateLoss();
                                    }
                                }
                            }, mVid + "");
                        } else {
                            String material1 = material.getHtmlPath().replace("http://203.0.113.20", "https://www.classroom.example").replace("http://203.0.113.10", "https://www.classroom.example");

                            if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                                JsonProtocol pr = new JsonProtocol("class_ppt");
                                pr.put("control", 1);
                                pr.put("html", material.getHtmlPath());
                                ClazzConnection.getInstance(getActivity()).send(pr);
                            }
                            FullWebViewFragment webViewFragment = new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material1) {
                                @Override
                                protected boolean hasActionBar() {
                                    return false;
                                }

                                @Override
                                public boolean onContextItemSelected(MenuItem item) {
                                    return false;
                                }
                            };
                            FragmentOps.replace(getFragmentManager().beginTransaction(), R.id.white_fragment, webViewFragment).commitAllowingStateLoss();
                        }
                    } else if (isOfficeType(material.getName().toLowerCase()) && material.getPdfPath() != null) {
                        Fragment fragmentById = getFragmentManager().findFragmentById(R.id.white_fragment);
                        if (fragmentById != null) {
                            getFragmentManager().beginTransaction().remove(fragmentById).commitAllowingStateLoss();
                        }
                        // Only the name segment of pdfPath is used, so the cache file has no
                        // folders from the remote path.
                        File file = new File(App.getSaveFolder(), new File(material.getPdfPath()).getName());
                        // An existing zero-length file counts as missing, so it is downloaded
                        // again.
                        if (file != null && file.exists() && file.length() > 0) {
                            PDFViewFragment pdfViewFragment = new PDFViewFragment(file.getAbsolutePath()) {
                                @Override
                                public boolean onContextItemSelected(MenuItem item) {
                                    return false;
                                }
                            };

                            // PDF views go on the back stack under the fragment's UUID, so back
                            // returns to the earlier state of the container.
                            FragmentOps.replace(getFragmentManager().beginTransaction(), R.id.white_fragment, pdfViewFragment).addToBackStack(pdfViewFragment.getUUID()).commitAllowingStateLoss();
                        } else {
                            // Removes any leftover or empty file before the download writes to the
                            // same path.
                            file.delete();
                            HttpUtils utils = new HttpUtils();
                            utils.download(material.getPdfPath(), file.getAbsolutePath(), new RequestCallBack<File>() {
                                @Override
                                public void onStart() {
                                    showLoading();
                                }

                                @Override
                                public void onSuccess(ResponseInfo<File> arg0) {
                                    dismissLoading();
                                    // Success still needs a non-empty file. An empty download is
                                    // deleted and reported as load_failed.
                                    if (arg0 != null && arg0.result != null && arg0.result.exists() && arg0.result.length() > 0) {
                                        PDFViewFragment pdfViewFragment = new PDFViewFragment(file.getAbsolutePath()) {
                                            @Override
                                            public boolean onContextItemSelected(MenuItem item) {
                                                return false;
                                            }
                                        };
                                        FragmentManager supportFragmentManager = getFragmentManager();
                                        if (supportFragmentManager != null) {
                                            FragmentOps.replace(getFragmentManager().beginTransaction(), R.id.white_fragment, pdfViewFragment).addToBackStack(pdfViewFragment.getUUID()).commitAllowingStateLoss();
                                        }
                                    } else {
                                        file.delete();
                                        ToastUtils.getInstance(getActivity()).show(R.string.load_failed);
                                    }
                                }

                                @Override
                                public void onFailure(HttpException arg0, String arg1) {
                                    dismissLoading();
                                    file.delete();
                                    ToastUtils.getInstance(getActivity()).show(R.string.load_failed);
                                }
                            });
                        }
                    } else if (isVideoType(material.getPath())) {
                        if (!material.getName().toLowerCase().endsWith(".mp4")) {
                            ToastUtils.getInstance(getActivity()).show(R.string.only_support_mp4);
                        } else {
                            if (mode == 0) {
                                if (type != null && !"".equals(type) && type.equals("recordScreen")) {
                                    addContentFragment(new MDPlayerFragment(material.getPath(), material.getName()));
                                }else {
                                    addContentFragment(new ClassPlayToBoardFragment(material, material.getPath()));
                                }
                            } else {
                                addContentFragment(new MDPlayerFragment(material.getPath(), material.getName()));
                            }
                        }
                    } else if (isAudioType(material.getName())) {

                        addContentFragment(new ClassPlayToBoardFragment(material, material.getPath()));
                    } else {
                        ToastUtils.getInstance(getActivity()).show("\u6682\u65f6\u65e0\u6cd5\u6253\u5f00.");
                    }
                }
            }
        }

    }
    /**
     * Record-screen variant that works through the activity's support fragment manager and sends
     * no class_ppt. Names containing "ppt" open htmlPath: in mode 0, a PPTPlayerFragment if the
     * server answers true, otherwise a WebViewFragment; in any other mode, a PPTPlayerFragment.
     * Names containing "pdf" are cached and downloaded. Anything else shows a toast.
     */
    private void startRecordPath(CloudFile cloudFile){
        saoLayout.setVisibility(View.GONE);
        String name = cloudFile.getName();
        if (name.contains("ppt")) {
            Fragment fragmentById = getActivity().getSupportFragmentManager().findFragmentById(R.id.white_fragment);
            if (fragmentById != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(fragmentById).commitAllowingStateLoss();
            }
            String pptPath = cloudFile.getHtmlPath();
            if (mode == 0) {
                WebService.getInsance(getActivity()).isWhiteBoardLanded(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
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
                        if (response.getResult()) {
                            if (type != null && !"".equals(type) && type.equals("videoClass")) {
                                ToastUtils.getInstance(getActivity()).show("PPT\u8bfe\u4ef6\u5b66\u751f\u8fdb\u5165\u8bfe\u5802\u540c\u6b65\u63a5\u6536!");
                            }
                            PPTPlayerFragment pptPlayerFragment = new PPTPlayerFragment(pptPath);
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.white_fragment, pptPlayerFragment).commitAllowingStateLoss();
                        } else {
                            WebViewFragment webViewFragment = new WebViewFragment(pptPath) {
                                @Override
                                protected boolean hasActionBar() {
                                    return false;
                                }

                                @Override
                                public boolean onContextItemSelected(MenuItem item) {
                                    return false;
                                }
                            };
                            FragmentOps.replace(getActivity().getSupportFragmentManager().beginTransaction(), R.id.white_fragment, webViewFragment).commitAllowingStateLoss();
                        }
                    }
                }, mVid + "");
            } else {
                PPTPlayerFragment webViewFragment = new PPTPlayerFragment(cloudFile.getHtmlPath()) {
                    @Override
                    protected boolean hasActionBar() {
                        return false;
                    }

                    @Override
                    public boolean onContextItemSelected(MenuItem item) {
                        return false;
                    }
                };
                FragmentOps.replace(getActivity().getSupportFragmentManager().beginTransaction(), R.id.white_fragment, webViewFragment).commitAllowingStateLoss();
            }
        } else if (name.contains("pdf")) {
            Fragment fragmentById = getActivity().getSupportFragmentManager().findFragmentById(R.id.white_fragment);
            if (fragmentById != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(fragmentById).commitAllowingStateLoss();
            }
            // The cache name comes from the cloud file's own name. The download itself uses its
            // path.
            File file = new File(App.getSaveFolder(), new File(cloudFile.getName()).getName());
            if (file != null && file.exists() && file.length() > 0) {
                PDFViewFragment pdfViewFragment = new PDFViewFragment(file.getAbsolutePath()) {
                    @Override
                    public boolean onContextItemSelected(MenuItem item) {
                        return false;
                    }
                };

                FragmentOps.replace(getActivity().getSupportFragmentManager().beginTransaction(), R.id.white_fragment, pdfViewFragment).addToBackStack(pdfViewFragment.getUUID()).commitAllowingStateLoss();
            } else {
                file.delete();
                HttpUtils utils = new HttpUtils();
                utils.download(cloudFile.getPath(), file.getAbsolutePath(), new RequestCallBack<File>() {
                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> arg0) {
                        dismissLoading();
                        if (arg0 != null && arg0.result != null && arg0.result.exists() && arg0.result.length() > 0) {
                            PDFViewFragment pdfViewFragment = new PDFViewFragment(file.getAbsolutePath()) {
                                @Override
                                public boolean onContextItemSelected(MenuItem item) {
                                    return false;
                                }
                            };
                            FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                            if (supportFragmentManager != null) {
                                FragmentOps.replace(getActivity().getSupportFragmentManager().beginTransaction(), R.id.white_fragment, pdfViewFragment).addToBackStack(pdfViewFragment.getUUID()).commitAllowingStateLoss();
                            }
                        } else {
                            file.delete();
                            ToastUtils.getInstance(getActivity()).show(R.string.load_failed);
                        }
                    }

                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        dismissLoading();
                        file.delete();
                        ToastUtils.getInstance(getActivity()).show(R.string.load_failed);
                    }
                });
            }
        }else{
            ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.Sorry_can_not_open_this_file));
        }
    }
    /**
     * Reports use and broadcasts the point id like startPath, without the recordScreen early exit.
     * Outside a class it opens the same full fragments as startPath.
     */
    private void startRecordPath(Material material){
        saoLayout.setVisibility(View.GONE);
        WebService.getInsance(getActivity()).useMaterialInClass(new ObjectRequest<>(), mVid + "", material.getId() + "");
        JsonProtocol jsonProtocol = new JsonProtocol("knowledgePointIdByClazz");
        jsonProtocol.put("pointId", material.getPointId() + "");
        sendBroadcast(jsonProtocol);
        if (!App.getInstance(getActivity()).isInclass()) {
            if (material.getType() == Material.TYPE_ATTACHEMENT_WEIKE) {
                startFragment(new RecordPlayFragment(material));
            } else {
                startFragment(new WebViewFragment(App.VALDAVIO_PC + "/material/show/" + material.getUserId() + "/" + material.getId() + "/" + App.getInstance(getActivity()).getLoginUsers().getColUid()));
            }
        } else {
            // Inside a class, office files are checked before presentations, the reverse of
            // startPath. Presentations are handed to oldStartPPT.
            if (isOfficeType(material.getName().toLowerCase()) && material.getPdfPath() != null) {
                Fragment fragmentById = getActivity().getSupportFragmentManager().findFragmentById(R.id.white_fragment);
                if (fragmentById != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragmentById).commitAllowingStateLoss();
                }
                File file = new File(App.getSaveFolder(), new File(material.getPdfPath()).getName());
                if (file != null && file.exists() && file.length() > 0) {
                    PDFViewFragment pdfViewFragment = new PDFViewFragment(file.getAbsolutePath()) {
                        @Override
                        public boolean onContextItemSelected(MenuItem item) {
                            return false;
                        }
                    };

                    FragmentOps.replace(getActivity().getSupportFragmentManager().beginTransaction(), R.id.white_fragment, pdfViewFragment).addToBackStack(pdfViewFragment.getUUID()).commitAllowingStateLoss();
                } else {
                    file.delete();
                    HttpUtils utils = new HttpUtils();
                    utils.download(material.getPdfPath(), file.getAbsolutePath(), new RequestCallBack<File>() {
                        @Override
                        public void onStart() {
                            showLoading();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<File> arg0) {
                            dismissLoading();
                            if (arg0 != null && arg0.result != null && arg0.result.exists() && arg0.result.length() > 0) {
                                PDFViewFragment pdfViewFragment = new PDFViewFragment(file.getAbsolutePath()) {
                                    @Override
                                    public boolean onContextItemSelected(MenuItem item) {
                                        return false;
                                    }
                                };
                                FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                                if (supportFragmentManager != null) {
                                    FragmentOps.replace(getActivity().getSupportFragmentManager().beginTransaction(), R.id.white_fragment, pdfViewFragment).addToBackStack(pdfViewFragment.getUUID()).commitAllowingStateLoss();
                                }
                            } else {
                                file.delete();
                                ToastUtils.getInstance(getActivity()).show(R.string.load_failed);
                            }
                        }

                        @Override
                        public void onFailure(HttpException arg0, String arg1) {
                            dismissLoading();
                            file.delete();
                            ToastUtils.getInstance(getActivity()).show(R.string.load_failed);
                        }
                    });
                }
            }else if (isPPtType(material.getName().toLowerCase()) && material.getHtmlPath() != null) {
                Fragment fragmentById = getActivity().getSupportFragmentManager().findFragmentById(R.id.white_fragment);
                if (fragmentById != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragmentById).commitAllowingStateLoss();
                }
                oldStartPPT(material);
            }else if (material.getType()==Material.TYPE_ATTACHEMENT_WEIKE){
                // The first attachment decides the player. If its path looks like mp4, flv or
                // m3u8, every attachment path of those kinds is collected for
                // LiveInfoPlayerMultiFragment. For example, a.mp4, b.pdf and c.m3u8 give [a.mp4,
                // c.m3u8]. Otherwise RecordPlayFragment opens with its right logo hidden, and no
                // attachments means a toast.
                List<MaterialAttachment> attachements = material.getAttachements();
                if (attachements.size()>0){

                    String path = attachements.get(0).getPath();
                    if (path.contains(".mp4")||path.contains(".flv")||path.contains(".m3u8")){
                        List<String>paths = new ArrayList<>();
                        for (MaterialAttachment attachement : attachements) {
                            String attachementPath = attachement.getPath();
                            if (attachementPath != null && (attachementPath.contains(".mp4")||attachementPath.contains(".flv")||attachementPath.contains(".m3u8"))){
                                paths.add(attachementPath);
                            }
                        }
                        startFragment(new LiveInfoPlayerMultiFragment(paths, material.getName()));
                    }else {
                        startFragment(new RecordPlayFragment(material) {
                            @Override
                            protected void onActivityPrepared(Bundle savedInstanceState) {
                                super.onActivityPrepared(savedInstanceState);
                                getRightLogo().setVisibility(View.GONE);
                            }
                        });
                    }
                }else{
                    ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.Sorry_can_not_open_this_file));
                }
            }
            else{
                ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.Sorry_can_not_open_this_file));
            }

        }
    }
    /**
     * In mode 0, htmlPath is shown directly: PPTPlayerFragment if the server answers true,
     * WebViewFragment if false, with no class_ppt sent. Other modes send class_ppt for TEAC users
     * and open the drawboard with the rewritten path.
     */
    private void oldStartPPT(Material material){
        if (mode == 0) {
            WebService.getInsance(getActivity()).isWhiteBoardLanded(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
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
                    if (response.getResult()) {
                        if (type != null && !"".equals(type) && type.equals("videoClass")) {
                            ToastUtils.getInstance(getActivity()).show("PPT\u8bfe\u4ef6\u5b66\u751f\u8fdb\u5165\u8bfe\u5802\u540c\u6b65\u63a5\u6536!");
                        }
                        PPTPlayerFragment pptPlayerFragment = new PPTPlayerFragment(material.getHtmlPath());
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.white_fragment, pptPlayerFragment).commitAllowingStateLoss();
                    } else {
                        WebViewFragment webViewFragment = new WebViewFragment(material.getHtmlPath()) {
                            @Override
                            protected boolean hasActionBar() {
                                return false;
                            }

                            @Override
                            public boolean onContextItemSelected(MenuItem item) {
                                return false;
                            }
                        };
                        FragmentOps.replace(getActivity().getSupportFragmentManager().beginTransaction(), R.id.white_fragment, webViewFragment).commitAllowingStateLoss();
                    }
                }
            }, mVid + "");
        } else {
            String material1 = material.getHtmlPath().replace("http://203.0.113.20", "https://www.classroom.example").replace("http://203.0.113.10", "https://www.classroom.example");
            if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                JsonProtocol pr = new JsonProtocol("class_ppt");
                pr.put("control", 1);
                pr.put("html", material.getHtmlPath());
                ClazzConnection.getInstance(getActivity()).send(pr);
            }
            FullWebViewFragment webViewFragment = new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material1) {
                @Override
                protected boolean hasActionBar() {
                    return false;
                }

                @Override
                public boolean onContextItemSelected(MenuItem item) {
                    return false;
                }
            };
            FragmentOps.replace(getFragmentManager().beginTransaction(), R.id.white_fragment, webViewFragment).commitAllowingStateLoss();

        }
    }
    /**
     * Like oldStartPPT, but only "videoClass" uses the drawboard page and class_ppt. Other types
     * show htmlPath directly: in PPTPlayerFragment when the server answers true or the mode is
     * non-zero, and in WebViewFragment when it answers false.
     */
    private void newStartPPT(Material material){
        if (mode == 0) {
            WebService.getInsance(getActivity()).isWhiteBoardLanded(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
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
                    if (response.getResult()) {
                        if (type != null && !"".equals(type) && type.equals("videoClass")) {
                            ToastUtils.getInstance(getActivity()).show("PPT\u8bfe\u4ef6\u5b66\u751f\u8fdb\u5165\u8bfe\u5802\u540c\u6b65\u63a5\u6536!");
                        }
                        if (type != null && !"".equals(type) && type.equals("videoClass")){
                            String material1 = material.getHtmlPath().replace("http://203.0.113.10", "https://www.classroom.example").replace("http://203.0.113.20", "https://www.classroom.example");
                            Log.d("xgw2", "material:" + material.getHtmlPath());
                            if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                                JsonProtocol pr = new JsonProtocol("class_ppt");
                                pr.put("control", 1);
                                pr.put("html", material.getHtmlPath());
                                ClazzConnection.getInstance(getActivity()).send(pr);
                            }
                            FullWebViewFragment pptPlayerFragment = new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material1) {
                                @Override
                                protected boolean hasActionBar() {
                                    return false;
                                }

                                @Override
                                public boolean onContextItemSelected(MenuItem item) {
                                    return false;
                                }
                            };
                            FragmentOps.replace(getFragmentManager().beginTransaction(), R.id.white_fragment, pptPlayerFragment).commitAllowingStateLoss();
                        }else {
                            PPTPlayerFragment pptPlayerFragment = new PPTPlayerFragment(material.getHtmlPath());
                            getFragmentManager().beginTransaction().replace(R.id.white_fragment, pptPlayerFragment).commitAllowingStateLoss();
                        }
                    } else {
                        if (type != null && !"".equals(type) && type.equals("videoClass")){
                            String material1 = material.getHtmlPath().replace("http://203.0.113.20", "https://www.classroom.example").replace("http://203.0.113.10", "https://www.classroom.example");
                            if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                                JsonProtocol pr = new JsonProtocol("class_ppt");
                                pr.put("control", 1);
                                pr.put("html", material.getHtmlPath());
                                ClazzConnection.getInstance(getActivity()).send(pr);
                            }
                            FullWebViewFragment webViewFragment = new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material1) {
                                @Override
                                protected boolean hasActionBar() {
                                    return false;
                                }

                                @Override
                                public boolean onContextItemSelected(MenuItem item) {
                                    return false;
                                }
                            };
                            FragmentOps.replace(getFragmentManager().beginTransaction(), R.id.white_fragment, webViewFragment).commitAllowingStateLoss();
                        }else {
                            WebViewFragment pptPlayerFragment = new WebViewFragment(material.getHtmlPath()) {
                                @Override
                                protected boolean hasActionBar() {
                                    return false;
                                }

                                @Override
                                public boolean onContextItemSelected(MenuItem item) {
                                    return false;
                                }
                            };
                            FragmentOps.replace(getFragmentManager().beginTransaction(), R.id.white_fragment, pptPlayerFragment).commitAllowingStateLoss();
                        }
                    }
                }
            }, mVid + "");
        } else {
            if (type!=null&&!"".equals(type)&&type.equals("videoClass")) {
                String material1 = material.getHtmlPath().replace("http://203.0.113.20", "https://www.classroom.example").replace("http://203.0.113.10", "https://www.classroom.example");

                if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
                    JsonProtocol pr = new JsonProtocol("class_ppt");
                    pr.put("control", 1);
                    pr.put("html", material.getHtmlPath());
                    ClazzConnection.getInstance(getActivity()).send(pr);
                }
                FullWebViewFragment webViewFragment = new FullWebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + material1) {
                    @Override
                    protected boolean hasActionBar() {
                        return false;
                    }

                    @Override
                    public boolean onContextItemSelected(MenuItem item) {
                        return false;
                    }
                };

                FragmentOps.replace(getFragmentManager().beginTransaction(), R.id.white_fragment, webViewFragment).commitAllowingStateLoss();
            }else{
                PPTPlayerFragment pptPlayerFragment = new PPTPlayerFragment(material.getHtmlPath()) {
                    @Override
                    protected boolean hasActionBar() {
                        return false;
                    }

                    @Override
                    public boolean onContextItemSelected(MenuItem item) {
                        return false;
                    }
                };
                FragmentOps.replace(getFragmentManager().beginTransaction(), R.id.white_fragment, pptPlayerFragment).commitAllowingStateLoss();
            }

        }
    }

    /**
     * Shows the "id#title" schedule strings. Rows are reused through a holder stored in the view's
     * tag.
     */
    public class TeachScheduleAdapter extends EXBaseAdapter<String> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.homowork_tongji_list_item_layout, parent, false);
                ViewHolder holder = new ViewHolder();
                // xUtils fills the holder's annotated fields from this row. The date view is
                // hidden once, when the row is first inflated.
                ViewUtils.inject(holder, convertView);
                holder.date.setVisibility(View.GONE);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            String clazzInfo = getItem(position);
            // Items are "id#title"
            String[] clazzInfos = clazzInfo.split("#");
            // "12#Week 1" shows "Week 1", and "12" alone shows "...". A title that contains "#" is
            // cut there: "12#A#B" shows "A".
            if (clazzInfos.length>1){
                holder.title.setText(clazzInfos[1]);
            }else{
                holder.title.setText("...");
            }

            holder.image.setImageResource(R.drawable.icon_teach_plan);
            return convertView;
        }

        private class ViewHolder {
            @ViewInject(R.id.image)
            private ImageView image;
            @ViewInject(R.id.title)
            private TextView title;
            @ViewInject(R.id.date)
            private TextView date;

        }
    }

    /**
     * Shows material names in the same row layout as the schedule list.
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

            Material material = getItem(position);
            holder.title.setText(material.getName());

            // A path with an mp4 or flv suffix gets the video icon, and any other path gets the
            // homework icon. The path must not be null, because isVideoType lowercases it.
            if (isVideoType(material.getPath())) {
                holder.image.setImageResource(R.drawable.icon_video_class_white);
            } else {
                holder.image.setImageResource(R.drawable.icon_homework);
            }

            return convertView;
        }

        private class ViewHolder {
            @ViewInject(R.id.image)
            private ImageView image;
            @ViewInject(R.id.title)
            private TextView title;
            @ViewInject(R.id.date)
            private TextView date;

        }
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    public int getPlayType() {
        return playType;
    }

    public void setPlayType(int playType) {
        this.playType = playType;
    }

    /**
     * Closes both popups on any configuration change. Their heights were fixed when they were
     * first built and are not recomputed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dismissPopwindow();
        dismissTimuPopwindow();
    }
    /**
     * Sends the ids exactly as the page gave them, under "sids" in pushSubjecShowContentUrl, then
     * shows push_success without waiting for a reply.
     */
    private void push(String sids){
        JsonProtocol protocol = new JsonProtocol("pushSubjecShowContentUrl");
        protocol.put("sids",sids);
        ClazzConnection.getInstance(getActivity()).send(protocol);
        ToastUtils.getInstance(getActivity()).show(R.string.push_success);
    }

    /**
     * Shows a guide overlay pointing at popupImage. Tapping it hides it and stores true through
     * SharePreferencesUtils under "yindaoye" and "class_kejian".
     */
    public void showGuideView() {

        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.index_guide_layout, null);
        ImageView image = (ImageView) rootView.findViewById(R.id.image);
        image.setImageResource(R.drawable.icon_ziyuan_guide_);

        // Phones set the guide image size in raw pixels: 400x280 in landscape and 700x700 in
        // portrait. Tablets keep the layout's size.
        if (App.isTablet(getActivity()) == false && isScreenChange() == true){
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
            layoutParams.width = 400;
            layoutParams.height = 280;
            image.setLayoutParams(layoutParams);
        }

        if (App.isTablet(getActivity()) == false&&isScreenChange() == false){
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
            layoutParams.width = 700;
            layoutParams.height = 700;
            image.setLayoutParams(layoutParams);
        }
        // The overlay is a rectangle cut around popupImage, with the custom view placed below it
        // on the shadow color.
        guideView = GuideView.Builder
                .newInstance(getActivity())
                .setTargetView(popupImage)
                .setCustomGuideView(rootView)
                .setDirction(GuideView.Direction.BOTTOM)
                .setShape(GuideView.MyShape.RECTANGULAR)
                .setBgColor(getResources().getColor(R.color.shadow))
                .setOnclickListener(new GuideView.OnClickCallback() {
                    @Override
                    public void onClickedGuideView() {
                        guideView.hide();
                        SharePreferencesUtils.getInstance(getActivity()).put("yindaoye", "class_kejian", true);
                    }
                })
                .build();
        guideView.show();
    }

    /**
     * Asks the server which presentation the class has open. For "recordScreen" the ppt URL goes
     * straight into PPTPlayerFragment; otherwise it goes into the drawboard page. A null response
     * or result leaves white_fragment untouched.
     */
    private void initppt() {
        WebService.getInsance(getActivity()).getVclassPPTOpenInfo(new ObjectRequest<PPTOpenInfo, QXResponse<PPTOpenInfo>>() {
            @Override
            public void onResponse(QXResponse<PPTOpenInfo> response) {
                super.onResponse(response);
                if (response != null) {
                    PPTOpenInfo result = response.getResult();
                    if (result != null) {
                        if (type!=null&&type.equals("recordScreen")){
                            String pptUrl = result.getPptUrl();
                            // The 3000 ms delay below is a fixed wait. For example, current page 5
                            // runs javascript:pptCheckPage(5); whether or not loading has
                            // finished.
                            final PPTPlayerFragment pptPlayerFragment = new PPTPlayerFragment(pptUrl);
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.white_fragment, pptPlayerFragment).commitAllowingStateLoss();
                            // Jump to the current page once the player has loaded
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pptPlayerFragment.loadUrl("javascript:pptCheckPage(" + result.getCurrentPage() + ");");
                                }
                            }, 3000);
                        }else{
                            String pptUrl = result.getPptUrl();
                            Log.d("kk","ppturl:"+pptUrl);
                            String html = App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + mVid + "&userId=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&role=manager&ppt=" + pptUrl;
                            Log.d("kk","html:"+html);
                            final FullWebViewFragment pptPlayerFragment = new FullWebViewFragment(html);
                            getFragmentManager().beginTransaction().replace(R.id.white_fragment,pptPlayerFragment).commitAllowingStateLoss();
                            // Jump to the current page once the board has loaded
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pptPlayerFragment.loadUrl("javascript:pptCheckPage(" + result.getCurrentPage() + ");");
                                }
                            }, 3000);
                        }



                    }
                }
            }
        }, mVid + "");
    }
    /**
     * Detaching from the connection goes through the application context, so it also runs when the
     * activity is already gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sets ClassCourseWarePopActivity's static type to 3 and broadcasts clazz_finish before
        // removing the connection listener.
        ClassCourseWarePopActivity.type = 3;
        sendBroadcast(new JsonProtocol("clazz_finish"));
        ClazzConnection.getInstance(App.getContext()).removeWSListener(this);
        // Popups, registered activities and the broadcast listener are cleaned up only while the
        // activity is alive, because getActivity() is needed for each of them.
        if (getActivity() != null && !ActivityUtils.getInstance().isDead(getActivity())) {
            dismissPopwindow();
            dismissTimuPopwindow();
            App.getInstance(getActivity()).clearClassCourseWareActivity();
            App.getInstance(getActivity()).clearSystemSubjectActivity();
            removeOnBroadcastRecieverListener(this);
        }
    }

}
