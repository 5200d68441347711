/*
 * Exposes the review dialog and preference handles, and accepts listener registration.
 */
package app.access;

public interface AppAccess extends Cloneable {
    ReviewHandle reviewDialog();

    PrefsHandle prefs();

    void register(Listener listener);
}
