// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal.horse;

public class Horse extends net.minecraft.world.entity.animal.horse.AbstractHorse {
    public Horse() {}
    public Horse(net.minecraft.world.entity.EntityType a0, net.minecraft.server.level.ServerLevel a1) {}
    public void m_30651_(boolean a0) {}
    public void m_146762_(int a0) {}
    public void m_21530_() {}
    public void m_28464_(net.minecraft.world.entity.animal.horse.Variant a0) {}
    public java.lang.Object m_30724_() { return null; }
    public boolean m_20145_() { return false; }
    public net.minecraft.world.item.ItemStack m_30722_() { return null; }
    public void m_7678_(double a0, double a1, double a2, float a3, float a4) {}
    public void m_30637_(net.minecraft.world.entity.player.Player a0) {}
    public void m_5853_(java.lang.Object a0) {}
    public boolean m_6084_() { return false; }
    public void m_21557_(boolean a0) {}
    public boolean m_20363_(net.minecraft.world.entity.Entity a0) { return false; }
    public void m_146870_() {}
    public boolean m_21224_() { return false; }
    public void m_146922_(float a0) {}
    public net.minecraft.world.phys.AABB m_20191_() { return null; }
    public float m_20205_() { return 0.0F; }
    public double m_20185_() { return 0.0; }
    public double m_20186_() { return 0.0; }
    public double m_20189_() { return 0.0; }
    public float m_20206_() { return 0.0F; }
    public void m_6863_(boolean a0) {}
    public java.util.UUID m_20148_() { return null; }
    public net.minecraft.world.entity.ai.attributes.AttributeInstance m_21051_(java.lang.Object a0) { return null; }
    public java.lang.Object m_28554_() { return null; }
    public net.minecraft.world.entity.SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor a0, net.minecraft.world.DifficultyInstance a1, net.minecraft.world.entity.MobSpawnType a2, net.minecraft.world.entity.SpawnGroupData a3, net.minecraft.nbt.CompoundTag a4) { return null; }
    public void m_6027_(double a0, double a1, double a2) {}
}
