// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

public class ItemTooltipEvent extends net.minecraftforge.eventbus.api.Event {
    public ItemTooltipEvent() {}
    public net.minecraft.world.item.ItemStack getItemStack() { return null; }
    public java.util.List<net.minecraft.network.chat.Component> getToolTip() { return null; }
}
