package unnamed;

/**
 * Constants shared by the app's components.
 */
public final class AppConstants {
    /** Tag of the partial wake lock held while media plays on a cast device. */
    public static final String WAKE_LOCK_TAG = "bigscreen:casting";

    private AppConstants() {
    }
}
