/*
 * Shows a three-tile grid and opens the matching screen when a tile is tapped. onCreateContentView
 * keeps the GridView, onActivityPrepared binds a SectionAdapter and adds the tiles, and
 * onItemClick turns the tapped position into a Section and branches on its id. Two of the targets
 * are anonymous subclasses with their own titles, and the third is a web page whose address is
 * built from App values. onActivityPrepared uses mGrid, so it depends on the view having been
 * created first.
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
import com.valdavio.littleant.TeacherKaoPingFragment;
import com.valdavio.littleant.TongjiChooseKnowledgeFragment;
import com.valdavio.littleant.WebViewFragment;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.teacher.R;

import java.util.ArrayList;
import java.util.List;

public class PersonalNewStudyAssessFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Ids are matched by value in onItemClick, so their numbering need not match the order of the
     * branches there.
     */
    private static final int tab_xueqingfenxi = 1;
    private static final int tab_zizhuxuexi = 2;
    private static final int tab_kaoqin = 3;

    private GridView mGrid;
    private SectionAdapter mAdapter;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // mGrid is stored for onActivityPrepared; that method would fail on a null grid if it ran
        // before this one.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.personal_grid_layout, container, false);
        mGrid = (GridView) view.findViewById(R.id.grid);
        return view;
    }

    @Override
    public String getTitle(Context context) {
        return "学习评价";
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // Binding happens before the add calls, so every notifyDataSetChanged reaches a grid that
        // already uses this adapter.
        mAdapter = new SectionAdapter();
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);

        // Tile positions follow call order: 0 is 学情分析 (id 1), 1 is id 2, and 2 is id 3.
        mAdapter.add(new Section(tab_xueqingfenxi, "学情分析", R.drawable.icon_xueqingfenxi));
        mAdapter.add(new Section(tab_zizhuxuexi, "自主学习统计", R.drawable.icon_self_study_tongji));
        mAdapter.add(new Section(tab_kaoqin, "表扬", R.drawable.icon_biaoyang_tab_bg));
    }

    private class SectionAdapter extends BaseAdapter {
        /**
         * Backing list in insertion order; getItem on a position outside it throws.
         */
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
            // Only a fresh view gets a ViewHolder in its tag; recycled views reuse it, which is
            // what makes the later getTag cast hold.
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
            // Both branches touch visibility, since a reused view can keep the badge state of an
            // earlier tile.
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
     * badge is null unless setBadge is called, and null hides the badge view.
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
        // Dispatch is by id: tapping position 2 yields id 3 (tab_kaoqin) and opens
        // TeacherKaoPingFragment with its own title, and an id without a branch leaves the screen
        // unchanged.
        Section section = mAdapter.getItem(position);
        int sectionId = section.getSectionId();
        if (sectionId == tab_kaoqin) {
            this.startFragment(new TeacherKaoPingFragment() {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return "考评学生";
                }

            });
        } else if (sectionId == tab_zizhuxuexi) {
            // Anonymous subclass that returns true from hasActionBar, as this fragment does, and
            // supplies its own title.
            this.startFragment(new TongjiChooseKnowledgeFragment() {
                @Override
                protected boolean hasActionBar() {
                    return true;
                }

                @Override
                public String getTitle(Context context) {
                    return "选择知识点";
                }
            });
        } else if (sectionId == tab_xueqingfenxi) {
            // The address is PHONE_SERVICE_ROOT, then "/subjectReport/xueqingfenxi/", then the
            // value from App's getIdent, joined with no separator added around the ident.
            this.startFragment(new WebViewFragment(App.PHONE_SERVICE_ROOT+"/subjectReport/xueqingfenxi/"+App.getInstance(getActivity()).getIdent()));
        }
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }
}
