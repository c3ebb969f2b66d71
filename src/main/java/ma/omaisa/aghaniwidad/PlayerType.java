package ma.omaisa.aghaniwidad;

/**
 * The kinds of player the service serves; the ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType {
    /**
     * The only kind, so the PLAYER_TYPE extra carries ordinal 0. Reordering constants changes what
     * the extra means.
     */
    STREAM
}
