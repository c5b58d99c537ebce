package form;

/**
 * Stores the state of the SDK's forms.
 */
public interface FormStore {
}
