/*
 * Closeable resource whose close() declares no checked exception.
 */
package com.quameren.desktop.lifecycle;

public interface ResourceHandle extends AutoCloseable {
    @Override
    void close();
}
