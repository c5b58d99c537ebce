package csat;

/**
 * State of a conversation's satisfaction survey.
 */
public enum CsatState {
    /**
     * The two SUBMITTED states differ only in whether the submission was synced.
     */
    NONE, SUBMITTED_NOT_SYNCED, SUBMITTED_SYNCED, EXPIRED
}
