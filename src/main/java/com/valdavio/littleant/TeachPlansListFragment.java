/*
 * Shows a pull-to-refresh list of teaching plans for one teaching schedule and user, fetched
 * through WebService with paging, and opens a tapped plan in a way that depends on whether the app
 * is in class. Outside class a plan opens as a web page. In class, office files are shown from a
 * cached PDF that is downloaded on first use, mp4 videos and mp3 audio go by URL to
 * ClassPlayToBoardFragment, and anything else gets a toast. The view fields are filled in
 * onCreateContentView and the adapter exists only after onActivityPrepared, so the accessors that
 * delegate to it depend on that order. A floating action menu opens an upload screen and refreshes
 * the list when that screen finishes.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdavio.littleant.modle.TeachPlans;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.IsClickFastUtils;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.flask.floatingactionmenu.FadingBackgroundView;
import com.flask.floatingactionmenu.FloatingActionButton;
import com.flask.floatingactionmenu.FloatingActionMenu;
import com.flask.floatingactionmenu.FloatingActionToggleButton;
import com.flask.floatingactionmenu.OnFloatingActionMenuSelectedListener;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class TeachPlansListFragment extends RequestFragment<TeachPlans> implements AdapterView.OnItemClickListener, OnFloatingActionMenuSelectedListener
{

    private FloatingActionMenu floatingActionMenu;
    private FloatingActionToggleButton toggleButton;
    private FadingBackgroundView fadingBackgroundView;
    private RelativeLayout mMenuContainer;

    private ExSwipeRefreshLayout mPullToRefreshView;
    protected ListView mListView;
    protected TeachPlansListAdapter mAdapter;
    /**
     * Plans ticked in the list, keyed by colPid, so ticking the same plan a second time removes it
     * rather than adding a duplicate; it outlives row recycling, which is why getView reads it
     * back on every bind.
     */
    protected Map<Long, TeachPlans> mChecked = new HashMap<Long, TeachPlans>();
    /**
     * Sent to the server as a decimal string in requestData; the no-argument constructor leaves it
     * at 0 and teachScheduleId null.
     */
    private long mReuqestUserId;
    private String teachScheduleId;

    public TeachPlansListFragment()
    {
    }

    /**
     * Android recreates fragments through the no-argument constructor, so values passed here are
     * not restored after such a recreation; the lint check for this is suppressed on the class.
     */
    public TeachPlansListFragment(String teachScheduleId, long ruserId)
    {
        this.teachScheduleId = teachScheduleId;
        this.mReuqestUserId = ruserId;
    }

    /**
     * Delegates to the adapter, which is created in onActivityPrepared; calling this or the next
     * two methods earlier fails because mAdapter is still null.
     */
    public List<TeachPlans> getDatas()
    {

        return mAdapter.getDatas();
    }

    public void notifyDataSetChanged()
    {
        mAdapter.notifyDataSetChanged();
    }

    public int getCount()
    {
        return mAdapter.getCount();
    }

    /**
     * Returns the view found in onCreateContentView, so it is null if the base class asks before
     * that method has run; the same holds for the list view below.
     */
    @Override
    protected ExSwipeRefreshLayout onCreatePullToRefreshView()
    {
        return mPullToRefreshView;
    }

    @Override
    protected AbsListView onCreateAbsListView()
    {
        return mListView;
    }

    @Override
    protected void requestData(ObjectRequest<TeachPlans, QXResponse<List<TeachPlans>>> request, Pagination pagination)
    {
        // Unlike the schedule lists, this forwards the pagination together with the user id and
        // schedule id, so the base class's paging state reaches the server call.
        WebService.getInsance(getActivity()).getTeachPlans(request, mReuqestUserId + "", teachScheduleId, pagination);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityPrepared(Bundle savedInstanceState)
    {
        super.onActivityPrepared(savedInstanceState);
        // The adapter is created before requestFirstData, so getDatas, getCount and
        // notifyDataSetChanged have something to delegate to once data arrives.
        mPullToRefreshView.setCanRefresh(true);
        mAdapter = new TeachPlansListAdapter();
        mListView.setAdapter(mAdapter);
        requestFirstData();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container)
    {

        // Inflates with the container's context and attachToRoot false, then wires item taps and
        // menu selections back to this fragment.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.ex_homework_layout_, container, false);
        mPullToRefreshView = (ExSwipeRefreshLayout) rootView.findViewById(R.id.pull_to_refresh);
        mListView = (ListView) rootView.findViewById(R.id.list_view);
        mMenuContainer = (RelativeLayout) rootView.findViewById(R.id.menu_container);
        floatingActionMenu = (FloatingActionMenu) rootView.findViewById(R.id.fam);
        fadingBackgroundView = (FadingBackgroundView) rootView.findViewById(R.id.fading);
        toggleButton = (FloatingActionToggleButton) rootView.findViewById(R.id.fab_toggle);
        floatingActionMenu.setFadingBackgroundView(fadingBackgroundView);
        floatingActionMenu.setOnFloatingActionMenuSelectedListener(this);
        mListView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onFloatingActionMenuSelected(FloatingActionButton fab)
    {
        // Selecting any button other than the toggle collapses the menu, so it does not stay open
        // after an action is chosen.
        if (fab.getId() != R.id.fab_toggle)
        {
            toggleButton.toggleOff();
        }
        if (fab.getId() == R.id.add_jiaoxuejindu)
        {

            // An anonymous subclass of UploadPPTFragment calls autoRefreshData after its own
            // finish, so a newly uploaded plan appears without a manual pull.
            startFragment(new UploadPPTFragment()
            {
                @Override
                public void finish()
                {
                    super.finish();
                    TeachPlansListFragment.this.autoRefreshData();
                }
            });

        }
    }

    /**
     * Decides checkbox visibility for each row; returning false keeps checkboxes hidden, and a
     * subclass can override it to enable ticking into mChecked.
     */
    protected boolean copyAble()
    {
        return false;
    }

    private class TeachPlansListAdapter extends EXBaseAdapter<TeachPlans>
    {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A row is inflated and its holder injected only when no view is recycled; the date is
            // always hidden, and checkbox visibility is fixed at this point from copyAble.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ex_teachplan_list_item, parent, false);
                ViewHolder holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                holder.date.setVisibility(View.GONE);
                holder.check.setVisibility(copyAble() ? View.VISIBLE : View.GONE);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            final TeachPlans plan = getItem(position);

            // The listener is replaced on every bind because a recycled row may now show a
            // different plan; the final plan captured here is the one toggled in mChecked.
            holder.check.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {

                    if (mChecked.containsKey(plan.getColPid()))
                    {
                        mChecked.remove(plan.getColPid());
                    } else
                    {
                        mChecked.put(plan.getColPid(), plan);
                    }
                }
            });
            // Restores the tick from mChecked so a recycled row does not keep the state of the
            // plan it showed before.
            holder.check.setChecked(mChecked.keySet().contains(plan.getColPid()));

            holder.title.setText(plan.getColName());
            holder.image.setImageResource(R.drawable.icon_homework);
            return convertView;
        }

        private class ViewHolder
        {
            /**
             * ViewUtils.inject fills each annotated field with the view of the given id in the row
             * layout.
             */
            @ViewInject(R.id.check)
            private CheckBox check;
            @ViewInject(org.webrtc.R.id.image)
            private ImageView image;
            @ViewInject(org.webrtc.R.id.title)
            private TextView title;
            @ViewInject(R.id.date)
            private TextView date;

        }
    }

    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.teachplan_list);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Rapid repeat taps are refused with a toast instead of opening the plan twice.
        if (IsClickFastUtils.isFastClick()){
            ToastUtils.getInstance(App.getContext()).show("点得太快啦.歇会儿吧!~");
        }else{
            Log.d("kk", "onDirectoryClick");
            final TeachPlans plan = mAdapter.getItem(position);
            if (!App.getInstance(getActivity()).isInclass())
            {
                // Outside class the plan opens as a web page; for example, ident abc and colPid 7
                // give PHONE_SERVICE_ROOT + /resource/teachplan/show/abc/7.
                String teachplanUrl = App.PHONE_SERVICE_ROOT + "/resource/teachplan/show/" + App.getInstance(getActivity()).getIdent() + "/" + plan.getColPid();
                startFragment(new WebViewFragment(teachplanUrl));
            } else
            {
                // In class the file type decides the viewer, so it must be non-null; office types
                // are shown only when the server supplied a PDF path.
                if (isOfficeType(plan.getColFileType().toLowerCase()) && plan.getPdfPath() != null)
                {
                    String url = App.VALDAVIO_FOR_EDUCATION_ROOT + "/" + plan.getPdfPath();
                    // The cache file keeps only the last name of pdfPath: pdfPath
                    // upload/a/plan.pdf is fetched from
                    // VALDAVIO_FOR_EDUCATION_ROOT/upload/a/plan.pdf and stored as plan.pdf in the
                    // save folder, so plans with the same file name share one cache entry.
                    final File file = new File(App.getSaveFolder(), new File(plan.getPdfPath()).getName());
                    // A non-empty cached copy is reused without a network call.
                    if (file.exists() && file.length() > 0)
                    {
                        addContentFragment(new PDFViewFragment(file.getAbsolutePath()));
                    } else
                    {
                        // Removes any empty leftover before downloading into the same path.
                        file.delete();
                        HttpUtils utils = new HttpUtils();
                        utils.download(url, file.getAbsolutePath(), new RequestCallBack<File>()
                        {
                            public void onStart()
                            {
                                showLoadingDialog();
                            }

                            @Override
                            public void onSuccess(ResponseInfo<File> responseInfo)
                            {
                                // A download counts only if the file exists and is non-empty;
                                // otherwise the partial file is deleted so the next tap downloads
                                // again instead of reusing it.
                                if (responseInfo != null && responseInfo.result != null && responseInfo.result.exists() && responseInfo.result.length() > 0)
                                {
                                    addContentFragment(new PDFViewFragment(responseInfo.result.getAbsolutePath()));
                                    dismissLoadingDialog();
                                } else
                                {
                                    dismissLoadingDialog();
                                    file.delete();
                                    ToastUtils.getInstance(getActivity()).show(R.string.load_failed);
                                }
                            }

                            @Override
                            public void onFailure(HttpException exception, String msg)
                            {
                                dismissLoading();
                                // Deleting on failure keeps the exists-and-non-empty check above
                                // from picking up an incomplete file.
                                file.delete();
                                ToastUtils.getInstance(getActivity()).show(R.string.load_failed);
                            }
                        });
                    }
                } else if (isVideoType(plan.getColFileType()))
                {
                    // isVideoType also accepts flv, but only mp4 is played; other video types get
                    // a toast.
                    if (!"mp4".equals(plan.getColFileType().toLowerCase()))
                    {
                        ToastUtils.getInstance(getActivity()).show(R.string.only_support_mp4);
                    } else
                    {
                        // Media is streamed by URL from the upload folder using colFilePname
                        // rather than being downloaded first.
                        String url = App.VALDAVIO_FOR_EDUCATION_ROOT + "/upload/" + plan.getColFilePname();
                        addContentFragment(new ClassPlayToBoardFragment(url));

                    }

                } else if (isAudioType(plan.getColFileType()))
                {
                    String url = App.VALDAVIO_FOR_EDUCATION_ROOT + "/upload/" + plan.getColFilePname();
                    addContentFragment(new ClassPlayToBoardFragment(url));
                } else
                {
                    // Any other type, including an office file without a pdfPath, shows a
                    // cannot-open toast.
                    ToastUtils.getInstance(getActivity()).show("对不起，打不开此文件");
                }
            }
        }
    }

    /**
     * Lowercases before an exact match, so MP3 matches, but a null type throws; the list holds
     * only mp3.
     */
    private boolean isAudioType(String fileType)
    {

        String[] types = new String[]
        { "mp3" };
        for (String string : types)
        {
            if (fileType.toLowerCase().equals(string))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, PPTX becomes pptx and matches, while docx is not in the list and returns false,
     * so such a plan reaches the cannot-open toast.
     */
    @SuppressLint("DefaultLocale")
    private boolean isOfficeType(String fileType)
    {
        fileType = fileType.toLowerCase();
        String[] types = new String[]
        { "ppt", "pdf", "doc", "pptx" };
        for (String string : types)
        {
            if (fileType.equals(string))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts mp4 and flv; onItemClick narrows this further to mp4.
     */
    @SuppressLint("DefaultLocale")
    private boolean isVideoType(String fileType)
    {
        fileType = fileType.toLowerCase();
        String[] types = new String[]
        { "mp4", "flv" };
        for (String string : types)
        {
            if (fileType.equals(string))
            {
                return true;
            }
        }
        return false;
    }

}
