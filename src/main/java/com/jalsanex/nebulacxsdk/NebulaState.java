/*
 * Process-wide SDK state, read and written through synchronized static accessors that log each
 * access.
 */
package com.jalsanex.nebulacxsdk;

class NebulaState {

    enum State {
        /**
         * The order matters for isInitialized: every value from INIT onward counts as initialized.
         */
        NOT_INIT, INITIALIZING, INIT, LOADING, LOADED, SHOWING, SUBMIT_PENDING, SUBMIT_FINISHED;
    }

    private static State state = State.NOT_INIT;

    public static synchronized State getState() {
        Logger.log("NebulaState | getState: " + state, Severity.DEBUG);
        return state;
    }

    static synchronized void setState(State newState) {
        Logger.log("NebulaState | prev state: " + state + ", new state: " + newState, Severity.DEBUG);
        state = newState;
    }

    static boolean isInitialized() {
        // True for INIT and every later state, LOADING through SUBMIT_FINISHED. The two checks are
        // separate synchronized calls.
        return getState() != State.NOT_INIT && getState() != State.INITIALIZING ;
    }

}
