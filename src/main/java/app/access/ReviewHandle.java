package app.access;

/**
 * The review prompt, as {@link AppAccess} hands it out; implemented by ReviewDialog.
 */
public interface ReviewHandle {
}
