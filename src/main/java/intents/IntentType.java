package intents;

public enum IntentType {
    /**
     * There is one value per SmartIntent subclass, each reporting its own.
     */
    ROOT_INTENT, LEAF_INTENT, SEARCH_INTENT
}
