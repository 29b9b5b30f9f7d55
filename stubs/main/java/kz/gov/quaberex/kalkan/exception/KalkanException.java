// Stands in for the bundled crypto library's KalkanException: a failure with a PCSCCode and named details.
package kz.gov.quaberex.kalkan.exception;

import java.util.LinkedHashMap;
import java.util.Map;

public class KalkanException extends Exception {

    private final PCSCCode code;
    private final Map<String, Object> details = new LinkedHashMap<>();

    public KalkanException(PCSCCode code) {
        this(null, null, code);
    }

    public KalkanException(String message, PCSCCode code) {
        this(message, null, code);
    }

    public KalkanException(Throwable cause, PCSCCode code) {
        this(null, cause, code);
    }

    private KalkanException(String message, Throwable cause, PCSCCode code) {
        super(message, cause);
        this.code = code;
    }

    /** Adds a named detail (a status word, a limit, a count) and returns this exception. */
    public KalkanException set(String name, Object value) {
        // The drivers name status words "SW" or "": shown in hex.
        boolean sw = (name.equals("SW") || name.isEmpty()) && value instanceof Integer;
        details.put(name, sw ? String.format("%04X", value) : value);
        return this;
    }

    public PCSCCode getCode() {
        return code;
    }

    /** The code, then the message or the cause, then the details. */
    @Override
    public String getMessage() {
        String text = super.getMessage() != null ? super.getMessage()
                : getCause() != null ? getCause().toString() : null;
        return code + (text != null ? ": " + text : "") + (details.isEmpty() ? "" : " " + details);
    }
}
