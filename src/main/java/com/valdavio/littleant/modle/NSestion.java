/*
 * Builds a titled section that owns a list of NSectionItem tiles: createNSestion maps the section
 * id through the parallel IDS, TITLES and ICONS arrays, nine entries each, the same way
 * NSectionItem does for tiles.
 */
package com.valdavio.littleant.modle;

import com.valdavio.littleant.teacher.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A section of the teaching-space list; createNSestion gives a section id its title and icon, with no tiles yet. */
public class NSestion implements Serializable {
    /**
     * Keep the three arrays the same length and in the same order.
     */
    private static final String[] IDS = {"teacher_common", "teacher_beike", "teacher_ketang", "teacher_homework",
            "teacher_study", "teacher_kewai", "teacher_space", "teacher_exam", "teacher_tab_jiaoxueguanli"};
    private static final String[] TITLES = {"常用", "备课", "课堂", "作业", "学习评价", "课外", "空间", "考试", "教学管理"};
    private static final int[] ICONS = {R.drawable.icon_jiaoxuekongjian, R.drawable.ic_jiaoan, R.drawable.icon_class,
            R.drawable.icon_homework, R.drawable.icon_xueqingfenxi, R.drawable.icon_gift_tab, R.drawable.icon_teacher_space,
            R.drawable.icon_exam, R.drawable.icon_exam_system};

    private String section;
    private String title;
    private int icon;
    /**
     * Each instance starts with an empty list, and getItems returns that live list, which is the
     * only way to add tiles.
     */
    private List<NSectionItem> items = new ArrayList<NSectionItem>();

    public static NSestion createNSestion(String section) {
        NSestion sestion = new NSestion();
        sestion.section = section;
        // Unknown ids keep themselves as the title, with icon 0; "teacher_exam" at index 7 gives
        // 考试 and R.drawable.icon_exam.
        sestion.title = section;
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(section)) {
                sestion.title = TITLES[i];
                sestion.icon = ICONS[i];
            }
        }
        return sestion;
    }

    public String getSection() {
        return section;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public List<NSectionItem> getItems() {
        return items;
    }
}
