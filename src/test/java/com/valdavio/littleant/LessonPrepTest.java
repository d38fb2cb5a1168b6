/*
 * Robolectric tests that drive the teacher's lesson-preparation screens: schedules, questions,
 * resources, plans, copying colleagues' work and the knowledge-point pages. They check each
 * screen's list rows and opened URLs against the rows the test server keeps in its store. Any test
 * that changes store tables calls keep first, and putBack runs after each test to restore those
 * tables and to switch in-class mode off again. The helpers at the end poll the UI or the store
 * until a row count or state holds, read rows from list adapters, and tap or long-press through
 * the lists' listeners.
 */
package com.valdavio.littleant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.javascript.inf.JSInterface;
import com.valdavio.littleant.modle.PushSubject;
import com.valdavio.littleant.modle.RecentSubjects;
import com.valdavio.littleant.modle.TeachPlans;
import com.valdavio.littleant.modle.TeachSchedule;
import com.valdavio.littleant.personaltab.PersonalNewBeiKeFragment;
import com.valdavio.littleant.standin.Store;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LessonPrepTest extends AppTestCase {

    @Test
    public void schedulesListCreateDeleteAndOpen() {
        // The copy is taken here, before the screen creates and deletes a schedule, so putBack can
        // restore the table as it was at this point.
        keep("schedules");
        // Overriding isShowDelete to return true makes the long-press below offer the delete
        // action.
        TeachScheduleFragment_my_all_subject screen = show("teacher01", new TeachScheduleFragment_my_all_subject(1001) {
            @Override
            protected boolean isShowDelete() {
                return true;
            }
        });
        ListView list = list(screen);
        waitRows(list, 2);
        // Row 0 holds the newest schedule: after the create below, the new title takes position 0
        // and pushes this one down.
        assertEquals("第二章 整式的加减", ((TeachSchedule) rows(list).get(0)).getColTitle());

        // The fab toggle has to open first so the add action is reachable; idle then lets the
        // create screen get pushed on top.
        screen.getView().findViewById(R.id.fab_toggle).performClick();
        screen.getView().findViewById(R.id.add_jiaoxuejindu).performClick();
        idle();
        BaseFragment create = topFragment(screen.getActivity());
        find(create.getView(), EditText.class).setText("第三章 一元一次方程");
        create.getRightText().performClick();
        waitRows(list, 3);
        assertEquals("第三章 一元一次方程", ((TeachSchedule) rows(list).get(0)).getColTitle());
        // The store must end up with exactly one row with this title, owned by user 1001, which
        // shows the create went through the server.
        waitStore("schedules", 1, "colTitle", "第三章 一元一次方程", "userId", 1001);
        // A long press on row 0 enters delete mode, and the delete label then removes the row from
        // both the store and the list.
        longPress(list, 0);
        clickText(screen.getView(), "删除");
        waitStore("schedules", 0, "colTitle", "第三章 一元一次方程");
        waitRows(list, 2);
        // Leaving delete mode first means the tap below opens the schedule instead of toggling a
        // check box.
        clickText(screen.getView(), "完成");
        tap(list, 1);
        SubjectAndTeacherPlanFragment pager = (SubjectAndTeacherPlanFragment) topFragment(screen.getActivity());
        // The opened schedule is a pager with two pages; page 0 lists that schedule's questions.
        assertEquals(2, pager.mAdapter.getCount());
        waitRows(list(pager.mAdapter.getDatas().get(0)), 3);
    }

    @Test
    public void questionsSelectAndReturn_openDetail_delete() {
        // A one-element array lets the anonymous subclass hand the result bundle back to the test
        // method.
        final Bundle[] result = new Bundle[1];
        TeachScheduleFragment_select_subject pick = show("teacher01", new TeachScheduleFragment_select_subject() {
            @Override
            protected void finishForResult(Bundle bundle) {
                result[0] = bundle;
                // Calling super keeps the screen's own close-with-result behaviour, so the test
                // only records the bundle.
                super.finishForResult(bundle);
            }
        });
        ListView schedules = list(pick);
        waitRows(schedules, 2);
        tap(schedules, 0);
        BaseFragment subjects = topFragment(pick.getActivity());
        ListView list = list(subjects);
        waitRows(list, 3);
        // Taps at positions 0 and 2 select two questions, which the title then counts as two.
        tap(list, 0);
        tap(list, 2);
        assertEquals("已选择(2)", title(subjects));
        // The right logo opens a menu, and menu_ok returns the selection to the picking screen,
        // whose title counts it again.
        subjects.getRightLogo().performClick();
        menu(R.id.menu_ok);
        assertEquals("已选题目(2)", title(pick));
        pick.getRightText().performClick();
        idle();
        // The serialized subjects list carries the two rows tapped at positions 0 and 2, which are
        // questions 301 and 303.
        assertEquals("[301, 303]", ids((List<?>) result[0].getSerializable("subjects")).toString());

        keep("subjects");
        SubjectAndTeacherPlanFragment pager = show("teacher01", new SubjectAndTeacherPlanFragment(11L, "第一章 有理数", 1001L));
        Fragment page = pager.mAdapter.getDatas().get(0);
        list = list(page);
        waitRows(list, 3);
        // row builds adapter position 1, which is question 301 because the header sits at position
        // 0; tapping its type label opens the detail page with sid 301.
        row(list, 1).findViewById(R.id.subject_type_tv).performClick();
        idle();
        WebViewFragment detail = (WebViewFragment) topFragment(pager.getActivity());
        assertEquals(App.VALDAVIO_FOR_EDUCATION_ROOT + "/subjectsdo/subjectsDo!subjectDetailShow?sid=301&ident=1001&type=1&fid=301", detail.mUrl);
        // The detail screen has to be finished and idled away so the next long-press acts on the
        // question list again.
        detail.finish();
        idle();
        longPress(list, 2); // 302: list positions count the header row
        clickText(page.getView(), "删除");
        waitRows(list, 2);
        // After question 302 is deleted, schedule 11 keeps only 301 and 303 in the store.
        assertEquals("[301, 303]", ids(server.getStore().where("subjects", "teachScheduleId", 11)).toString());
    }

    @Test
    public void resourcesListOpenAsWebPagePdfAndBoardVideo() throws Exception {
        keep("materials");
        // The two added materials, a type 1 PDF and a type 2 video, join the schedule's seeded
        // row, which makes the three rows awaited below.
        addMaterial(11, "有理数 讲义.pdf", 1);
        addMaterial(11, "负数 视频.mp4", 2);
        SubjectAndTeacherPlanFragment pager = show("teacher01", new SubjectAndTeacherPlanFragment(11L, "第一章 有理数", 1001L));
        BaseFragment page = (BaseFragment) pager.mAdapter.getDatas().get(1);
        ListView list = list(page);
        waitRows(list, 3);
        // slowTap is needed because this screen ignores taps that come within 800 ms of the
        // previous one; out of class, row 1 opens as a web page.
        slowTap(list, 1);
        WebViewFragment web = (WebViewFragment) topFragment(pager.getActivity());
        assertEquals(App.VALDAVIO_PC + "/material/show/1001/601/1001?type=2&fid=601", web.mUrl);
        web.finish();

        // In-class mode makes rows open inside the page rather than as a separate web screen: the
        // PDF row opens a PDF viewer and the video row opens the board player.
        App.getInstance(RuntimeEnvironment.getApplication()).setInclass(true);
        slowTap(list, 2);
        assertEquals("m601.pdf", title(opened(page, PDFViewFragment.class)));
        // The viewer downloads the file into the save folder, so a non-empty file there shows the
        // download happened.
        assertTrue(new File(App.getSaveFolder(), "m601.pdf").length() > 0);
        // The PDF viewer is closed first so that opened can find the board player as the new
        // content fragment.
        page.findContentFragment().finish();
        slowTap(list, 3);
        opened(page, ClassPlayToBoardFragment.class);
    }

    @Test
    public void plansOfScheduleOpenAsPageAndPdf_uploadPlanFile() throws Exception {
        TeachScheduleFragment_teachplan screen = show("teacher01", new TeachScheduleFragment_teachplan(1001));
        ListView list = list(screen);
        waitRows(list, 2);
        tap(list, 0);
        // Tapping a schedule on this screen shows its plans inside the same screen as a content
        // fragment, not as a new top screen.
        TeachPlansListFragment plans = (TeachPlansListFragment) screen.findContentFragment();
        ListView planList = list(plans);
        waitRows(planList, 1);
        slowTap(planList, 0);
        WebViewFragment web = (WebViewFragment) topFragment(screen.getActivity());
        assertEquals(App.PHONE_SERVICE_ROOT + "/resource/teachplan/show/1001/401", web.mUrl);
        web.finish();
        // The same plan row is tapped twice, first out of class to open a web page and then in
        // class to open it as a PDF named after the plan.
        App.getInstance(RuntimeEnvironment.getApplication()).setInclass(true);
        slowTap(planList, 0);
        assertEquals("plan401.pdf", title(opened(plans, PDFViewFragment.class)));

        // the device storage the upload screen scans (/mnt/) is a folder of this test
        final File storage = tmp.newFolder("storage");
        // The file's name and content are what stored searches for in the store after the upload.
        Files.write(new File(storage, "j18_plan.pdf").toPath(), "%PDF-1.1 j18".getBytes("UTF-8"));
        UploadPPTFragment upload = new UploadPPTFragment() {
            @Override
            public void getFiles(File file) {
                // Only the scan of /mnt is redirected to the temporary folder; any other folder is
                // passed through unchanged.
                super.getFiles(file.getPath().equals("/mnt") ? storage : file);
            }
        };
        plans.startFragment(upload);
        idle();
        ListView files = list(upload);
        waitRows(files, 1);
        tap(files, 0);
        upload.getRightText().performClick();
        // The upload has finished once the success toast shows; stored then confirms the bytes
        // reached the store.
        waitFor("upload", new Callable<Boolean>() {
            public Boolean call() {
                return "上传成功".equals(lastToast());
            }
        });
        assertTrue(stored("j18_plan.pdf", "%PDF-1.1 j18"));
    }

    @Test
    public void paging_nextPageAppended_refreshResets_emptyMessage() {
        keep("schedules", "subjects");
        long schedule = addSchedule("分页");
        // Twenty-five questions are needed so that a first page of 20 leaves 5 for the next page.
        for (int i = 1; i <= 25; i++) {
            server.getStore().add("subjects", "id", JSONObject.parseObject("{content:'<p>第" + i
                    + "题</p>',typeName:'判断题',userId:1001,pointId:0,teachScheduleId:" + schedule + "}"));
        }
        SubjectAndTeacherPlanFragment pager = show("teacher01", new SubjectAndTeacherPlanFragment(schedule, "分页", 1001L));
        BaseFragment questions = (BaseFragment) pager.mAdapter.getDatas().get(0);
        ListView list = list(questions);
        waitRows(list, 20);
        List<Long> first = ids(rows(list));
        footer(list, "点击加载更多").performClick();
        waitRows(list, 25);
        // The first 20 ids after loading more are the ones from before, so the next page is
        // appended and does not replace the list.
        assertEquals(first, ids(rows(list)).subList(0, 20));
        // A refresh goes back to a single page: 20 rows with the same ids as the first load.
        find(questions.getView(), ExSwipeRefreshLayout.class).autoRefresh();
        waitRows(list, 20);
        assertEquals(first, ids(rows(list)));
        // The resources page of this new schedule has no rows, so its footer shows the empty-list
        // text.
        footer(list(pager.mAdapter.getDatas().get(1)), "暂无数据");
    }

    @Test
    public void deleteMode_status8And7_selectAllNoneAndDelete() throws Exception {
        keep("schedules", "materials");
        long schedule = addSchedule("删除");
        addMaterial(schedule, "甲.ppt", 2);
        addMaterial(schedule, "乙.ppt", 2);
        SubjectAndTeacherPlanFragment pager = show("teacher01", new SubjectAndTeacherPlanFragment(schedule, "删除", 1001L));
        TeacherKnowledgeResourceFragment page = (TeacherKnowledgeResourceFragment) pager.mAdapter.getDatas().get(1);
        ListView list = list(page);
        waitRows(list, 2);
        // Position 1 is the first data row because the header is at 0; the long press enters
        // delete mode with that row already checked.
        longPress(list, 1);
        assertEquals(RequestFragment.DELETE_STATUS_ON, page.getDeleteStatus());
        // The pager's indicator is hidden while delete mode is on and comes back when it ends.
        assertEquals(View.GONE, pager.mIndicator.getVisibility());
        assertEquals("[true, false]", checks(list));
        // Tapping the checked row in delete mode unchecks it, so delete with nothing selected only
        // shows a toast.
        slowTap(list, 1);
        clickText(page.getView(), "删除");
        assertEquals("您还没有选择!", lastToast());
        clickText(page.getView(), "全选");
        assertEquals("[true, true]", checks(list));
        clickText(page.getView(), "取消全选");
        assertEquals("[false, false]", checks(list));
        clickText(page.getView(), "全选");
        clickText(page.getView(), "删除");
        // Select-all followed by delete removes both rows and their store rows, and then leaves
        // delete mode.
        waitRows(list, 0);
        assertTrue(server.getStore().where("materials", "teachScheduleId", schedule).isEmpty());
        assertEquals(RequestFragment.DELETE_STATUS_OFF, page.getDeleteStatus());
        assertEquals(View.VISIBLE, pager.mIndicator.getVisibility());
    }

    @Test
    public void copyColleaguesQuestionsAndPlans_adminSeesPlansByDate() {
        keep("schedules", "subjects", "plans");
        DiscoveryRecentFragment recent = show("teacher01", new DiscoveryRecentFragment(0));
        // rowOf looks up the row for uploader 1003 by uid, so the tap does not depend on list
        // order.
        tap(list(recent), rowOf(list(recent), 1003));
        CopySubjectsListFragment copy = (CopySubjectsListFragment) topFragment(recent.getActivity());
        ListView subjects = list(copy);
        waitRows(subjects, 2);
        // Position 1 is question 311 because the header is at 0.
        tap(subjects, 1); // 311, below the header
        copy.getRightLogo().performClick();
        menu(R.id.menu_save);
        BaseFragment save = topFragment(copy.getActivity());
        final ListView schedules = list(save);
        waitRows(schedules, 2);
        // The right text opens a dialog that names a new schedule; its negative button is the one
        // that creates it, after which the list has three rows.
        save.getRightText().performClick();
        AlertDialog dialog = (AlertDialog) topDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("阅读收藏");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitRows(schedules, 3);
        tap(schedules, rowOf(schedules, "阅读收藏"));
        // The new schedule's colTsId is read from the store so the copied question can be checked
        // against it.
        Object created = server.getStore().find("schedules", "colTitle", "阅读收藏").get("colTsId");
        waitStore("subjects", 1, "teachScheduleId", created, "userId", 1001,
                "content", server.getStore().find("subjects", "id", 311).get("content"));

        DiscoveryRecentFragment plans = show("teacher01", new DiscoveryRecentFragment(1));
        tap(list(plans), rowOf(list(plans), 1003));
        CopyTeachplansFragment copyPlans = (CopyTeachplansFragment) topFragment(plans.getActivity());
        waitRows(list(copyPlans), 1);
        copyPlans.getRightLogo().performClick();
        // Every plan is selected through the menu, and save then asks which schedule the plans go
        // into.
        menu(R.id.menu_select_all);
        copyPlans.getRightLogo().performClick();
        menu(R.id.menu_save);
        save = topFragment(copyPlans.getActivity());
        waitRows(list(save), 3);
        tap(list(save), rowOf(list(save), "第一章 有理数"));
        // Saving into schedule 11 adds one plan row owned by user 1001.
        waitStore("plans", 1, "teachScheduleId", 11, "colName", "现代文阅读 教案", "userId", 1001);

        // For the admin, the same uploader row opens that teacher's plans listed by date, with its
        // own title.
        DiscoveryRecentFragment admin = show("admin01", new DiscoveryRecentFragment(1));
        tap(list(admin), rowOf(list(admin), 1003));
        TeachPlansListFragment byDate = (TeachPlansListFragment) topFragment(admin.getActivity());
        waitRows(list(byDate), 1);
        assertEquals("赵老师上传了新的教案", title(byDate));
        assertEquals(411, ((TeachPlans) rows(list(byDate)).get(0)).getColPid());
    }

    @Test
    public void questionsOfPointMineAndOthers_deleteMine_saveOthersIntoSchedule() {
        keep("subjects");
        // openPoint(2) taps grid tile 2 and then the first knowledge point; the screen it opens is
        // a pager of the user's own questions and other users' questions.
        KnowledgeSubjectsPagerFragment pager = (KnowledgeSubjectsPagerFragment) openPoint(2);
        ListView mine = list(pager.mAdapter.getDatas().get(0));
        ListView others = list(pager.mAdapter.getDatas().get(1));
        waitRows(mine, 2);
        waitRows(others, 1);
        assertEquals("[301, 302]", ids(rows(mine)).toString());
        assertEquals("[313]", ids(rows(others)).toString());
        pager.getRightLogo().performClick();
        menu(R.id.menu_select_all);
        pager.getRightLogo().performClick();
        menu(R.id.menu_delete);
        waitRows(mine, 0);
        // Select-all and delete in the own-questions page remove every question of point 501 that
        // belongs to user 1001.
        assertTrue(server.getStore().where("subjects", "pointId", 501, "userId", 1001).isEmpty());

        pager.setCurrentItem(1);
        // Position 1 is question 313 because the header is at 0.
        tap(others, 1); // 313, below the header
        pager.getRightLogo().performClick();
        menu(R.id.menu_save);
        BaseFragment save = topFragment(pager.getActivity());
        waitRows(list(save), 2);
        tap(list(save), rowOf(list(save), "第二章 整式的加减"));
        // Saving into schedule 12 copies the question under user 1001 and keeps its point and
        // answer.
        waitStore("subjects", 1, "teachScheduleId", 12, "pointId", 501, "userId", 1001, "answer", "对");
        waitFor("saved", new Callable<Boolean>() {
            public Boolean call() {
                return "保存成功,您可以去教学进度下面查看".equals(lastToast());
            }
        });
    }

    @Test
    public void authorQuestionUnderPoint_goesIntoThePointsSchedule() {
        keep("subjects", "schedules");
        KnowledgeSubjectsPagerFragment pager = (KnowledgeSubjectsPagerFragment) openPoint(2);
        View mine = pager.mAdapter.getDatas().get(0).getView();
        waitRows(find(mine, ListView.class), 2);
        // The fab toggle opens the add menu, where add_danxuanti opens the authoring pager.
        mine.findViewById(R.id.fab_toggle).performClick();
        mine.findViewById(R.id.add_danxuanti).performClick();
        idle();
        final NewAddSubjectsPagerFragment add = (NewAddSubjectsPagerFragment) topFragment(pager.getActivity());
        View page = add.mAdapter.getDatas().get(0).getView();
        // The test fills the text field, picks answer A and chooses spinner position 5, which the
        // stored row shows as score 5.
        find(page, EditText.class).setText("-5 的相反数是（ ） A. 5 B. -5");
        clickText(page, "A");
        find(page, Spinner.class).setSelection(5);
        add.getRightText().performClick();
        // If the point has no schedule yet, saving creates one titled after the point, and the
        // question is filed under that schedule's colTsId.
        waitStore("schedules", 1, "colTitle", "有理数的概念", "userId", 1001);
        waitStore("subjects", 1, "teachScheduleId", server.getStore().find("schedules", "colTitle", "有理数的概念").get("colTsId"),
                "content", "<p>-5 的相反数是（ ） A. 5 B. -5</p>", "typeName", "单选题", "answer", "A", "score", 5);
        // The add screen is expected to close itself after a save.
        waitFor("add screen closed", new Callable<Boolean>() {
            public Boolean call() {
                return !add.isAdded();
            }
        });
    }

    @Test
    public void coursewareOfPointAndTopicPage() {
        MainActivity main = startMain("teacher01");
        BaseFragment home = (BaseFragment) ((IndexTabHostFragment) topFragment(main)).getCurrentTabFragment();
        // The home tab's WebView exposes a JavaScript interface named phone; the test calls it
        // directly as page script would.
        JSInterface phone = (JSInterface) Shadows.shadowOf(find(home.getView(), WebView.class)).getJavascriptInterface("phone");
        // This method opens the point picker, and pickPoint taps the first point to reach the
        // courseware pager.
        phone.callHandler("{\"method\":\"startEnterResouce\"}");
        idle();
        KnowledgeMaterialPagerFragment courseware = (KnowledgeMaterialPagerFragment) pickPoint(main);
        ListView list = list(courseware.mAdapter.getDatas().get(0));
        waitRows(list, 1);
        tap(list, 0);
        assertEquals(App.VALDAVIO_PC + "/material/show/1001/601/1001?type=2&fid=601", ((WebViewFragment) topFragment(main)).mUrl);

        // This method opens the topic page for the point picked next; its URL carries the user,
        // the point id and the encoded point title.
        phone.callHandler("{\"method\":\"startenterSubject\"}");
        idle();
        TeacherWebViewFragment topic = (TeacherWebViewFragment) pickPoint(main);
        assertEquals(App.MOBILE_SUBJECT + "?ident=1001&pointId=501&title=" + Uri.encode("有理数的概念") + "&phoneType=0",
                Shadows.shadowOf(find(topic.getView(), WebView.class)).getLastLoadedUrl());
    }

    // ------------------------------------------------------------------ helpers

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Maps each kept table name to a copy of its rows; the map is per test instance, so it starts
     * empty for each test.
     */
    private final Map<String, JSONArray> kept = new LinkedHashMap<String, JSONArray>();

    /** Keeps the rows of store tables that the test changes; they are put back after it. */
    private void keep(String... tables) {
        for (String t : tables) {
            // The copy is taken at call time, so keep has to be called before the step that
            // changes the table.
            kept.put(t, (JSONArray) server.getStore().table(t).clone());
        }
    }

    @After
    public void putBack() {
        // Some tests switch in-class mode on, and this turns it off so later tests open rows out
        // of class.
        App.getInstance(RuntimeEnvironment.getApplication()).setInclass(false);
        Store store = server.getStore();
        // The lock on the store is held while each kept table is emptied and refilled.
        synchronized (store) {
            for (Map.Entry<String, JSONArray> e : kept.entrySet()) {
                store.table(e.getKey()).clear();
                store.table(e.getKey()).addAll(e.getValue());
            }
        }
    }

    /** The data rows of a list (header and footer rows left out). */
    private static List<Object> rows(ListView l) {
        List<Object> out = new ArrayList<Object>();
        // A list with no adapter yet yields no rows, so waitRows keeps waiting until one is set.
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
            // Header and footer positions give null items and are skipped; only data items are
            // collected.
            if (l.getAdapter().getItem(i) != null) {
                out.add(l.getAdapter().getItem(i));
            }
        }
        return out;
    }

    /** Waits until the store holds n rows of the table with those key/value pairs. */
    private static void waitStore(final String table, final int n, final Object... keyValues) {
        waitFor(n + " " + table, new Callable<Boolean>() {
            public Boolean call() {
                // The count must equal n exactly, so n = 0 waits until no matching row is left.
                return server.getStore().where(table, keyValues).size() == n;
            }
        });
    }

    private static void waitRows(final ListView l, final int n) {
        waitFor(n + " rows", new Callable<Boolean>() {
            public Boolean call() {
                // The count must match exactly: a list that has gone past n never satisfies the
                // wait.
                return rows(l).size() == n;
            }
        });
    }

    private static void longPress(ListView l, int position) {
        // The listener is called directly with a null view and with the id equal to the position;
        // idle then runs whatever it posted.
        l.getOnItemLongClickListener().onItemLongClick(l, null, position, position);
        idle();
    }

    /** Taps a knowledge point tile of the lesson-preparation grid, then the point; the screen it opens. */
    private BaseFragment openPoint(int tile) {
        PersonalNewBeiKeFragment grid = show("teacher01", new PersonalNewBeiKeFragment());
        tap(find(grid.getView(), GridView.class), tile);
        return pickPoint(grid.getActivity());
    }

    private static BaseFragment pickPoint(FragmentActivity main) {
        // Whatever screen is on top must list points; the first one is tapped, and the screen that
        // opens is returned.
        ListView points = list(topFragment(main));
        waitRows(points, 1);
        tap(points, 0);
        return topFragment(main);
    }

    /** The list position of the row for a teacher's uploads (by uid) or of a schedule (by title). */
    private static int rowOf(final ListView l, Object key) {
        // The scan waits for at least one data row so a list that is still loading does not fail
        // the lookup.
        waitFor("rows", new Callable<Boolean>() {
            public Boolean call() {
                return !rows(l).isEmpty();
            }
        });
        // The scan covers every adapter position, including headers, so the index it returns is
        // the position tap expects.
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object o = l.getAdapter().getItem(i);
            // An Integer key matches an uploader's uid cast to int, and a String key matches a
            // schedule title; the first match wins.
            if (o instanceof RecentSubjects && key.equals((int) ((RecentSubjects) o).getTeacher().getColUid())
                    || o instanceof TeachSchedule && key.equals(((TeachSchedule) o).getColTitle())) return i;
        }
        // When no row matches, the test fails here and the message names the key.
        throw new AssertionError(key + " not listed");
    }

    private static long addSchedule(String title) {
        // Returns the colTsId the store generated for the new schedule, which belongs to user
        // 1001.
        return server.getStore().add("schedules", "colTsId", JSONObject.parseObject(
                "{colTitle:'" + title + "',colUseDate:0,userId:1001}")).getLongValue("colTsId");
    }

    private static void addMaterial(long schedule, String name, int type) {
        // Every added material shares point 501, owner 1001 and the same pdfPath; the name also
        // forms its path.
        server.getStore().add("materials", "id", JSONObject.parseObject("{name:'" + name + "',path:'/files/" + name
                + "',pdfPath:'/files/m601.pdf',type:" + type + ",pointId:501,userId:1001,teachScheduleId:" + schedule + "}"));
    }

    /** Whether the store holds an uploaded file of that name and content ("files/N_name"). */
    private static boolean stored(String name, String content) throws Exception {
        // Uploaded files are stored as files/N_name, so ids from 1 to 999 are probed for that
        // name.
        for (int i = 1; i < 1000; i++) {
            byte[] data = server.getStore().file("files/" + i + "_" + name);
            // A file with a matching name but different bytes is not counted.
            if (data != null && new String(data, "UTF-8").equals(content)) return true;
        }
        return false;
    }

    /** Taps a row of a screen that refuses taps closer than 800 ms to the previous one. */
    private static void slowTap(ListView l, int position) throws InterruptedException {
        // A wait of 850 ms clears the screen's 800 ms tap guard with some margin.
        Thread.sleep(850);
        tap(l, position);
    }

    /** The content screen opened inside host, once it is there. */
    private static <F extends BaseFragment> F opened(final BaseFragment host, final Class<F> type) {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(host.findContentFragment());
            }
        });
        return type.cast(host.findContentFragment());
    }

    /** The footer line of a list, checked to show the text. */
    private static View footer(ListView l, String text) {
        // The footer is the view built for the adapter's last position.
        TextView v = find(row(l, l.getAdapter().getCount() - 1), TextView.class);
        // A hidden footer reads as an empty string, so asserting "" checks that it is hidden.
        assertEquals(text, v.getVisibility() == View.VISIBLE ? v.getText().toString() : "");
        return v;
    }

    /** The check boxes of the list's rows. */
    private static String checks(ListView l) {
        List<Boolean> out = new ArrayList<Boolean>();
        // The loop starts after the header rows and covers one position per data row.
        for (int i = l.getHeaderViewsCount(); i < l.getHeaderViewsCount() + rows(l).size(); i++) {
            CheckBox c = (CheckBox) row(l, i).findViewById(R.id.check);
            // A check box that is not visible counts as unchecked.
            out.add(c.getVisibility() == View.VISIBLE && c.isChecked());
        }
        return out.toString();
    }

    private static View row(ListView l, int position) {
        // A fresh view is built from the adapter with no view to reuse; clicks on it run through
        // the adapter's own listeners.
        return l.getAdapter().getView(position, null, l);
    }

    private static String title(BaseFragment f) {
        return ((TextView) f.getActionBar().findViewById(R.id.title)).getText().toString();
    }

    /** The ids of questions (PushSubject or store rows), in order. */
    private static List<Long> ids(List<?> subjects) {
        List<Long> out = new ArrayList<Long>();
        for (Object o : subjects) {
            // Items that are neither PushSubject nor JSONObject make the cast fail.
            out.add(o instanceof PushSubject ? ((PushSubject) o).getId() : ((JSONObject) o).getLong("id"));
        }
        return out;
    }

}
