// Stand-in for Minecraft's Player (host class; no registry serves Minecraft): a player entity with its profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;

    public Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    /** The account profile (id and name). */
    public GameProfile m_36316_() {
        return gameProfile;
    }
    /* members written from the mod's callers */
    public static java.lang.String PERSISTED_NBT_TAG;
    public float f_19789_;
    public float f_20902_;
    public float f_20900_;
    public int f_19797_;
    public float f_19859_;
    public float f_19860_;
    public float f_20883_;
    public float f_20884_;
    public int f_20913_;
    public int f_20916_;
    protected Player() { this((GameProfile) null); }
    public java.util.UUID m_20148_() { return null; }
    public boolean m_7500_() { return false; }
    public void m_5893_(java.lang.Object a0) {}
    public boolean m_5833_() { return false; }
    public int m_146903_() { return 0; }
    public int m_146907_() { return 0; }
    public void m_6210_() {}
    public boolean m_21254_() { return false; }
    public net.minecraft.world.item.ItemStack m_21205_() { return null; }
    public net.minecraft.world.entity.player.Inventory m_150109_() { return null; }
    public void m_36176_(net.minecraft.world.item.ItemStack a0, boolean a1) {}
    public net.minecraft.world.item.ItemStack m_21206_() { return null; }
    public boolean m_6084_() { return false; }
    public net.minecraft.world.phys.Vec3 m_20182_() { return null; }
    public boolean m_36341_() { return false; }
    public void m_20329_(java.lang.Object a0) {}
    public net.minecraft.network.chat.Component m_7755_() { return null; }

    public net.minecraft.world.level.Level m_9236_() { return null; }
    public boolean m_20142_() { return false; }
    public boolean m_6144_() { return false; }
    public boolean m_20159_() { return false; }
    public boolean m_21255_() { return false; }
    public net.minecraft.world.phys.Vec3 m_20184_() { return null; }
    public double m_20185_() { return 0.0; }
    public double m_20186_() { return 0.0; }
    public double m_20189_() { return 0.0; }
    public void m_20334_(double a0, double a1, double a2) {}
    public void m_6853_(boolean a0) {}
    public float m_20270_(net.minecraft.world.entity.Entity a0) { return 0.0F; }
    public float m_146908_() { return 0.0F; }
    public net.minecraft.world.entity.player.Abilities m_150110_() { return null; }
    public net.minecraft.core.BlockPos m_20183_() { return null; }
    public int m_21230_() { return 0; }
    public net.minecraft.world.phys.Vec3 m_20154_() { return null; }
    public net.minecraft.world.entity.Entity m_20202_() { return null; }
    public double m_20280_(java.lang.Object a0) { return 0.0; }
    public int m_19879_() { return 0; }
    public net.minecraft.world.phys.Vec3 m_20318_(float a0) { return null; }
    public float m_20206_() { return 0.0F; }
    public net.minecraft.world.phys.Vec3 m_20299_(float a0) { return null; }
    public net.minecraft.world.phys.Vec3 m_20252_(float a0) { return null; }
    public boolean m_20145_() { return false; }
    public net.minecraft.world.phys.AABB m_20191_() { return null; }
    public boolean isAlive() { return false; }
    public java.util.UUID getUUID() { return null; }

    public java.lang.Object getVehicle() { return null; }
    public int getId() { return 0; }
    public java.util.List<net.minecraft.world.entity.Entity> getPassengers() { return null; }
    public boolean m_7578_() { return false; }
    public void m_6858_(boolean a0) {}
    public boolean m_20069_() { return false; }
    public float m_146909_() { return 0.0F; }
    public void m_146922_(float a0) {}
    public void m_146926_(float a0) {}
    public void m_5616_(float a0) {}
    public boolean m_213877_() { return false; }
    public boolean m_5803_() { return false; }
    public net.minecraft.world.phys.HitResult m_19907_(double a0, float a1, boolean a2) { return null; }
    public net.minecraft.world.item.ItemStack m_21211_() { return null; }
    public boolean m_20163_() { return false; }
    public float m_278726_() { return 0.0F; }
    public net.minecraft.network.syncher.SynchedEntityData m_20088_() { return null; }
    public void m_21153_(float a0) {}
    public boolean m_21224_() { return false; }
    public void m_8127_() {}
    public void m_274367_(float a0) {}
    public net.minecraft.world.item.ItemCooldowns m_36335_() { return null; }
    public float m_6080_() { return 0.0F; }
    public void m_36321_() {}
    public boolean m_6069_() { return false; }
    public int m_20204_() { return 0; }
    public void m_20282_(boolean a0) {}
    public net.minecraft.world.entity.player.Inventory getInventory() { return null; }
    public net.minecraft.world.item.ItemStack getOffhandItem() { return null; }
    public int m_21213_() { return 0; }
    public int m_21215_() { return 0; }
    public net.minecraft.world.entity.LivingEntity m_21188_() { return null; }
    public net.minecraft.world.phys.Vec3 m_146892_() { return null; }
    public void m_5661_(net.minecraft.network.chat.Component a0, boolean a1) {}
    public net.minecraft.world.item.ItemStack m_21120_(net.minecraft.world.InteractionHand a0) { return null; }
    public net.minecraft.world.item.ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot a0) { return null; }
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot a0, net.minecraft.world.item.ItemStack a1) {}
    public void m_6672_(net.minecraft.world.InteractionHand a0) {}
    public void m_21008_(net.minecraft.world.InteractionHand a0, net.minecraft.world.item.ItemStack a1) {}
    public void m_213846_(net.minecraft.network.chat.Component a0) {}
    public boolean m_142582_(net.minecraft.world.entity.Entity a0) { return false; }
    public net.minecraft.world.entity.ai.attributes.AttributeInstance m_21051_(java.lang.Object a0) { return null; }
    public void m_6674_(net.minecraft.world.InteractionHand a0) {}
    public int m_204036_(java.lang.Object a0) { return 0; }
    public void m_7292_(net.minecraft.world.effect.MobEffectInstance a0) {}
    /* end of members written from callers */
    public void m_36246_(net.minecraft.stats.Stat<?> a0) {}
}
