/*
 * Holds a single string constant naming the package's C2D_MESSAGE permission.
 */
package com.priverel.update;

public final class Manifest {
	
    public static final class permission {
        public static final String C2D_MESSAGE="com.priverel.update.permission.C2D_MESSAGE";
    }
}
