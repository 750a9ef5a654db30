/*
 * Gson target for the project-detail reply: the project header, the member names and the list of
 * tasks. Each task carries planned and actual dates, day counts, completion, percentage and a
 * follow-up flag.
 */
package com.dalrirel.xqd.ui.operatecontrol.bean;

import java.util.List;

public class ProjectDetail {
    public Header header;
    public List<String> members;
    /**
     * One entry per task, kept in the order of the JSON array.
     */
    public List<SimpleProject> detail;

    public static class Header {
        public long id;
        public String name;
        public String num;
        public long leaderId;
        public String leaderName;
        public long deputiesId;
        public String deputiesName;
        public int days;
        public String startDate;
        public String endDate;
        public String introduction;
        public int status;
        public boolean isFollowUpMessage;
    }

    /** A task; tasks with the same id are equal. */
    public static class SimpleProject {
        public long id;
        public String serialNo;
        public String name;
        public long managerId;
        public String managerName;
        public String estimateStartDate;
        public String estimateEndDate;
        public String actualStartDate;
        public String actualEndDate;
        public int estimateDays;
        public int actualDays;
        public int completeStatus;
        public double percentage;
        public boolean isFollowUpMessage;

        @Override
        public boolean equals(Object o) {
            // Only id is compared, so copies of a task with different dates or progress are still
            // equal.
            return o instanceof SimpleProject && ((SimpleProject) o).id == id;
        }

        @Override
        public int hashCode() {
            // Agrees with equals by hashing id alone.
            return Long.hashCode(id);
        }
    }
}
