/*
 * Shows contacts in a list sorted by sort letter with "#" last, filtered by a search box and
 * optionally multi-selectable. Data flows from initUsers to addContacts, which merges into mAll
 * and re-sorts, then to showFiltered, which copies matching entries into the adapter. The
 * adapter's rows are therefore a view over mAll, rebuilt on every search edit, add or reload.
 * Selection is stored as row positions, so it is dropped whenever rows are rebuilt. Nothing shows
 * before onActivityPrepared creates the adapter, because showFiltered returns while it is null.
 */
package com.valdavio.littleant;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.Contact;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.BusinessService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 联系人列表：按首字母排序，可搜索（searchAble）、可多选（selectAble）。默认显示本地保存的联系人
 * （BusinessService.getUserContacts 中 accept 的那些）；子类可重写 initUsers 换来源，用 addContacts 填入。
 */
public class UserContactsFragment extends BaseFragment {

    protected ContactsAdapter mAdapter;
    protected ExSwipeRefreshLayout mRefreshLayout;
    protected ListView mListView;
    private EditText mSearch;
    /**
     * Master list of every contact added since the last reload, kept sorted; the adapter holds
     * only the subset matching the search key.
     */
    private final List<Contact> mAll = new ArrayList<Contact>();

    protected boolean searchAble() {
        return true;
    }

    protected boolean selectAble() {
        return false;
    }

    /**
     * 默认来源里留下哪些联系人。
     */
    protected boolean accept(Users user) {
        return true;
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_usercontactsfragment, container, false);
        mSearch = (EditText) root.findViewById(R.id.usercontacts_search);
        mRefreshLayout = (ExSwipeRefreshLayout) root.findViewById(R.id.usercontacts_refresh);
        mListView = (ListView) root.findViewById(R.id.usercontacts_list);
        return root;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        mAdapter = new ContactsAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header views shift ListView positions, so the click position is converted to an
                // adapter index. Clicks on headers or footers give an index outside 0..count-1 and
                // are ignored.
                int index = position - mListView.getHeaderViewsCount();
                if (index < 0 || index >= mAdapter.getCount()) {
                    return;
                }
                // Selection toggles before the callback, so overrides of onItemClick see the
                // updated selected set.
                if (selectAble()) {
                    mAdapter.toggle(index);
                }
                UserContactsFragment.this.onItemClick(index, mAdapter.getItem(index));
            }
        });
        mSearch.setVisibility(searchAble() ? View.VISIBLE : View.GONE);
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit rebuilds the rows, which also clears any selection.
                showFiltered();
            }
        });
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
                // The spinner is stopped as soon as reload returns, without waiting for the
                // request's response callback.
                mRefreshLayout.setRefreshing(false);
            }
        });
        initUsers();
    }

    /**
     * 清空后重新载入（下拉刷新）。
     */
    protected void reload() {
        // Emptying mAll and the shown list before initUsers keeps a reload from duplicating
        // entries, since addContacts only appends.
        mAll.clear();
        showFiltered();
        initUsers();
    }

    /**
     * 点了第 position 个联系人；默认（不多选时）按类型打开。
     */
    protected void onItemClick(int position, Contact contact) {
        // In select mode a click only toggles the row; contacts that are not Users are never
        // opened here.
        if (!selectAble() && contact instanceof Users) {
            openUser(this, (Users) contact);
        }
    }

    protected void initUsers() {
        BusinessService.getInstance(getActivity()).getUserContacts(new ObjectRequest<Users, QXResponse<List<Users>>>() {
            @Override
            public void onResponse(QXResponse<List<Users>> response) {
                List<Contact> contacts = new ArrayList<Contact>();
                // A null result adds nothing but still calls addContacts, which re-sorts and
                // redraws. Null users and users rejected by accept are dropped.
                if (response.getResult() != null) {
                    for (Users user : response.getResult()) {
                        if (user != null && accept(user)) {
                            contacts.add(user);
                        }
                    }
                }
                addContacts(contacts);
            }
        });
    }

    protected void addContacts(List<Contact> contacts) {
        if (contacts == null) {
            return;
        }
        // Appends without checking for duplicates, so the same contact added twice appears twice.
        mAll.addAll(contacts);
        // Orders by sort letter with "#" after every other letter; for example "B", "#", "A" sorts
        // to "A", "B", "#". Contacts sharing a letter compare equal, and Collections.sort is
        // stable, so they keep their insertion order.
        Collections.sort(mAll, new Comparator<Contact>() {
            @Override
            public int compare(Contact l, Contact r) {
                String a = l.getSortLetters(), b = r.getSortLetters();
                if (a.equals(b)) return 0;
                if ("#".equals(a)) return 1;
                if ("#".equals(b)) return -1;
                return a.compareTo(b);
            }
        });
        showFiltered();
    }

    /**
     * 按搜索词重排列表；位置变了，已选的清空。
     */
    private void showFiltered() {
        if (mAdapter == null) {
            return;
        }
        // An empty trimmed key shows everything. Otherwise a contact matches when its name
        // contains the key, case-sensitively, and contacts without a name are hidden.
        String key = mSearch == null ? "" : mSearch.getText().toString().trim();
        mAdapter.getSelectedPositions().clear();
        mAdapter.getDatas().clear();
        for (Contact c : mAll) {
            if (key.length() == 0 || (c.getName() != null && c.getName().contains(key))) {
                mAdapter.getDatas().add(c);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 按用户类型打开：公众号聊天、老师空间、学生空间、网页公众号，其余直接聊天。
     */
    public static void openUser(BaseFragment from, Users users) {
        // A null user type is treated as empty, so it falls through to ordinary chat like any
        // unmatched type.
        String type = users.getColUtype() == null ? "" : users.getColUtype();
        if (type.equals("SGZH")) {
            from.startFragment(new PublicUserChatFragment(users));
        } else if (type.equals("TEAC")) {
            from.startFragment(new MySelfSpaceFragment(users));
        } else if (type.equals("STUD")) {
            from.startFragment(new StudentSelfSpaceFragment(users));
        } else if (type.equals("SGZH_WEB")) {
            // The page path carries both the account's uid and the logged-in user's uid.
            from.startFragment(new WebViewFragment(App.PHONE_SERVICE_ROOT + "/gongzhonghao/show/" + users.getColUid()
                    + "/" + App.getInstance(from.getActivity()).getLoginUsers().getColUid()));
        } else {
            from.startFragment(new DetailUserChatFragment(users));
        }
    }

    /**
     * Adapter over the filtered rows. Selection is a set of row indices, so it holds only until
     * the rows are rebuilt.
     */
    public class ContactsAdapter extends EXBaseAdapter<Contact> {
        /**
         * TreeSet keeps selected indices unique and in ascending order for callers that iterate
         * them.
         */
        private final Set<Integer> mSelected = new TreeSet<Integer>();

        /**
         * 已选的位置（可直接改）。
         */
        public Set<Integer> getSelectedPositions() {
            return mSelected;
        }

        void toggle(int position) {
            // remove returns false when the index was not selected, so one call either adds or
            // removes it.
            if (!mSelected.remove(position)) {
                mSelected.add(position);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usercontactsfragment, parent, false);
            }
            Contact contact = getItem(position);
            String letter = contact.getSortLetters();
            TextView letterView = (TextView) convertView.findViewById(R.id.usercontacts_letter);
            letterView.setText(letter);
            // The letter header shows only on the first row of each letter group, which relies on
            // rows being sorted by letter; for example, letters A, A, B show headers on rows 0 and
            // 2.
            letterView.setVisibility(position == 0 || !letter.equals(getItem(position - 1).getSortLetters())
                    ? View.VISIBLE : View.GONE);
            ((TextView) convertView.findViewById(R.id.usercontacts_name)).setText(contact.getName());
            ImageView avatar = (ImageView) convertView.findViewById(R.id.usercontacts_avatar);
            // The placeholder is set first because rows are recycled. Without it, a recycled row
            // would keep the previous contact's avatar when the new contact has none.
            avatar.setImageResource(android.R.drawable.ic_menu_myplaces);
            if (contact instanceof Users && ((Users) contact).getAvatar() != null) {
                App.getInstance(parent.getContext()).getBitmapUtils().display(avatar, ((Users) contact).getAvatar());
            }
            CheckBox check = (CheckBox) convertView.findViewById(R.id.usercontacts_check);
            // Checkbox visibility follows selectAble and its state follows the selected set, so
            // each recycled row is reset.
            check.setVisibility(selectAble() ? View.VISIBLE : View.GONE);
            check.setChecked(mSelected.contains(position));
            return convertView;
        }
    }
}
