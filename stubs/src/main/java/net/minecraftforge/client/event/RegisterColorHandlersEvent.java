// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RegisterColorHandlersEvent extends net.minecraftforge.eventbus.api.Event {
    public RegisterColorHandlersEvent() {}
    public static class Item extends net.minecraftforge.client.event.RegisterColorHandlersEvent {
        public Item() {}
        public void register(net.minecraft.client.color.item.ItemColor a0, net.minecraft.world.level.ItemLike... a1) {}
    }
    public static class Block extends net.minecraftforge.client.event.RegisterColorHandlersEvent {
        public Block() {}
        public void register(net.minecraft.client.color.block.BlockColor a0, net.minecraft.world.level.block.Block... a1) {}
    }
}
