/*
 * Defines the package's C2D_MESSAGE permission name as a string constant that other code can
 * reference.
 */
package info.note;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="info.note.permission.C2D_MESSAGE";
    }
}
