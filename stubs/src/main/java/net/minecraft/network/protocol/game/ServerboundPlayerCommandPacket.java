// Stand-in for a host class (Minecraft): the client's word to its server of what its player does (here, to start gliding on wings).
package net.minecraft.network.protocol.game;

public class ServerboundPlayerCommandPacket {
    public enum Action { START_FALL_FLYING }
    private final Action action;
    public ServerboundPlayerCommandPacket(Action action) { this.action = action; }
}
