/*
 * Lists the mod's five wood kinds, each with an id, a map color and a tree flag. When the class
 * loads, it registers one BlockSetType and one WoodType per kind, plus a shared iron set type.
 * planks() and log() map a kind to blocks held in other registries, and byLog() reverses log() for
 * tree kinds. byOrdinal() turns a stored int back into a kind, wrapping any out-of-range value.
 */
package com.alvidor.wood;

import com.alvidor.block.KenshiBlocks;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;

public enum KWood {
    DUSTWOOD("dustwood", MapColor.f_283761_, true),
    IRONWOOD("ironwood", MapColor.f_283818_, true),
    ASHWOOD("ashwood", MapColor.f_283947_, true),
    COPPERWOOD("copperwood", MapColor.f_283895_, true),
    VARNISHED("varnished", MapColor.f_283913_, false);

    /**
     * Registered once, under "alvidor:iron", apart from the per-kind set types; KenshiWoodBlocks
     * passes it to the iron door.
     */
    public static final BlockSetType IRON_SET = BlockSetType.m_272115_(new BlockSetType(
            "alvidor:iron", true, SoundType.f_56743_, SoundEvents.f_12055_, SoundEvents.f_12056_,
            SoundEvents.f_12011_, SoundEvents.f_12012_, SoundEvents.f_12066_, SoundEvents.f_12067_,
            SoundEvents.f_12443_, SoundEvents.f_12444_));

    public final String id;
    public final MapColor color;
    /**
     * Only kinds with tree set get a log, a stripped log and a sapling; VARNISHED has none of
     * these.
     */
    public final boolean tree;
    public final BlockSetType setType;
    public final WoodType woodType;

    KWood(String id, MapColor color, boolean tree) {
        this.id = id;
        this.color = color;
        this.tree = tree;
        // Both types are named "alvidor:" + id, for example "alvidor:dustwood", so each id
        // must be unique.
        this.setType = BlockSetType.m_272115_(new BlockSetType("alvidor:" + id));
        this.woodType = WoodType.m_61844_(new WoodType("alvidor:" + id, setType));
    }

    public Block planks() {
        return switch (this) {
            case DUSTWOOD -> KenshiBlocks.DUSTWOOD_PLANKS.get();
            case IRONWOOD -> KenshiBlocks.IRONWOOD_PLANKS.get();
            case ASHWOOD -> KenshiBlocks.ASHWOOD_PLANKS.get();
            case COPPERWOOD -> KenshiBlocks.COPPERWOOD_PLANKS.get();
            case VARNISHED -> KenshiWoodBlocks.VARNISHED_PLANKS.get();
        };
    }

    public Block log() {
        return switch (this) {
            case DUSTWOOD -> KenshiBlocks.DUSTWOOD_LOG.get();
            case IRONWOOD -> KenshiBlocks.IRONWOOD_LOG.get();
            case ASHWOOD -> KenshiBlocks.ASHWOOD_LOG.get();
            case COPPERWOOD -> KenshiBlocks.COPPERWOOD_LOG.get();
            // VARNISHED has no log, so callers must check tree before they use this result.
            case VARNISHED -> null;
        };
    }

    /**
     * tree is tested first, so log() is never called for VARNISHED; a block that is no kind's log,
     * or null, gives null.
     */
    public static KWood byLog(Block b) {
        for (KWood w : values()) if (w.tree && w.log() == b) return w;
        return null;
    }

    /**
     * floorMod keeps the index in 0..4, so -1 gives VARNISHED and 7 gives ASHWOOD instead of
     * throwing.
     */
    public static KWood byOrdinal(int i) {
        KWood[] v = values();
        return v[Math.floorMod(i, v.length)];
    }
}
