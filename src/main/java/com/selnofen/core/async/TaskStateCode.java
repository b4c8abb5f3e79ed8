/*
 * Holds four package-private int constants numbered one through four.
 */
package com.selnofen.core.async;

final class TaskStateCode {
    public static final int FIRST = 1;
    public static final int SECOND = 2;
    public static final int THIRD = 3;
    public static final int FOURTH = 4;

    protected TaskStateCode() {
    }
}
