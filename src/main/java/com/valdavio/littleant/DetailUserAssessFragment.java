/*
 * Shows the students of the class whose id is in ClassTabHostFragment.mVid as a selectable,
 * non-searchable contact list with pull-to-refresh turned off. initUsers fetches them through
 * WebService, shows loading while the request runs, and passes the result to addContacts. Tapping
 * a row does nothing here. Callers read the picks with getSelectedUsers and reset them with
 * clearData.
 */
package com.valdavio.littleant;

import android.os.Bundle;

import com.android.volley.VolleyError;
import com.valdavio.littleant.modle.Contact;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DetailUserAssessFragment extends UserContactsFragment {

	/**
	 * Builds a new list in the iteration order of the adapter's selected-position set; each item
	 * is cast to Users, which holds for the contacts that initUsers adds.
	 */
	public List<Users> getSelectedUsers() {
		List<Users> users = new ArrayList<Users>();
		for (int position : mAdapter.getSelectedPositions()) {
			users.add((Users) mAdapter.getItem(position));
		}
		return users;
	}

	@Override
	protected boolean searchAble() {
		return false;
	}

	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
		mRefreshLayout.setCanRefresh(false);

	}

	@Override
	protected void onItemClick(int position, Contact contact) {

	}

	@Override
	protected void initUsers() {
		WebService.getInsance(getActivity()).getStudentsByVid(
				new ObjectRequest<Users, QXResponse<List<Users>>>() {
					@Override
					public void onRequestStart() {
						super.onRequestStart();
						showLoading();
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						super.onErrorResponse(error);
						dismissLoading();
					}

					@Override
					public void onResponse(QXResponse<List<Users>> response) {
						super.onResponse(response);
						dismissLoading();
						List<Users> result = response.getResult();
						List<Contact> contacts = new ArrayList<Contact>();
						// A null result leaves the list as it was; the loading indicator is
						// already dismissed by then.
						if (result != null) {
							for (Contact contact : result) {
								contacts.add(contact);
							}
							addContacts(contacts);
						}

					}
				}, ClassTabHostFragment.mVid + "");

	}

	@Override
	protected boolean selectAble() {
		return true;
	}

	/**
	 * 清空数据
	 */
	public void clearData() {
		// Removing every element of the returned set from itself empties that set in place; the
		// adapter is then notified so the check marks redraw.
		Set<Integer> selectedPositions = mAdapter.getSelectedPositions();
		/**
		 * 重置为空 把光标置空
		 */
		selectedPositions.removeAll(selectedPositions);

		mAdapter.notifyDataSetChanged();
	}
}
