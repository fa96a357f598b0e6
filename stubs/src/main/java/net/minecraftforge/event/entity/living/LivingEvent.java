// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class LivingEvent {
    public LivingEvent() {}
    public static class LivingJumpEvent {
        public LivingJumpEvent() {}
        public net.minecraft.client.player.LocalPlayer getEntity() { return null; }
    }
    public static class LivingVisibilityEvent {
        public LivingVisibilityEvent() {}
        public java.lang.Object getEntity() { return null; }
        public java.lang.Object getLookingEntity() { return null; }
        public void modifyVisibility(double a0) {}
    }
    public static class LivingTickEvent {
        public LivingTickEvent() {}
        public net.minecraft.world.entity.LivingEntity getEntity() { return null; }
    }
}
