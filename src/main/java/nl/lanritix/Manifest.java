/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package nl.lanritix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="nl.lanritix.permission.C2D_MESSAGE";
    }
}
