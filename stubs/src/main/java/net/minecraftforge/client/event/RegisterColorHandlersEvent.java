// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RegisterColorHandlersEvent extends net.minecraftforge.eventbus.api.Event {
    public RegisterColorHandlersEvent() {}
    public static class Item extends net.minecraftforge.eventbus.api.Event {
        public Item() {}
        public void register(java.util.function.BiFunction a0, net.minecraft.world.level.ItemLike[] a1) {}
        public void register(java.util.function.BiFunction a0, net.minecraft.world.level.block.Block a1) {}
    }
    public static class Block extends net.minecraftforge.eventbus.api.Event {
        public Block() {}
        public java.lang.Object register(java.lang.Object a0, net.minecraft.world.level.block.Block a1) { return null; }
    }
}
