// Stand-in for NeoForge's ParallelDispatchEvent (not served here): only what this mod calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Setup events. The stand-in host is single-threaded: queued work runs at once, and a failure fails the load. */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
