package store;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import intents.Section;

/**
 * The SDK configuration from the server: the settings the SDK's store keeps (such as
 * avatarTemplateUrl), whether idempotent storage is on, and the smart intents (null when it has none).
 */
public class RemoteConfig {
    public final Map<String, Serializable> settings = new HashMap<>();
    public Boolean idempotentStorageEnabled;
    public Section smartIntents;
}
