/*
 * Clears DatabaseHelper's static sDatabaseHelper field by reflection, so the next lookup builds a
 * helper for the current test's application instead of reusing the old one.
 */
package com.a9.flow.history;

import java.lang.reflect.Field;

/**
 * The history database helper is a static singleton; each test has a fresh application and data
 * directory, so a test forgets the helper of the previous one first.
 */
public final class FreshDatabase {

    private FreshDatabase() {
    }

    public static void forget() throws Exception {
        Field helper = DatabaseHelper.class.getDeclaredField("sDatabaseHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }
}
