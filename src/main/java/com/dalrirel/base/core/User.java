/*
 * Holds one shared User whose id other code reads and sets.
 */
package com.dalrirel.base.core;

/** The signed-in user. */
public class User {
    private static final User INSTANCE = new User();
    public long id;

    public static User getInstance() {
        return INSTANCE;
    }
}
