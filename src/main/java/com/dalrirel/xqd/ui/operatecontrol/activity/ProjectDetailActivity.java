/*
 * Loads one project by the "projectId" intent extra and renders its header fields plus one row per
 * sub-task. Users can request follow-up ("追踪") on the whole project or on single tasks, and
 * eligible users can submit a task's actual start and end dates. Control runs from onCreate
 * through refreshPage to mDetailCallback, which stores mProjectDetail and calls inflateWithData.
 * That method builds the rows and wires every clickable view to mClick, which routes by the view's
 * tag and id. mProjectDetail is the shared state most actions read, and mAlreadyTracked holds
 * tasks whose follow-up has been sent.
 */
package com.dalrirel.xqd.ui.operatecontrol.activity;

import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrirel.base.config.URL;
import com.dalrirel.base.core.User;
import com.dalrirel.base.net.HTTP;
import com.dalrirel.base.net.SimpleRequest;
import com.dalrirel.base.net.callback.ObjectCallback;
import com.dalrirel.base.utils.ELog;
import com.dalrirel.xqd.R;
import com.dalrirel.xqd.base.BaseActivity;
import com.dalrirel.xqd.rubbish.bean.Status;
import com.dalrirel.xqd.ui.operatecontrol.bean.ProjectDetail;
import com.dalrirel.xqd.utils.Utils;
import com.dalrirel.xqd.utils.dialog.DialogUtils;
import com.dalrirel.xqd.utils.dialog.LayoutHappen;
import com.dalrirel.xqd.utils.dialog.WaitingDialog;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import okhttp3.Headers;

/**
 * 项目详情页
 */
public class ProjectDetailActivity extends BaseActivity {
    private LinearLayout mProjectLayout;
    private TextView mProjectName;
    private TextView mProjectId;
    private TextView mProjectLeader;
    private TextView mProjectDeputy;
    private TextView mProjectCycle;
    private TextView mProjectTime;
    private TextView mProjectMembers;
    private TextView mProjectInfo;

    /**
     * One HTTP instance runs every request on this page: the detail load, both kinds of follow-up
     * and the date submission.
     */
    private HTTP mHttp = new HTTP(false);
    /**
     * Only set by the first, intent-driven load, so onDestroy can release it; reloads after a date
     * submission bypass it.
     */
    private LayoutHappen mLayoutHappen;

    /**
     * On success the result is stored before rendering, because later clicks and the time dialog
     * read mProjectDetail rather than the views.
     */
    private ObjectCallback<ProjectDetail> mDetailCallback = new ObjectCallback<ProjectDetail>(ProjectDetail.class) {
        @Override
        public void onSuccess(Headers headers, ProjectDetail result, boolean isCache, Object... extra) {
            mProjectDetail = result;
            inflateWithData(result);
        }

        @Override
        public void onFailure(Exception e) {
            Toast.makeText(mAct, "加载失败，请重新尝试", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Null until the first successful load; click paths that can run earlier check it before use.
     */
    private ProjectDetail mProjectDetail;

    /**
     * Callback for the whole-project follow-up request; it records a task in mAlreadyTracked only
     * when the request passes one as its first extra.
     */
    private ObjectCallback<Status> mFollowUpCallback = new ObjectCallback<Status>(Status.class) {

        @Override
        public void onSuccess(Headers headers, Status result, boolean isCache, Object... extra) {
            if (result.success) {
                Toast.makeText(mAct, "追踪成功", Toast.LENGTH_SHORT).show();
                if (extra != null && extra.length > 0 && extra[0] instanceof ProjectDetail.SimpleProject) {
                    mAlreadyTracked.add((ProjectDetail.SimpleProject) extra[0]);
                }
            } else {
                Toast.makeText(mAct, "" + result.msg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Exception e) {
            Toast.makeText(mAct, "追踪失败", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Shared listener for task rows, their follow-up buttons and the header's right-hand text
     * button, told apart by the view's tag and id.
     */
    private View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            // Task rows and their follow-up buttons carry their SimpleProject as tag; a view
            // without such a tag is treated as the whole-project follow-up button.
            if (tag instanceof ProjectDetail.SimpleProject) {
                final ProjectDetail.SimpleProject sp = (ProjectDetail.SimpleProject) tag;
                if (v.getId() == R.id.followup) {
                    DialogUtils.showAlertDialog(mAct, "是否确定追踪？", new DialogUtils.DialogResult() {
                        @Override
                        public void onDialogResult(Object result) {
                            doTrace(sp);
                        }
                    });
                } else {
                    // Tapping a row (anything but its follow-up button) goes through
                    // getProjectTimeSetter, which may show the dialog for the task's actual dates.
                    getProjectTimeSetter().checkAndShowTimeInputDialog(sp);
                }
                // Returning here keeps a task click from also falling into the whole-project
                // follow-up branch below.
                return;
            }
            if (mProjectDetail != null) {
                DialogUtils.showAlertDialog(mAct, "是否确定追踪？", new DialogUtils.DialogResult() {
                    @Override
                    public void onDialogResult(Object result) {
                        // Whole-project follow-up is keyed by the header id, not by any task id.
                        SimpleRequest request = new SimpleRequest(URL.getFollowUpUrl(mProjectDetail.header
                                .id), mFollowUpCallback);
                        request.setRequestStatusListener(new WaitingDialog(mAct));
                        mHttp.execute(request);
                    }
                });
            }
        }
    };

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_project_detail);
        setTitle("项目详情");
        setSupportBack(true);
        mProjectLayout = findViewById(R.id.project_info);
        mProjectName = findViewById(R.id.project_name);
        mProjectId = findViewById(R.id.project_id);
        mProjectLeader = findViewById(R.id.project_main_person);
        mProjectDeputy = findViewById(R.id.project_two_main_person);
        mProjectCycle = findViewById(R.id.project_cycle);
        mProjectTime = findViewById(R.id.project_time);
        mProjectMembers = findViewById(R.id.project_members);
        mProjectInfo = findViewById(R.id.project_info_detail);
        // A missing extra yields -1, in which case no request is made and the page stays unfilled.
        long projectId = getIntent().getLongExtra("projectId", -1);
        if (projectId != -1) {
            refreshPage(projectId, true);
        }
    }

    /**
     * With layoutHappen true, the request runs through LayoutHappen and the helper is kept for
     * onDestroy; with false it goes straight to mHttp, which is how submitProjectTime reloads
     * after saving dates.
     */
    private void refreshPage(long projectId, boolean layoutHappen) {
        SimpleRequest request = new SimpleRequest(URL.getProjectDetail(projectId), mDetailCallback);
        if (layoutHappen) {
            mLayoutHappen = new LayoutHappen(mHttp, request, this).run();
        } else {
            mHttp.execute(request);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Null when no projectId was supplied, because refreshPage was never called with
        // layoutHappen true.
        if (mLayoutHappen != null) {
            mLayoutHappen.onDestroy();
        }
    }

    /**
     * Tasks whose follow-up request has been sent or is still pending; membership relies on
     * SimpleProject's equals and hashCode.
     */
    private Set<ProjectDetail.SimpleProject> mAlreadyTracked = new HashSet<>();

    private void doTrace(final ProjectDetail.SimpleProject sp) {
        // Proceeds only when the project header allows follow-up and the task status is 0, 1 or 3.
        // Statuses 2 and 4 are refused here even if a click reaches this method.
        if (mProjectDetail != null && mProjectDetail.header.isFollowUpMessage
                && (sp.completeStatus == 0 || sp.completeStatus == 1 || sp.completeStatus == 3)) {
            if (!mAlreadyTracked.contains(sp)) {
                // Added before the request is sent, so a second confirm while the first is in
                // flight is ignored; onFailure removes it so the user can retry after a network
                // error.
                mAlreadyTracked.add(sp);
                SimpleRequest request = new SimpleRequest(URL.getProjectTrackUrl(sp
                        .id), new ObjectCallback<Status>(Status.class) {

                    @Override
                    public void onSuccess(Headers headers, Status result, boolean isCache, Object... extra) {
                        if (result.success) {
                            Toast.makeText(mAct, "追踪成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mAct, "" + result.msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        mAlreadyTracked.remove(sp);
                        Toast.makeText(mAct, "追踪失败", Toast.LENGTH_SHORT).show();
                    }
                }, false);
                request.setRequestStatusListener(new WaitingDialog(mAct));
                mHttp.execute(request);
            }
        }
    }

    /**
     * Decides whether a row shows its follow-up button. It needs the project flag, task status 0,
     * 1 or 3, and the task's own isFollowUpMessage flag; doTrace checks the first two again.
     */
    private boolean canTrace(ProjectDetail result, ProjectDetail.SimpleProject sp) {
        return result.header.isFollowUpMessage && (sp.completeStatus == 0 || sp.completeStatus == 1 || sp
                .completeStatus == 3) && sp.isFollowUpMessage;
    }

    private void inflateWithData(final ProjectDetail result) {
        mProjectName.setText(result.header.name);
        mProjectId.setText(result.header.num);
        mProjectLeader.setText(result.header.leaderName);
        mProjectDeputy.setText(result.header.deputiesName);
        // Renders the project length in days, for example days = 30 gives "30天".
        mProjectCycle.setText(String.format("%d天", result.header.days));
        mProjectTime.setText(String.format("%s~%s", result.header.startDate, result.header.endDate));
        mProjectMembers.setText(Utils.buildStringWithDH(result.members));
        mProjectInfo.setText(result.header.introduction);
        // The header's right-hand text button is added only for projects that allow follow-up; it
        // uses mClick without a task tag, so it triggers the whole-project path.
        if (result.header.isFollowUpMessage) {
            setSupportRightTxt(true, "一键追踪", 0xFF0BB90A, mClick);
        }
        // Clearing first lets a reload replace the rows instead of appending duplicates.
        mProjectLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mAct);
        for (ProjectDetail.SimpleProject sp : result.detail) {
            // Inflated with attachToRoot false so the row can be filled in before it is added at
            // the end of the loop.
            View view = inflater.inflate(R.layout.item_mission, mProjectLayout, false);
            // The tag is what mClick reads to know which task a row stands for.
            view.setTag(sp);
            view.setOnClickListener(mClick);
            TextView title = view.findViewById(R.id.mission_name);
            TextView principal = view.findViewById(R.id.mission_principal);
            TextView plan_time = view.findViewById(R.id.plan_start_end_time);
            TextView real_time = view.findViewById(R.id.real_start_end_time);
            TextView plan_cycle = view.findViewById(R.id.plan_cycle);
            TextView real_cycle = view.findViewById(R.id.real_cycle);
            TextView trace = view.findViewById(R.id.followup);
            TextView wait_start = view.findViewById(R.id.wait_start);
            TextView progresstxt = view.findViewById(R.id.mission_progress_txt);
            ImageView progress = view.findViewById(R.id.mission_progress);
            title.setText(String.format("%s %s", sp.serialNo, sp.name));
            principal.setText(String.format("负责人：%s", sp.managerName));
            plan_time.setText(String.format("计划起止时间：%s ~ %s", transformTime(sp
                    .estimateStartDate), transformTime(sp.estimateEndDate)));
            real_time.setText(String.format("实际起止时间：%s ~ %s", transformTime(sp.actualStartDate),
                    transformTime(sp.actualEndDate)));
            plan_cycle.setText(String.format("计划周期：%s天", sp.estimateDays));
            real_cycle.setText(String.format("实际周期：%s天", sp.actualDays));
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            // Rows that cannot be traced hide their button with GONE, so the button takes no
            // space.
            if (canTrace(result, sp)) {
                trace.setVisibility(View.VISIBLE);
                trace.setOnClickListener(mClick);
                trace.setTag(sp);
            } else {
                trace.setVisibility(View.GONE);
            }
            // Status 0 shows the waiting label and hides the progress bar and text; INVISIBLE
            // keeps their space, so row height stays stable.
            if (sp.completeStatus == 0) {
                progresstxt.setVisibility(View.INVISIBLE);
                wait_start.setVisibility(View.VISIBLE);
                progress.setVisibility(View.INVISIBLE);
            } else {
                progresstxt.setVisibility(View.VISIBLE);
                wait_start.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.VISIBLE);
                // Statuses 1 and 2 share the normal style, 3 adds a "(延迟)" suffix with the warning
                // drawable, and 4 uses the error drawable. Any other value keeps the layout's
                // default background and text.
                switch (sp.completeStatus) {
                    case 1:
                    case 2:
                        progress.setBackgroundResource(R.drawable.project_statge_normold);
                        progresstxt.setTextColor(0xFF1AA187);
                        // The percentage is truncated, not rounded: 45.7 shows as "当前进度：45%". The
                        // percent sign is passed as an argument so the format string needs no
                        // escaping.
                        progresstxt.setText(String.format(Locale.CHINESE, "当前进度：%d%s", (int) sp
                                .percentage, "%"));
                        break;
                    case 3:
                        progress.setBackgroundResource(R.drawable.project_statge_warning);
                        progresstxt.setTextColor(0xFFED5564);
                        progresstxt.setText(String.format(Locale.CHINESE, "当前进度：%d%s (延迟)", (int) sp
                                .percentage, "%"));
                        break;
                    case 4:
                        progress.setBackgroundResource(R.drawable.project_statge_error);
                        progresstxt.setTextColor(0xFFF8AB59);
                        progresstxt.setText(String.format(Locale.CHINESE, "当前进度：%d%s", (int) sp
                                .percentage, "%"));
                        break;
                }
                // The cast assumes the status drawables are clip drawables. Their level runs 0 to
                // 10000, so percentage 45.7 becomes level 4570 and about 45.7% of the bar is
                // drawn.
                ClipDrawable progressDrawable = (ClipDrawable) progress.getBackground();
                if (progressDrawable != null) {
                    progressDrawable.setLevel((int) (sp.percentage * 100));
                }
            }
            mProjectLayout.addView(view);
        }
    }

    /**
     * Turns a "yyyy-MM-dd" string into "yy/MM/dd" by swapping dashes for slashes and dropping the
     * first two characters. A null or one-character input throws inside the try, is logged, and
     * yields "".
     */
    private String transformTime(String time) {
        String result = "";
        try {
            result = time.replace("-", "/").substring(2);
        } catch (Exception e) {
            ELog.printException(e);
        }
        return result;
    }

    /**
     * Returns a new ProjectTimeSetterImpl on each call, and the impl keeps no state of its own.
     */
    public ProjectTimeSetter getProjectTimeSetter() {
        return new ProjectTimeSetterImpl();
    }

    /**
     * Hook that decides whether to offer date entry for a tapped task row.
     */
    public interface ProjectTimeSetter {
        void checkAndShowTimeInputDialog(ProjectDetail.SimpleProject sp);
    }

    /**
     * Does nothing; the real implementation extends it and overrides the one method.
     */
    private class NoOpProjectTimeSetter implements ProjectTimeSetter {
        @Override
        public void checkAndShowTimeInputDialog(ProjectDetail.SimpleProject sp) {

        }
    }

    private class ProjectTimeSetterImpl extends NoOpProjectTimeSetter {

        @Override
        public void checkAndShowTimeInputDialog(ProjectDetail.SimpleProject sp) {
            checkAndShowTimeInputDialogImp(sp);
        }

        /**
         * True when either actual date is empty, meaning the task's actual dates are not complete
         * yet.
         */
        private boolean hasNoInput(ProjectDetail.SimpleProject sp) {
            return Utils.isNullOrEmpty(sp.actualStartDate) || Utils.isNullOrEmpty(sp.actualEndDate);
        }

        /**
         * Editing is allowed only while the project status is 1 or 2. The leader or deputy always
         * gets the dialog, with canEdit true. The task's own manager gets it only while the actual
         * dates are incomplete, with canEdit false. mProjectDetail is read unchecked, which holds
         * because rows exist only after it has been set.
         */
        private void checkAndShowTimeInputDialogImp(final ProjectDetail.SimpleProject sp) {
            User user = User.getInstance();
            if (mProjectDetail.header.status == 1 || mProjectDetail.header.status == 2) {
                boolean canEdit = user.id == mProjectDetail.header.deputiesId
                        || user.id == mProjectDetail.header.leaderId;
                if (canEdit || user.id == sp.managerId) {
                    // Example: a manager who is neither leader nor deputy, on a task with both
                    // dates filled, is stopped here and sees nothing.
                    if (user.id == sp.managerId && !canEdit && !hasNoInput(sp)) {
                        return;
                    }
                    DialogUtils.showProjectTimeSelectDialog(mAct, sp.actualStartDate, sp.actualEndDate,
                            canEdit, new DialogUtils.DialogResult() {
                                @Override
                                public void onDialogResult(Object result) {
                                    // The dialog hands back a String array of start then end,
                                    // passed on in that order.
                                    String[] time = (String[]) result;
                                    submitProjectTime(time[0], time[1], sp);
                                }
                            });
                }
            }
        }

        /**
         * Posts the chosen actual dates with the task id as form fields. On success it reloads the
         * detail through refreshPage without LayoutHappen, so every row, including this task's
         * dates, is rebuilt; on a refused or failed request only a toast is shown.
         */
        private void submitProjectTime(String start, String end, final ProjectDetail.SimpleProject sp) {
            SimpleRequest request = new SimpleRequest(URL.getUpdateProjectTime(), new ObjectCallback<Status>(Status.class) {
                @Override public void onSuccess(Headers headers, Status result, boolean isCache, Object... extra) {
                    if (result.success) {
                        Toast.makeText(mAct, "设置计划时间成功", Toast.LENGTH_SHORT).show();
                        if (mProjectDetail != null) {
                            refreshPage(mProjectDetail.header.id, false);
                        }
                    } else {
                        Toast.makeText(mAct, "" + result.msg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override public void onFailure(Exception e) {
                    Toast.makeText(mAct, "设置计划时间失败，请重新尝试", Toast.LENGTH_SHORT).show();
                }
            });
            // Caching is turned off for this submission.
            request.setUseCache(false);
            request.setRequestMode("POST");
            request.setRequestStatusListener(new WaitingDialog(mAct));
            request.addPostKeyValue("actualStartDate", start);
            request.addPostKeyValue("actualEndDate", end);
            request.addPostKeyValue("id", String.valueOf(sp.id));
            mHttp.execute(request);
        }
    }
}
