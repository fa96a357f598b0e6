package com.alvidor.ruin;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Remembers what fell here so it can be put back.
 *
 * <p>Three things are recorded:
 * <ul>
 *   <li>{@code original} — the exact block that was ruined; what gets restored on repair.</li>
 *   <li>{@code anchor} — an optional related position.</li>
 *   <li>{@code since} — game time the phantom was set.</li>
 * </ul>
 */
public class PhantomBlockEntity extends BlockEntity {

    /**
     * It defaults to air until set or loaded, so original() never returns null.
     */
    private BlockState original = Blocks.f_50016_.m_49966_();
    @Nullable private BlockPos anchor;
    private long since;

    public PhantomBlockEntity(BlockPos pos, BlockState state) { super(RuinBlocks.PHANTOM_BE.get(), pos, state); }

    public BlockState original() { return original; }
    /** May be {@code null}; every caller must cope with that. */
    @Nullable public BlockPos anchor() { return anchor; }
    public long since() { return since; }

    void set(BlockState original, @Nullable BlockPos anchor, long now) {
        this.original = original;
        this.anchor = anchor == null ? null : anchor.m_7949_();
        this.since = now;
        // Mark the entity for saving, then send a block update with flag 2 so clients receive the
        // new original. The old and new states are the same because the block itself doesn't
        // change.
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2); // notify clients
    }

    // Keep the phantom index in step: register while loaded, drop on removal.
    @Override public void onLoad() { super.onLoad(); if (f_58857_ instanceof ServerLevel sl) PhantomIndex.add(sl, f_58858_); }
    @Override public void m_7651_() { super.m_7651_(); if (f_58857_ instanceof ServerLevel sl) PhantomIndex.remove(sl, f_58858_); }

    // --- Persistence -----------------------------------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Orig", NbtUtils.m_129202_(original));
        // Anchor is written only when present. Loading reads its absence back as null, so null
        // survives a save.
        if (anchor != null) tag.m_128356_("Anchor", anchor.m_121878_());
        tag.m_128356_("Since", since);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        original = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), tag.m_128469_("Orig"));
        anchor = tag.m_128441_("Anchor") ? BlockPos.m_122022_(tag.m_128454_("Anchor")) : null;
        // A tag without Since reads back as zero.
        since = tag.m_128454_("Since");
    }

    // --- Client sync: only the original state is sent. ---

    @Override public CompoundTag m_5995_() { CompoundTag t = new CompoundTag(); t.m_128365_("Orig", NbtUtils.m_129202_(original)); return t; }
    /**
     * The packet carries the update tag above.
     */
    @Override public Packet<ClientGamePacketListener> m_58483_() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
}
