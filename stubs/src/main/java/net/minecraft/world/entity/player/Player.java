// Stand-in for Minecraft's Player (host class; no registry serves Minecraft): a player entity with its profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;

    public Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    /** A player of this profile in a level (a player joining the server). */
    protected Player(net.minecraft.world.level.Level level, GameProfile gameProfile) {
        super(net.minecraft.world.entity.EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
    }

    /** The account profile (id and name). */
    public GameProfile m_36316_() {
        return gameProfile;
    }
    /* members written from the mod's callers */
    /** Key of the player's tag kept across respawns; the mod also spells it out as "PlayerPersisted". */
    public static java.lang.String PERSISTED_NBT_TAG = "PlayerPersisted";
    public float f_20900_;
    protected Player() { this((GameProfile) null); }
    public boolean m_7500_() { return false; }
    public void m_5893_(java.lang.Object a0) {}
    public void m_6210_() {}
    public boolean m_21254_() { return false; }
    public net.minecraft.world.entity.player.Inventory m_150109_() { return null; }
    public void m_36176_(net.minecraft.world.item.ItemStack a0, boolean a1) {}
    public boolean m_36341_() { return false; }
    public void m_20329_(java.lang.Object a0) {}

    public net.minecraft.world.entity.player.Abilities m_150110_() { return null; }

    public java.lang.Object getVehicle() { return null; }
    public boolean m_7578_() { return false; }
    public void m_6858_(boolean a0) {}
    public void m_274367_(float a0) {}
    public net.minecraft.world.item.ItemCooldowns m_36335_() { return null; }
    public void m_36321_() {}
    public void m_20282_(boolean a0) {}
    public net.minecraft.world.entity.player.Inventory getInventory() { return null; }
    public void m_5661_(net.minecraft.network.chat.Component a0, boolean a1) {}
    public net.minecraft.world.item.ItemStack m_21120_(net.minecraft.world.InteractionHand a0) { return null; }
    public void m_6672_(net.minecraft.world.InteractionHand a0) {}
    public void m_21008_(net.minecraft.world.InteractionHand a0, net.minecraft.world.item.ItemStack a1) {}
    public void m_213846_(net.minecraft.network.chat.Component a0) {}
    /* end of members written from callers */
    public void m_36246_(net.minecraft.stats.Stat<?> a0) {}
}
