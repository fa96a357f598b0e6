// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class LivingEntityUseItemEvent {
    public LivingEntityUseItemEvent() {}
    public static class Tick {
        public Tick() {}
        public java.lang.Object getEntity() { return null; }
        public net.minecraft.world.item.ItemStack getItem() { return null; }
        public int getDuration() { return 0; }
        public void setCanceled(boolean a0) {}
        public void setDuration(int a0) {}
        public boolean isEmpty() { return false; }
    }
    public static class Start {
        public Start() {}
        public java.lang.Object getEntity() { return null; }
        public void setCanceled(boolean a0) {}
    }
    public static class Finish {
        public Finish() {}
        public net.minecraft.client.player.LocalPlayer getEntity() { return null; }
        public net.minecraft.world.item.ItemStack getItem() { return null; }
    }
}
