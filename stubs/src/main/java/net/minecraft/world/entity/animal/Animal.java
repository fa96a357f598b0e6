// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal;

public class Animal extends net.minecraft.world.entity.AgeableMob {
    public java.lang.Object f_21342_;
    public Animal() {}
    public Animal(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    // The ticks it stays in love.
    private int inLove;
    /** isInLove */
    public boolean m_27593_() { return inLove > 0; }
    /** setInLove: fed, it is in love for 600 ticks. */
    public void m_27595_(java.lang.Object a0) { inLove = 600; }
    /** canFallInLove: while it is not in love. */
    public boolean m_5957_() { return inLove <= 0; }
    /** addAdditionalSaveData: then its ticks in love. */
    public void m_7380_(net.minecraft.nbt.CompoundTag a0) { super.m_7380_(a0); a0.m_128405_("InLove", inLove); }
    /** readAdditionalSaveData: then its ticks in love saved. */
    public void m_7378_(net.minecraft.nbt.CompoundTag a0) { super.m_7378_(a0); inLove = a0.m_128451_("InLove"); }
    /** isFood: none but its kind's. */
    public boolean m_6898_(net.minecraft.world.item.ItemStack a0) { return false; }
    /**
     * aiStep: one not grown or resting (age not 0) falls out of love; on the server one in love loves a tick less, and
     * with an adult of its kind in love within 8 blocks makes a young one (m_142606_) where it stands, and both rest
     * 6000 ticks out of love.
     */
    public void m_8107_() {
        super.m_8107_();
        if (m_146764_() != 0) inLove = 0;
        if (inLove <= 0 || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        inLove--;
        Animal mate = level.m_6443_(Animal.class, m_20191_().m_82400_(8.0), a -> a != this && a.getClass() == getClass() && a.m_27593_() && a.m_146764_() == 0).stream().findFirst().orElse(null);
        net.minecraft.world.entity.AgeableMob young = mate == null ? null : m_142606_(level, mate);
        if (young == null) return;
        young.m_146762_(-24000);
        young.m_7678_(m_20185_(), m_20186_(), m_20189_(), 0.0F, 0.0F);
        level.m_7967_(young);
        for (Animal parent : new Animal[] {this, mate}) {
            parent.m_146762_(6000);
            parent.inLove = 0;
        }
    }
    public void m_6043_() {}
    public int m_8100_() { return 0; }
    public void m_21455_(boolean a0, boolean a1) {}
    public void m_7822_(byte a0) {}
    public net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.InteractionHand a1) { return net.minecraft.world.InteractionResult.PASS; }
    /** tickRidden: nothing of its own. */
    protected void m_274498_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.phys.Vec3 a1) {}
    /** getRiddenInput: the input as it is. */
    protected net.minecraft.world.phys.Vec3 m_274312_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.phys.Vec3 a1) { return a1; }
    /** getRiddenSpeed: its speed. */
    protected float m_245547_(net.minecraft.world.entity.player.Player a0) { return m_6113_(); }
    /** travel: one a player steers (m_6688_) is moved by her client (travelRidden), not by the server. */
    @Override public void m_7023_(net.minecraft.world.phys.Vec3 a0) { if (!(m_6688_() instanceof net.minecraft.world.entity.player.Player)) super.m_7023_(a0); }
    /**
     * travelRidden (under its Mojang name), on the client of the player who steers it: its ridden input from its move
     * input (m_274312_), its ridden tick with that (m_274498_), then, where it is controlled (m_6109_), its travel with
     * that input at its ridden speed (m_245547_).
     */
    public void travelRidden(net.minecraft.world.entity.player.Player a0) {
        net.minecraft.world.phys.Vec3 v = m_274312_(a0, new net.minecraft.world.phys.Vec3(f_20900_, 0.0, f_20902_));
        m_274498_(a0, v);
        if (!m_6109_()) return;
        m_7910_(m_245547_(a0));
        super.m_7023_(v);
    }
    public net.minecraft.world.entity.AgeableMob m_142606_(net.minecraft.server.level.ServerLevel a0, net.minecraft.world.entity.AgeableMob a1) { return null; }
    public float m_6134_() { return 0.0F; }
    protected net.minecraft.sounds.SoundEvent m_7515_() { return null; }
    protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource a0) { return null; }
    protected net.minecraft.sounds.SoundEvent m_5592_() { return null; }
    protected float m_6121_() { return 0.0F; }
    protected void m_7355_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) {}
    public boolean m_6785_(double a0) { return false; }
    public int m_8085_() { return 0; }
    public int m_21529_() { return 0; }
    protected net.minecraft.world.entity.ai.control.BodyRotationControl m_7560_() { return null; }
    protected boolean m_6107_() { return false; }
    protected void m_6153_() {}
    public void playEat(net.minecraft.world.entity.animal.Animal a0) {}
    protected net.minecraft.network.chat.Component m_5677_() { return null; }
}
