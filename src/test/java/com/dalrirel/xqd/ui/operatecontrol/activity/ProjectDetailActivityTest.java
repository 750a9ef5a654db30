/*
 * Robolectric tests that open the project-detail page against a MockWebServer and check what it
 * shows and sends. open points the server property at the mock server, sets the user id and queues
 * the detail reply. reply then waits for the request and for its answer to be posted back to the
 * main looper. Replies are queued in the order the page sends requests, because the server answers
 * first in, first out.
 */
package com.dalrirel.xqd.ui.operatecontrol.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrirel.base.core.User;
import com.dalrirel.xqd.R;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileReader;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class ProjectDetailActivityTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh server, which tearDown shuts
     * down.
     */
    private final MockWebServer server = new MockWebServer();
    private final String detail;
    private ProjectDetailActivity activity;
    private View page;

    public ProjectDetailActivityTest() throws Exception {
        // Takes entry "1" of stubs/data.json, resolved against the working directory, as raw reply
        // text that tests edit by string replacement.
        detail = JsonParser.parseReader(new FileReader("stubs/data.json")).getAsJsonObject().get("1").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Opens the page; with a reply, waits for it. */
    private RecordedRequest open(String json, long userId) throws Exception {
        // This is set before the activity starts, because URL reads the property on every call.
        System.setProperty("xqd.server", server.url("/").toString());
        User.getInstance().id = userId;
        if (json != null) {
            // An empty json string yields a 500 reply, which the page must report as a load
            // failure.
            server.enqueue(new MockResponse().setResponseCode(json.isEmpty() ? 500 : 200).setBody(json));
        }
        // With json null, the intent has no projectId and nothing is queued, so open returns
        // without waiting.
        Intent intent = json == null ? new Intent() : new Intent().putExtra("projectId", 1L);
        activity = Robolectric.buildActivity(ProjectDetailActivity.class, intent).setup().get();
        page = activity.getWindow().getDecorView();
        return json == null ? null : reply(null);
    }

    /** Waits for the request the page sent and for its reply to reach the main thread. */
    private RecordedRequest reply(String body) throws Exception {
        if (body != null) {
            server.enqueue(new MockResponse().setBody(body));
        }
        // Runs pending main-thread work, such as the layout pass or a click handler, that sends
        // the request.
        shadowOf(getMainLooper()).idle();
        // Waits up to five seconds; the result is null if no request came.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        // Polls up to 250 times at 20 ms, about five seconds, until HTTP's deliver has posted
        // something to the main looper.
        for (int i = 0; i < 250 && shadowOf(getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        // Runs the posted result so views and toasts exist before the caller asserts.
        shadowOf(getMainLooper()).idle();
        return request;
    }

    private String text(View parent, int... ids) {
        String text = "";
        for (int id : ids) {
            // Each text is followed by |, so several views compare as one string such as "A|B|".
            text += ((TextView) parent.findViewById(id)).getText() + "|";
        }
        return text;
    }

    private View row(int index) {
        return ((ViewGroup) activity.findViewById(R.id.project_info)).getChildAt(index);
    }

    private void tapAndConfirm(View view) {
        view.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void opensAndFillsThePage() throws Exception {
        assertEquals("/project/detail?id=1", open("", 1).getPath());
        assertEquals("加载失败，请重新尝试", ShadowToast.getTextOfLatestToast());
        // Opening without a projectId sends nothing: the count of 2 below covers only the failed
        // load and the next one.
        open(null, 1);
        assertEquals("/project/detail?id=1", open(detail, 1).getPath());
        assertEquals(2, server.getRequestCount());
        assertEquals("项目详情|官网改版|XM-01|张三|李四|30天|2026-01-01~2026-01-30|张三、李四、王五|改版上线|",
                text(page, R.id.title_txt, R.id.project_name, R.id.project_id, R.id.project_main_person,
                        R.id.project_two_main_person, R.id.project_cycle, R.id.project_time, R.id.project_members,
                        R.id.project_info_detail));
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.project_info)).getChildCount());
        // Row 0 has no actual dates yet, so it shows an empty range, 0 actual days and the
        // wait_start marker instead of a progress bar.
        assertEquals("1.1 需求|负责人：王五|计划起止时间：26/01/01 ~ 26/01/05|实际起止时间： ~ |计划周期：5天|实际周期：0天|",
                text(row(0), R.id.mission_name, R.id.mission_principal, R.id.plan_start_end_time,
                        R.id.real_start_end_time, R.id.plan_cycle, R.id.real_cycle));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.wait_start).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.mission_progress).getVisibility());
        assertEquals("实际起止时间：26/01/06 ~ 26/01/20|", text(row(2), R.id.real_start_end_time));
        // Rows 1 to 4 in order. The bar level uses Android's 0–10000 drawable scale: 37% sits with
        // 3750 and 66% (delayed) with 6690, so the text shows a whole percent while the bar keeps
        // the finer value.
        String[] progress = {"当前进度：37%|", "当前进度：100%|", "当前进度：66% (延迟)|", "当前进度：20%|"};
        int[] colours = {0xFF1AA187, 0xFF1AA187, 0xFFED5564, 0xFFF8AB59};
        int[] levels = {3750, 10000, 6690, 2000};
        for (int i = 1; i < 5; i++) {
            TextView progressTxt = row(i).findViewById(R.id.mission_progress_txt);
            assertEquals(progress[i - 1], text(row(i), R.id.mission_progress_txt));
            assertEquals(colours[i - 1], progressTxt.getCurrentTextColor());
            assertEquals(levels[i - 1], row(i).findViewById(R.id.mission_progress).getBackground().getLevel());
            assertEquals(View.INVISIBLE, row(i).findViewById(R.id.wait_start).getVisibility());
        }
        activity.findViewById(R.id.title_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void followsUpTheProjectAndEachTaskOnce() throws Exception {
        // Turns off the first isFollowUpMessage flag in the reply text. Both the title-bar action
        // and row 0's follow-up button then stay hidden.
        open(detail.replaceFirst("\"isFollowUpMessage\":true", "\"isFollowUpMessage\":false"), 1);
        assertEquals(View.GONE, page.findViewById(R.id.title_right).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.followup).getVisibility());

        open(detail, 1);
        TextView right = activity.findViewById(R.id.title_right);
        assertEquals("一键追踪", right.getText().toString());
        assertEquals(0xFF0BB90A, right.getCurrentTextColor());
        tapAndConfirm(right);
        assertEquals("/project/followUp?id=1", reply("{\"success\":true}").getPath());
        assertEquals("追踪成功", ShadowToast.getTextOfLatestToast());
        // The project follow-up can be sent again; the msg of a success:false reply becomes the
        // toast.
        tapAndConfirm(right);
        reply("{\"success\":false,\"msg\":\"已追踪\"}");
        assertEquals("已追踪", ShadowToast.getTextOfLatestToast());

        int[] shown = {View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.GONE};
        for (int i = 0; i < 5; i++) {
            assertEquals(shown[i], row(i).findViewById(R.id.followup).getVisibility());
        }
        tapAndConfirm(row(0).findViewById(R.id.followup));
        assertEquals("/task/track?id=11", reply("{\"success\":true}").getPath());
        assertEquals("追踪成功", ShadowToast.getTextOfLatestToast());
        // A second tap on a task already tracked sends nothing. The five requests so far are two
        // opens, two project follow-ups and one task track.
        tapAndConfirm(row(0).findViewById(R.id.followup));
        shadowOf(getMainLooper()).idle();
        assertEquals(5, server.getRequestCount());

        // A dropped connection reaches onFailure and the failure toast, and the same task can then
        // be tracked again.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        tapAndConfirm(row(3).findViewById(R.id.followup));
        assertEquals("/task/track?id=14", reply(null).getPath());
        assertEquals("追踪失败", ShadowToast.getTextOfLatestToast());
        tapAndConfirm(row(3).findViewById(R.id.followup));
        assertEquals("/task/track?id=14", reply("{\"success\":true}").getPath());
        assertEquals("追踪成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leaderSetsATasksDatesAndThePageReloads() throws Exception {
        open(detail, 1);
        row(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.actual_start)).setText("2026-01-02");
        ((TextView) dialog.findViewById(R.id.actual_end)).setText("2026-01-09");
        // This answers the POST. reply(detail) below queues the reload's answer after it, matching
        // the order the page sends them.
        server.enqueue(new MockResponse().setBody("{\"success\":true}"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecordedRequest post = reply(detail);
        assertEquals("POST", post.getMethod());
        assertEquals("actualStartDate=2026-01-02&actualEndDate=2026-01-09&id=11", post.getBody().readUtf8());
        assertEquals("设置计划时间成功", ShadowToast.getTextOfLatestToast());
        // After a successful date change, the page fetches the detail again, which the
        // already-queued detail answers.
        assertEquals("/project/detail?id=1", reply(null).getPath());
        // The reload rebuilds the rows rather than adding five more.
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.project_info)).getChildCount());

        // Clicks row 0 and presses OK on the date dialog with the dates as they stand; the
        // refusal's msg is shown.
        tapAndConfirm(row(0));
        reply("{\"success\":false,\"msg\":\"日期有误\"}");
        assertEquals("日期有误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyLeadersOrManagersWithAnEmptyDateGetTheDateDialog() throws Exception {
        // As user 4 on row 1, the start date already set is locked while the empty end stays
        // editable.
        open(detail, 4);
        row(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView start = dialog.findViewById(R.id.actual_start);
        assertEquals("2026-01-06", start.getText().toString());
        assertTrue(!start.isEnabled() && dialog.findViewById(R.id.actual_end).isEnabled());
        // Users 3 on row 2 and 99 on row 0 get no dialog, since assertSame finds the latest is
        // still the first one.
        User.getInstance().id = 3;
        row(2).performClick();
        User.getInstance().id = 99;
        row(0).performClick();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        User.getInstance().id = 2;
        row(2).performClick();
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // Clears the recorded dialogs so assertNull sees only what this open raises.
        ShadowAlertDialog.reset();
        // Every "status":1 becomes 3, and then even user 1 gets no dialog for row 0.
        open(detail.replace("\"status\":1", "\"status\":3"), 1);
        row(0).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
