/*
 * Lists permission outcomes, each with a string label and a granted flag that is true only for
 * NOT_REQUIRED and GRANTED.
 */
package app.core;

public enum PermissionStatus {
    NOT_REQUIRED("notRequired", true),
    GRANTED("granted", true),
    DENIED_RETRYABLE("deniedRetryable", false),
    DENIED_SETTINGS_REQUIRED("deniedSettingsRequired", false),
    CANCELLED("cancelled", false);

    public final String label;
    public final boolean granted;

    PermissionStatus(String label, boolean granted) {
        this.label = label;
        this.granted = granted;
    }
}
