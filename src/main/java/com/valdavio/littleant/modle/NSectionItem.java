/*
 * Turns a tile id string into a display tile: createNSectionItem finds the id in IDS and copies
 * the title and drawable id at the same index from TITLES and ICONS. The three arrays run in
 * parallel with 29 entries each. The class has no setters, so only the factory fills in a title
 * and icon.
 */
package com.valdavio.littleant.modle;

import com.valdavio.littleant.teacher.R;

import java.io.Serializable;

/** A tile of the teaching-space grid; createNSectionItem gives a tile id its title and icon. */
public class NSectionItem implements Serializable {
    /**
     * Order matters: position i here must match position i in TITLES and ICONS, so entries are
     * added or removed in all three arrays together, or an index past the end of a shorter array
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] IDS = {"teacher_local_class", "teacher_video_class", "teacher_class_huigu",
            "teacher_class_elearning", "teacher_class_shouhuan", "teacher_jiaoxuejindu", "teacher_jiaoanVideo",
            "teacher_subject", "teacher_discuss", "teacher_publish_homework", "teacher_pigai_homework",
            "teacher_homework_tongji", "teacher_zizhuxuexi", "teacher_kaoqin", "teacher_xueqingfenxi",
            "teacher_shijuan", "teacher_kaoshi", "teacher_teacher_space", "teacher_self_space", "teacher_record_weike",
            "teacher_more_jiaoxue", "teacher_ant_cloud", "teacher_tiwenchi", "teacher_self_huida", "teacher_shoucang",
            "teacher_notes", "teacher_liwu", "teacher_hongbao", "student_close_class"};
    private static final String[] TITLES = {"即时课堂", "直播课堂", "课堂回顾",
            "网上课堂", "教学手环", "教学进度", "课件",
            "专题", "我的调查", "布置作业", "批改作业",
            "作业统计", "自主学习", "评价学生", "学情分析",
            "我的试卷", "我的考试", "老师空间", "个人空间", "录屏微课",
            "更多教学", "蚁云", "提问池", "回答记录", "我的收藏",
            "我的笔记", "礼物", "发红包", "长闭课堂"};
    private static final int[] ICONS = {R.drawable.ic_kaiqi_ketang, R.drawable.icon_video_class, R.drawable.icon_class_huigu_tab,
            R.drawable.icon_clazz_open_elearning_bf, R.drawable.icon_shangke, R.drawable.icon_teach_plan, R.drawable.icon_knowledge_ppt,
            R.drawable.ic_tiku, R.drawable.icon_discuss_tab, R.drawable.ic_buzhi_zuoye, R.drawable.ic_pigai_zuoye,
            R.drawable.ic_zuoye_tongji, R.drawable.icon_self_study_tongji, R.drawable.icon_biaoyang_tab_bg, R.drawable.icon_xueqingfenxi,
            R.drawable.icon_exam, R.drawable.icon_exam_shijian, R.drawable.icon_teacher_space, R.drawable.icon_self_space_tab, R.drawable.icon_record_weike,
            R.drawable.icon_jiaoxuekongjian, R.drawable.icon_yichao, R.drawable.icon_tiwen_tab, R.drawable.icon_answer_tab, R.drawable.ic_collect,
            R.drawable.ic_notes, R.drawable.icon_gift_tab, R.drawable.icon_gift_tab, R.drawable.icon_video_class};

    private String section;
    private String title;
    private int icon;

    public static NSectionItem createNSectionItem(String section) {
        NSectionItem item = new NSectionItem();
        item.section = section;
        // Fallback for unknown ids: "xyz" keeps the title "xyz" and icon 0, and a null section
        // matches nothing and gives a null title.
        item.title = section;
        // Matching is exact and case-sensitive, and the loop does not break, but the ids are
        // distinct so at most one entry matches; for example "teacher_notes" is at index 25, which
        // gives 我的笔记 and R.drawable.ic_notes.
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(section)) {
                item.title = TITLES[i];
                item.icon = ICONS[i];
            }
        }
        return item;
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
}
