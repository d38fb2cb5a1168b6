/*
 * Loads the user's contacts through BusinessService and shows only those whose colUtype is STUD in
 * the inherited assessment list. A loading indicator stays up from request start until a response
 * or an error arrives.
 */
package com.valdavio.littleant;

import com.android.volley.VolleyError;
import com.valdavio.littleant.modle.Contact;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.BusinessService;

import java.util.ArrayList;
import java.util.List;

public class QiFenUserAssessFragment extends DetailUserAssessFragment {

	@Override
	protected void initUsers() {
		BusinessService.getInstance(getActivity())
				.getUserContacts(new ObjectRequest<Users, QXResponse<List<Users>>>() {
					@Override
					public void onRequestStart() {
						showLoading();
					}

					@Override
					public void onResponse(QXResponse<List<Users>> response) {
						dismissLoading();
						List<Users> result = response.getResult();
						ArrayList<Contact> contacts = new ArrayList<Contact>();
						// A null result adds nothing; otherwise the filtered list is passed to
						// addContacts even when no user matched.
						if (result != null) {
							for (Contact contact : result) {
								Users user = (Users) contact;
								String colUtype = user.getColUtype();
								if (colUtype.equals("STUD"))
									contacts.add(contact);
							}
							addContacts(contacts);
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						dismissLoading();
					}
				});
	}
}
