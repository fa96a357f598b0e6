// Stand-in for a host class (Minecraft): the client's word to its server that the player clicked a slot of the open menu.
package net.minecraft.network.protocol.game;

public class ServerboundContainerClickPacket {
    private final int containerId, slotNum, buttonNum;
    private final net.minecraft.world.inventory.ClickType clickType;
    public ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, net.minecraft.world.inventory.ClickType clickType) {
        this.containerId = containerId;
        this.slotNum = slotNum;
        this.buttonNum = buttonNum;
        this.clickType = clickType;
    }
    public int m_133938_() { return containerId; }
    public int m_133939_() { return slotNum; }
    public int m_133940_() { return buttonNum; }
    public net.minecraft.world.inventory.ClickType m_133943_() { return clickType; }
}
