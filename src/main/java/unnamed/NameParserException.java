package unnamed;

/** MovieNameParser was set up wrongly. */
@SuppressWarnings("serial")
public class NameParserException extends Exception {
    public NameParserException(String message) {
        super(message);
    }
}
