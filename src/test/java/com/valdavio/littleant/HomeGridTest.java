/*
 * Robolectric tests for the teacher and admin home screens: the web home page and its "phone"
 * bridge, the native tile grid with its editable common section, each menu grid, and the admin
 * statistics and count pages. Each test starts the app as a named user and drives it by taps or
 * bridge calls. It then checks what opened, either through the shown, opened and walk helpers or
 * through started-activity intents, or checks the rows in the shared server store. The tile-grid
 * test seeds userSections rows and removes them in a finally block.
 */
package com.valdavio.littleant;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.broadcast.BadgeBroadCast;
import com.valdavio.littleant.javascript.inf.JSInterface;
import com.valdavio.littleant.modle.NSectionItem;
import com.valdavio.littleant.modle.Quiz;
import com.valdavio.littleant.personaltab.PersonalNewAskTabFragment;
import com.valdavio.littleant.personaltab.PersonalNewBeiKeFragment;
import com.valdavio.littleant.personaltab.PersonalNewClassTabFragment;
import com.valdavio.littleant.personaltab.PersonalNewNewIndexFragment;
import com.valdavio.littleant.personaltab.PersonalNewSimulatorFragment;
import com.valdavio.littleant.personaltab.PersonalNewSpaceFragment;
import com.valdavio.littleant.personaltab.PersonalNewStudyAssessFragment;
import com.valdavio.littleant.personaltab.PersonalShiJuanTabFragment;
import com.valdavio.littleant.quiz.QuizPoolFragment;
import com.valdavio.littleant.quiz.UserAnsweredQuizFragment;
import com.valdavio.littleant.service.BusinessService;
import com.valdavio.littleant.teacher.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomeGridTest extends AppTestCase {

    private static ShadowWebView page(BaseFragment f) {
        // Shadows the WebView that find locates in the fragment's view, which exposes its last
        // loaded URL, a history the test can push to and the interfaces registered on it.
        return Shadows.shadowOf(find(f.getView(), WebView.class));
    }

    /** Waits until the screen on top (the last shown in the activity's content) is of the given type. */
    private static <F> F opened(final Activity main, final Class<F> type) {
        // shown is checked again after the wait, so the caller gets the fragment that is on top at
        // return time.
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return shown(main, type) != null;
            }
        });
        return shown(main, type);
    }

    /**
     * The caller must pass a MainActivity, because the cast below fails for any other activity.
     */
    private static <F> F shown(Activity main, Class<F> type) {
        List<Fragment> list = ((MainActivity) main).getSupportFragmentManager().getFragments();
        // Scans from the newest fragment backwards, and the first visible one placed in
        // android.R.id.content decides the result. With [home, PublishedHomeworkList,
        // WebViewFragment] all visible, asking for PublishedHomeworkList meets WebViewFragment
        // first and gets null, so a screen covered by another never counts as opened.
        for (int i = list.size() - 1; i >= 0; i--) {
            Fragment f = list.get(i);
            if (f.isVisible() && f.getId() == android.R.id.content) return type.isInstance(f) ? type.cast(f) : null;
        }
        return null;
    }

    /**
     * Matches against the List.toString of the view's texts, so a needle can match inside one text
     * or across the ", " that joins two of them.
     */
    private static void waitText(final View v, final String text) {
        waitFor(text, new Callable<Boolean>() {
            public Boolean call() {
                return texts(v).toString().contains(text);
            }
        });
    }

    @Test
    public void webHomeBridgeOpensScreensErrorBookAndLiveClass() throws Exception {
        MainActivity main = startMain("teacher01");
        App.getInstance(main).getLoginUsers().setColPasswd("123456"); // kept from the login reply
        PersonallNewNewIndexWebViewFragment home = (PersonallNewNewIndexWebViewFragment)
                ((IndexTabHostFragment) topFragment(main)).getCurrentTabFragment();
        ShadowWebView web = page(home);
        // The home page URL carries access_user=1001, the uid the later assertions use for
        // teacher01.
        assertEquals("http://127.0.0.1:8091/#/teachingSpaceTeacher?access_user=1001", web.getLastLoadedUrl());
        // Two pushed history entries give the WebView somewhere to go back to, so home.back()
        // reports the press as handled instead of leaving the screen.
        web.pushEntryToHistory("http://127.0.0.1:8091/#/a");
        web.pushEntryToHistory("http://127.0.0.1:8091/#/b");
        assertTrue(home.back());
        assertEquals(1, web.getGoBackInvocations()); // one press, one step back
        JSInterface phone = (JSInterface) web.getJavascriptInterface("phone");

        // Each bridge call is a JSON string whose "method" names the screen to open; finishing the
        // screen returns to home before the next call.
        phone.callHandler("{\"method\":\"startPublishedHomeworkListFragment\"}");
        opened(main, PublishedHomeworkListFragment.class).finish();

        phone.callHandler("{\"method\":\"startTeacherErrorBookFragment\"}");
        WebViewFragment book = opened(main, WebViewFragment.class);
        // The error-book URL joins the teacher's uid 1001 with the uid of the matching
        // littleVideoUsers row, and the app keeps that same user as mLittleVideoUser.
        JSONObject lv = server.getStore().find("littleVideoUsers", "colUid", 1001);
        assertEquals(App.WRONGSUBJECT_TOPICWRONGLIST + "?userId=1001&uid=" + lv.get("uid"), book.mUrl);
        assertEquals(lv.get("uid"), App.getInstance().mLittleVideoUser.getUid());
        book.finish();
        idle();

        // the live-setup form (PrepareLiveActivity_JS) opens; its result opens the live class
        phone.callHandler("{\"method\":\"startTeachingVideoClass\"}");
        idle();
        Intent setup = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(PrepareLiveActivity_JS.class.getName(), setup.getComponent().getClassName());
        // Plays the form's reply: it echoes the fmUrl the form was started with and adds a title,
        // an empty password and camera 1, then delivers it with RESULT_OK.
        Intent result = new Intent().putExtra("content", "周五公开课").putExtra("fmUrl", setup.getStringExtra("fmUrl"))
                .putExtra("password", "").putExtra("cameraId", 1);
        Shadows.shadowOf(main).receiveResult(setup, Activity.RESULT_OK, result);
        TeacherVideoClassNewFragment live = opened(main, TeacherVideoClassNewFragment.class);
        // The live class counts as logged in only once its tab host shows a tab and the server
        // holds an open vclasses row with the title sent above.
        final TabHostFragment tabs = (TabHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.tabLayout);
        waitFor("live class login", new Callable<Boolean>() {
            public Boolean call() {
                return tabs.getCurrentTabFragment() != null
                        && !server.getStore().where("vclasses", "content", "周五公开课", "state", "open").isEmpty();
            }
        });
        // Back on the live screen raises a dialog, and its finish_close_class button ends the
        // class; the wait holds until no open row with that title is left.
        live.back();
        idle();
        topDialog().findViewById(R.id.finish_close_class).performClick();
        waitFor("class over", new Callable<Boolean>() {
            public Boolean call() {
                return server.getStore().where("vclasses", "content", "周五公开课", "state", "open").isEmpty();
            }
        });
    }

    /**
     * Reads the section ids in adapter order; every item must be an NSectionItem, or the cast
     * throws.
     */
    private static List<String> tiles(GridView grid) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            l.add(((NSectionItem) grid.getAdapter().getItem(i)).getSection());
        }
        return l;
    }

    /**
     * Whether user 1003 has a saved userSections row for the section.
     */
    private static boolean kept(String section) {
        return !server.getStore().where("userSections", "userId", 1003, "sectionId", section).isEmpty();
    }

    @Test
    public void homeGridOpensTilesAndCustomisesCommonSection() {
        // Seeds two saved tiles for user 1003, the uid the checks here expect for teacher02;
        // teacher_ant_cloud is also built in, which the count below relies on.
        final List<JSONObject> rows = new ArrayList<JSONObject>();
        rows.add(new JSONObject().fluentPut("userId", 1003).fluentPut("sectionId", "teacher_ant_cloud"));
        rows.add(new JSONObject().fluentPut("userId", 1003).fluentPut("sectionId", "teacher_shijuan"));
        server.getStore().table("userSections").addAll(rows);
        try {
            PersonalNewNewIndexFragment home = show("teacher02", new PersonalNewNewIndexFragment());
            final GridView grid = (GridView) home.getView().findViewById(R.id.grid);
            AdapterView<?> sections = (AdapterView<?>) home.getView().findViewById(R.id.index_list);
            View manage = home.getView().findViewById(R.id.guanliLayout);
            waitFor("saved tiles", new Callable<Boolean>() {
                public Boolean call() {
                    return tiles(grid).contains("teacher_shijuan");
                }
            });
            // a saved id that is a built-in tile is not shown twice
            assertEquals(9, grid.getAdapter().getCount());
            assertEquals(1, Collections.frequency(tiles(grid), "teacher_ant_cloud"));

            // Taps by the tile's index, so the check holds whatever position the tile ends up in.
            tap(grid, tiles(grid).indexOf("teacher_publish_homework"));
            opened(home.getActivity(), PublishedHomeworkListFragment.class).finish();
            // Section 3 narrows the grid to three homework tiles, and index 2
            // (teacher_homework_tongji) opens HomeworkDoneListFragment.
            tap(sections, 3);
            assertEquals("[teacher_publish_homework, teacher_pigai_homework, teacher_homework_tongji]", tiles(grid).toString());
            tap(grid, 2);
            opened(home.getActivity(), HomeworkDoneListFragment.class).finish();
            idle();

            // remove a saved tile from the common section
            tap(sections, 0);
            // The first click on manage enters edit mode and the second leaves it; in between,
            // addTabImage on tile 8 drops teacher_shijuan. The grid changes at once, but the
            // server row goes away later, so the test waits for it.
            manage.performClick();
            grid.getAdapter().getView(8, null, grid).findViewById(R.id.addTabImage).performClick();
            manage.performClick();
            assertTrue(!tiles(grid).contains("teacher_shijuan"));
            waitFor("removed", new Callable<Boolean>() {
                public Boolean call() {
                    return !kept("teacher_shijuan");
                }
            });
            // add one from the exam section
            tap(sections, 5);
            manage.performClick();
            grid.getAdapter().getView(1, null, grid).findViewById(R.id.addTabImage).performClick();
            manage.performClick();
            waitFor("added", new Callable<Boolean>() {
                public Boolean call() {
                    return kept("teacher_kaoshi");
                }
            });
            tap(sections, 0);
            assertTrue(tiles(grid).contains("teacher_kaoshi"));
        } finally {
            // Removes every userSections row of user 1003, both the seeded ones and any the app
            // saved, so the store is left without them for other tests.
            server.getStore().table("userSections").removeAll(server.getStore().where("userSections", "userId", 1003));
        }
    }

    /** Shows the menu, taps each tile in turn and checks the screen (or activity) it opens. */
    private void walk(MainActivity main, BaseFragment menu, Class<?>... expected) {
        // The menu is started over the current top fragment; its grid must have exactly one tile
        // per expected class, and the assertion message names the menu.
        topFragment(main).startFragment(menu);
        idle();
        GridView grid = find(menu.getView(), GridView.class);
        assertEquals(menu.getClass().getSimpleName(), expected.length, grid.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            tap(grid, i);
            // An activity target is checked by its next started intent. getNextStartedActivity
            // consumes that intent, so the following tile's check cannot see a stale one.
            if (Activity.class.isAssignableFrom(expected[i])) {
                final ShadowActivity shadow = Shadows.shadowOf(main);
                waitFor(expected[i].getSimpleName(), new Callable<Boolean>() {
                    public Boolean call() {
                        return shadow.peekNextStartedActivity() != null;
                    }
                });
                assertEquals(expected[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
            } else {
                BaseFragment screen = (BaseFragment) opened(main, expected[i]);
                screen.finish(); // back at once: what the screen had still to do must not run without it
                // Runs main-looper tasks due within the next 1100 ms while the opened screen is
                // already gone.
                ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
            }
        }
        // Closes the menu so the next walk starts from the same top fragment.
        menu.finish();
        idle();
    }

    @Test
    public void menuGridsOpenTheirScreens() {
        MainActivity main = startMain("teacher01");
        // The expected classes follow the grid's tile order, and a class that repeats means two
        // tiles open the same screen type.
        walk(main, new PersonalFragment(), HomeworkDoneListFragment.class, PublishedHomeworkListFragment.class,
                HomeworkForCorrentFragment.class, TeachingSelectClassesFragment.class, VirtureClassListFragment.class,
                VirtureClassListFragment.class, NotesCategoryListFragment.class, CollectListFragment.class,
                PagerFragment.class, PagerFragment.class, JiaoFuListFragment.class, JiangTangListFragment.class,
                UserAnsweredQuizFragment.class, QuizPoolFragment.class);
        walk(main, new PersonalClassFragment(), TeachingSelectClassesFragment.class, VirtureClassListFragment.class,
                VirtureClassListFragment.class, PrepareLiveActivity_JS.class, VideoClassListFragment.class,
                VirtureClassListFragment.class);
        walk(main, new PersonalNewClassTabFragment(), TeachingSelectClassesFragment.class, PrepareLiveActivity_JS.class,
                VirtureClassListFragment.class);
        walk(main, new PersonalHomeworkFragment(), PublishedHomeworkListFragment.class, HomeworkDoneListFragment.class,
                PagerFragment.class);
        walk(main, new PersonalNewBeiKeFragment(), TeachScheduleFragment_my_all_subject.class, KnowledgeFragment.class,
                KnowledgeFragment.class, KSYRecordScreenFragment.class, DiscussFragment.class, PersonalShiJuanTabFragment.class);
        walk(main, new PersonalNewSpaceFragment(), NotableTeacherFragment.class, SiftTeacherFragment.class,
                CollectFragment.class, NotesCategoryListFragment.class, VideoClassListFragment.class);
        walk(main, new PersonalNewStudyAssessFragment(), WebViewFragment.class, TongjiChooseKnowledgeFragment.class,
                TeacherKaoPingFragment.class);
        walk(main, new PersonalShiJuanTabFragment(), TeacherZuJuanFragment.class, ExamFragment.class);
        walk(main, new PersonalNewSimulatorFragment(), TeachingSelectClassesFragment.class);

        // quiz badge: a received quiz marks the quiz-pool tile
        PersonalNewAskTabFragment ask = new PersonalNewAskTabFragment();
        topFragment(main).startFragment(ask);
        idle();
        Quiz quiz = new Quiz();
        quiz.setId(9101);
        BusinessService.getInstance(main).saveOrUpdateQuiz(quiz);
        BadgeBroadCast.sendNotify(main, "notifyQuiz");
        final GridView grid = find(ask.getView(), GridView.class);
        waitFor("quiz badge", new Callable<Boolean>() {
            public Boolean call() {
                return texts(grid.getAdapter().getView(0, null, grid)).contains("有提问");
            }
        });
        ask.finish();
        idle();
        // A new instance is walked because the badged one has been finished.
        walk(main, new PersonalNewAskTabFragment(), QuizPoolFragment.class, UserAnsweredQuizFragment.class);

        HomeworkOperationFragment homework = new HomeworkOperationFragment();
        topFragment(main).startFragment(homework);
        idle();
        // This screen is driven by its two buttons instead of a grid, and each screen they open is
        // closed before the next click.
        homework.getView().findViewById(R.id.publish_homewerk).performClick();
        opened(main, PublishHomeworkInputFragment.class).finish();
        idle();
        homework.getView().findViewById(R.id.correct_homewerk).performClick();
        opened(main, HomeworkForCorrentFragment.class).finish();
        idle();
        homework.finish();
        idle();

        // the class picker with the joint-class switch lists the teacher's classes
        topFragment(main).startFragment(new NewTeachingSelectClassesFragment());
        // The class list is found in the activity's fragment manager under the tag "select"; the
        // wait needs its adapter to exist and hold at least one row before the texts are read.
        final FragmentManager fm = main.getSupportFragmentManager();
        waitFor("classes", new Callable<Boolean>() {
            public Boolean call() {
                TeachingSelectClassesFragment classes = (TeachingSelectClassesFragment) fm.findFragmentByTag("select");
                return classes != null && classes.mAdapter != null && classes.mAdapter.getCount() > 0;
            }
        });
        assertEquals("[初一(1)班, 初一(2)班]", texts(fm.findFragmentByTag("select").getView()).toString());
    }

    @Test
    public void adminStatisticsPageOpensClassReview() throws Exception {
        MainActivity main = startMain("admin01");
        JiaowuFragment2 stats = (JiaowuFragment2) ((IndexTabHostFragment) topFragment(main)).getCurrentTabFragment();
        ShadowWebView web = page(stats);
        // The statistics URL ends with 1002, the uid expected for admin01.
        assertEquals(App.PHONE_SERVICE_ROOT + "/user/admin/statistics/1002", web.getLastLoadedUrl());
        Object phone = web.getJavascriptInterface("phone");
        // getMethod finds only public methods. setAccessible lets the call through even when the
        // interface's own class is not public.
        Method show = phone.getClass().getMethod("showLiveStatistics");
        show.setAccessible(true);
        show.invoke(phone);
        VirtureClassListFragment classes = opened(main, VirtureClassListFragment.class);
        waitText(classes.getView(), "教务公开课");
        // Taps the first class listed once the expected class title has appeared.
        tap(find(classes.getView(), AbsListView.class), 0);

        PagerFragment review = opened(main, PagerFragment.class);
        final List<PagerItemFragment> tabs = review.mAdapter.getDatas();
        // The class review pager holds four tabs; tab 1 is a WebViewFragment whose URL carries uid
        // 1002 and vid 1151.
        assertEquals(4, tabs.size());
        waitText(tabs.get(0).getView(), "现代文阅读 课件");
        assertEquals(App.ANT_SERVICE_ROOT + "/edu/subject_result_web?uid=1002&vid=1151", ((WebViewFragment) tabs.get(1)).mUrl);
        // The handout tab is selected before waiting, so the wait covers a page that loads only
        // once its tab is shown.
        review.setCurrentItem(2);
        waitFor("handout", new Callable<Boolean>() {
            public Boolean call() {
                String url = page(tabs.get(2)).getLastLoadedUrl();
                return url != null && url.endsWith("/files/m611.html");
            }
        });
        review.setCurrentItem(3);
        // The student count is taken from the store's students in class 101, so the expected text
        // follows the seeded data.
        waitText(tabs.get(3).getView(), "学生人数：" + server.getStore().where("students", "clazzId", 101).size() + "人");
    }

    /**
     * Counts the rows whose createTime falls within the last 7 × 86,400,000 = 604,800,000 ms.
     * fastjson's getLongValue gives 0 for a missing createTime, so such rows are not counted.
     */
    private static int thisWeek(String table) {
        int n = 0;
        for (Object o : server.getStore().table(table)) {
            n += ((JSONObject) o).getLongValue("createTime") >= System.currentTimeMillis() - 7 * 86400000L ? 1 : 0;
        }
        return n;
    }

    @Test
    public void schoolCountsDrillDownToListsAndTeachersNow() {
        JiaowuFragment counts = show("admin01", new JiaowuFragment());
        View v = counts.getView();
        int open = server.getStore().where("vclasses", "state", "open").size();
        // Each count line must match what the store holds: open vclasses, and the subjects and
        // plans created this week.
        waitText(v, "正在上课的老师 " + open + " 个");
        waitText(v, "本周上传的题目 " + thisWeek("subjects") + " 个");
        waitText(v, "本周上传的教案 " + thisWeek("plans") + " 个");

        // The first two buttons open the same DiscoveryRecentFragment type, told apart by its
        // title; each one is finished before the next click.
        v.findViewById(R.id.tab_timu).performClick();
        DiscoveryRecentFragment found = opened(counts.getActivity(), DiscoveryRecentFragment.class);
        assertEquals("题目发现", found.getTitle(counts.getActivity()));
        waitText(found.getView(), "赵老师");
        found.finish();
        idle();
        v.findViewById(R.id.tab_jiaoan).performClick();
        found = opened(counts.getActivity(), DiscoveryRecentFragment.class);
        assertEquals("教案发现", found.getTitle(counts.getActivity()));
        waitText(found.getView(), "赵老师");
        found.finish();
        idle();
        v.findViewById(R.id.tab_shangke).performClick();
        // The third button lists teachers teaching now, with the class and lesson shown on the
        // row.
        TeachingTeacherListFragment now = opened(counts.getActivity(), TeachingTeacherListFragment.class);
        waitText(now.getView(), "赵老师 正在 初一(1)班 上《现代文阅读》");
    }
}
