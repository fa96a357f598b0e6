// Stand-in for Minecraft's ItemEntity (host class; no registry serves Minecraft), written from the mod's callers: a stack lying in the level at a
// position, with its thrower and pickup delay.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
    public ItemEntity() {}
    private net.minecraft.world.item.ItemStack stack = net.minecraft.world.item.ItemStack.f_41583_;
    private java.util.UUID thrower;
    private int pickupDelay;
    /** The stack lying at the position in the level. */
    public ItemEntity(net.minecraft.world.level.Level a0, double a1, double a2, double a3, net.minecraft.world.item.ItemStack a4) {
        super(net.minecraft.world.entity.EntityType.f_20461_, a0);
        m_6034_(a1, a2, a3);
        stack = a4;
    }
    /** getItem */
    public net.minecraft.world.item.ItemStack m_32055_() { return stack; }
    /** setThrower */
    public void m_32052_(java.util.UUID a0) { thrower = a0; }
    /** The thrower's UUID, or null. */
    public java.util.UUID getThrower() { return thrower; }
    /** getOwner: the thrower, while it is in the server's level. */
    public net.minecraft.world.entity.Entity m_19749_() { return thrower != null && m_9236_() instanceof net.minecraft.server.level.ServerLevel sl ? sl.m_8791_(thrower) : null; }
    /** hasPickUpDelay */
    public boolean m_32063_() { return pickupDelay > 0; }
    public void m_32045_(net.minecraft.world.item.ItemStack a0) { stack = a0 == null ? net.minecraft.world.item.ItemStack.f_41583_ : a0; }
    /** setPickUpDelay */
    public void m_32010_(int a0) { pickupDelay = a0; }
    /** setDefaultPickUpDelay: 10 ticks. */
    public void m_32060_() { pickupDelay = 10; }
    public int m_32059_() { return 0; }
    /** setNeverPickUp */
    public void m_32061_() { pickupDelay = 32767; }
    /** tick: the entity's, and its pickup delay runs down (a never-pickup one's does not). */
    public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
    }
    public void m_149678_() {}
    /** playerTouch: on the server, once its pickup delay is over, Forge's EntityItemPickupEvent (a cancel leaves it), then the stack goes into the player's inventory as far as it fits; an emptied one is gone. */
    @Override public void m_6123_(net.minecraft.world.entity.player.Player a0) {
        if (m_9236_().m_5776_() || pickupDelay > 0) return;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.EntityItemPickupEvent(a0, this))) return;
        a0.m_150109_().m_36054_(stack);
        if (stack.m_41619_()) m_146870_();
    }
}
