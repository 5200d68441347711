package app.access;

/**
 * The preferences store, as {@link AppAccess} hands it out; implemented by PrefsStore.
 */
public interface PrefsHandle {
}
