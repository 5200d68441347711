package app.access;

/**
 * A listener that {@link AppAccess} registers.
 */
public interface Listener {
}
