/*
 * Drives a slide deck shown in a web view and mirrors each local slide change to the class
 * connection. Buttons, key codes and the seek bar run a page script to change slide and send a
 * class_ppt message carrying a control code and the deck URL. Half a second later they ask the
 * page for the current and total slides. The page answers through jsResult, which updates the seek
 * bar and, when isCheckPage is set, reports the page with a pptCheckPage message. The remote
 * methods at the end change the slide with isCheckPage cleared, so their answer updates only the
 * seek bar.
 */
package com.valdavio.littleant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.javascript.inf.JSInterface;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

public class PPTPlayerFragment extends WebViewFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private View click, pre, next;
	private SeekBar seekBar;
	private TextView pageText;
	/**
	 * Deck URL, sent as the html field in pptCheckPage and in every class_ppt message except the
	 * one sent from onDestroy.
	 */
	private String mUrl;

	public PPTPlayerFragment(String mUrl) {
		super(mUrl);
		this.mUrl = mUrl;
	}

	@Override
	public boolean onContextItemSelected(MenuItem arg0) {
		return false;
	}

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		// Stacks the player controls over the web view: a FrameLayout draws its children in the
		// order they are added, so the player layout added later sits on top.
		FrameLayout frame = new FrameLayout(inflater.getContext());
		ViewGroup web = (ViewGroup) super.onCreateContentView(inflater, container);
		frame.addView(web);
		// Inflated against container to get its layout params but not attached, because it is
		// added to the frame below.
		ViewGroup player = (ViewGroup) inflater.inflate(R.layout.ppt_player_button_layout, container, false);

		click = player.findViewById(R.id.ppt_click);
		pre = player.findViewById(R.id.ppt_pre);
		next = player.findViewById(R.id.ppt_next);

		seekBar = (SeekBar) player.findViewById(R.id.ppt_seek);
		pageText = (TextView) player.findViewById(R.id.page_text);
		// The listener is set before any progress change, so every setMax and setProgress from
		// updateSeekBar refreshes pageText.
		seekBar.setOnSeekBarChangeListener(this);

		frame.addView(player);
		click.setOnClickListener(this);
		pre.setOnClickListener(this);
		next.setOnClickListener(this);
		return frame;
	}

	@Override
	protected void onActivityPrepared(Bundle arg0) {
		super.onActivityPrepared(arg0);
		// Registers the bridge under the name phone, so page scripts report slides by calling
		// phone.jsResult.
		addJavascriptInterface(new PPTJSInterface(this), "phone");

		// isLoadSendProtocol returns false here, so the control 1 message with the deck URL is
		// sent each time; a subclass can override it to skip the message.
		if (!isLoadSendProtocol()) {
			JsonProtocol pr = new JsonProtocol("class_ppt");
			pr.put("control", 1);
			pr.put("html", mUrl);
			ClazzConnection.getInstance(getActivity()).send(pr);
		}
	}

	public boolean isLoadSendProtocol() {
		return false;
	}

	@Override
	public boolean isOnkeyDown() {
		// Returns true; onKeyDown below maps code 0 to the forward path and every other code to
		// the back path.
		return true;
	}

	@Override
	public void onKeyDown(int keyCode) {
		// Code 0 repeats the click and next path (WEATHER_UPDATE_CLOCK, control 4); every other
		// code repeats the pre path (preAni, control 6).
		if (keyCode == 0) {
			// While the page is still loading, nothing is run or sent and only a toast is shown.
			if (isLoading()) {
				ToastUtils.getInstance(getActivity()).show("网页正在加载中...");
			} else {
				loadUrl("javascript:WEATHER_UPDATE_CLOCK();");
				JsonProtocol pr = new JsonProtocol("class_ppt");
				pr.put("control", 4);
				pr.put("html", mUrl);
				ClazzConnection.getInstance(getActivity()).send(pr);
				// Set before the delayed query so that its answer is reported back with
				// pptCheckPage.
				isCheckPage = true;
				// The 500 ms delay lets the slide-change script run before the current and total
				// slides are read.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						loadUrl("javascript:currentAndTotleSlideForPhone();");
					}
				}, 500);
			}
		} else {
			if (isLoading()) {
				ToastUtils.getInstance(getActivity()).show("网页正在加载中...");
			} else {
				loadUrl("javascript:preAni();");
				JsonProtocol pr = new JsonProtocol("class_ppt");
				pr.put("control", 6);
				pr.put("html", mUrl);
				ClazzConnection.getInstance(getActivity()).send(pr);
				isCheckPage = true;
				postDelayed(new Runnable() {
					@Override
					public void run() {
						loadUrl("javascript:currentAndTotleSlideForPhone();");
					}
				}, 500);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Views are matched by reference against the fields set in onCreateContentView; click and
		// next run the same steps.
		if (view == click) {
			if (isLoading()) {
				ToastUtils.getInstance(getActivity()).show("网页正在加载中...");
			} else {
				loadUrl("javascript:WEATHER_UPDATE_CLOCK();");
				JsonProtocol pr = new JsonProtocol("class_ppt");
				pr.put("control", 4);
				pr.put("html", mUrl);
				ClazzConnection.getInstance(getActivity()).send(pr);
				isCheckPage = true;
				postDelayed(new Runnable() {
					@Override
					public void run() {
						loadUrl("javascript:currentAndTotleSlideForPhone();");
					}
				}, 500);
			}
		} else if (view == pre) {
			if (isLoading()) {
				ToastUtils.getInstance(getActivity()).show("网页正在加载中...");
			} else {
				loadUrl("javascript:preAni();");
				JsonProtocol pr = new JsonProtocol("class_ppt");
				pr.put("control", 6);
				pr.put("html", mUrl);
				ClazzConnection.getInstance(getActivity()).send(pr);
				isCheckPage = true;
				postDelayed(new Runnable() {
					@Override
					public void run() {
						loadUrl("javascript:currentAndTotleSlideForPhone();");
					}
				}, 500);
			}
		} else if (view == next) {
			if (isLoading()) {
				ToastUtils.getInstance(getActivity()).show("网页正在加载中...");
			} else {
				loadUrl("javascript:WEATHER_UPDATE_CLOCK();");
				JsonProtocol pr = new JsonProtocol("class_ppt");
				pr.put("control", 4);
				pr.put("html", mUrl);
				ClazzConnection.getInstance(getActivity()).send(pr);
				isCheckPage = true;
				postDelayed(new Runnable() {
					@Override
					public void run() {
						loadUrl("javascript:currentAndTotleSlideForPhone();");
					}
				}, 500);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		JsonProtocol pr = new JsonProtocol("class_ppt");
		// Sent without an html field, unlike the other class_ppt messages.
		pr.put("control", 5);
		ClazzConnection.getInstance(getActivity()).send(pr);
	}

	/**
	 * True when the last slide change came from this device, and jsResult sends pptCheckPage only
	 * then. The local paths and onPageLoaded set it; the remote methods clear it.
	 */
	private boolean isCheckPage;

	private void checkPage(int currentPage) {
		JsonProtocol pr = new JsonProtocol("pptCheckPage");
		pr.put("currentPage", currentPage);
		pr.put("html", mUrl);
		ClazzConnection.getInstance(getActivity()).send(pr);
	}

	private void updateSeekBar(int currentPage, int totalPage) {
		// Max is set before progress, so a progress above the old max is not clamped. For example,
		// slide 3 of 10 gives max 10, progress 3 and the text 3/10.
		seekBar.setMax(totalPage);
		seekBar.setProgress(currentPage);
	}

	@Override
	public void onPageLoaded() {
		// After each load the slide counts are fetched and the current slide is reported, which
		// also fills the seek bar for the first time.
		isCheckPage = true;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				loadUrl("javascript:currentAndTotleSlideForPhone();");
			}
		}, 500);
	}

	@Override
	public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
		// Reads the bar itself rather than arg1, so the text matches whether the change came from
		// the user or from updateSeekBar.
		pageText.setText(arg0.getProgress() + "/" + arg0.getMax());
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
		// Slides are addressed from 1, so a drag to 0 is sent as slide 1.
		if (arg0.getProgress() == 0) {
			arg0.setProgress(1);
		}
		// After gotoSlide, the same control 4 message as the next button is sent.
		loadUrl("javascript:gotoSlide(" + arg0.getProgress() + ");");
		JsonProtocol pr = new JsonProtocol("class_ppt");
		pr.put("control", 4);
		pr.put("html", mUrl);
		ClazzConnection.getInstance(getActivity()).send(pr);
		isCheckPage = true;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				loadUrl("javascript:currentAndTotleSlideForPhone();");
			}
		}, 500);
	}

	private class PPTJSInterface extends JSInterface {

		public PPTJSInterface(BaseFragment fragment) {
			super(fragment);
		}

		@JavascriptInterface
		public void jsResult(String data, String result) {
			try {
				// data.equals throws on a null tag; that error and any parse error land in the
				// catch, and unknown tags are ignored.
				if (data.equals("currentSlide")) {
					int currentInt = Integer.valueOf(result);
					// currentSlide only reports the page and never moves the seek bar.
					if (isCheckPage) {
						checkPage(currentInt);
					}
				} else if (data.equals("currentAndTotleSlide")) {
					// The value has the form current#total, so 3#10 gives current 3 and total 10;
					// a value without # throws on arrary[1] and is caught below.
					String[] arrary = result.split("#");
					int currentInt = Integer.valueOf(arrary[0]);
					int totalInt = Integer.valueOf(arrary[1]);
					if (isCheckPage) {
						checkPage(currentInt);
					}
					updateSeekBar(currentInt, totalInt);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * 远程幻灯控制当前页
	 * 
	 * @param pageIndex
	 *            当前页序号
	 */
	public void scrollPager(int pageIndex) {
		loadUrl("javascript:gotoSlide(" + pageIndex + ");");
		// pageText is set at once against the old max, and the delayed query then corrects both
		// bar and text. isCheckPage is cleared so this remote change is not reported back.
		pageText.setText(pageIndex + "/" + seekBar.getMax());
		isCheckPage = false;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				loadUrl("javascript:currentAndTotleSlideForPhone();");
			}
		}, 500);
	}

	/**
	 * 远程幻灯控制下一页
	 */
	public void nextPager() {
		if (isLoading()) {
			ToastUtils.getInstance(getActivity()).show("网页正在加载中...");
		} else {
			loadUrl("javascript:WEATHER_UPDATE_CLOCK();");
			// Unlike the button path, no class_ppt message is sent here and isCheckPage is
			// cleared.
			isCheckPage = false;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					loadUrl("javascript:currentAndTotleSlideForPhone();");
				}
			}, 500);
		}
	}

	/**
	 * 远程幻灯控制上一页
	 */
	public void lastPager() {
		if (isLoading()) {
			ToastUtils.getInstance(getActivity()).show("网页正在加载中...");
		} else {
			// Same as nextPager, but with preAni in place of the forward script.
			loadUrl("javascript:preAni();");
			isCheckPage = false;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					loadUrl("javascript:currentAndTotleSlideForPhone();");
				}
			}, 500);
		}

	}
}
