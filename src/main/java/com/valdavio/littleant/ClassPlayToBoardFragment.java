/*
 * Remote control for a video played on the classroom board. The teacher starts, pauses, resumes,
 * seeks and stops it, and each action goes out as a "pushVideo" message on the class connection
 * with a control word. Position and length arrive through the static setCurrent and setTotle, and
 * the seek bar shows the position as a percent of the length. The newest instance is kept in a
 * static field so those reports can reach its views, and onDestroy resets all three statics.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.CloudFile;
import com.valdavio.littleant.modle.Material;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

@SuppressLint("ValidFragment")
public class ClassPlayToBoardFragment extends BaseFragment implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private LinearLayout startVideo;
	private LinearLayout mStopExit;
	private TextView mPlayPause;
	/**
	 * Most recently constructed instance; setCurrent draws through it only while it is added and
	 * resumed.
	 */
	private static ClassPlayToBoardFragment mFragment;
	private String mUrl;
	private SeekBar mTimeSeekBar;
	/**
	 * Video length as given to setTotle; while it is 0, neither drawing nor seeking happens.
	 */
	private static double mTotle;
	private static double mCurrent;
	/**
	 * Local record of the play state, flipped on each press of the start button; nothing from the
	 * board updates it.
	 */
	private boolean playing;
	/**
	 * False until the first press, which sends "start" instead of "play".
	 */
	private boolean started;
	private TextView title;
	private ImageView imageTitle;
	private ScrollView scrollView;
	private Material material;
	private CloudFile cloudFile;
	private ImageView playImage;

	public ClassPlayToBoardFragment(String url) {
		super();
		mUrl = url;
		mFragment = this;
	}

	public ClassPlayToBoardFragment(Material material, String url) {
		super();
		mUrl = url;
		mFragment = this;
		this.material = material;
	}

	public ClassPlayToBoardFragment(CloudFile cloudFile, String url) {
		super();
		this.mUrl = url;
		mFragment = this;
		this.cloudFile = cloudFile;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Posted so the scroll runs after the new layout, keeping the view at the bottom.
		post(new Runnable() {

			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);

			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				com.valdavio.littleant.teacher.R.layout.class_board_video_layout, container, false);

		startVideo = (LinearLayout) root.findViewById(R.id.start);
		mStopExit = (LinearLayout) root.findViewById(com.valdavio.littleant.teacher.R.id.stop);
		mPlayPause = (TextView) root.findViewById(com.valdavio.littleant.teacher.R.id.playText);
		title = (TextView) root.findViewById(org.webrtc.R.id.title);
		scrollView = (ScrollView) root.findViewById(org.webrtc.R.id.scrollView);
		imageTitle = (ImageView) root.findViewById(com.valdavio.littleant.teacher.R.id.image_title);
		mTimeSeekBar = (SeekBar) root.findViewById(com.valdavio.littleant.teacher.R.id.time_seekbar);
		playImage =(ImageView) root.findViewById(com.valdavio.littleant.teacher.R.id.playImage);
		mTimeSeekBar.setOnSeekBarChangeListener(this);
		startVideo.setOnClickListener(this);
		mStopExit.setOnClickListener(this);
		return root;
	}

	public static void setCurrent(double current) {
		mCurrent = current;
		if (mFragment != null && mFragment.isAdded() && mFragment.isResumed()) {
			mFragment.controlPlaying();
		}
	}

	/**
	 * Shows the position as a percent: current 30 of total 120 gives 25. A bar max of 0 is raised
	 * to 100 so the percent fits.
	 */
	public void controlPlaying() {
		if (mTotle != 0)
		{
			if(mTimeSeekBar.getMax() == 0)
			{
				mTimeSeekBar.setMax(100);
			}
			mTimeSeekBar.setProgress((int) (mCurrent * 100 / mTotle));
		}
	}

	/**
	 * Only stores the value; the bar moves on the next setCurrent.
	 */
	public static void setTotle(double totle) {
		mTotle = totle;
	}

	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {

		if (material != null) {
			title.setText(material.getName());
			if (material.getCover() != null) {
				App.getInstance(getActivity())
						.getBitmapUtils().display(imageTitle, material.getCover());
			}
		}
		if (cloudFile != null) {
			title.setText(cloudFile.getName());
		}

		post(new Runnable() {

			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);

			}
		});
		// Draws any position that was reported before the views existed.
		controlPlaying();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mFragment = null;
		mCurrent = 0;
		mTotle = 0;
	}

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	@Override
	public void onClick(View v) {
		// Press order: the first press sends start and sets playing to true, so the label shows
		// pause; the second sends pause and sets playing to false; the third sends play. The url
		// goes with every press.
		if (v == startVideo) {
			JsonProtocol protocol = new JsonProtocol("pushVideo");
			if (!started) {
				protocol.put("control", "start");
				started = true;
			} else {
				protocol.put("control", playing ? "pause" : "play");
			}
			protocol.put("url", mUrl);
			ClazzConnection.getInstance(getActivity()).send(protocol);
			playing = !playing;
			mPlayPause
					.setText(playing ? getString(com.valdavio.littleant.teacher.R.string.paruse)
							: getString(com.valdavio.littleant.teacher.R.string.play));
			playImage.setImageResource(playing ? R.drawable.icon_pause_class_board : R.drawable.icon_start_class_board);
		} else if (v == mStopExit) {
			stopVideoAndExit();
		}
	}

	/**
	 * Shows the closing toast, sends stop, then closes; the stop button and a confirmed back both
	 * end here.
	 */
	private void stopVideoAndExit() {
		ToastUtils.getInstance(getActivity()).show(
				com.valdavio.littleant.teacher.R.string.closing_board);
		JsonProtocol protocol = new JsonProtocol("pushVideo");
		protocol.put("control", "stop");
		ClazzConnection.getInstance(getActivity()).send(protocol);
		finish();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Dragging while not playing snaps the bar back to 0 and sends nothing.
		if (!playing) {
			seekBar.setProgress(0);
		} else {
			if (mTotle != 0) {
				JsonProtocol protocol = new JsonProtocol("pushVideo");
				protocol.put("control", "skip");
				// Converts the bar percent back to the video's scale: 50 with a total of 120 sends
				// 60, truncated to int.
				protocol.put("current", (int) (seekBar.getProgress() * mTotle
						/ 100));
				protocol.put("totle", mTotle);
				ClazzConnection.getInstance(getActivity()).send(protocol);
			}
		}
	}

	@Override
	public boolean back() {
		// Back is consumed and a confirmation is shown; only confirming stops the video and
		// closes.
		showMessageDialog(getActivity()
				.getString(com.valdavio.littleant.teacher.R.string.sure_to_close_board),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						stopVideoAndExit();
					}
				});
		return true;
	}

}
