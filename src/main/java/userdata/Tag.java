package userdata;

/**
 * A tag attached to the user or an issue.
 */
public class Tag {
}
