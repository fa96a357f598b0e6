// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class LivingEvent extends net.minecraftforge.eventbus.api.Event {
    public LivingEvent() {}
    public static class LivingJumpEvent extends net.minecraftforge.eventbus.api.Event {
        private net.minecraft.world.entity.LivingEntity entity;
        public LivingJumpEvent() {}
        /** The entity's jump from the ground. */
        public LivingJumpEvent(net.minecraft.world.entity.LivingEntity a0) { entity = a0; }
        public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
    }
    public static class LivingVisibilityEvent extends net.minecraftforge.eventbus.api.Event {
        public LivingVisibilityEvent() {}
        public net.minecraft.world.entity.LivingEntity getEntity() { return null; }
        public net.minecraft.world.entity.Entity getLookingEntity() { return null; }
        public void modifyVisibility(double a0) {}
    }
    public static class LivingTickEvent extends net.minecraftforge.eventbus.api.Event {
        public LivingTickEvent() {}
        public net.minecraft.world.entity.LivingEntity getEntity() { return null; }
    }
}
