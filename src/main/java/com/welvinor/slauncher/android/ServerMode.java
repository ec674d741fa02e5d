/*
 * Server environments. fromInt maps an ordinal back to a constant, so reordering the constants
 * changes how stored ordinals read back.
 */
package com.welvinor.slauncher.android;

import com.welvinor.MLog;

public enum ServerMode {
  UNKNOWN,
  SANDBOX,
  PRODUCTION,
  STAGING,
  DEVELOPMENT;

  /**
   * 0 is UNKNOWN's ordinal, yet it takes the else branch: it logs a warning and returns UNKNOWN.
   */
  public static ServerMode fromInt(int mode) {
    ServerMode serverMode = UNKNOWN;
    if( mode == SANDBOX.ordinal())
        serverMode=SANDBOX;
    else if(mode==PRODUCTION.ordinal())
        serverMode =PRODUCTION;
    else if(mode==STAGING.ordinal())
        serverMode =STAGING;
    else if(mode==DEVELOPMENT.ordinal())
        serverMode =DEVELOPMENT;
    else
        MLog.w("Mobage","unknown server mode:"+Integer.toString(mode));
    return serverMode;
  }
}
