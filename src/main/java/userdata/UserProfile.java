package userdata;

/**
 * The profile of the SDK user.
 */
public class UserProfile {
}
