package unnamed;

import java.io.IOException;

/**
 * A subtitle line that should give a cue's timing does not.
 */
public class TimingFormatException extends IOException {
    public TimingFormatException(String message) {
        super(message);
    }
}
