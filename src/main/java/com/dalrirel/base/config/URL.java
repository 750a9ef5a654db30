package com.dalrirel.base.config;

/** The server's addresses; the system property xqd.server sets the base, this machine by default. */
public class URL {
    private static String base() {
        return System.getProperty("xqd.server", "http://127.0.0.1:8080/");
    }

    public static String getProjectDetail(long id) {
        return base() + "project/detail?id=" + id;
    }

    public static String getFollowUpUrl(long id) {
        return base() + "project/followUp?id=" + id;
    }

    public static String getProjectTrackUrl(long id) {
        return base() + "task/track?id=" + id;
    }

    public static String getUpdateProjectTime() {
        return base() + "task/updateTime";
    }
}
