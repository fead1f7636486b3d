package co.callavan.xrewind.api;

/**
 * A pause of the writer, held until released.
 */
public interface WriterHold extends AutoCloseable {

    /**
     * close() drops AutoCloseable's throws clause, so try-with-resources needs no catch.
     */
    void release();

    boolean isHeld();

    /** Lets a hold be used in try-with-resources. */
    @Override
    void close();

}
