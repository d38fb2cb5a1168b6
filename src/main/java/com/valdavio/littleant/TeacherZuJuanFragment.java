package com.valdavio.littleant;

/**
 * 组卷（“我的试卷”标签）：与 TeacherZuJuanListFragment 是同一个试卷列表。
 */
public class TeacherZuJuanFragment extends TeacherZuJuanListFragment {
}
