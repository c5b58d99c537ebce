package app.db;

/**
 * Name, version and table of the SDK's key-value database.
 */
public class KeyValueDbConfig {
    /**
     * Raising this makes KeyValueDbHelper drop the table, losing every stored value.
     */
    public final String name = "__hs__kv_db";
    public final int version = 1;
    public final String table = "key_value_store";
}
