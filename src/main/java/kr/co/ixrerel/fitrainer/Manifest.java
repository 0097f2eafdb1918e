/*
 * Holds one constant: the app's C2D_MESSAGE permission name string.
 */
package kr.co.ixrerel.fitrainer;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "kr.co.ixrerel.fitrainer.permission.C2D_MESSAGE";
    }
}
