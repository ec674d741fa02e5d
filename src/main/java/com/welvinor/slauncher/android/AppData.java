/*
 * A mutable holder of the game's ids and package name; the fields are public and only some have
 * accessors.
 */
package com.welvinor.slauncher.android;

/**
 * The running game's ids, handed to Connection by SGameLauncherClient.
 */
public class AppData {
    public int mAppId;
    public int mPartnerId;
    public int mRefcode;
    public int mServerId;
    public String mPackageName;

    public int getAppId() {
        return mAppId;
    }

    public void setServerId(int serverId) {
        mServerId = serverId;
    }
}
