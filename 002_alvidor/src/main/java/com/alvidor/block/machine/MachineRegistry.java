/*
 * Keeps a per-level saved registry of the positions of every AbstractMachineBlockEntity, reusing
 * SiteBlockRegistry for the scanning and per-owner lookup and supplying only the per-chunk
 * collection rule. get fetches or creates the single instance under SAVE_KEY from the overworld's
 * data storage, so all dimensions share one registry.
 */
package com.alvidor.block.machine;

import com.alvidor.territory.SiteBlockRegistry;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The machine registry: every {@link AbstractMachineBlockEntity} found in
 * loaded chunks, per owner, built on
 * {@link com.alvidor.territory.SiteBlockRegistry}.
 */
public final class MachineRegistry extends SiteBlockRegistry {

    private static final String SAVE_KEY = "kenshi_machines";

    public static MachineRegistry get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(MachineRegistry::load, MachineRegistry::new, SAVE_KEY);
    }

    /**
     * Delegates entirely to the inherited live lookup; this class adds no filtering of its own.
     */
    public Set<BlockPos> machinesOf(ServerLevel level, UUID owner) {
        return live(level, owner);
    }

    @Override
    protected void collect(ServerLevel level, LevelChunk chunk, BlockPos c, List<BlockPos> out) {
        // Matches on the block entity's type rather than the block, so any subclass of the
        // abstract machine is counted.
        for (BlockEntity be : chunk.m_62954_().values()) {
            if (be instanceof AbstractMachineBlockEntity) out.add(be.m_58899_());
        }
    }

    /**
     * Called by the data storage when SAVE_KEY already exists on disk; otherwise the private
     * constructor is used instead.
     */
    public static MachineRegistry load(CompoundTag tag) {
        return loadInto(new MachineRegistry(), tag);
    }

    private MachineRegistry() {}
}
