// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.player;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public float f_19859_;
    public float f_19860_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public boolean f_19862_;
    public net.minecraft.client.player.Input f_108618_;
    public int f_19797_;
    public java.lang.Object f_108617_;
    public java.lang.Object containerMenu;
    public boolean f_19812_;
    public float f_19789_;
    public int f_20916_;
    public int f_20917_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public java.lang.Object f_20913_;
    public LocalPlayer() {}
    public int m_146903_() { return 0; }
    public int m_146907_() { return 0; }
    public net.minecraft.world.item.ItemStack m_21205_() { return null; }
    public double m_20185_() { return 0.0; }
    public double m_20189_() { return 0.0; }
    public float m_146908_() { return 0.0F; }
    public float getYRot() { return 0.0F; }
    public net.minecraft.world.phys.Vec3 getEyePosition() { return null; }
    public float distanceTo(net.minecraft.world.entity.monster.Monster a0) { return 0.0F; }
    public float getXRot() { return 0.0F; }
    public void setXRot(float a0) {}
    public java.lang.Object getBoundingBox() { return null; }
    public java.lang.Object level() { return null; }
    public boolean hasLineOfSight(net.minecraft.world.entity.LivingEntity a0) { return false; }
    public net.minecraft.world.phys.Vec3 position() { return null; }
    public net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Tick getMainHandItem() { return null; }
    public boolean m_5833_() { return false; }
    public boolean m_5803_() { return false; }
    public boolean m_6067_() { return false; }
    public boolean m_21255_() { return false; }
    public net.minecraft.world.entity.player.Player m_20202_() { return null; }
    public int m_5686_(float a0) { return 0; }
    public float m_5675_(float a0) { return 0.0F; }
    public double m_20186_() { return 0.0; }
    public net.minecraft.core.BlockPos m_20183_() { return null; }
    public net.minecraft.world.entity.HumanoidArm m_5737_() { return null; }
    public boolean m_6047_() { return false; }
    public net.minecraft.world.phys.Vec3 m_20299_(float a0) { return null; }
    public net.minecraft.world.phys.Vec3 m_20182_() { return null; }
    public double m_20188_() { return 0.0; }
    public float m_146909_() { return 0.0F; }
    public void m_6858_(boolean a0) {}
    public boolean m_20096_() { return false; }
    public int m_146904_() { return 0; }
    public boolean m_21224_() { return false; }
    public void m_7583_() {}
    public java.util.UUID m_20148_() { return null; }
    public void m_146922_(float a0) {}
    public void m_5616_(float a0) {}
    public void m_146926_(float a0) {}
    public net.minecraft.world.phys.Vec3 m_20184_() { return null; }
    public boolean m_21254_() { return false; }
    public boolean m_6117_() { return false; }
    public boolean m_20159_() { return false; }
    public boolean m_20069_() { return false; }
    public net.minecraft.world.level.Level m_9236_() { return null; }
    public boolean m_7500_() { return false; }
    public boolean m_6084_() { return false; }
    public net.minecraft.world.phys.AABB m_20191_() { return null; }
    public boolean m_142582_(net.minecraft.world.entity.LivingEntity a0) { return false; }
    public int m_19879_() { return 0; }
    public net.minecraft.world.entity.player.Inventory m_150109_() { return null; }
    public net.minecraft.world.phys.Vec3 m_146892_() { return null; }
    public net.minecraft.world.phys.Vec3 m_20252_(float a0) { return null; }
    public net.minecraft.world.phys.Vec3 m_20154_() { return null; }
    public void m_5810_() {}
    public boolean m_6144_() { return false; }
    public net.minecraft.world.entity.Entity m_20201_() { return null; }
    public void m_20334_(double a0, double a1, double a2) {}
    public void m_6853_(boolean a0) {}
    public void m_6210_() {}
    public void m_5661_(net.minecraft.network.chat.Component a0, boolean a1) {}
    public boolean m_20310_(int a0) { return false; }
    public void setYRot(float a0) {}
    public boolean m_20365_(net.minecraft.server.level.ServerPlayer a0) { return false; }
    public double m_20192_() { return 0.0; }
    public void m_213846_(net.minecraft.network.chat.Component a0) {}
    public net.minecraft.world.entity.player.Abilities m_150110_() { return null; }
    public void m_20256_(net.minecraft.world.phys.Vec3 a0) {}
    public void m_6034_(double a0, double a1, double a2) {}
    public float m_20270_(net.minecraft.world.entity.Entity a0) { return 0.0F; }
    public void m_6862_(boolean a0) {}
    public void m_6674_(net.minecraft.world.InteractionHand a0) {}
    public com.mojang.brigadier.arguments.StringArgumentType m_7755_() { return null; }
    public net.minecraft.world.phys.HitResult m_19907_(double a0, float a1, boolean a2) { return null; }
    public int m_6062_() { return 0; }
    public int m_20146_() { return 0; }
    public boolean m_5842_() { return false; }
    public boolean m_21023_(java.lang.Object a0) { return false; }
    public double m_20238_(net.minecraft.world.phys.Vec3 a0) { return 0.0; }
    public double m_20275_(double a0, double a1, double a2) { return 0.0; }
    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> m_21220_() { return null; }
    public void m_5496_(net.minecraft.sounds.SoundEvent a0, float a1, java.lang.Object a2) {}
}
