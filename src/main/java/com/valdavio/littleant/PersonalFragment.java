/*
 * Builds a grid menu of sections and opens a detail fragment for the tapped one, while keeping a
 * text badge on the quiz-pool cell in step with a count fetched through BadgeUtils.
 * onCreateContentView finds the grid, onActivityPrepared registers the badge receiver, installs
 * SectionAdapter and adds each Section in display order, and onItemClick maps the tapped Section's
 * id to the fragment it starts. notifyQuizBadge runs on resume, on a broadcast whose "notify"
 * extra is "notifyQuiz", and when the quiz pool is opened. It rewrites the badge field of matching
 * Section objects and asks the adapter to redraw, so it needs the adapter from onActivityPrepared
 * to exist.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.broadcast.BadgeBroadCast;
import com.valdavio.littleant.quiz.QuizPoolFragment;
import com.valdavio.littleant.quiz.UserAnsweredQuizFragment;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.utils.BadgeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnItemClickListener itself so that onActivityPrepared can hand this fragment to the
 * grid as the click callback.
 */
public class PersonalFragment extends BaseFragment implements AdapterView.OnItemClickListener{
    /**
     * Holds the Section list shown by mGrid; created in onActivityPrepared and read by both the
     * click handler and the badge callback.
     */
    private SectionAdapter mAdapter;
    private GridView mGrid;
    /**
     * Receiver bound to the "badgeBroadCast" action by startBadgeCast; it reacts only when the
     * intent's "notify" extra equals "notifyQuiz", and every other broadcast on that action leaves
     * the badge alone.
     */
    private BadgeBroadCast badgeBroadCast=new BadgeBroadCast(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Lets BadgeBroadCast do its own handling before the quiz-specific check.
            super.onReceive(context, intent);
            String key = intent.getStringExtra("notify");
            // The null check comes first so an intent without the "notify" extra is skipped
            // instead of dereferenced.
            if (key != null && key.equals("notifyQuiz")) {
                notifyQuizBadge();
            }
        }
    };

    /**
     * Registers on the host activity, so the receiver must later be removed from that same
     * activity, which stopBadgeCast does from onDestroy.
     */
    private void startBadgeCast(){
        getActivity().registerReceiver(badgeBroadCast, new IntentFilter("badgeBroadCast"));
    }

    private void stopBadgeCast(){
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this relies on startBadgeCast having run in onActivityPrepared.
        getActivity().unregisterReceiver(badgeBroadCast);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-queries the count each time the fragment returns to the foreground, so a count
        // changed while another screen was shown appears without waiting for a broadcast.
        notifyQuizBadge();
    }

    /**
     * Asks BadgeUtils for the pending quiz count asynchronously; the callback marks the quiz-pool
     * Section with a badge text when the count is above zero and clears it to null, which getView
     * turns into a hidden badge, when it is zero or below, then redraws the grid.
     */
    private void notifyQuizBadge(){
        BadgeUtils.getInstance(getActivity()).getQuizBadge(new ObjectRequest<Integer, QXResponse<Integer>>() {
            @Override
            public void onResponse(QXResponse<Integer> response) {
                int quizCount = response.getResult();
                // Example: a result of 3 sets the badge text on the quiz-pool cell; a result of 0
                // sets it back to null.
                if (quizCount > 0) {
                    // Scans every cell instead of indexing, because a cell's position comes from
                    // the add order in onActivityPrepared, not from its id (16 for the quiz pool).
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        Section sc = mAdapter.getItem(i);
                        if (sc.getSectionId() == tab_quiz_pool) {
                            sc.setBadge("有提问");
                        }
                    }
                }else {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        Section sc = mAdapter.getItem(i);
                        if (sc.getSectionId() == tab_quiz_pool) {
                            sc.setBadge(null);
                        }
                    }
                }
                // Section objects are changed in place, so without this call the grid keeps
                // drawing the old badge.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Section ids. They are only compared for equality, so they just need to be distinct; they do
     * not decide grid order, which comes from the add calls.
     */
    private final static int tab_zuoye_tongji = 1;
    private final static int tab_buzhi_zuoye = 2;
    private final static int tab_pigai_zuoye = 3;
    private final static int tab_kaike = 4;
    private final static int tab_class_subject_tongji = 5;
    private final static int tab_notes = 6;
    private final static int tab_handsout_review = 7;
    private final static int tab_jiaofu = 8;
    private final static int tab_jiangtang = 9;
    private final static int tab_jiaoan = 11;
    private final static int tab_collect = 12;
    private final static int tab_discovery_subjects = 13;
    private final static int tab_discovery_teachplans = 14;
    private final static int tab_my_answered_quiz = 15;
    /**
     * The one id the badge callback looks for.
     */
    private final static int tab_quiz_pool = 16;


    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching because the view is returned to the caller; mGrid has to be
        // found here since onActivityPrepared uses it.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.personal_grid_layout, container, false);
        mGrid = (GridView) root.findViewById(R.id.grid);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver stays registered for the whole span from onActivityPrepared to here, so
        // badge updates are applied even while the fragment is not in the foreground.
        stopBadgeCast();
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }


    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // Registering before the adapter exists does not race it: a receiver registered without a
        // handler is called on the main thread, which finishes this method first.
        startBadgeCast();
        mAdapter = new SectionAdapter();
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);

        // Add order is grid order: handout review (id 7) is added before notes (id 6), so
        // positions and ids differ. Each add also triggers a redraw.
        mAdapter.add(new Section(tab_zuoye_tongji, "作业统计", R.drawable.ic_zuoye_tongji));
        mAdapter.add(new Section(tab_buzhi_zuoye, "布置作业", R.drawable.ic_buzhi_zuoye));
        mAdapter.add(new Section(tab_pigai_zuoye, "批改作业", R.drawable.ic_pigai_zuoye));
        mAdapter.add(new Section(tab_kaike, "开启课堂", R.drawable.ic_kaiqi_ketang));
        mAdapter.add(new Section(tab_class_subject_tongji, "课堂统计", R.drawable.ic_xiti_tongji));
        mAdapter.add(new Section(tab_handsout_review, "讲义回顾", R.drawable.ic_handsout_review));
        mAdapter.add(new Section(tab_notes, "我的笔记", R.drawable.ic_notes));
        mAdapter.add(new Section(tab_collect,"我的收藏",R.drawable.ic_collect));
        mAdapter.add(new Section(tab_discovery_subjects,"题库中心",R.drawable.ic_tiku));
        mAdapter.add(new Section(tab_discovery_teachplans,"教案中心",R.drawable.ic_jiaoan));
        mAdapter.add(new Section(tab_jiaofu, "电子教辅", R.drawable.ic_jiaofu));
        mAdapter.add(new Section(tab_jiangtang, "名师讲堂", R.drawable.ic_jiangtang));
        mAdapter.add(new Section(tab_my_answered_quiz,"我的回答",R.drawable.icon_answer));
        mAdapter.add(new Section(tab_quiz_pool,"提问池",R.drawable.icon_tiwen));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Section section = mAdapter.getItem(i);
        int sectionId = section.getSectionId();
        if (sectionId == tab_zuoye_tongji) {
            // The logged-in user's getColUid is read at click time and passed to the fragments
            // that take a user id.
            startFragment(new HomeworkDoneListFragment(App.getInstance(getActivity()).getLoginUsers().getColUid()) {
                @Override
                public String getTitle(Context context) {
                    return "作业统计";
                }
                @Override
                protected boolean hasActionBar() {
                    return true;
                }
            });
        } else if (sectionId == tab_buzhi_zuoye) {
            startFragment(new PublishedHomeworkListFragment());
        } else if (sectionId == tab_pigai_zuoye) {
            startFragment(new HomeworkForCorrentFragment() {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }
                @Override
                public String getTitle(Context context) {
                    return "批改作业";
                }
            });
        } else if (sectionId == tab_kaike) {
            startFragment(new TeachingSelectClassesFragment() {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return "开启课堂";
                }
            });
        } else if (sectionId == tab_class_subject_tongji) {
            // VirtureClassListFragment backs two cells: it gets 1 here for class statistics and 0
            // in the handout-review branch, each with its own title.
            startFragment(new VirtureClassListFragment(1, App.getInstance(getActivity()).getLoginUsers().getColUid()) {
                @Override
                public String getTitle(Context context) {
                    return "课堂练习统计";
                }
               @Override
               protected boolean hasActionBar() {
                  return true;
               }
            });
        } else if (sectionId == tab_notes) {
            startFragment(new NotesCategoryListFragment() {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return "我的笔记";
                }
            });
        } else if (sectionId == tab_handsout_review) {
            startFragment(new VirtureClassListFragment(0, App.getInstance(getActivity()).getLoginUsers().getColUid()) {
                @Override
                public String getTitle(Context context) {
                    return "讲义回顾";
                }

                @Override
                protected boolean hasActionBar() {
                    return true;
                }
            });
        } else if (sectionId == tab_jiaofu) {
            startFragment(new JiaoFuListFragment() {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }
            });
        } else if (sectionId == tab_jiangtang) {
            startFragment(new JiangTangListFragment() {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }
            });
        } else if (sectionId == tab_jiaoan) {
            startFragment(new TeachScheduleFragment_teachplan(App.getInstance(getActivity()).getLoginUsers().getColUid()) {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return "我的教案";
                }

                @Override
                protected boolean inClass() {
                    return false;
                }
            });
        }else if(sectionId==tab_collect){
            startFragment(new CollectListFragment() {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return "我的收藏";
                }
            });

        }else if (sectionId==tab_discovery_subjects){
            // A PagerFragment whose onPagerPrepared adds two pages: the user's subject list and
            // DiscoveryRecentFragment with 0. The teach-plan centre below builds the same pager
            // with DiscoveryRecentFragment given 1.
            startFragment(new PagerFragment(){

                @Override
                public void onPagerPrepared(Bundle savedInstanceState) {
                    addFragment(new TeachScheduleFragment_my_all_subject(App.getInstance(getActivity()).getLoginUsers().getColUid()));
                    addFragment(new DiscoveryRecentFragment(0));
                }

                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return "题库中心";
                }

            });
        }else if (sectionId==tab_discovery_teachplans){
            startFragment(new PagerFragment(){
                @Override
                public void onPagerPrepared(Bundle savedInstanceState) {
                    // Page titles are set on each child so the pager can label them, while the
                    // pager itself takes the outer title.
                    addFragment(new TeachScheduleFragment_teachplan(App.getInstance(getActivity()).getLoginUsers().getColUid()){
                        @Override
                        public String getTitle(Context context) {
                            return "我的教案";
                        }
                    });
                    addFragment(new DiscoveryRecentFragment(1){
                        @Override
                        public String getTitle(Context context) {
                            return "发现教案";
                        }
                    });
                }

                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return "教案中心";
                }
            });
        }else if (sectionId==tab_my_answered_quiz){
            startFragment(new UserAnsweredQuizFragment(App.getInstance(getActivity()).getLoginUsers().getColUid()));
        }else if (sectionId==tab_quiz_pool){
            // removeQuizBadge runs before the re-query, so the count fetched by notifyQuizBadge
            // reflects state after the removal; the pool fragment then opens without waiting for
            // that callback.
            BadgeUtils.getInstance(getActivity()).removeQuizBadge();
            notifyQuizBadge();
            startFragment(new QuizPoolFragment(App.getInstance(getActivity()).getLoginUsers().getColUid()));
        }
    }

    /**
     * Backs the grid with an in-memory list of Section; item ids are just positions, so they
     * change if the order of the add calls changes.
     */
    private class SectionAdapter extends BaseAdapter {
        private List<Section> datas = new ArrayList<>();

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Section getItem(int i) {
            return datas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Child views are inflated and cached in a ViewHolder tag only for a new cell; a
            // recycled cell reuses its tag, so every field below is reset on each call.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.personal_item_layout, viewGroup, false);
                ViewHolder holder = new ViewHolder();
                holder.text = (TextView) view.findViewById(R.id.text);
                holder.image = (ImageView) view.findViewById(R.id.image);
                holder.badgeView = (TextView) view.findViewById(R.id.badger);
                view.setTag(holder);
            }

            Section section = getItem(i);
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.text.setText(section.getTitle());
            holder.image.setImageResource(section.getIcon());
            // Visibility is set in both branches because a recycled view may still show the badge
            // of the Section it last displayed.
            if (section.getBadge() != null) {
                holder.badgeView.setVisibility(View.VISIBLE);
                holder.badgeView.setText(section.getBadge());
            } else {
                holder.badgeView.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Appends and redraws at once; onActivityPrepared makes fourteen of these calls, each with
         * its own notify.
         */
        public void add(Section section) {
            datas.add(section);
            notifyDataSetChanged();
        }

        private class ViewHolder {
            TextView text;
            ImageView image;
            TextView badgeView;
        }
    }
    /**
     * Menu entry whose id, title and icon are fixed at construction; the badge starts null and
     * only setBadge changes it, with null meaning no badge is shown.
     */
    private class Section {
        private int sectionId;
        private String title;
        private int icon;
        private String badge;
        public Section(int sectionId, String title, int icon) {
            this.sectionId = sectionId;
            this.title = title;
            this.icon = icon;
        }

        public int getSectionId() {
            return sectionId;
        }

        public String getTitle() {
            return title;
        }

        public int getIcon() {
            return icon;
        }

        public String getBadge() {
            return badge;
        }

        public void setBadge(String badge) {
            this.badge = badge;
        }
    }


}
