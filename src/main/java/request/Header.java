/*
 * One HTTP header as an immutable name and value pair.
 */
package request;

public class Header {
    public final String name;
    public final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
