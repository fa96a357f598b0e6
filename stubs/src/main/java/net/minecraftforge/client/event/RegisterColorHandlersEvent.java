// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RegisterColorHandlersEvent extends net.minecraftforge.eventbus.api.Event {
    public RegisterColorHandlersEvent() {}
    // The colour of each item or block given one (read by the host).
    private final java.util.Map<java.lang.Object, java.lang.Object> colors = new java.util.LinkedHashMap<>();
    /** The colour registered for each item or block. */
    public java.util.Map<java.lang.Object, java.lang.Object> getColors() { return colors; }
    public static class Item extends net.minecraftforge.client.event.RegisterColorHandlersEvent {
        public Item() {}
        /** Tints the items with the colour. */
        public void register(net.minecraft.client.color.item.ItemColor a0, net.minecraft.world.level.ItemLike... a1) { for (java.lang.Object i : a1) getColors().put(i, a0); }
    }
    public static class Block extends net.minecraftforge.client.event.RegisterColorHandlersEvent {
        public Block() {}
        /** Tints the blocks with the colour. */
        public void register(net.minecraft.client.color.block.BlockColor a0, net.minecraft.world.level.block.Block... a1) { for (java.lang.Object b : a1) getColors().put(b, a0); }
    }
}
