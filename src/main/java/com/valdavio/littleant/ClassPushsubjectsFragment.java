/*
 * Web page of class subjects whose script can push a selection to the class over the class
 * connection. The page calls pushSubjects on the bridge object named "android". The call is handed
 * to post, then push sends the ids and shows a success toast. Back steps through the page history
 * before leaving.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

public class ClassPushsubjectsFragment extends WebViewFragment {

	public ClassPushsubjectsFragment(String url) {
		super(url);
	}

	public ClassPushsubjectsFragment(byte[] postData) {
		super(postData);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(com.valdavio.littleant.teacher.R.string.class_subjects);
	}
	@Override
	protected boolean hasActionBar() {
		return false;
	}

	public boolean hasShadow() {
		return false;
	}

	public boolean hasBottomShadow() {
		return false;
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@TargetApi(11)
	protected void onActivityPrepared(Bundle savedInstanceState) {
		// Registered before the superclass preparation runs, so the bridge is in place for
		// whatever loading that call starts.
		addJavascriptInterface(new ClassSubjectJavaScriptInterface(), "android");
		super.onActivityPrepared(savedInstanceState);
	}

	private void push(String sids) {
		JsonProtocol protocol = new JsonProtocol("pushSubjecShowContentUrl");
		protocol.put("sids", sids);
		ClazzConnection.getInstance(getActivity()).send(protocol);
		// The toast follows the send call directly, without waiting on any reply.
		ToastUtils.getInstance(getActivity()).show(com.valdavio.littleant.teacher.R.string.push_success);
	}

	private class ClassSubjectJavaScriptInterface {

		/**
		 * WebView calls bridge methods on its own thread rather than the UI thread, so the work is
		 * passed to post.
		 */
		@JavascriptInterface
		public void pushSubjects(final String sids) {
			post(new Runnable() {

				@Override
				public void run() {
					push(sids);
				}
			});
		}
	}

	@Override
	public boolean back() {
		// Pages back within the web view first; only when there is no history left does the normal
		// back handling run.
		if(canGoBack()) {
			goBack();
			return true;
		}
		return super.back();
	}

	@Override
	protected boolean hasLoading() {
		return true;
	}
}
