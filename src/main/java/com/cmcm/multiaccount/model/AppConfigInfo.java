package com.cmcm.multiaccount.model;

/** A recommended app of the config; avatarState 2 means its account pictures are fetched. */
public class AppConfigInfo {

    public String pkgName;
    public int avatarState;

    public AppConfigInfo(String pkgName, int avatarState) {
        this.pkgName = pkgName;
        this.avatarState = avatarState;
    }
}
