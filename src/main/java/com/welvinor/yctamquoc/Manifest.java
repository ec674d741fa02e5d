package com.welvinor.yctamquoc;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name uses com.welvinor.slauncher, not this class's package.
         */
        public static final java.lang.String C2D_MESSAGE="com.welvinor.slauncher.permission.C2D_MESSAGE";
    }
}
