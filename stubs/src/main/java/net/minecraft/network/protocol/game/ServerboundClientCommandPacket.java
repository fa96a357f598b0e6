// Stand-in for a host class (Minecraft): the client's request to its server (here, to respawn its dead player).
package net.minecraft.network.protocol.game;

public class ServerboundClientCommandPacket {
    public enum Action { PERFORM_RESPAWN }
    private final Action action;
    public ServerboundClientCommandPacket(Action action) { this.action = action; }
}
