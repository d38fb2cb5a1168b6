/*
 * Robolectric tests for homework publishing and editing, correction by student and by question,
 * homework and knowledge-point statistics, praise messages, class reviews, gifts and notes. Each
 * test opens a screen with show or by a tap and drives it by clicks or by calling the page's
 * "phone" bridge. It then checks the shared server store, the last toast, a loaded URL or the rows
 * shown. The helpers at the end search the whole fragment tree, including child fragments, find
 * list rows by text or course id, and build wait conditions that leave out header and footer rows.
 */
package com.valdavio.littleant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.context.service.MsgService;
import com.valdavio.littleant.fragment.myspase.HandOutDetailFragment;
import com.valdavio.littleant.fragment.myspase.NoteDetailFragment;
import com.valdavio.littleant.javascript.inf.JSInterface;
import com.valdavio.littleant.modle.Course;
import com.valdavio.littleant.modle.LoginUser;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.service.BusinessService;
import com.valdavio.littleant.teacher.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class HomeworkAndReviewTest extends AppTestCase {

    @Test
    public void publishedHomeworkEditDeletesChosenQuestion() {
        final PublishedHomeworkListFragment list = show("teacher02", new PublishedHomeworkListFragment());
        // The list opens with a dialog that is dismissed first, so the rows can be tapped.
        clickText(topDialog().getWindow().getDecorView(), "取消");
        final ListView rows = list(list);
        waitFor("homework list", rowsShown(rows));
        // Homework 803 starts with two questions; tapping the second selects it, and the title
        // counts one selected.
        tap(rows, rowOfCourse(rows, 803));
        final HomeworkSubjectsForModifyListFragment edit = (HomeworkSubjectsForModifyListFragment) topFragment(list.getActivity());
        final ListView subjects = list(edit);
        waitFor("questions", countIs(subjects, 2));
        tap(subjects, 1);
        assertEquals("已选择(1)", titleOf(edit));
        // The right logo opens the menu, and delete asks for a confirmation before the question is
        // removed.
        edit.getRightLogo().performClick();
        menu(R.id.menu_delete);
        clickText(topDialog().getWindow().getDecorView(), "确定");
        waitFor("one question left", countIs(subjects, 1));
        // The server keeps only question 311 for homework 803.
        assertEquals("[311]", server.getStore().find("homework", "colCid", 803).getString("subjectIds"));
    }

    @Test
    public void publishHomeworkWithQuestionsChosenInPage() {
        final PublishHomeworkInputFragment form = showForm();
        // Picks the class, then the questions field, then the add button, which opens the chooser
        // page.
        clickText(form.getView(), "初一(1)班");
        clickText(form.getView(), "作业题目");
        clickText(form.getView(), "+ 添加题目");
        FragmentActivity main = form.getActivity();
        // the chooser page opens a nested page, a link in it loads its next page, then one Back
        bridge(find(main, PublishHomeworkWebFragment.class)).callHandler(
                "{\"method\":\"openNewPager\",\"url\":\"" + App.ASSIGNMENT__SUBJECT + "?fileId=21\"}");
        idle();
        // find returns the last match of the tree walk, which is the nested page added inside the
        // chooser.
        PublishHomeworkWebFragment nested = find(main, PublishHomeworkWebFragment.class);
        WebView web = find(nested.getView(), WebView.class);
        // With two history entries, one Back press must step the WebView back once and leave the
        // nested page open.
        Shadows.shadowOf(web).pushEntryToHistory(App.ASSIGNMENT__SUBJECT + "?fileId=21");
        Shadows.shadowOf(web).pushEntryToHistory(App.ASSIGNMENT__SUBJECT + "?fileId=21&pageNo=2");
        main.onBackPressed();
        idle();
        assertEquals(1, Shadows.shadowOf(web).getGoBackInvocations());
        assertTrue("nested page still open", nested.isAdded() && !nested.isRemoving());

        // The arrangementWork bridge call hands the chosen question 312 back to the form, which is
        // on top again afterwards.
        bridge(nested).callHandler("{\"method\":\"arrangementWork\",\"subjects\":[{\"id\":312,\"typeName\":\"单选题\"}]}");
        idle();
        assertEquals(form, topFragment(main));
        form.getRightText().performClick();
        waitFor("published", new Callable<Boolean>() {
            public Boolean call() {
                return form.isRemoving() || !form.isAdded();
            }
        });
        assertEquals("发布成功", lastToast());
        // The newest matching row is checked, so rows published by earlier runs against the same
        // store do not matter. Its useDate must lie within the last 600,000 ms (ten minutes).
        List<JSONObject> rows = server.getStore().where("homework", "colLeaderUid", 1003, "colClazzId", 101, "subjectIds", "[312]");
        JSONObject hw = rows.get(rows.size() - 1);
        assertTrue(hw.getLongValue("useDate") > System.currentTimeMillis() - 600000);
    }

    @Test
    public void publishFormPromptsForEachMissingField() {
        PublishHomeworkInputFragment form = showForm();
        int published = server.getStore().where("homework", "colLeaderUid", 1003).size();
        // Each click on publish names the first field still missing, in order: class, then
        // question, then date.
        form.getRightText().performClick();
        assertEquals("请选择班级", lastToast());
        clickText(form.getView(), "初一(1)班");
        form.getRightText().performClick();
        assertEquals("请选择题目", lastToast());
        clickText(form.getView(), "截止日期");
        ((ViewGroup) form.getView().findViewById(R.id.dates)).getChildAt(0).performClick();
        form.getRightText().performClick();
        assertEquals("请选择日期", lastToast());
        // None of the failed attempts adds a homework row for user 1003.
        assertEquals(published, server.getStore().where("homework", "colLeaderUid", 1003).size());
    }

    private PublishHomeworkInputFragment showForm() {
        final PublishHomeworkInputFragment form = show("teacher02", new PublishHomeworkInputFragment());
        // Opens the class picker and waits until the first class can be clicked.
        clickText(form.getView(), "发布班级");
        waitFor("classes", new Callable<Boolean>() {
            public Boolean call() {
                return withText(form.getView(), "初一(1)班") != null;
            }
        });
        return form;
    }

    @Test
    public void correctByStudentWithScoreGradeAndDrawnComment() {
        final HomeworkForCorrentFragment list = show("teacher01", new HomeworkForCorrentFragment(HomeworkForCorrentFragment.STATE_UNCORRECT));
        ListView rows = list(list);
        waitFor("homework", rowsShown(rows));
        tap(rows, rowOfCourse(rows, 801));
        final FragmentActivity main = list.getActivity();
        waitFor("answers of the student", new Callable<Boolean>() {
            public Boolean call() {
                // The chosen student has two answers, and each one gets its own
                // SubjectCorrentFragment.
                return findAll(main, SubjectCorrentFragment.class).size() == 2;
            }
        });
        List<SubjectCorrentFragment> pages = findAll(main, SubjectCorrentFragment.class);
        GridView grid = (GridView) pages.get(0).getView().findViewById(R.id.fen_grid);
        // Position 4 of the first page's score grid is the choice the check below expects to store
        // as 80 for answer 901.
        grid.performItemClick(null, 4, 4);
        clickText(pages.get(1).getView(), "半对半错");
        // showImage on the second page starts SubjectDianpingActivity for a result; the test
        // builds that activity from the same intent.
        bridge(pages.get(1)).showImage(server.getBaseUrl() + "/files/answer902.png");
        idle();
        Intent toDianping = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        final SubjectDianpingActivity dianping = Robolectric.buildActivity(SubjectDianpingActivity.class, toDianping).setup().get();
        idle();
        ViewGroup bar = topFragment(dianping).getActionBar();
        bar.findViewById(R.id.ll_mode).performClick();
        // The mode control opens a popup list, item 1 is chosen, and save finishes the activity
        // once the comment is stored.
        ListView modes = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        modes.performItemClick(null, 1, 1);
        bar.findViewById(R.id.save).performClick();
        waitFor("comment saved", new Callable<Boolean>() {
            public Boolean call() {
                return dianping.isFinishing();
            }
        });
        // The comment activity's result is handed back by hand, as in a real return.
        Shadows.shadowOf(main).receiveResult(toDianping, Activity.RESULT_OK, Shadows.shadowOf(dianping).getResultIntent());
        idle();
        clickText(topFragment(main).getActionBar(), "结束批改");
        waitFor("graded", new Callable<Boolean>() {
            public Boolean call() {
                // the store changes before the reply reaches the app: wait for the app to close the pager too
                return server.getStore().find("answers", "hrid", 902).getDoubleValue("answerCorrect") == 50
                        && topFragment(main) == list;
            }
        });
        assertEquals(80.0, server.getStore().find("answers", "hrid", 901).getDoubleValue("answerCorrect"), 0);
        // The first comment is a path whose first character is dropped before the file is looked
        // up in the store.
        String comment = server.getStore().find("answers", "hrid", 902).getJSONArray("comments").getString(0);
        assertNotNull(server.getStore().file(comment.substring(1)));
        assertEquals("批改完成", lastToast());
    }

    @Test
    public void regradingWithTheButtonsSendsTheNewGrade() {
        HomeworkForCorrentFragment list = show("teacher02", new HomeworkForCorrentFragment(HomeworkForCorrentFragment.STATE_CORRECT));
        ListView rows = list(list);
        waitFor("homework", rowsShown(rows));
        tap(rows, rowOfCourse(rows, 805));
        final FragmentActivity main = list.getActivity();
        waitFor("graded answer", new Callable<Boolean>() {
            public Boolean call() {
                return findAll(main, SubjectCorrentFragment.class).size() == 1;
            }
        });
        View page = find(main, SubjectCorrentFragment.class).getView();
        // Re-grading an answer already graded: the button reopens it, and marking it wrong must
        // store 0 for answer 907.
        clickText(page, "重新批改");
        clickText(page, "错误");
        clickText(topFragment(main).getActionBar(), "结束批改");
        waitFor("regraded", new Callable<Boolean>() {
            public Boolean call() {
                return "批改完成".equals(lastToast());
            }
        });
        assertEquals(0.0, server.getStore().find("answers", "hrid", 907).getDoubleValue("answerCorrect"), 0);
    }

    @Test
    public void correctByQuestionFromThePage() throws Exception {
        final SubjectCorrectInfoFragment info = show("teacher02", new SubjectCorrectInfoFragment(
                App.ANT_SERVICE_ROOT + "/edu/homework_history_web?uid=1003&cid=804&clazzId=101"));
        final FragmentActivity main = info.getActivity();
        long date = server.getStore().find("homework", "colCid", 804).getLongValue("useDate");
        // The bridge method takes question 311, homework 804, class 101 and the homework's
        // useDate, all as longs.
        Method correct = bridge(info).getClass().getMethod("correctHomeSubject", long.class, long.class, long.class, long.class);
        correct.invoke(bridge(info), 311L, 804L, 101L, date);
        waitFor("answers to the question", new Callable<Boolean>() {
            public Boolean call() {
                return findAll(main, SubjectCorrentFragment.class).size() == 2;
            }
        });
        List<SubjectCorrentFragment> pages = findAll(main, SubjectCorrentFragment.class);
        // The first page is marked correct (100) and position 6 of the second page's grid gives
        // 60.
        clickText(pages.get(0).getView(), "正确");
        ((GridView) pages.get(1).getView().findViewById(R.id.fen_grid)).performItemClick(null, 6, 6);
        clickText(topFragment(main).getActionBar(), "结束批改");
        waitFor("graded", new Callable<Boolean>() {
            public Boolean call() {
                return topFragment(main) == info;
            }
        });
        assertEquals(100.0, server.getStore().find("answers", "hrid", 905).getDoubleValue("answerCorrect"), 0);
        assertEquals(60.0, server.getStore().find("answers", "hrid", 906).getDoubleValue("answerCorrect"), 0);
        // Calling it a second time finds nothing left to grade, which the toast reports.
        correct.invoke(bridge(info), 311L, 804L, 101L, date);
        waitFor("nothing left", new Callable<Boolean>() {
            public Boolean call() {
                return "没有要批改的作业".equals(lastToast());
            }
        });
    }

    @Test
    public void homeworkStatisticsPageOpensForTheHomework() {
        HomeworkDoneListFragment list = show("teacher01", new HomeworkDoneListFragment(1001));
        ListView rows = list(list);
        waitFor("homework", rowsShown(rows));
        tap(rows, rowOfCourse(rows, 802));
        WebViewFragment page = (WebViewFragment) topFragment(list.getActivity());
        idle();
        JSONObject hw = server.getStore().find("homework", "colCid", 802);
        // The statistics URL carries the teacher's uid, the homework id, class 102 and the
        // homework's useDate from the store.
        assertEquals(App.ANT_SERVICE_ROOT + "/edu/homework_history_web?uid=1001&cid=802&clazzId=102&date=" + hw.get("useDate"),
                Shadows.shadowOf(find(page.getView(), WebView.class)).getLastLoadedUrl());
        assertEquals("作业统计", titleOf(page));
    }

    @Test
    public void knowledgePointStatisticsPerQuestion() {
        TongjiChooseKnowledgeFragment points = show("teacher01", new TongjiChooseKnowledgeFragment());
        FragmentActivity main = points.getActivity();
        waitFor("knowledge points", rowsShown(list(points)));
        // Knowledge point, then class, then TongjiWithSubjectFragment, which lists the accuracy
        // and number of answerers for each question.
        tapRow(list(points), "有理数的概念");
        BaseFragment classes = topFragment(main);
        waitFor("classes", rowsShown(list(classes)));
        tapRow(list(classes), "初一(1)班");
        BaseFragment results = topFragment(main);
        assertTrue(results instanceof TongjiWithSubjectFragment);
        waitFor("results", rowsShown(list(results)));
        String shown = rowTexts(list(results)).toString();
        assertTrue(shown, shown.contains("正确率 : 75.0%") && shown.contains("做题人数 : 4人"));
        assertTrue(shown, shown.contains("正确率 : 100.0%") && shown.contains("做题人数 : 2人"));
    }

    @Test
    public void praiseSendsAMessageToEachChosenStudent() {
        LoginUser me = loginAs("teacher02");
        Context app = RuntimeEnvironment.getApplication();
        // Stores one earlier message from each of three students to the teacher in the local
        // database.
        for (long uid : new long[]{2003, 2004, 2005}) {
            Message earlier = new Message();
            earlier.setUuid("earlier-" + uid);
            earlier.setFromUser(JSON.parseObject(server.getStore().find("students", "colUid", uid).toJSONString(), Users.class));
            earlier.setToUser(me);
            BusinessService.getInstance(app).saveMessage(earlier);
        }
        // Starts the message service; it counts as connected once the server socket has received a
        // frame carrying uid 1003.
        ServiceController<MsgService> msg = Robolectric.buildService(MsgService.class).create().startCommand(0, 1);
        waitFor("message socket", new Callable<Boolean>() {
            public Boolean call() {
                return server.getSockets().received().toString().contains("\"uid\":1003");
            }
        });
        TeacherKaoPingFragment assess = show("teacher02", new TeacherKaoPingFragment());
        ListView students = (ListView) find(assess.getActivity(), QiFenUserAssessFragment.class).getView().findViewById(R.id.usercontacts_list);
        waitFor("students", countIs(students, 3));
        // Two of the three students are chosen, so exactly two praise messages must reach the
        // server.
        tapRow(students, "王小刚");
        tapRow(students, "陈小芳");
        clickText(assess.getView(), "表扬");
        clickText(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "互帮互助");
        assertEquals("表扬成功", lastToast());
        waitFor("relayed", new Callable<Boolean>() {
            public Boolean call() {
                return server.getStore().where("messages", "content", "互帮互助").size() == 2;
            }
        });
        List<String> to = new ArrayList<String>();
        for (JSONObject m : server.getStore().where("messages", "content", "互帮互助")) to.add(m.getString("toId"));
        // Sorting makes the check independent of the order in which the messages arrive.
        Collections.sort(to);
        assertEquals("[2003, 2004]", to.toString());
        // The local message table also keeps both sent messages under owner 1003.
        Cursor stored = BusinessService.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT count(*) FROM message WHERE owner = ? AND json LIKE ?", new String[]{"1003", "%互帮互助%"});
        stored.moveToFirst();
        assertEquals(2, stored.getInt(0));
        stored.close();
        // Stops the service, which was started by hand above.
        msg.destroy();
    }

    @Test
    public void classReviewOpensHandoutAndResults() {
        // The first constructor argument picks the listing: with 0 a tap opens the handout page,
        // with 1 it opens the results page.
        VirtureClassListFragment handouts = show("teacher01", new VirtureClassListFragment(0, 1001));
        waitFor("classes with handouts", countIs(list(handouts), 1));
        tap(list(handouts), 0);
        final WebView handout = find(find(handouts.getActivity(), HandOutDetailFragment.class).getView(), WebView.class);
        waitFor("handout", new Callable<Boolean>() {
            public Boolean call() {
                return (server.getBaseUrl() + "/files/m601.html").equals(Shadows.shadowOf(handout).getLastLoadedUrl());
            }
        });

        VirtureClassListFragment results = show("teacher01", new VirtureClassListFragment(1, 1001));
        waitFor("classes with questions", countIs(list(results), 1));
        tap(list(results), 0);
        idle();
        assertEquals(App.ANT_SERVICE_ROOT + "/edu/subject_result_web?uid=1001&vid=1101",
                Shadows.shadowOf(find(topFragment(results.getActivity()).getView(), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void giftsReceivedInAClassAndTheirGivers() {
        VideoClassListFragment classes = show("teacher01", new VideoClassListFragment());
        waitFor("classes", rowsShown(list(classes)));
        tapRow(list(classes), "整式的加减");
        BaseFragment gifts = topFragment(classes.getActivity());
        waitFor("gifts", countIs(list(gifts), 2));
        assertEquals("[礼物: 鲜花, 数量: 5, 礼物: 点赞, 数量: 5]", rowTexts(list(gifts)).toString());
        tapRow(list(gifts), "鲜花");
        BaseFragment givers = topFragment(classes.getActivity());
        waitFor("givers", countIs(list(givers), 2));
        String shown = rowTexts(list(givers)).toString();
        // [^,]+ allows any text without a comma between each giver's line and the count.
        assertTrue(shown, shown.matches(".*周小燕送给您鲜花, [^,]+, 数量: 2, 黄小军送给您鲜花, [^,]+, 数量: 3.*"));
    }

    @Test
    public void notesListOpenAndMultiSelectDelete() {
        // The anonymous subclass turns deletion on for this list.
        NotesCategoryListFragment notes = show("teacher01", new NotesCategoryListFragment() {
            @Override
            protected boolean isShowDelete() {
                return true;
            }
        });
        ListView rows = list(notes);
        waitFor("notes", countIs(rows, 2));
        tapRow(rows, "有理数 课堂笔记");
        BaseFragment detail = topFragment(notes.getActivity());
        assertTrue(detail instanceof NoteDetailFragment);
        detail.finish();
        idle();
        View row = rows.getAdapter().getView(0, null, rows);
        // A long click on row 0 picks it, and delete then removes it; the note opened earlier is
        // the one left.
        rows.getOnItemLongClickListener().onItemLongClick(rows, row, 0, 0);
        idle();
        clickText(notes.getView(), "删除");
        assertEquals("删除成功!", lastToast());
        assertEquals("[有理数 课堂笔记]", rowTexts(rows).toString());
    }

    // ------------------------------------------------------------------ helpers

    /** The shown fragments of the type, outer ones first. */
    private static <F extends Fragment> List<F> findAll(FragmentActivity activity, Class<F> type) {
        // The list grows while it is read. Each live fragment's children are appended and visited
        // later, so the search goes outer first and covers the whole tree. Removing or detached
        // fragments are skipped along with their children.
        List<Fragment> all = new ArrayList<Fragment>(activity.getSupportFragmentManager().getFragments());
        List<F> found = new ArrayList<F>();
        for (int i = 0; i < all.size(); i++) {
            Fragment f = all.get(i);
            if (f.isAdded() && !f.isRemoving()) {
                if (type.isInstance(f)) found.add(type.cast(f));
                all.addAll(f.getChildFragmentManager().getFragments());
            }
        }
        return found;
    }

    private static <F extends Fragment> F find(FragmentActivity activity, Class<F> type) {
        List<F> found = findAll(activity, type);
        assertTrue(type.getSimpleName() + " shown", found.size() > 0);
        // Returns the last match, which is the innermost or newest, and fails if none is shown.
        return found.get(found.size() - 1);
    }

    private static JSInterface bridge(Fragment f) {
        // The bridge is the interface registered under "phone" on the fragment's WebView.
        return (JSInterface) Shadows.shadowOf(find(f.getView(), WebView.class)).getJavascriptInterface("phone");
    }

    private static String titleOf(BaseFragment f) {
        return ((TextView) f.getActionBar().findViewById(R.id.title)).getText().toString();
    }

    /**
     * Builds a fresh view for each row and clicks the first one whose texts contain the text, then
     * idles; it fails if no row matches.
     */
    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).toString().contains(text)) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    private static List<String> rowTexts(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    /**
     * Positions come from the ListView's own adapter, which includes header rows when there are
     * any, so they can be passed straight to tap.
     */
    private static int rowOfCourse(ListView list, long cid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Course && ((Course) item).getColCid() == cid) return i;
        }
        throw new AssertionError("homework " + cid + " not listed");
    }

    private static Callable<Boolean> countIs(final AdapterView<?> list, final int n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Header and footer rows are left out, so n counts data rows only; a missing
                // adapter counts as not ready.
                return list.getAdapter() != null && list.getAdapter().getCount() - footers(list) == n;
            }
        };
    }

    private static Callable<Boolean> rowsShown(final AdapterView<?> list) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() - footers(list) > 0;
            }
        };
    }

    private static int footers(AdapterView<?> list) {
        // Despite the name, both headers and footers are counted, and any view other than a
        // ListView counts as having none.
        return list instanceof ListView ? ((ListView) list).getFooterViewsCount() + ((ListView) list).getHeaderViewsCount() : 0;
    }
}
