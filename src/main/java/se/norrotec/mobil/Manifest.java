package se.norrotec.mobil;

/**
 * Constants for manifest permissions etc.
 */
public final class Manifest {
    /**
     * Contains constants for permissions in the manifest.
     */
    public final static class permission {
        /**
         * Permission for maps to be shown
         */
        public static final String MAPS_RECEIVE = "MAPS_RECEIVE";
    }
}
