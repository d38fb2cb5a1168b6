/*
 * Shows a grid of five tiles and opens a different screen when one is tapped. onCreateContentView
 * inflates the grid, onActivityPrepared attaches a SectionAdapter and fills it with Section
 * entries, and onItemClick maps the tapped position back to its Section. Routing is decided by
 * each Section's id, not by where it sits in the grid. The grid field is shared state, so the view
 * must be created before onActivityPrepared runs.
 */
package com.valdavio.littleant.personaltab;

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

import com.valdavio.littleant.App;
import com.valdavio.littleant.CollectFragment;
import com.valdavio.littleant.NotableTeacherFragment;
import com.valdavio.littleant.NotesCategoryListFragment;
import com.valdavio.littleant.SiftTeacherFragment;
import com.valdavio.littleant.VideoClassListFragment;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.teacher.R;

import java.util.ArrayList;
import java.util.List;

public class PersonalNewSpaceFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Tile ids compared in onItemClick; they must stay distinct, because two tiles with the same
     * id would open the same screen.
     */
    private static final int tab_self_space = 1;
    private static final int tab_teacher_space = 2;
    private static final int tab_shoucang = 3;
    private static final int tab_notes = 4;
    private static final int tab_liwu = 5;

    private GridView mGrid;
    private SectionAdapter mAdapter;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated without attaching it to container, and mGrid is kept for
        // onActivityPrepared, which dereferences it and so must run after this method.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.personal_grid_layout, container, false);
        mGrid = (GridView) view.findViewById(R.id.grid);
        return view;
    }

    @Override
    public String getTitle(Context context) {
        return "我的空间";
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // The adapter and click listener are bound before any add call, so each add's
        // notifyDataSetChanged refreshes a grid that is already showing this adapter.
        mAdapter = new SectionAdapter();
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);

        // Grid order follows these calls: position 0 holds id 1, and so on up to position 4
        // holding id 5.
        mAdapter.add(new Section(tab_self_space, "个人空间", R.drawable.icon_self_space_tab));
        mAdapter.add(new Section(tab_teacher_space, "名师空间", R.drawable.icon_teacher_space));

        mAdapter.add(new Section(tab_shoucang, "收藏", R.drawable.ic_collect));
        mAdapter.add(new Section(tab_notes, "笔记", R.drawable.ic_notes));
        mAdapter.add(new Section(tab_liwu, "礼物", R.drawable.icon_gift_tab));
    }

    /**
     * Keeps tiles in insertion order in a plain list; getItem throws IndexOutOfBoundsException for
     * a position outside 0 to getCount()-1.
     */
    private class SectionAdapter extends BaseAdapter {
        private List<Section> datas = new ArrayList<Section>();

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
            // The row id is just the position; onItemClick ignores it and reads the Section's own
            // id instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated and its holder cached in the tag only when the grid offers no
            // recycled view, so the cast below relies on every view having been made here.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.personal_item_layout, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(com.valdavio.littleant.R.id.text);
                holder.image = (ImageView) convertView.findViewById(com.valdavio.littleant.R.id.image);
                holder.badgeView = (TextView) convertView.findViewById(R.id.badger);
                convertView.setTag(holder);
            }
            Section section = getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.text.setText(section.getTitle());
            holder.image.setImageResource(section.getIcon());
            // Visibility is set in both branches because a recycled view may still show the badge
            // of the tile it held before.
            if (section.getBadge() != null) {
                holder.badgeView.setVisibility(View.VISIBLE);
                holder.badgeView.setText(section.getBadge());
            } else {
                holder.badgeView.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Each add appends and asks the grid to redraw; duplicates are not rejected.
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
     * Tile data; badge starts null, so a tile hides its badge until setBadge supplies a non-null
     * string.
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position maps to a Section, then its id picks the screen; for example, tapping position
        // 2 gives id 3 (tab_shoucang) and opens CollectFragment, while an id with no branch does
        // nothing.
        Section section = mAdapter.getItem(position);
        int sectionId = section.getSectionId();
        if (sectionId == tab_self_space) {
            // Passes the getColUid value of the logged-in user from App to the new fragment.
            this.startFragment(new NotableTeacherFragment(App.getInstance(getActivity()).getLoginUsers().getColUid()));
        } else if (sectionId == tab_teacher_space) {
            this.startFragment(new SiftTeacherFragment());
        } else if (sectionId == tab_shoucang) {
            // Like the other branches, this builds an anonymous subclass that returns true from
            // hasActionBar, as this fragment does itself, and supplies its own title.
            this.startFragment(new CollectFragment((App.getInstance(getActivity())).getLoginUsers()) {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return "我的收藏";
                }
            });
        } else if (sectionId == tab_notes) {
            // Besides the action bar and title, the notes screen also overrides isShowDelete to
            // return true.
            this.startFragment(new NotesCategoryListFragment() {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return "我的笔记";
                }

                @Override
                protected boolean isShowDelete() {
                    return true;
                }
            });
        } else if (sectionId == tab_liwu) {
            this.startFragment(new VideoClassListFragment() {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return "选择课堂";
                }
            });
        }
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }
}
