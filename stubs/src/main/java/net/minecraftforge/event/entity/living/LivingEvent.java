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
    /** How visible an entity is to a looker (which may be null): its handlers scale the multiplier. */
    public static class LivingVisibilityEvent extends net.minecraftforge.eventbus.api.Event {
        private net.minecraft.world.entity.LivingEntity entity;
        private net.minecraft.world.entity.Entity looker;
        private double visibility;
        public LivingVisibilityEvent() {}
        public LivingVisibilityEvent(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.entity.Entity a1, double a2) { entity = a0; looker = a1; visibility = a2; }
        public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
        public net.minecraft.world.entity.Entity getLookingEntity() { return looker; }
        /** Scales the visibility by the factor. */
        public void modifyVisibility(double a0) { visibility *= a0; }
        /** The visibility multiplier (never below 0). */
        public double getVisibilityModifier() { return Math.max(visibility, 0.0); }
    }
    /** Posted at the start of each living entity's tick; a cancel skips that tick. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class LivingTickEvent extends net.minecraftforge.eventbus.api.Event {
        private net.minecraft.world.entity.LivingEntity entity;
        public LivingTickEvent() {}
        public LivingTickEvent(net.minecraft.world.entity.LivingEntity a0) { entity = a0; }
        public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
    }
}
