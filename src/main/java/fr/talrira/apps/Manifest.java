package fr.talrira.apps;

/**
 * The permission name uses the fr.talrira.ui prefix, not the application id.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "fr.talrira.ui.permission.C2D_MESSAGE";
    }
}
