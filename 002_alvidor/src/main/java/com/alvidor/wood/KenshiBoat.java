/*
 * Boat entity that carries one KWood kind, syncs it as the kind's ordinal and saves it by id under
 * "KenshiWood". The item it maps to comes from KenshiWoodBlocks.BOAT_ITEMS, so each boat matches
 * the item of its own kind.
 */
package com.alvidor.wood;

import com.alvidor.entity.KenshiEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class KenshiBoat extends Boat {
    /**
     * Holds the kind as an ordinal, so server and client must agree on KWood's constant order;
     * saved data uses the id instead and does not depend on that order.
     */
    private static final EntityDataAccessor<Integer> WOOD =
            SynchedEntityData.m_135353_(KenshiBoat.class, EntityDataSerializers.f_135028_);

    public KenshiBoat(EntityType<? extends Boat> type, Level level) { super(type, level); }

    /**
     * Used by KenshiBoatItem; it also copies x, y, z into the inherited fields f_19854_, f_19855_
     * and f_19856_, so they start equal to the set position.
     */
    public KenshiBoat(Level level, double x, double y, double z, KWood wood) {
        this(KenshiEntities.KENSHI_BOAT.get(), level);
        this.m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        setWood(wood);
    }

    /**
     * The default of 0 means that a boat whose kind is never set reads as DUSTWOOD.
     */
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(WOOD, 0); }
    public KWood wood() { return KWood.byOrdinal(f_19804_.m_135370_(WOOD)); }
    public void setWood(KWood w) { f_19804_.m_135381_(WOOD, w.ordinal()); }

    @Override public Item m_38369_() { return KenshiWoodBlocks.BOAT_ITEMS.get(wood()).get(); }

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128359_("KenshiWood", wood().id); }

    /**
     * Only a stored id that equals some kind's id changes the kind; otherwise the current value is
     * kept.
     */
    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        for (KWood w : KWood.values()) if (w.id.equals(tag.m_128461_("KenshiWood"))) setWood(w);
    }
}
