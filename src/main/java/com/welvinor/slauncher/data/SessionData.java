package com.welvinor.slauncher.data;

/**
 * OAuth session kept by SgameSession; the callers read no member.
 */
public class SessionData {
}
