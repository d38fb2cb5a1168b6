/*
 * Shows a two-tile grid and opens one of two screens on tap. onCreateContentView stores the
 * GridView, onActivityPrepared binds a SectionAdapter and adds both tiles, and onItemClick maps
 * the tapped position to its Section and chooses by id. Each target is an anonymous subclass that
 * returns true from hasActionBar and has its own title. Because onActivityPrepared uses mGrid,
 * view creation must come first.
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

import com.valdavio.littleant.ExamFragment;
import com.valdavio.littleant.TeacherZuJuanFragment;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.teacher.R;

import java.util.ArrayList;
import java.util.List;

public class PersonalShiJuanTabFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Ids matched in onItemClick; keep them distinct, or both tiles open the same screen.
     */
    private static final int tab_zujuan = 1;
    private static final int tab_kaoshi = 2;

    private GridView mGrid;
    private SectionAdapter mAdapter;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // mGrid is kept for onActivityPrepared, which calls methods on it directly and so needs
        // this method to have run.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.personal_grid_layout, container, false);
        mGrid = (GridView) view.findViewById(R.id.grid);
        return view;
    }

    @Override
    public String getTitle(Context context) {
        return "试卷";
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // The adapter is attached before tiles are added, so each add's notifyDataSetChanged
        // redraws the grid that shows it.
        mAdapter = new SectionAdapter();
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);

        // Call order sets grid order: position 0 is id 1 (组卷) and position 1 is id 2 (考试).
        mAdapter.add(new Section(tab_zujuan, "组卷", R.drawable.icon_exam));
        mAdapter.add(new Section(tab_kaoshi, "考试", R.drawable.icon_exam_shijian));
    }

    /**
     * List-backed adapter in insertion order; getItemId returns the position, and getItem throws
     * for a position outside the list.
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A holder is cached in the tag of each newly inflated view only, so the cast on
            // getTag below assumes every view passed in came from this adapter.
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
            // Both visibility states are set, because a reused view may still show a badge from
            // its previous tile.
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
            notifyDataSetChanged();
        }

        private class ViewHolder {
            TextView text;
            ImageView image;
            TextView badgeView;
        }
    }

    /**
     * Tile data; a null badge, the starting value, means the badge is hidden.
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
        // Position gives the Section and its id picks the screen; for example, position 1 yields
        // id 2 and opens ExamFragment, and an id with no branch does nothing.
        Section section = mAdapter.getItem(position);
        int sectionId = section.getSectionId();
        if (sectionId == tab_zujuan) {
            // Anonymous subclass that returns true from hasActionBar, matching this fragment's own
            // override, and shows its own title.
            this.startFragment(new TeacherZuJuanFragment() {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return "我的试卷";
                }
            });
        } else if (sectionId == tab_kaoshi) {
            this.startFragment(new ExamFragment() {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return "我的考试";
                }
            });
        }
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }
}
