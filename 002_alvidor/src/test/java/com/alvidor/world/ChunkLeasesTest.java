/*
 * Builds a level with a null server whose player list override always returns an empty list, and
 * asks the chunk lease helpers about a scene in it.
 */
package com.alvidor.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Performance: a scene nobody watches holds no chunks, and such kinds cannot skip the watcher check. */
class ChunkLeasesTest {

    @Test
    void unwatchedScenesHoldNoChunks() {
        ServerLevel empty = new ServerLevel(null, Level.f_46428_) {
            @Override public List<ServerPlayer> m_6907_() { return List.of(); }
        };
        assertFalse(ChunkLeases.observed(empty, 0, 0, 48, 16));
        // With no player present, lease returns false and takes no chunks.
        assertFalse(ChunkLeases.lease(empty, ChunkLeases.Kind.SIEGE_SCENE, new ChunkPos(0, 0), 4, 0, 0, 48));
        // The siege scene kind is refused by leaseUnobserved with an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> ChunkLeases.leaseUnobserved(empty, ChunkLeases.Kind.SIEGE_SCENE, new ChunkPos(0, 0), 4));
    }
}
