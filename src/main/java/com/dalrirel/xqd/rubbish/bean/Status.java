/*
 * Reply shape holding a success flag and the server's message.
 */
package com.dalrirel.xqd.rubbish.bean;

public class Status {
    public boolean success;
    public String msg;
}
