package com.cmcm.multiaccount.monitor;

/** An account of an app: state 1 is the original app's, 2 the clone's. */
public class AccountInfo {

    private final String name;
    private final int state;

    public AccountInfo(String name, int state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }
}
