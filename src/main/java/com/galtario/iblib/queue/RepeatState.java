/*
 * Three repeat modes with ids 0 to 2, convertible from an integer and steppable in a cycle.
 */
package com.galtario.iblib.queue;

public enum RepeatState {
    NONE(0),
    ALL(1),
    ONE(2);

    private final int id;

    public int getId() {
        return id;
    }

    RepeatState(int id) {
        this.id = id;
    }

    /**
     * A null value fails on unboxing; any number other than 1 or 2 gives NONE.
     */
    public static RepeatState getRepeatState(Integer value) {
        switch (value) {
            case 1:
                return ALL;
            case 2:
                return ONE;
            default:
                return NONE;
        }
    }

    /**
     * Adds one and wraps at three: NONE (0) goes to ALL, ALL (1) to ONE, and ONE (2) gives 3,
     * which wraps to 0, NONE.
     */
    public static RepeatState getNextState(int currentState) {
        int nextIndex = currentState+1;
        if(nextIndex == values().length) nextIndex = 0;

        return getRepeatState(nextIndex);
    }
}
