/*
 * Shows a page with two tappable areas and reacts to them. One opens a photo picker; when it
 * returns photos, it pushes a NotesPhotoFragment over their original paths, opened at the first
 * one. The other area is shown only when the constructor flag is set, and it starts a
 * ClassShiwuZhanTaiFragment for mVid. Views are looked up in onCreateContentView before
 * onActivityPrepared attaches the listeners, so that order of calls is required.
 */
package com.valdavio.littleant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;

import java.util.ArrayList;

public class ClassExhibitionFragment extends BaseFragment implements
		View.OnClickListener {
	private LinearLayout localPhotos;
	private TextView exhibition;
	/**
	 * Passed on as a decimal string, so 42 becomes "42".
	 */
	private long mVid;
	private boolean isShowExhibition;

	public ClassExhibitionFragment(boolean isShowExhibition, long vid) {
		this.isShowExhibition = isShowExhibition;
		this.mVid = vid;
	}

	private LinearLayout ll_shiwuzhantai;

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(
				R.layout.class_exhibition_layout, container, false);
		localPhotos = (LinearLayout) rootView.findViewById(R.id.localPhotos);
		exhibition = (TextView) rootView.findViewById(R.id.exhibition);
		ll_shiwuzhantai = (LinearLayout) rootView
				.findViewById(R.id.ll_shiwuzhantai);

		return rootView;
	}

	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {
		// GONE rather than INVISIBLE, so the area takes no layout space and cannot be tapped.
		if (isShowExhibition) {
			ll_shiwuzhantai.setVisibility(View.VISIBLE);
		} else {
			ll_shiwuzhantai.setVisibility(View.GONE);
		}

		localPhotos.setOnClickListener(this);
		ll_shiwuzhantai.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, because this fragment starts a single activity for a
		// result (request 0).
		if (resultCode == Activity.RESULT_OK) {
			ArrayList<PhotoModel> photos = (ArrayList<PhotoModel>) data
					.getSerializableExtra("photos");
			// A missing or empty list returns early, which also keeps paths.get(0) below from
			// being called on an empty list.
			if (photos == null || photos.size() == 0) {
				return;
			}
			ArrayList<String> paths = new ArrayList<String>();
			for (int i = 0; i < photos.size(); i++) {
				paths.add(photos.get(i).getOriginalPath());
			}

			NotesPhotoFragment notesPhotoFragment = new NotesPhotoFragment(
					paths, paths.get(0));
			addContentFragment(notesPhotoFragment);
		}
	}

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == ll_shiwuzhantai) {
			ClassShiwuZhanTaiFragment fragment = new ClassShiwuZhanTaiFragment(
					mVid + "");
			startFragment(fragment);
		} else if (v == localPhotos) {

			Intent intent = new Intent(getActivity(), PhotoSelectorActivity.class);
			// Passes 6 under "key_max" to the picker before starting it with request code 0.
			intent.putExtra("key_max", 6);
			startActivityForResult(intent, 0);
		}
	}

}
