// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal;

public class Animal extends net.minecraft.world.entity.AgeableMob {
    public java.lang.Object f_21342_;
    public Animal() {}
    public Animal(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    public boolean m_27593_() { return false; }
    public void m_27595_(java.lang.Object a0) {}
    public int m_146764_() { return 0; }
    public boolean m_5957_() { return false; }
    public boolean m_6162_() { return false; }
    public boolean m_6898_(net.minecraft.world.item.ItemStack a0) { return false; }
    public void m_6043_() {}
    public int m_8100_() { return 0; }
    public void m_21455_(boolean a0, boolean a1) {}
    public void m_7822_(byte a0) {}
    public net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.InteractionHand a1) { return net.minecraft.world.InteractionResult.PASS; }
    protected void m_274498_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.phys.Vec3 a1) {}
    protected net.minecraft.world.phys.Vec3 m_274312_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.phys.Vec3 a1) { return null; }
    protected float m_245547_(net.minecraft.world.entity.player.Player a0) { return 0.0F; }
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
