package co.callavan.xrewind.api;

/**
 * A pause of the writer, held until released.
 */
public interface WriterHold extends AutoCloseable {

    void release();

    boolean isHeld();

    /**
     * Lets a hold be used in try-with-resources. close() drops AutoCloseable's throws clause, so
     * try-with-resources needs no catch.
     */
    @Override
    void close();

}
