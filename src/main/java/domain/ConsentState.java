package domain;

public enum ConsentState {
    /**
     * The constant order fixes the ordinals, so inserting one shifts those after it.
     */
    UNKNOWN, ACCEPTED, REJECTED
}
