/*
 * A per-mob holder for citizen state. A mob counts as a citizen when its packed city position is
 * nonzero, and its repair task is a position plus a target block state that are set and cleared
 * together. save writes only the fields that are set, and load restores only the keys present. The
 * chatting flag is never written, so it is false again after a reload.
 */
package com.alvidor.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Состояние горожанина: город-источник, задание на ремонт и флаг беседы;
 * сохранение и загрузка из NBT.
 */

public final class CitizenComponent {

    /** Город-источник жителя (упакованный BlockPos). 0 = не горожанин. */
    private long cityOriginLong = 0L;

    /** Блок, который горожанин сейчас чинит. */
    private BlockPos repairPos = null;
    /**
     * Kept in step with repairPos: assignRepair and clearRepair set both fields, while
     * hasRepairTask checks only the position.
     */
    private BlockState repairBlock = null;

    /** Горожанин сейчас беседует. */
    private boolean chatting = false;

    public boolean isCitizen() { return cityOriginLong != 0L; }
    public long getCityOriginLong() { return cityOriginLong; }
    public void setCityOriginLong(long v) { cityOriginLong = v; }

    public boolean isChatting() { return chatting; }
    public void setChatting(boolean v) { chatting = v; }

    public boolean hasRepairTask() { return repairPos != null; }
    public BlockPos getRepairPos() { return repairPos; }
    public BlockState getRepairBlock() { return repairBlock; }
    /** Назначить задание на ремонт: позиция и нужное состояние блока. */
    public void assignRepair(BlockPos pos, BlockState state) {
        this.repairPos = pos;
        this.repairBlock = state;
    }
    public void clearRepair() {
        this.repairPos = null;
        this.repairBlock = null;
    }

    public void save(CompoundTag tag) {
        if (cityOriginLong != 0L) tag.m_128356_("KenshiCityOrigin", cityOriginLong);
        if (repairPos != null) {
            tag.m_128356_("KenshiRepairPos", repairPos.m_121878_());
            // A task with a null state saves the position alone and loads back with a null state.
            if (repairBlock != null) tag.m_128365_("KenshiRepairBlock",
                    NbtUtils.m_129202_(repairBlock));
        }
    }

    public void load(CompoundTag tag) {
        // Missing keys leave the current values untouched, so loading into a used component keeps
        // its old origin or task.
        if (tag.m_128441_("KenshiCityOrigin")) cityOriginLong = tag.m_128454_("KenshiCityOrigin");
        if (tag.m_128441_("KenshiRepairPos")) {
            repairPos = BlockPos.m_122022_(tag.m_128454_("KenshiRepairPos"));
            repairBlock = tag.m_128441_("KenshiRepairBlock")
                    ? NbtUtils.m_247651_(
                            BuiltInRegistries.f_256975_.m_255303_(),
                            tag.m_128469_("KenshiRepairBlock"))
                    : null;
        }
    }
}
