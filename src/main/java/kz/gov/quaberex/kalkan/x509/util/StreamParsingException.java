package kz.gov.quaberex.kalkan.x509.util;

/**
 * an exception to wrap other exceptions resulting from parsing stream data, with a cause if possible.
 */
public class StreamParsingException
        extends Exception
{

    Throwable _e;

    public StreamParsingException(String s, Throwable _e) {
        super(s);
        this._e = _e;
    }

    /**
     * Overridden because super(s) records no cause; returns the wrapped throwable.
     */
    public Throwable getCause() {
        return _e;
    }
}
