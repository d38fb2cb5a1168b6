/*
 * Lets a teacher grade one student's answer and attach spoken or drawn comments, then hands the
 * grade back as one string. The constructor reads whether the answer already has a grade.
 * onCreateContentView binds the views. onActivityPrepared fills the score grid, loads the answer
 * page into the web view and wires up recording. onResume shows the graded or pending badge. Drawn
 * comments come back from the annotation screen the page opens, and audio comments from uploads of
 * recordings; both live in one list adapter. getCorrectResult turns the picked score or the
 * right/wrong choice into a 0–100 percentage and joins it with the answer id and the comment
 * paths.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valdavio.littleant.base.ExImageSlideActivity;
import com.valdavio.littleant.javascript.inf.JSInterface;
import com.valdavio.littleant.modle.SubjectAnswer;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.AudioPlayer;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.RecordLinearLayout;
import com.valdavio.littleant.widget.RoundAngleImageView;
import com.valdavio.littleant.widget.VerticalScrollView;
import com.valdavio.littleant.widget.WrapcontentWebView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes its answer through a constructor with an argument rather than through fragment arguments,
 * which is what this lint suppression covers.
 */
@SuppressLint("ValidFragment")
public class SubjectCorrentFragment extends PagerItemFragment implements View.OnClickListener {

    /**
     * Grading states: pending; graded, where getCorrectResult returns null so a stored grade is
     * not resent; and re-grading, entered from the re-grade view.
     */
    private static final int STATE_WEIPIGAI = 0;
    private static final int STATE_YIPIGAI = 1;
    private static final int STATE_REPIGAI = 2;


    private GridView mFenGrid;
    private ScoreAdapter mFenAdapter;

    private LinearLayout layout_group;//选择题打批改布局
    private LinearLayout layout_gridView;//分数按钮布局
    private View mXuanzepigai;
    private View mGeifenpigai;
    private TextView mGeifenText;
    private View mYipigai;
    private View mDaipigai;
    private View mRePigai;
    private WrapcontentWebView mWebView;
    private RadioGroup mGroup;

    private RecordLinearLayout mRecorder;
    private View mDianpingContainer;
    private GridView mDianpingGrid;
    private SelectDataAdapter mAdapter;

    private VerticalScrollView rootView;
    private boolean isLastOne;//是否为最后一个，默认不是最后一个

    private SubjectAnswer subAnwser;
    /**
     * Starts as pending; the constructor replaces it from the stored grade.
     */
    private int mCorrectState = STATE_WEIPIGAI;


    /**
     * A grade of zero or more counts as graded, so a stored 0 (wrong) still marks the answer
     * graded; only a negative grade means pending.
     */
    public SubjectCorrentFragment(SubjectAnswer subAn) {
        super();
        this.subAnwser = subAn;
        //初始化批改状态
        if (subAnwser.getAnswerCorrect() >= 0)
            mCorrectState = STATE_YIPIGAI;
        else
            mCorrectState = STATE_WEIPIGAI;

    }

    /**
     * Must be called before onCreateContentView, because the end-of-slide panel reads this flag
     * only while the view is built.
     */
    public void setIsLastOne(boolean isLastOne) {

        this.isLastOne = isLastOne;
    }

    public boolean isLastOne() {

        return isLastOne;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {

        // The root must be a VerticalScrollView, since scrollToBottom reads its first child, its
        // height and its scroll offset.
        rootView = (VerticalScrollView) inflater.inflate(com.valdavio.littleant.teacher.R.layout.ex_subject_correct_layout,
                container, false);
        mFenGrid = (GridView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.fen_grid);
        mXuanzepigai = rootView.findViewById(com.valdavio.littleant.teacher.R.id.xuanze_pigai);
        mGeifenpigai = rootView.findViewById(com.valdavio.littleant.teacher.R.id.geifen_pigai);
        layout_group = (LinearLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.layout_group);
        LinearLayout overSlide = (LinearLayout) rootView
                .findViewById(com.valdavio.littleant.teacher.R.id.overSlide);
        layout_group.setVisibility(View.VISIBLE);
        layout_gridView = (LinearLayout) rootView
                .findViewById(com.valdavio.littleant.teacher.R.id.layout_gridView);
        layout_gridView.setVisibility(View.VISIBLE);
        mGeifenText = (TextView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.geifen_text);
        mYipigai = rootView.findViewById(com.valdavio.littleant.teacher.R.id.yi_pigai);
        mDaipigai = rootView.findViewById(com.valdavio.littleant.teacher.R.id.dai_pigai);
        mRePigai = rootView.findViewById(com.valdavio.littleant.teacher.R.id.re_pigai);
        mRePigai.setOnClickListener(this);
        mWebView = (WrapcontentWebView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.right_answer_web);
        mGroup = (RadioGroup) rootView.findViewById(R.id.group);
        mRecorder = (RecordLinearLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.record);
        mDianpingContainer = rootView.findViewById(com.valdavio.littleant.teacher.R.id.dianping_container);
        mDianpingGrid = (GridView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.dianping_grid);


        // The overSlide panel is hidden for the last answer in the set and shown for every other
        // one.
        if (isLastOne()) {
            overSlide.setVisibility(View.GONE);
        } else {
            overSlide.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Runs on every resume, so a state changed by the re-grade button or the constructor is
        // reflected whenever the page reappears.
        updateCorrectState();
    }

    /**
     * Re-grading shows the same badge as pending, but also unchecks the right/wrong radio group so
     * that getCorrectResult cannot read back a stale choice.
     */
    private void updateCorrectState() {

        if (mCorrectState == STATE_YIPIGAI) {

            mDaipigai.setVisibility(View.GONE);
            mYipigai.setVisibility(View.VISIBLE);
        } else if (mCorrectState == STATE_WEIPIGAI) {

            mDaipigai.setVisibility(View.VISIBLE);
            mYipigai.setVisibility(View.GONE);
        } else if (mCorrectState == STATE_REPIGAI) {
            mDaipigai.setVisibility(View.VISIBLE);
            mYipigai.setVisibility(View.GONE);
            mGroup.clearCheck();

        }

        // With no positive full mark, the score panel is hidden and the right/wrong radio group is
        // the only way to grade; the prompt text is left unset.
        if (subAnwser.getSubjectScore() == null || subAnwser.getSubjectScore() <= 0) {

            mGeifenpigai.setVisibility(View.GONE);

        } else {
            // The full mark is shown with no decimals, e.g. 10.0 becomes "此题共10分,请为学生打分".
            mGeifenText.setText("此题共" + getDouble(subAnwser.getSubjectScore(), 0) + "分,请为学生打分");
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Stops the recorder and empties the web view before dropping it; mWebView is null from
        // here on.
        mRecorder.finishRun();
        mWebView.removeAllViews();
        mWebView= null;
    }

    /**
     * Uploads one recorded audio file and, on success, adds the URL the server returns as a new
     * comment in the list.
     */
    private void addVoice(String audioPath) {

        RequestParams params = new RequestParams();
        try {
            InputStream in = new FileInputStream(audioPath);
            // The part length comes from available() on the fresh file stream, and the part is
            // always named 123.amr whatever the recorded file is called.
            params.addBodyParameter("file", in, in.available(), "123.amr");
            params.addBodyParameter("fileFileName", "123.amr");
            HttpUtils http = new HttpUtils();
            http.send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW, params,
                    new RequestCallBack<String>() {

                        @Override
                        public void onStart() {

                            // The loading indicator stays up until one of the two callbacks below
                            // dismisses it.
                            showLoading();
                        }

                        @Override
                        public void onFailure(HttpException erro, String message) {

                            dismissLoading();
                            ToastUtils.getInstance(getActivity()).show(message);
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> res) {

                            dismissLoading();
                            // The response body is stored as the comment's path, so it must be the
                            // uploaded file's address; adding it refreshes the list, shows the
                            // comment panel and scrolls down.
                            mAdapter.add(new ItemData(res.result));
                        }
                    });

        } catch (IOException e) {
            // If the file cannot be opened, the error is only logged: no request is sent and no
            // comment is added.
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onActivityPrepared(Bundle savedInstanceState) {

        // The comment adapter is created here, before any recording or returning activity result
        // can add items to it.
        mAdapter = new SelectDataAdapter();
        mDianpingGrid.setAdapter(mAdapter);
        initScoreAdapter();
        mWebView.getWebSettings().setJavaScriptEnabled(true);
        // The page calls phone.showImage(url) to open the annotation screen for that image; its
        // result returns to onActivityResult with request code 0.
        mWebView.addJavascriptInterface(new JSInterface(this) {

            @Override
            @JavascriptInterface
            public void showImage(final String url) {

                Intent intent = new Intent(getActivity(),
                        SubjectDianpingActivity.class);
                intent.putExtra("to_dianping_url", url);
                startActivityForResult(intent, 0);
            }
        }, "phone");
        mWebView.setOpenNewPage(false);
        // For example, hrid 42 gives the root followed by "/subjectsdo/homeworkResult?hrId=42".
        String url = new StringBuilder()
                .append(App.VALDAVIO_FOR_EDUCATION_ROOT).append("/subjectsdo/homeworkResult?hrId=")
                .append(subAnwser.getHrid()).toString();
        mWebView.loadUrl(url);
        Log.e("tester", "url:" + url);
        // Each finished recording is uploaded at once through addVoice, which then appears in the
        // comment list.
        mRecorder
                .setOnFinishedRecordListener(new RecordLinearLayout.OnFinishedRecordListener() {

                    @Override
                    public void onFinishedRecord(String audioPath) {

                        addVoice(audioPath);
                    }
                });
    }

    /**
     * Builds one score button per whole point from 0 up to the full mark inclusive, e.g. a full
     * mark of 5 gives six buttons, 0 to 5. With no positive full mark, mFenAdapter stays null.
     */
    private void initScoreAdapter() {

        if (subAnwser.getSubjectScore() != null && subAnwser.getSubjectScore() > 0) {
            mFenAdapter = new ScoreAdapter();
            mFenGrid.setAdapter(mFenAdapter);

            // A fractional full mark stops at its whole part, e.g. 4.5 gives buttons 0 to 4.
            for (int i = 0; i <= subAnwser.getSubjectScore(); i++) {
                ScoreItem item = new ScoreItem();
                item.score = i;
                item.selected = false;
                mFenAdapter.add(item);
            }
        }


        // Behaves as a single choice that can be cleared: tapping the selected button deselects
        // it, and tapping another moves the selection there.
        mFenGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (mFenAdapter.getDatas() != null
                        && mFenAdapter.getDatas().size() > 0) {
                    ScoreItem click = (ScoreItem) mFenAdapter.getItem(position);
                    for (int i = 0; i < mFenAdapter.getDatas().size(); i++) {
                        ScoreItem item = (ScoreItem) mFenAdapter.getItem(i);
                        if (i == position) {
                            // click is the same object as the row at i == position, so toggling it
                            // flips that row while every other row is cleared.
                            click.selected = !click.selected;
                        } else {
                            item.selected = false;
                        }
                    }
                }
                mFenAdapter.notifyDataSetChanged();

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only a result carrying dianping_url adds a comment; the result code is not checked, so
        // an annotation screen closed without data adds nothing.
        if (data != null && data.hasExtra("dianping_url")) {
            String dianping = data.getStringExtra("dianping_url");
            mAdapter.add(new ItemData(dianping));
        }
    }

    @Override
    protected boolean hasActionBar() {

        return true;
    }

    /**
     * Returns "hrid@percent@comments", or null when the view is not yet built, when the answer is
     * graded and not reopened, or when no grade was chosen. A picked score takes priority over the
     * radio group.
     */
    public String getCorrectResult() {
        if (rootView == null || mCorrectState == STATE_YIPIGAI)
            return null;

        if (subAnwser.getSubjectScore() != null && subAnwser.getSubjectScore() > 0) {
            // If several rows were selected the last would win, but the click handler keeps at
            // most one.
            double select = -1;
            for (ScoreItem item : mFenAdapter.getDatas()) {
                if (item.selected) {
                    select = item.score;
                }
            }
            if (select != -1.0) {
                // Converts points to a percentage of the full mark, e.g. full mark 5 and picked 3
                // give 100*3/5 = 60.0.
                subAnwser.setAnswerCorrect(100*select / subAnwser.getSubjectScore());
            }
        }
        // The radio group is read only when no score was picked, since a picked score has already
        // set the grade to 0 or more.
        if (subAnwser.getAnswerCorrect() < 0) {
            RadioButton checked = (RadioButton) rootView
                    .findViewById(mGroup.getCheckedRadioButtonId());
            if (checked != null) {
                // Each button's tag is matched against string resources: right gives 100, wrong
                // gives 0, half right gives 50. A tag matching none leaves the grade negative, so
                // the method returns null.
                String text = checked.getTag().toString();
                if (text.equals(getString(com.valdavio.littleant.teacher.R.string.zhengque)))
                    subAnwser.setAnswerCorrect(100.0);
                else if (text.equals(getString(com.valdavio.littleant.teacher.R.string.cuowu)))
                    subAnwser.setAnswerCorrect(0.0);
                else if (text.equals(getString(com.valdavio.littleant.teacher.R.string.banduibancuo))) {
                    subAnwser.setAnswerCorrect(50.0);
                }
            } else {
                // With no button checked the grade is set back to -1, so an answer with nothing
                // chosen yields null.
                subAnwser.setAnswerCorrect(-1.0);
            }
        }
        if (subAnwser.getAnswerCorrect() < 0)
            return null;

        return new StringBuilder().append(subAnwser.getHrid()).append("@").append(subAnwser.getAnswerCorrect())
                .append("@").append(getDianping()).toString();
    }

    /**
     * Joins all comment paths with '#', e.g. a and b give "a#b#" and then "a#b". An empty list
     * gives "", so the result then ends with "@".
     */
    private String getDianping() {

        String dianping = "";

        for (ItemData data : mAdapter.getDatas()) {
            dianping += data.getPath() + "#";
        }

        if (dianping.endsWith("#"))
            dianping = dianping.substring(0, dianping.lastIndexOf("#"));
        return dianping;
    }

    /**
     * Stops the shared player and clears every comment's playing flag, so no audio row keeps
     * animating.
     */
    private void stopAllAudioPlaying() {

        AudioPlayer.getInstance().stopPlay();
        List<ItemData> ats = mAdapter.getDatas();
        for (ItemData data : ats) {
            data.setPlaying(false);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles playback: tapping the clip that is playing stops it, and tapping another clip stops
     * the current one and starts the new one. A comment with no path is ignored.
     */
    private void startOrStopAudioPlaying(final ItemData data) {

        final String audio = data.getPath();
        if (audio == null)
            return;
        if (AudioPlayer.getInstance().isPlaying()) {
            stopAllAudioPlaying();
            // The player's URL matching this clip means this tap is meant only to stop it.
            if (AudioPlayer.getInstance().getPlayUrl().equals(audio))
                return;
            AudioPlayer.getInstance().startPlay(audio, new AudioPlayer.AudioPlayListener() {

                @Override
                public void onStart() {

                    // The animation starts only once the player reports that it has started; an
                    // error or the end of the clip clears every flag.
                    data.setPlaying(true);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError() {

                    stopAllAudioPlaying();
                    mAdapter.notifyDataSetChanged();

                }

                @Override
                public void onComplete() {

                    stopAllAudioPlaying();
                    mAdapter.notifyDataSetChanged();

                }
            });
        } else {
            AudioPlayer.getInstance().startPlay(audio, new AudioPlayer.AudioPlayListener() {

                @Override
                public void onStart() {

                    data.setPlaying(true);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError() {

                    stopAllAudioPlaying();
                    mAdapter.notifyDataSetChanged();

                }

                @Override
                public void onComplete() {

                    stopAllAudioPlaying();
                    mAdapter.notifyDataSetChanged();

                }
            });
        }

    }

    /**
     * One comment entry: path is an image or an audio address, and playing drives the audio row's
     * animation.
     */
    public static class ItemData {

        private boolean playing;
        private String path;

        public String getPath() {

            return path;
        }

        public void setPath(String path) {

            this.path = path;
        }

        public boolean isPlaying() {

            return playing;
        }

        public void setPlaying(boolean playing) {

            this.playing = playing;
        }

        public ItemData(String path) {

            super();
            this.path = path;
        }

    }

    /**
     * Shows comments in two row layouts, image or audio, chosen by the type of the path; each row
     * has a cancel button that removes it.
     */
    @SuppressLint("DefaultLocale")
    private class SelectDataAdapter extends EXBaseAdapter<ItemData> {

        @Override
        public int getViewTypeCount() {

            return 2;
        }

        @Override
        public int getItemViewType(int position) {

            // Type 0 means image and 1 means audio, decided by App.isImageType on the path;
            // declaring two view types makes the list recycle each layout only for its own type.
            return App.isImageType(((ItemData) getItem(position)).getPath()) ? 0 : 1;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            ViewHolder holder;
            if (getItemViewType(position) == 0) {
                if (convertView == null) {
                    convertView = LayoutInflater
                            .from(parent.getContext())
                            .inflate(
                                    com.valdavio.littleant.teacher.R.layout.select_image_item_layout,
                                    parent, false);
                    holder = new ViewHolder();
                    holder.image = (RoundAngleImageView) convertView
                            .findViewById(org.webrtc.R.id.image);
                    holder.cancel = (ImageView) convertView
                            .findViewById(com.valdavio.littleant.teacher.R.id.image_cancel);
                    convertView.setTag(holder);
                }
            } else if (getItemViewType(position) == 1) {
                if (convertView == null) {
                    convertView = LayoutInflater
                            .from(parent.getContext())
                            .inflate(com.valdavio.littleant.teacher.R.layout.select_audio_item_layout,
                                    parent, false);
                    holder = new ViewHolder();
                    holder.image_ = (ImageView) convertView
                            .findViewById(org.webrtc.R.id.image);
                    holder.cancel = (ImageView) convertView
                            .findViewById(com.valdavio.littleant.teacher.R.id.image_cancel);
                    holder.imageContainer = convertView
                            .findViewById(com.valdavio.littleant.teacher.R.id.image_container);
                    convertView.setTag(holder);
                }
            }

            // Read back from the tag for both new and recycled views, so holder always matches the
            // layout of this row's type.
            holder = (ViewHolder) convertView.getTag();
            // The listener is set again on every bind so that it removes the item now at this
            // position, not the one the recycled view showed before.
            holder.cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    remove(getItem(position));
                }
            });
            if (getItemViewType(position) == 0)
                populateImage(holder, (ItemData) getItem(position));
            else if(getItemViewType(position) == 1)
                populateAudio(holder, (ItemData) getItem(position));
            return convertView;
        }

        private void populateImage(ViewHolder holder, final ItemData data) {

            App.getInstance(getActivity()).getBitmapUtils()
                    .display(holder.image, data.getPath());
            holder.image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(),
                            ExImageSlideActivity.class);
                    // The gallery gets only the image comments in list order and opens at the
                    // tapped one.
                    ArrayList<String> datas = new ArrayList<String>();
                    for (ItemData data : getDatas()) {
                        if (App.isImageType(data.getPath()))
                            datas.add(data.getPath());
                    }
                    intent.putExtra("datas", datas);
                    intent.putExtra("currentData", data.getPath());
                    startActivity(intent);
                }
            });
        }

        private void populateAudio(ViewHolder holder, final ItemData data) {

            // The audio icon's drawable is taken to be an AnimationDrawable; stopping it rewinds
            // to frame 0 so the idle icon shows.
            AnimationDrawable dr = (AnimationDrawable) holder.image_
                    .getDrawable();
            if (data.isPlaying()) {
                if (!dr.isRunning())
                    dr.start();
            } else {
                if (dr.isRunning()) {
                    dr.stop();
                    dr.selectDrawable(0);
                }
            }
            holder.imageContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    startOrStopAudioPlaying(data);
                }
            });
        }

        @Override
        public void notifyDataSetChanged() {

            super.notifyDataSetChanged();
            // The comment panel is shown only while at least one comment exists.
            mDianpingContainer.setVisibility(getCount() > 0 ? View.VISIBLE
                    : View.GONE);
            scrollToBottom();
        }

        private void scrollToBottom() {

            View childView = rootView.getChildAt(0);

            // Scrolls only when the content reaches below the visible bottom, i.e. its height
            // exceeds scrollY plus the view height.
            if (childView.getMeasuredHeight() > rootView.getScrollY()
                    + rootView.getHeight()) {
                // The scroll is deferred by 100 ms, so the newly added rows can be laid out first.
                postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        rootView.fullScroll(View.FOCUS_DOWN);
                    }
                }, 100);
            }
        }

        private class ViewHolder {

            public RoundAngleImageView image;
            public ImageView cancel;
            public ImageView image_;
            public View imageContainer;
        }

    }

    /**
     * Renders the score buttons; selection lives in each ScoreItem, and the grid's click handler
     * sets it.
     */
    private class ScoreAdapter extends
            EXBaseAdapter<ScoreItem> {



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {

                convertView = LayoutInflater.from(getActivity()).inflate(
                        com.valdavio.littleant.teacher.R.layout.ex_score_item_layout, parent, false);

                holder = new ViewHolder();
                holder.text = (TextView) convertView
                        .findViewById(org.webrtc.R.id.text);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ScoreItem item = (ScoreItem) getItem(position);
            // The selected row gets the highlighted background and all others the normal one; both
            // are set on every bind, because views are recycled.
            if (item.selected) {
                convertView
                        .setBackgroundResource(com.valdavio.littleant.teacher.R.drawable.score_select_bg);
            } else {
                convertView
                        .setBackgroundResource(com.valdavio.littleant.teacher.R.drawable.score_normal_bg);
            }
            // Shows the score as a whole number, e.g. 3.0 appears as 3.
            holder.text.setText("" + getDouble(item.score, 0));
            return convertView;
        }

        private class ViewHolder {

            public TextView text;
        }

    }

    /**
     * Only the re-grade view registers this fragment as its click listener.
     */
    @Override
    public void onClick(View v) {

        // Switches to STATE_REPIGAI so that getCorrectResult no longer returns null just because
        // the answer was graded before, and drops the old grade so the new choice is read.
        if (v == mRePigai) {
            mCorrectState = STATE_REPIGAI;
            subAnwser.setAnswerCorrect(-1.0);
            updateCorrectState();
        }

    }

    /**
     * @param value   double型的数字：
     * @param xiaoshu 小数位数：比如 1为一位小数，2为2位。。。
     * @return String 返回字符串型的小数
     */
    private String getDouble(double value, int xiaoshu) {

        // Uses the default locale's number format, so grouping separators may appear, e.g. 1000 as
        // "1,000" in English. The default half-even rounding turns 2.5 into "2" and 3.5 into "4"
        // when no decimals are kept.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(xiaoshu);
        return format.format(value);
    }

    /**
     * One score button: its point value, and whether it is the current pick that getCorrectResult
     * reads.
     */
    private class ScoreItem {

        private double score;
        private boolean selected;
    }

}
