// Stand-in for a host class (Minecraft): the client's word to its server that the player clicked a button of the open menu.
package net.minecraft.network.protocol.game;

public record ServerboundContainerButtonClickPacket(int containerId, int buttonId) {
}
