/*
 * Holds an immutable email and name pair that can travel through Java serialization.
 */
package app.model;

import java.io.Serializable;

public class Contact implements Serializable {
    public final String email;
    public final String name;

    public Contact(String email, String name) {
        this.email = email;
        this.name = name;
    }
}
