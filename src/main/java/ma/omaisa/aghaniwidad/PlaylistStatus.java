package ma.omaisa.aghaniwidad;

/**
 * The last step of a playlist manager. Its name is kept in the manager's preferences and sent as
 * the STATUS extra, so other components read it without binding.
 */
public enum PlaylistStatus {
    /**
     * The names are stored and sent as strings, so renaming a constant orphans values already
     * saved.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
