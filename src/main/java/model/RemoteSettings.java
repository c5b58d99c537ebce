package model;

/**
 * Settings the server sends to the SDK.
 */
public class RemoteSettings {
    public Boolean idempotentStorageEnabled;
}
