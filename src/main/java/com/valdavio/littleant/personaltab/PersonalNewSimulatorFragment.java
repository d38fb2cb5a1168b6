/*
 * Start screen showing a grid with a single tile that opens the class-selection screen. The
 * action-bar title greets the logged-in user by name, and setup hides the right-hand logo before
 * attaching the adapter and adding the tile. It uses the same Section and SectionAdapter pattern
 * as the class tab: onItemClick looks up the tapped Section and matches its id.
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
import com.valdavio.littleant.TeachingSelectClassesFragment;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.teacher.R;

import java.util.ArrayList;
import java.util.List;

public class PersonalNewSimulatorFragment extends BaseFragment implements AdapterView.OnItemClickListener {


    /**
     * Identifier of the only tile, matched in onItemClick.
     */
    private static final int tab_open_class = 1;

    private GridView mGrid;

    private SectionAdapter mAdapter;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.personal_grid_layout, container, false);
        mGrid = (GridView) root.findViewById(R.id.grid);
        return root;
    }

    @Override
    public String getTitle(Context context) {
        // Reads the user name at call time, so it needs a logged-in user to be available whenever
        // the title is built.
        return "欢迎" + App.getInstance(getActivity()).getLoginUsers().getUserName() + "登录";
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // The adapter must be attached before tiles are added, because add calls
        // notifyDataSetChanged on the adapter the grid observes.
        mAdapter = new SectionAdapter();
        mGrid.setAdapter(mAdapter);
        getRightLogo().setVisibility(View.GONE);
        mGrid.setOnItemClickListener(this);

        mAdapter.add(new Section(tab_open_class, "开启课堂", R.drawable.ic_kaiqi_ketang));
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        Section section = mAdapter.getItem(position);

        // Routing is by section id, so other ids added later would fall through without action.
        if (section.getSectionId() == tab_open_class) {

            // An anonymous subclass turns the action bar on and supplies its own title for this
            // entry point.
            startFragment(new TeachingSelectClassesFragment() {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return "本校开课";
                }
            });

        }
    }

    /**
     * 是否有title
     */
    @Override
    protected boolean hasActionBar() {
        return true;
    }

    /**
     * Keeps the tiles in insertion order and uses the position as the item id.
     */
    private class SectionAdapter extends BaseAdapter {

        private List<Section> datas = new ArrayList<PersonalNewSimulatorFragment.Section>();

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Section getItem(int arg0) {
            return datas.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Reuses recycled rows through the ViewHolder stored in the tag. A null badge hides the
         * badge view, so reused rows show no leftover badge.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.personal_item_layout, parent,
                        false);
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
            TextView badgeView;
            ImageView image;
        }

    }

    /**
     * Tile data: id, title and icon are set once in the constructor, and the badge stays null
     * unless setBadge is called.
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
}
