package com.quanoria.uv.stream.acceptor;

import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Hands everything on to an acceptor on an executor, in order, or at once without one. Release
 * runs after what is queued; with shutdown set it also shuts the executor down and waits for it.
 */
public final class ExecutorMediaStreamAcceptor implements IMediaStreamAcceptor {

    private final IMediaStreamAcceptor acceptor;
    private final ExecutorService      executor;
    private final boolean              shutdown;

    public ExecutorMediaStreamAcceptor(IMediaStreamAcceptor acceptor, ExecutorService executor, boolean shutdown) {
        this.acceptor = acceptor;
        this.executor = executor;
        this.shutdown = shutdown;
    }

    private void run(Runnable task) {
        if (executor == null) {
            task.run();
        }
        else {
            executor.execute(task);
        }
    }

    @Override
    public void onAudioData(final MediaData data) {
        run(() -> acceptor.onAudioData(data));
    }

    @Override
    public void onVideoData(final MediaData data) {
        run(() -> acceptor.onVideoData(data));
    }

    @Override
    public void onNotify(final Object value) {
        run(() -> acceptor.onNotify(value));
    }

    @Override
    public void release() {
        run(acceptor::release);
        if (executor != null && shutdown) {
            executor.shutdown();
            try {
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
