/*
 * Test screen with five buttons. Each tap builds a new "class_ppt" JsonProtocol message with its
 * own "control" number and sends it through the ClazzConnection shared by the activity. Besides
 * the button references the fragment keeps no state, it does nothing in onActivityPrepared and it
 * hides the action bar.
 */
package com.valdavio.littleant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

public class TestPPTFragment extends BaseFragment implements View.OnClickListener {

	private Button click, pre, next, play, close;

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.test_ppt_layout, container, false);
		click = (Button) view.findViewById(R.id.click);
		pre = (Button) view.findViewById(R.id.pre);
		next = (Button) view.findViewById(R.id.next);
		play = (Button) view.findViewById(R.id.play);
		close = (Button) view.findViewById(R.id.close);
		click.setOnClickListener(this);
		pre.setOnClickListener(this);
		next.setOnClickListener(this);
		play.setOnClickListener(this);
		close.setOnClickListener(this);
		return view;
	}

	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {

	}

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	/**
	 * Buttons are matched by reference against the fields set in onCreateContentView. The control
	 * numbers are click 4, pre 2, next 3, play 1 and close 5. Only play adds a second field, a
	 * fixed "html" address.
	 */
	@Override
	public void onClick(View v) {
		if (v == click) {
			JsonProtocol pr = new JsonProtocol("class_ppt");
			pr.put("control", 4);
			ClazzConnection.getInstance(getActivity()).send(pr);
		} else if (v == pre) {
			JsonProtocol pr = new JsonProtocol("class_ppt");
			pr.put("control", 2);
			ClazzConnection.getInstance(getActivity()).send(pr);
		} else if (v == next) {
			JsonProtocol pr = new JsonProtocol("class_ppt");
			pr.put("control", 3);
			ClazzConnection.getInstance(getActivity()).send(pr);
		} else if (v == play) {
			JsonProtocol pr = new JsonProtocol("class_ppt");
			pr.put("control", 1);
			pr.put("html", "http://203.0.113.87:8080/ppt2h5File/2016-09-29/18/83a7456676e24a93a324a86d66672513/83a7456676e24a93a324a86d66672513.html");
			ClazzConnection.getInstance(getActivity()).send(pr);
		} else if (v == close) {
			JsonProtocol pr = new JsonProtocol("class_ppt");
			pr.put("control", 5);
			ClazzConnection.getInstance(getActivity()).send(pr);
		}
	}
}
