/*
 * Shows the exercises attached to one knowledge point as pager pages. One page holds the logged-in
 * teacher's own uploads, and unless isOnlyPerson is overridden to return true, a second page holds
 * other teachers' uploads. A right-hand action-bar icon opens a popup menu, chosen by the current
 * page index and, on page 0, by whether the shown user is the logged-in one. Menu actions change
 * the current page's checked-subject map, start SaveSubjectsFragment with the merged selection of
 * both pages, or delete the teacher's own checked subjects through WebService and then drop them
 * from the self page. The self page is added first, so it sits at index 0 and the other page at
 * index 1.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.actionbarsherlock.popup.menu.PopupMenuCompat;
import com.android.volley.VolleyError;
import com.valdavio.littleant.fragment.myspase.SaveSubjectsFragment;
import com.valdavio.littleant.modle.KnowledgePoint;
import com.valdavio.littleant.modle.PushSubject;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.utils.UiUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KnowledgeSubjectsPagerFragment extends PagerFragment implements
        View.OnClickListener {


    private TeachKnowledgeSubjectsListFragment selfTeachKnowledgeSubjectsListFragment;
    private TeachKnowledgeSubjectsListFragment otherTeachKnowledgeSubjectsListFragment;
    private KnowledgePoint point;
    /**
     * Merged selection from both pages, keyed by subject id, so a subject checked on both pages is
     * kept once. It is passed to SaveSubjectsFragment and emptied when that fragment is destroyed.
     */
    public Map<Long, PushSubject> mCheckAllSubjects = new LinkedHashMap<>();
    /**
     * Owner of the shown space; it is read only in onClick.
     */
    private Users users;
    /**
     * Rebuilt on each deleteId call with the self-page subjects whose isCheck flag is set.
     */
    private List<PushSubject> deleteSubject;


    /**
     * Leaves users null, so onClick skips the owner check and page 0 always opens the self menu.
     */
    public KnowledgeSubjectsPagerFragment(KnowledgePoint point) {
        this.point = point;
    }

    public KnowledgeSubjectsPagerFragment(KnowledgePoint point, Users users) {
        this.point = point;
        this.users = users;


    }

    /**
     * Both list fragments get the same arguments except the "Y"/"N" flag. Each override enables
     * adding, hides the fragment's own action bar and sets its tab title. Adding the self page
     * before the other page fixes the indices that onClick and both menus test.
     */
    @Override
    public void onPagerPrepared(Bundle savedInstanceState) {
        if (isOnlyPerson()) {
            selfTeachKnowledgeSubjectsListFragment = new TeachKnowledgeSubjectsListFragment("knowledgeBranch", point.getId(), point.getDescription(), UiUtils.getContext().getLoginUsers().getColUid(), "Y", point) {
                @Override
                protected boolean addAble() {
                    return true;
                }

                @Override
                protected boolean hasActionBar() {
                    return false;
                }


                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(R.string.personal_upload_exercises);
                }
            };
            addFragment(selfTeachKnowledgeSubjectsListFragment);
        } else {
            selfTeachKnowledgeSubjectsListFragment = new TeachKnowledgeSubjectsListFragment("knowledgeBranch", point.getId(), point.getDescription(), UiUtils.getContext().getLoginUsers().getColUid(), "Y", point) {

                @Override
                protected boolean addAble() {
                    return true;
                }

                @Override
                protected boolean hasActionBar() {
                    return false;
                }


                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(R.string.personal_upload_exercises);
                }

            };
            addFragment(selfTeachKnowledgeSubjectsListFragment);
            otherTeachKnowledgeSubjectsListFragment = new TeachKnowledgeSubjectsListFragment("knowledgeBranch", point.getId(), point.getDescription(), UiUtils.getContext().getLoginUsers().getColUid(), "N", point) {
                @Override
                protected boolean addAble() {
                    return true;
                }

                @Override
                protected boolean hasActionBar() {
                    return false;
                }

                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(R.string.other_teachers_upload_exercises);
                }
            };
            addFragment(otherTeachKnowledgeSubjectsListFragment);
        }

    }

    /**
     * The icon set here is the view that onClick compares against to decide whether to show a
     * popup.
     */
    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        setRightLogo(com.valdavio.littleant.teacher.R.drawable.icon_more);
        getRightLogo().setOnClickListener(this);
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    /**
     * The title is the knowledge point description, a space, and a fixed suffix.
     */
    @Override
    public String getTitle(Context context) {
        return point.getDescription() + " " + "知识点的题目";
    }

    /**
     * Returns false here, so the two-page layout is built; an override returning true keeps only
     * the self page.
     */
    protected boolean isOnlyPerson() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == getRightLogo()) {

            // Index 1 exists only when both pages were added, and it always gets the menu for
            // other teachers' subjects.
            if (getCurrentItem() == 1) {
                showOtherMenu();
            } else if (getCurrentItem() == 0) {
                // Page 0 gets the other-teachers menu only when the single-page variant has a
                // users object whose id differs from the logged-in user's id; the ids are compared
                // as longs.
                if (isOnlyPerson() && users!=null) {
                    long loginUid = App.getInstance(getActivity()).getLoginUsers().getColUid();
                    if (loginUid == users.getColUid()) {
                        showSelfMenu();

                    } else {
                        showOtherMenu();
                    }
                } else {
                    showSelfMenu();
                }
            }

        }
    }

    private void showSelfMenu() {
        PopupMenuCompat menu = PopupMenuCompat.newInstance(getActivity(), getRightLogo());
        menu.inflate(com.valdavio.littleant.teacher.R.menu.menu_copy_person_space);
        menu.setOnMenuItemClickListener(new PopupMenuCompat.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Selection state comes from whichever page is showing, so select all and clear
                // act on that page alone.
                TeachKnowledgeSubjectsListFragment currentFragment = (TeachKnowledgeSubjectsListFragment) getCurrentFragment();

                final TeachKnowledgeSubjectsListFragment.SubjectsListAdapter subjectsListAdapter = currentFragment.mAdapter;
                final Map<Long, PushSubject> mChechedSubjects = currentFragment.mChechedSubjects;
                // Select all does nothing when the adapter is null or empty. Otherwise every
                // listed subject is put into the checked map by id, so repeating it adds no
                // duplicates.
                if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_select_all) {
                    if (subjectsListAdapter != null && subjectsListAdapter.getDatas().size() > 0) {
                        for (PushSubject sub : subjectsListAdapter.getDatas()) {

                            mChechedSubjects.put(sub.getId(), sub);
                        }

                        subjectsListAdapter.notifyDataSetChanged();
                    }
                } else if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_unselect_all || item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_cancel_select_all) {

                    mChechedSubjects.clear();
                    subjectsListAdapter.notifyDataSetChanged();
                } else if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_delete || item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_delete) {
                    // The delete request is sent only from the self page; on any other page a
                    // toast says another teacher's subjects can't be deleted.
                    if (getCurrentItem() == 0) {
                        delete();
                    } else {
                        ToastUtils.getInstance(App.getContext()).show(ResUtils.getString(R.string.can_not_delete_someone_else_oh));
                    }
                } else if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_ok || item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_save || item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_use) {
                    Bundle bundle = new Bundle();
                    ArrayList<PushSubject> list = new ArrayList<PushSubject>();
                    Map<Long, PushSubject> otherChechedSubjects = otherTeachKnowledgeSubjectsListFragment.mChechedSubjects;
                    Map<Long, PushSubject> selfChechedSubjects = selfTeachKnowledgeSubjectsListFragment.mChechedSubjects;
                    // Other-page entries are copied first and self entries second. For an id
                    // present in both, the self page's object replaces the value but keeps the
                    // first insertion position in the LinkedHashMap. Example: other checked {3, 8}
                    // and self checked {8, 11} give keys 3, 8, 11, with the self subject stored at
                    // 8.
                    mCheckAllSubjects.putAll(otherChechedSubjects);
                    mCheckAllSubjects.putAll(selfChechedSubjects);
                    list.addAll(mCheckAllSubjects.values());
                    bundle.putSerializable("subjects", list);
                    // A merged list with at least one subject starts SaveSubjectsFragment; an
                    // empty one shows a toast asking the user to choose subjects.
                    if (list.size() > 0) {
                        // The merged map passed here is the same object that the onDestroy
                        // override below clears.
                        startFragment(new SaveSubjectsFragment(currentFragment.mRequestUserId, mCheckAllSubjects) {
                            @Override
                            public void onDestroy() {
                                // When the save screen is destroyed, it clears the current page's
                                // map, the other page's map and the merged map, so the next save
                                // starts with no selection. It then refreshes the other page's
                                // adapter so its check marks redraw.
                                super.onDestroy();
                                mChechedSubjects.clear();
                                otherChechedSubjects.clear();
                                KnowledgeSubjectsPagerFragment.this.mCheckAllSubjects.clear();
                                KnowledgeSubjectsPagerFragment.this.otherTeachKnowledgeSubjectsListFragment.mAdapter.notifyDataSetChanged();
                                Log.d("xgw2", "-----");
                                Log.d("xgw2", "size==" + mChechedSubjects.size());
                            }
                        });
                    } else {
                        ToastUtils.getInstance(UiUtils.getContext()).show("请选择题目");
                    }

                }
                return true;
            }

        });
        menu.show();
    }

    /**
     * Follows the same flow as showSelfMenu, using a menu without a delete item; its save item
     * merges both pages' selections the same way.
     */
    private void showOtherMenu() {
        PopupMenuCompat menu = PopupMenuCompat.newInstance(getActivity(), getRightLogo());
        menu.inflate(com.valdavio.littleant.teacher.R.menu.menu_copy_subjects);
        menu.setOnMenuItemClickListener(new PopupMenuCompat.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                TeachKnowledgeSubjectsListFragment currentFragment = (TeachKnowledgeSubjectsListFragment) getCurrentFragment();
                final TeachKnowledgeSubjectsListFragment.SubjectsListAdapter subjectsListAdapter = currentFragment.mAdapter;
                final Map<Long, PushSubject> mChechedSubjects = currentFragment.mChechedSubjects;
                if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_select_all) {
                    if (subjectsListAdapter != null && subjectsListAdapter.getDatas().size() > 0) {
                        for (PushSubject sub : subjectsListAdapter.getDatas()) {

                            mChechedSubjects.put(sub.getId(), sub);
                        }

                        subjectsListAdapter.notifyDataSetChanged();
                    }
                } else if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_cancel_select_all) {

                    // Clearing only the current page's map leaves the other page's selection in
                    // place for a later save.
                    mChechedSubjects.clear();
                    subjectsListAdapter.notifyDataSetChanged();
                } else if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_save) {
                    Bundle bundle = new Bundle();
                    ArrayList<PushSubject> list = new ArrayList<PushSubject>();
                    Map<Long, PushSubject> otherChechedSubjects = otherTeachKnowledgeSubjectsListFragment.mChechedSubjects;
                    Map<Long, PushSubject> selfChechedSubjects = selfTeachKnowledgeSubjectsListFragment.mChechedSubjects;
                    mCheckAllSubjects.putAll(otherChechedSubjects);
                    mCheckAllSubjects.putAll(selfChechedSubjects);
                    list.addAll(mCheckAllSubjects.values());
                    bundle.putSerializable("subjects", list);
                    if (list.size() > 0) {
                        // Here too the merged map is passed directly, and onDestroy empties it
                        // along with the page maps.
                        startFragment(new SaveSubjectsFragment(currentFragment.mRequestUserId, mCheckAllSubjects) {
                            @Override
                            public void onDestroy() {
                                super.onDestroy();
                                mChechedSubjects.clear();
                                otherChechedSubjects.clear();
                                KnowledgeSubjectsPagerFragment.this.mCheckAllSubjects.clear();
                                KnowledgeSubjectsPagerFragment.this.otherTeachKnowledgeSubjectsListFragment.mAdapter.notifyDataSetChanged();
                                Log.d("xgw2", "-----");
                                Log.d("xgw2", "size==" + mChechedSubjects.size());
                            }
                        });
                    } else {
                        ToastUtils.getInstance(UiUtils.getContext()).show("请选择题目");
                    }

                }
                return true;
            }

        });
        menu.show();
    }

    // Builds the comma-separated ids of the checked subjects to delete
    private String deleteId() {
        // Ids are joined in adapter order with commas and no trailing separator. Checked ids 5, 9
        // and 12 give "5,9,12", a single checked id 7 gives "7", and no checked subjects give an
        // empty string, which delete treats as nothing selected.
        String ID = "";
        List<PushSubject> datas = selfTeachKnowledgeSubjectsListFragment.mAdapter.getDatas();
        // Selection here comes from each subject's isCheck flag, not from the page's checked map
        // that refreshData uses.
        deleteSubject = new ArrayList<>();
        for (PushSubject sub : datas) {
            if (sub.isCheck()) {
                deleteSubject.add(sub);
            }
        }
        // A single subject takes its own branch but yields the same string the loop would.
        if (deleteSubject.size() == 1) {
            ID = ID + deleteSubject.get(0).getId();
        } else {
            for (int i = 0; i < deleteSubject.size(); i++) {
                if (i == 0) {
                    ID = ID + deleteSubject.get(i).getId();

                } else {
                    ID = ID + "," + deleteSubject.get(i).getId();

                }
            }
        }
        return ID;
    }

    /**
     * Skips the request when no subject is checked. Otherwise it sends the logged-in user's id as
     * a string plus the comma-joined ids. A loading dialog shows from request start until either
     * callback dismisses it.
     */
    private void delete() {
        // deleteId runs here and again when the request arguments are built, rebuilding
        // deleteSubject each time.
        if (deleteId().equals("")) {
            ToastUtils.getInstance(App.getContext()).show("请选择题目");
        } else {
            WebService.getInsance(App.getContext()).delMySubjects(new ObjectRequest<Boolean, QXResponse<Boolean>>() {

                @Override
                public void onResponse(QXResponse<Boolean> response) {
                    super.onResponse(response);
                    dismissLoadingDialog();
                    Boolean result = response.getResult();
                    System.out.println("上传的习题" + result);
                    // Only a true result refreshes the list. A false result shows a failure toast
                    // and leaves the list and selection as they were, and a network error shows a
                    // connection-failure toast.
                    if (result) {
                        ToastUtils.getInstance(App.getContext()).show("删除成功");
                        refreshData();
                    } else {
                        ToastUtils.getInstance(App.getContext()).show("删除失败");
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    dismissLoadingDialog();
                    ToastUtils.getInstance(App.getContext()).show("连接失败");
                }

                @Override
                public void onRequestStart() {
                    super.onRequestStart();
                    showLoadingDialog();
                }
            }, App.getInstance(getActivity()).getLoginUsers().getColUid() + "", deleteId());
        }


    }

    /*刷新*/
    private void refreshData() {
        // Removes each subject in the self page's checked map from the adapter's list, matched by
        // the list's remove, then tells the adapter to redraw.
        List<PushSubject> datas = selfTeachKnowledgeSubjectsListFragment.mAdapter.getDatas();
        ArrayList<PushSubject> list = new ArrayList<>();
        list.addAll(selfTeachKnowledgeSubjectsListFragment.mChechedSubjects.values());
        for (PushSubject sub : list) {
            // A subject is unchecked only if it was actually removed, so a checked subject missing
            // from the list stays in the map.
            if (datas.remove(sub)) {
                selfTeachKnowledgeSubjectsListFragment.mChechedSubjects.remove(sub.getId());
            }
        }
        selfTeachKnowledgeSubjectsListFragment.mAdapter.notifyDataSetChanged();
    }

}
