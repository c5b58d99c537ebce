/*
 * Mutable static URL pieces, a scheme prefix and a config path, readable and writable from
 * anywhere.
 */
package app.net;

public class UrlConfig {

    public static String protocol = "https://";
    public static String configPath ="/config/";

}
