package userdata;

/**
 * A user data field.
 */
public class Field {
}
