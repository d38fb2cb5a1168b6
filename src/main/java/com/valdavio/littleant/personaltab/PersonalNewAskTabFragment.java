/*
 * Builds a two-cell grid menu whose cells open the quiz pool or the user's answered quizzes, each
 * screen created with the logged-in user's id. A broadcast receiver is registered in
 * onActivityPrepared and unregistered in onDestroy. Quiz badge refreshes run on every resume, on
 * every "notifyQuiz" broadcast, and when the quiz pool cell is tapped. notifyQuizBadge asks
 * BadgeUtils for a count, sets or clears the badge text on the section with id tab_tiwenchi, and
 * then notifies the adapter so getView shows or hides that cell's badge view.
 */
package com.valdavio.littleant.personaltab;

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

import com.valdavio.littleant.App;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.broadcast.BadgeBroadCast;
import com.valdavio.littleant.quiz.QuizPoolFragment;
import com.valdavio.littleant.quiz.UserAnsweredQuizFragment;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.BadgeUtils;

import java.util.ArrayList;
import java.util.List;

public class PersonalNewAskTabFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private GridView mGrid;

    private SectionAdapter mAdapter;

    /**
     * Section ids are what onItemClick and notifyQuizBadge match on, so behaviour follows the id
     * and not the cell's position in the grid.
     */
    private static final int tab_tiwenchi = 1;// 提问池

    private static final int tab_self_huida = 2;// 自己的回答

    @Override
    public android.view.View onCreateContentView(android.view.LayoutInflater inflater,
                                                 android.view.ViewGroup container) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.personal_grid_layout, container, false);
        mGrid = (GridView) root.findViewById(R.id.grid);
        return root;
    }

    @Override
    public String getTitle(android.content.Context context) {
        return "课外问答";
    }

    @Override
    protected void onActivityPrepared(android.os.Bundle savedInstanceState) {
        // Paired with stopBadgeCast in onDestroy. The receiver's callback reaches mAdapter through
        // notifyQuizBadge, and mAdapter is assigned just below in this same call.
        startBadgeCast();
        mAdapter = new SectionAdapter();
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);
        // 提问池
        mAdapter.add(new Section(tab_tiwenchi, "提问池", R.drawable.icon_tiwen_tab));
        // 自己的回答
        mAdapter.add(new Section(tab_self_huida, "我的回答", R.drawable.icon_answer_tab));
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
        // The grid position indexes the adapter list directly, since getItemId simply echoes the
        // position.
        Section section = mAdapter.getItem(position);
        int sectionId = section.getSectionId();
        if (sectionId == tab_tiwenchi) {// 提问池
            // The stored quiz badge is cleared first and then queried again, so the cell's badge
            // reflects the cleared state before the quiz pool screen opens.
            BadgeUtils.getInstance(getActivity()).removeQuizBadge();
            notifyQuizBadge();
            // 知识提问池
            startFragment(new QuizPoolFragment(App.getInstance(getActivity()).getLoginUsers().getColUid()));
        } else if (sectionId == tab_self_huida) {// 自己的回答
            startFragment(new UserAnsweredQuizFragment(App.getInstance(getActivity()).getLoginUsers().getColUid()));
        }

    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    /**
     * Plain value holder for one grid cell; a null badge means no badge is drawn.
     */
    private class Section {
        private int sectionId;

        private String title;

        private int icon;

        private String badge;

        public Section(int sectionId, String title, int icon) {
            super();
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

    /**
     * List-backed adapter whose items are only appended, never removed; getItemId returns the
     * position itself.
     */
    private class SectionAdapter extends BaseAdapter {
        private List<Section> datas = new ArrayList<>();

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Section getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
            // Each newly inflated view gets its own ViewHolder stored in its tag, so recycled
            // views skip the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.personal_item_layout, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.badgeView = (TextView) convertView.findViewById(R.id.badger);
                convertView.setTag(holder);
            }
            Section section = getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.text.setText(section.getTitle());
            holder.image.setImageResource(section.getIcon());
            // The null branch sets the badge view to GONE, so a recycled view never keeps a badge
            // left over from another cell.
            if (section.getBadge() != null) {
                holder.badgeView.setVisibility(View.VISIBLE);
                holder.badgeView.setText(section.getBadge());
            } else {
                holder.badgeView.setVisibility(View.GONE);
            }
            return convertView;
        }

        public void add(Section section) {
            datas.add(section);
            // The grid redraws after each append; with the two adds in onActivityPrepared that is
            // two refreshes.
            notifyDataSetChanged();
        }

        private class ViewHolder {
            TextView text;

            ImageView image;

            TextView badgeView;
        }
    }


    /**
     * Only an intent whose "notify" extra equals "notifyQuiz" triggers a badge refresh. A missing
     * extra or any other value is ignored after the base class has handled the intent.
     */
    private BadgeBroadCast badgeBroadCast = new BadgeBroadCast() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            String key = intent.getStringExtra("notify");
            if (key != null) {
                if (key.equals("notifyQuiz")) {
                    notifyQuizBadge();
                }
            }
        }
    };

    /*-------------------------------为提问池添加Badge提示------------------------------------*/
    private void notifyQuizBadge() {
        // The result arrives in the callback. A count above zero, for example 3, sets the badge
        // text on the quiz pool section; zero or less sets it to null so getView hides it. The
        // adapter is notified after either branch.
        BadgeUtils.getInstance(getActivity()).getQuizBadge(new ObjectRequest<Integer, QXResponse<Integer>>() {
            @Override
            public void onResponse(QXResponse<Integer> response) {
                int quizCount = response.getResult();
                if (quizCount > 0) {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        Section sc = mAdapter.getItem(i);
                        if (sc.getSectionId() == tab_tiwenchi) {
                            sc.setBadge("有提问");
                        }

                    }
                } else {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        Section sc = mAdapter.getItem(i);
                        if (sc.getSectionId() == tab_tiwenchi) {
                            sc.setBadge(null);
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in startBadgeCast.
        stopBadgeCast();
    }

    private void startBadgeCast() {
        // Only intents whose action is exactly "badgeBroadCast" reach the receiver.
        getActivity().registerReceiver(badgeBroadCast, new IntentFilter("badgeBroadCast"));
    }

    private void stopBadgeCast() {
        getActivity().unregisterReceiver(badgeBroadCast);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume makes the badge current again after returning from a quiz
        // screen.
        notifyQuizBadge();
    }
}
