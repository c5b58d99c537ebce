package customfields;

/**
 * A custom issue field.
 */
public class CustomField {
}
