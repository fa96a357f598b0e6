// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class LivingEntityUseItemEvent extends net.minecraftforge.eventbus.api.Event {
    public LivingEntityUseItemEvent() {}
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Tick extends net.minecraftforge.eventbus.api.Event {
        public Tick() {}
        public net.minecraft.world.entity.LivingEntity getEntity() { return null; }
        public net.minecraft.world.item.ItemStack getItem() { return null; }
        public int getDuration() { return 0; }
        public void setDuration(int a0) {}
        public boolean isEmpty() { return false; }
    }
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Start extends net.minecraftforge.eventbus.api.Event {
        public Start() {}
        public net.minecraft.world.entity.LivingEntity getEntity() { return null; }
    }
    public static class Finish extends net.minecraftforge.eventbus.api.Event {
        public Finish() {}
        public net.minecraft.world.entity.LivingEntity getEntity() { return null; }
        public net.minecraft.world.item.ItemStack getItem() { return null; }
    }
}
