package com.calvotro.marshmello.songs;

/**
 * The cancel flag of one running cache task.
 */
public class DownloadState implements CancelToken {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
