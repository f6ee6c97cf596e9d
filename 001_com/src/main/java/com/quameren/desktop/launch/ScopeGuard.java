package com.quameren.desktop.launch;

/**
 * Cleanup handle whose close does not throw checked exceptions.
 */
public interface ScopeGuard extends AutoCloseable {
    /**
     * Without a throws clause, try-with-resources on this needs no catch for Exception.
     */
    @Override
    void close();
}
