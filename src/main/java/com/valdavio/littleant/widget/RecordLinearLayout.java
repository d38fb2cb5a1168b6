/*
 * Records a voice clip in a tap-to-start, tap-to-stop layout. The first tap on record_image sets
 * state 1, starts a MediaRecorder writing an AMR file to a cache directory, and starts two Handler
 * loops: a minutes:seconds timer and a dotted recording label. The second tap sets state 3 and
 * stops the recorder. Clips shorter than MIN_INTERVAL_TIME are deleted and the state becomes 2;
 * longer clips get submit and cancel listeners that either pass the path to
 * OnFinishedRecordListener or delete the file. updateViewByState then shows the controls for the
 * current state, and flag halts both loops.
 */
package com.valdavio.littleant.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.ToastUtils;

import java.io.File;

public class RecordLinearLayout extends LinearLayout implements View.OnClickListener{
    /**
     * The shortest clip that is kept, in ms, measured from the startTime set on the starting tap.
     */
    private static final int MIN_INTERVAL_TIME = 2000;// 2s
    private String mAmrPath = null;
    private long startTime;
    private MediaRecorder recorder;
    private OnFinishedRecordListener finishedListener;
    /**
     * m holds minutes, s holds the seconds shown, and time is the seconds counter that timeRunnale
     * rolls over at 60.
     */
    private int m = 0;
    private int s = 0;
    private int time = 0;
    /**
     * Also stops initDialogAndStartRecord and checkRecord from running twice in a row.
     */
    private boolean recording = false;// 是否正在录音
    private Handler mHandler = new Handler();
    private int state= 0;
    private boolean isRecord;
    /**
     * When true, both Handler loops stop and startRecording does not call start.
     */
    private boolean flag;
    private final LinearLayout time_layout;
    private final TextView luyin_text;
    private final TextView luyin_time;
    private ImageView record_image;
    private LinearLayout layout_queren;
    private TextView record_text;
    private final TextView submit_text;
    private final TextView cancel_text;

    public RecordLinearLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        final ViewGroup view= (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_record, this,false);
        record_image = (ImageView) view.findViewById(R.id.record_image);
        record_text= (TextView) view.findViewById(R.id.record_text);
        layout_queren = (LinearLayout)view.findViewById(R.id.layout_queren);
        time_layout = (LinearLayout)view.findViewById(R.id.record_time_layout);
        luyin_text= (TextView) view.findViewById(R.id.luyin_text);
        luyin_time= (TextView) view.findViewById(R.id.luyin_time);
        submit_text = (TextView) view.findViewById(R.id.submit_Text);
        cancel_text= (TextView) view.findViewById(R.id.cancel_text);
        tv_tips= (TextView) view.findViewById(R.id.tv_tips);
        addView(view);
        record_image.setOnClickListener(this);
    }

    /**
     * 点击录音时状态的改变
     * 1.录音中
     * 2.录音太短，已重置
     * 3.录音完成
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
        finishedListener = listener;
    }

    /**
     * Picks a timestamp-named .amr path, using the external cache directory when it exists and the
     * internal cache otherwise.
     */
    private void initDialogAndStartRecord() {
        if(!recording) {
            File file = getContext().getExternalCacheDir();
            if (file!= null && file.exists()) {
                mAmrPath = new File(file, System.currentTimeMillis() + ".amr")
                        .getAbsolutePath();
            } else {
                mAmrPath = new File(getContext().getCacheDir(), System.currentTimeMillis() + ".amr")
                        .getAbsolutePath();
            }
            // 开始计时
            mHandler.removeCallbacks(timeRunnale);
            // Pending callbacks are removed first, so a loop left over from an earlier recording
            // does not run alongside the new one.
            mHandler.removeCallbacks(textRunnable);
            mHandler.post(timeRunnale);
            recording = true;
            mHandler.post(textRunnable);
            startRecording();
        }
    }

    private void checkRecord() {
        if (recording) {
            recording = false;

            stopRecording();

            // Example: stopping 1,500 ms after the start tap gives state 2, a toast and a deleted
            // file. onClick then calls updateViewByState, which shows the reset view for state 2
            // instead of the confirm view.
            if (System.currentTimeMillis() - startTime < MIN_INTERVAL_TIME) {// 录音时间太短
                //删除录音的文件，显示提示语句
                setState(2);
                ToastUtils.getInstance(getContext()).show("录制时间太短！");
                File file = new File(mAmrPath);
                file.delete();
            } else {//录音大于2s
                //提交，取消
                submit_text.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flag=true;
                        finishRecord();
                        time_layout.setVisibility(GONE);
                        layout_queren.setVisibility(GONE);
                        record_text.setVisibility(VISIBLE);
                        record_image.setVisibility(VISIBLE);
                        record_image.setClickable(true);
                        time = 0;
                        m = 0;
                        s = 0;
                        startTime=0;
                    }
                });
                cancel_text.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flag=true;
                        cancelRecord();
                        time_layout.setVisibility(GONE);
                        layout_queren.setVisibility(GONE);
                        record_text.setVisibility(VISIBLE);
                        record_image.setVisibility(VISIBLE);
                        record_image.setClickable(true);
                        time = 0;
                        m = 0;
                        s = 0;
                        startTime=0;
                    }
                });
            }
        }
    }

    /**
     * With no listener set, the path goes nowhere and the file stays on disk.
     */
    private void finishRecord() {
        if (finishedListener != null){
            //返回mAmrPath
            //debug
            Log.d("RecordLinearLayout", "m" + m + "s" + s);
            finishedListener.onFinishedRecord(mAmrPath);
        }
    }

    /**
     * Deletes the recording that checkRecord stopped.
     */
    private void cancelRecord() {
        // By now checkRecord has released the recorder and set it to null, so stopRecording does
        // nothing here and only the file is deleted.
        if (mAmrPath != null) {
            recording = false;

            // 计时结束，停止录音之后要去删除
            stopRecording();

            ToastUtils.getInstance(getContext()).show("取消录音！");
            File file = new File(mAmrPath);
            file.delete();
        }
    }

    private void startRecording() {

        recorder = new MediaRecorder();
        // MediaRecorder needs the source, output format, encoder and output file set in this order
        // before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(mAmrPath);
        try {
            recorder.prepare();
            // If flag is already true, the recorder is prepared but never started.
            if(!flag){
                recorder.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // recording is already true here and startTime was just set, so checkRecord treats the
            // clip as too short: the state becomes 2 and the file is deleted. finishRun flips
            // isRecord to true, then onClick flips it back to false, so the next tap starts again.
            finishRun();
            ToastUtils.getInstance(getContext()).show("请先关闭其他页面的录音!");
        }
    }

    /**
     * Exceptions from stop are only logged. The recorder is always released and set to null.
     */
    private void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                recorder.release();
                recorder = null;
            }
        }
    }


    private TextView tv_tips;
    private Runnable timeRunnale = new Runnable() {

        // Runs every 1000 ms. Example: the first tick shows 0 : 00; on the 61st tick time reaches
        // 60, resets to 0 and m becomes 1, which shows 1 : 00.
        public void run() {
            if (!flag) {
                if (time == 60) {
                    time = 0;
                    m++;
                }
                s = time;
                //在控件中显示时间
                if(s<10){
                    luyin_time.setText(m + " : 0" + s);
                    tv_tips.setText("录音完成 共："+m + " : 0" + s);
                }else {
                    luyin_time.setText(m + " : " + s);
                    tv_tips.setText("录音完成 共："+m + " : " + s);
                }

                time++;
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.removeCallbacks(this);
            }
        }
    };
    private int recordingType=0;

    private Runnable textRunnable=new Runnable() {
        @Override
        public void run() {
            if(!flag){
                // Counts 1, 2 and 3 for one, two and three dots. The fourth tick only resets the
                // count to 0, so each cycle lasts four 300 ms ticks and the three-dot text stays
                // up for two of them.
                if(++recordingType==1){
                    luyin_text.setText("正在录音.");
                }else if(recordingType==2){
                    luyin_text.setText("正在录音..");
                }else if(recordingType==3){
                    luyin_text.setText("正在录音...");
                }else {
                    recordingType=0;
                }
                mHandler.postDelayed(this, 300);
            }else {
                recordingType=0;
                mHandler.removeCallbacks(this);
            }

        }
    };

    //结束录音，进入确认状态
    public void finishRun() {
        // flag is set before checkRecord, so both loops stop at their next tick and the clip is
        // then kept or dropped by its length.
        setState(3);
        flag=true;
        checkRecord();
        isRecord=!isRecord;
    }

    /**
     * Shows the controls for state 1 (recording), 2 (too short, reset) or 3 (waiting for submit or
     * cancel); any other state changes nothing.
     */
    private void updateViewByState() {
        if (getState()==1) {
            record_image.setClickable(true);
            luyin_text.setText("正在录音");
            layout_queren.setVisibility(GONE);
            record_text.setVisibility(GONE);
            time_layout.setVisibility(VISIBLE);
            luyin_time.setVisibility(VISIBLE);
            luyin_text.setVisibility(VISIBLE);
            record_image.setImageResource(R.drawable.icon_luyin_stop);
        }else if(getState()==2){
            record_image.setClickable(true);
            layout_queren.setVisibility(GONE);
            time = 0;
            m = 0;
            s = 0;
            startTime=0;
            record_text.setVisibility(VISIBLE);
            record_text.setText("点击开始录音");
            time_layout.setVisibility(GONE);
            record_image.setImageResource(com.valdavio.littleant.R.drawable.icon_voice_start);
        }else if(getState()==3){
            // The start button stays hidden and unclickable until submit or cancel shows and
            // enables it again.
            record_image.setClickable(false);
            record_image.setVisibility(GONE);
            luyin_text.setVisibility(GONE);
            luyin_time.setVisibility(GONE);
            layout_queren.setVisibility(VISIBLE);
            record_text.setVisibility(GONE);
            record_image.setImageResource(com.valdavio.littleant.R.drawable.icon_voice_start);
        }
    }
    @Override
    public void onClick(View v) {
        if(v==record_image){
            if(!isRecord){
                flag= false;
                setState(1);
                // startTime is taken before the recorder starts, so the length check includes the
                // setup time.
                startTime=System.currentTimeMillis();
                initDialogAndStartRecord();
                isRecord=!isRecord;
            }else {
                // Stop path: state 3 is set first, but checkRecord may change it to 2 before the
                // view is updated.
                setState(3);
                //时间不再进行
                flag= true;
                //停止录音
                checkRecord();
                //更改当前的状态
                isRecord=!isRecord;

            }
            updateViewByState();
        }
    }

    /**
     * Receives the absolute path of the kept .amr file when submit is tapped.
     */
    public interface OnFinishedRecordListener {
        public void onFinishedRecord(String audioPath);
    }
}
