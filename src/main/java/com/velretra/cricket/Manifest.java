package com.velretra.cricket;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * This follows the package-name prefix that GCM expects for the C2D_MESSAGE permission.
         */
        public static final String C2D_MESSAGE="com.velretra.cricket.permission.C2D_MESSAGE";
    }
}
