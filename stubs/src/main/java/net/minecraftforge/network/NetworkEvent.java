// Stand-in for Forge's NetworkEvent (host class; no registry serves Forge): the context a packet handler receives.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    private NetworkEvent() {}

    /** What a handler is given with a received message. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;
        private static final org.apache.logging.log4j.Logger LOGGER = org.apache.logging.log4j.LogManager.getLogger(NetworkEvent.class);

        /** direction the message came in; sender is the player who sent it (null on the client side). */
        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** Runs the work at once (the host example has one thread, which is the main one); a failure is logged, as the host's executor does. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (Throwable t) {
                LOGGER.error("Error executing task on {}", direction == NetworkDirection.PLAY_TO_CLIENT ? "Client" : "Server", t);
                return CompletableFuture.failedFuture(t);
            }
        }

        public ServerPlayer getSender() { return sender; }

        public void setPacketHandled(boolean handled) { this.packetHandled = handled; }

        /** Stand-in helper for the host example: whether the handler marked the packet handled. */
        public boolean getPacketHandled() { return packetHandled; }

        /** Stand-in helper for the host example: the direction the message came in. */
        public NetworkDirection direction() { return direction; }
    }
}
