// Stand-in for a host class (Minecraft): the client's word to its server that the player closed a menu.
package net.minecraft.network.protocol.game;

public class ServerboundContainerClosePacket {
    private final int containerId;
    public ServerboundContainerClosePacket(int containerId) { this.containerId = containerId; }
    /** Stand-in helper: the id of the menu closed. */
    public int getContainerId() { return containerId; }
}
