package com.calvotro.marshmello.songs;

/**
 * Lets one thread stop a load or save that runs on another.
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
