/*
 * Shows a three-cell grid of homework tasks under an action bar titled by getTitle, and opens the
 * matching fragment when a cell is tapped. onCreateContentView finds the grid, onActivityPrepared
 * attaches SectionAdapter and adds the cells, and onItemClick branches on the tapped Section's id.
 * The adapter and Section types match the ones in PersonalFragment, but no code here calls
 * setBadge, so the badge view of every cell stays hidden.
 */
package com.valdavio.littleant;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

/**
 * 作业区：布置作业、作业统计、批改作业的入口列表
 */
public class PersonalHomeworkFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private SectionAdapter mAdapter;
    private GridView mGrid;

    /**
     * Ids are only compared for equality; they do not match the grid order, which puts id 2 first.
     */
    private final static int tab_zuoye_tongji = 1;
    private final static int tab_buzhi_zuoye = 2;
    private final static int tab_pigai_zuoye = 3;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching because the view is returned; mGrid must be set here for
        // onActivityPrepared to use.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.personal_grid_layout, container, false);
        mGrid = (GridView) root.findViewById(R.id.grid);
        return root;
    }

    @Override
    public String getTitle(Context context) {
        return "作业区";
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        mAdapter = new SectionAdapter();
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);

        // Grid order is set here: id 2 at position 0, id 1 at 1, id 3 at 2. Because position and
        // id differ, onItemClick looks up the Section instead of using the position.
        mAdapter.add(new Section(tab_buzhi_zuoye, "布置作业", R.drawable.ic_buzhi_zuoye));
        mAdapter.add(new Section(tab_zuoye_tongji, "作业统计", R.drawable.ic_zuoye_tongji));
        mAdapter.add(new Section(tab_pigai_zuoye, "批改作业", R.drawable.ic_pigai_zuoye));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The tapped position is turned into the Section stored there and then compared by id,
        // which keeps clicks right however the cells are ordered.
        Section section = mAdapter.getItem(i);
        int sectionId = section.getSectionId();
        if (sectionId == tab_zuoye_tongji) {
            // The logged-in user's getColUid is read at click time and given to the statistics
            // fragment.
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
            // Correcting opens a pager with two HomeworkForCorrentFragment pages, built with 0 and
            // 1 and titled as not yet corrected and corrected. Each page turns its own action bar
            // off so that only the pager's action bar is shown.
            startFragment(new PagerFragment() {
                @Override
                public void onPagerPrepared(Bundle savedInstanceState) {
                    addFragment(new HomeworkForCorrentFragment(0) {
                        @Override
                        protected boolean hasActionBar() {
                            return false;
                        }

                        @Override
                        public String getTitle(Context context) {
                            return "未批改";
                        }
                    });
                    addFragment(new HomeworkForCorrentFragment(1) {
                        @Override
                        protected boolean hasActionBar() {
                            return false;
                        }

                        @Override
                        public String getTitle(Context context) {
                            return "已批改";
                        }
                    });
                }

                @Override
                public String getTitle(Context context) {
                    return "批改作业";
                }

                @Override
                protected boolean hasActionBar() {
                    return true;
                }
            });
        }
    }


    /**
     * Holds the three Section entries in add order; item ids are positions, so they follow that
     * order rather than the Section ids.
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
            // A new cell inflates its child views once and keeps them in a ViewHolder tag; a
            // recycled cell reuses the tag, so the text, icon and badge are all reset below.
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
            // Every Section here keeps a null badge, so this takes the hide branch; setting
            // visibility in both branches still keeps recycled cells correct.
            if (section.getBadge() != null) {
                holder.badgeView.setVisibility(View.VISIBLE);
                holder.badgeView.setText(section.getBadge());
            } else {
                holder.badgeView.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Appends and redraws at once, so each of the three calls in onActivityPrepared refreshes
         * the grid.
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
     * Entry whose id, title and icon are fixed at construction; the badge stays null unless
     * setBadge is called.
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
