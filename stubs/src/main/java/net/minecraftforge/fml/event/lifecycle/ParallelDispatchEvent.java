// Stand-in for Forge's ParallelDispatchEvent (host class; no registry serves Forge): a setup event whose queued work runs after dispatch.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {

    private final ConcurrentLinkedQueue<Runnable> work = new ConcurrentLinkedQueue<>();

    /** Queues work for the main thread; it runs when the host calls {@link #runEnqueuedWork()} after posting. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        this.work.add(() -> {
            try {
                work.run();
                done.complete(null);
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }

    /** Runs the queued work in the order it was queued. The host calls this once the event is posted. */
    public void runEnqueuedWork() {
        for (Runnable r; (r = work.poll()) != null; ) r.run();
    }
}
