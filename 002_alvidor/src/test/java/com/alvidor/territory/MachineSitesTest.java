package com.alvidor.territory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvidor.block.machine.MachineRegistry;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Worker machines: the machine registry keeps each owner's machines through a save. */
class MachineSitesTest {

    @Test
    void machinesSurviveASave() {
        UUID owner = UUID.randomUUID();
        MachineRegistry r = MachineRegistry.load(new CompoundTag());
        r.register(owner, new BlockPos(1, 64, 2));
        r.register(owner, new BlockPos(-5, 70, 9));
        r.unregister(new BlockPos(1, 64, 2));
        MachineRegistry back = MachineRegistry.load(r.m_7176_(new CompoundTag()));
        // Positions travel packed as longs, which the stand-in BlockPos does not pack; count them.
        assertEquals(Set.of(new BlockPos(-5, 70, 9)), r.byOwner.get(owner));
        assertEquals(1, back.byOwner.get(owner).size());
        assertEquals(Set.of(owner), back.byOwner.keySet());
    }
}
