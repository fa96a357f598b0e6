/*
 * Chest boat entity that mirrors KenshiBoat. The kind is synced as an ordinal in its own WOOD
 * accessor and saved by id under "KenshiWood". It maps to the item stored in
 * KenshiWoodBlocks.CHEST_BOAT_ITEMS.
 */
package com.alvidor.wood;

import com.alvidor.entity.KenshiEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ChestBoat;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class KenshiChestBoat extends ChestBoat {
    /**
     * Defined against this class rather than shared with KenshiBoat, so each class keeps its own
     * synced entry.
     */
    private static final EntityDataAccessor<Integer> WOOD =
            SynchedEntityData.m_135353_(KenshiChestBoat.class, EntityDataSerializers.f_135028_);

    public KenshiChestBoat(EntityType<? extends Boat> type, Level level) { super(type, level); }

    public KenshiChestBoat(Level level, double x, double y, double z, KWood wood) {
        this(KenshiEntities.KENSHI_CHEST_BOAT.get(), level);
        this.m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        // Runs after this(...) has built the entity, so the given kind replaces the default of 0
        // (DUSTWOOD).
        setWood(wood);
    }

    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(WOOD, 0); }
    public KWood wood() { return KWood.byOrdinal(f_19804_.m_135370_(WOOD)); }
    public void setWood(KWood w) { f_19804_.m_135381_(WOOD, w.ordinal()); }

    /**
     * Every KWood kind, VARNISHED too, has an entry, since registerItems fills this map for all
     * five.
     */
    @Override public Item m_38369_() { return KenshiWoodBlocks.CHEST_BOAT_ITEMS.get(wood()).get(); }

    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128359_("KenshiWood", wood().id); }

    /**
     * A tag without a matching id keeps the kind already set.
     */
    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        for (KWood w : KWood.values()) if (w.id.equals(tag.m_128461_("KenshiWood"))) setWood(w);
    }
}
