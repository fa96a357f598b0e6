// Stand-in for Forge's LivingEntityUseItemEvent (host class; no registry serves Forge), written from the mod's callers: an item used over time,
// its start, each tick and its finish, with the entity, the stack and the ticks left.
package net.minecraftforge.event.entity.living;

/**
 * Start, Tick and Finish carry the user, the stack and the ticks left; unlike Forge's Finish,
 * which has a setter for its result stack, Finish here only returns it.
 */
public class LivingEntityUseItemEvent extends net.minecraftforge.eventbus.api.Event {
    public LivingEntityUseItemEvent() {}
    private net.minecraft.world.entity.LivingEntity entity;
    private net.minecraft.world.item.ItemStack item;
    private int duration;
    protected LivingEntityUseItemEvent(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.item.ItemStack a1, int a2) { entity = a0; item = a1; duration = a2; }
    public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
    public net.minecraft.world.item.ItemStack getItem() { return item; }
    public int getDuration() { return duration; }
    public void setDuration(int a0) { duration = a0; }
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Tick extends LivingEntityUseItemEvent {
        public Tick() {}
        public Tick(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.item.ItemStack a1, int a2) { super(a0, a1, a2); }
        public boolean isEmpty() { return false; }
    }
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Start extends LivingEntityUseItemEvent {
        public Start() {}
        public Start(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.item.ItemStack a1, int a2) { super(a0, a1, a2); }
    }
    public static class Finish extends LivingEntityUseItemEvent {
        private net.minecraft.world.item.ItemStack result;
        public Finish() {}
        public Finish(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.item.ItemStack a1, int a2, net.minecraft.world.item.ItemStack a3) { super(a0, a1, a2); result = a3; }
        public net.minecraft.world.item.ItemStack getResultStack() { return result; }
    }
}
