/*
 * Console commands build a stone pad, a city beacon claim, a chest holding one iron ingot and a
 * crafting table, then spawn a squad of one. The squad becomes the owner's city workers, and a
 * work graph links the worker to the bench and the chest to the bench's ingredients. The server
 * ticks until an iron nugget appears in the mob's pack, then 20 more ticks. A fresh random UUID
 * then checks that the bench is no longer held.
 */
package com.alvidor.entity.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.work.NodeType;
import com.alvidor.work.StationSpec;
import com.alvidor.work.WorkGraph;
import com.alvidor.work.WorkNode;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A worker set on a bench crafts the host's iron nuggets from an ingot in the claim's chest, and once it is done the bench is free for another worker. */
class BenchWorkTest {

    @Test
    void aBenchWorkerLetsGoOfTheBenchWhenItIsDone() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        // The order matters: the beacon is placed before the chest so the chest lies on the claim,
        // and the chest is filled before the squad is spawned.
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -10 -65 -10 10 -65 10 minecraft:stone",
                "join Ana", "op Ana", "give Ana alvidor:city_beacon", "use Ana 0 -65 0", "setblock 4 -64 4 minecraft:chest",
                "setblock -4 -64 -4 minecraft:crafting_table", "give Ana minecraft:iron_ingot 1", "use Ana 4 -64 4", "take Ana 54",
                "close Ana", "as Ana kenshi spawn squad 1"))));
        ServerPlayer ana = h.server().m_6846_().m_11255_("Ana");
        Squad squad = PlayerSquadData.get(level).getSquads(ana.m_20148_()).get(0);   // the owner makes it her city's workers
        squad.setCategory(Squad.Category.CITY);
        squad.setCityRole(Squad.CityRole.WORK);
        WorkGraph.Graph g = WorkGraph.get(level).of(ana.m_20148_());                 // and sets a worker on the bench, fed from the chest
        // All three nodes sit at graph coordinates 0,0; only their block positions, set below, tie
        // them to the world.
        WorkNode worker = g.addNode(NodeType.WORKER, 0, 0), bench = g.addNode(NodeType.STATION, 0, 0), store = g.addNode(NodeType.STORAGE, 0, 0);
        // Takes the first mod mob in the level; the squad of one is the only one spawned.
        worker.entityId = level.m_45976_(KenshiMobBase.class, null).get(0).m_20148_();
        bench.pos = new BlockPos(-4, -64, -4);
        bench.targetKind = StationKind.BENCH;
        bench.params.put("recipe", "minecraft:iron_nugget");
        store.pos = new BlockPos(4, -64, 4);
        // Both links must succeed, or the worker has no work and the wait below could only time
        // out.
        assertTrue(g.link(level, worker.id, "work", bench.id, StationSpec.WORK_IN.name()));
        assertTrue(g.link(level, store.id, "take", bench.id, "ingredients"));
        KenshiMobBase smith = level.m_45976_(KenshiMobBase.class, null).get(0);
        // Scans every slot of the mob's personal inventory for a nugget, afresh on each call.
        java.util.function.BooleanSupplier crafted = () -> java.util.stream.IntStream.range(0, smith.getPersonalInventory().m_6643_())
                .anyMatch(i -> smith.getPersonalInventory().m_8020_(i).m_41720_() == net.minecraft.world.item.Items.f_42749_);
        long deadline = System.currentTimeMillis() + 60_000;
        while (!crafted.getAsBoolean() && System.currentTimeMillis() < deadline) h.tick();
        assertTrue(crafted.getAsBoolean(), "the worker crafts the nuggets");
        // The extra ticks give the worker's goal time to finish and let go of the bench after the
        // craft.
        for (int i = 0; i < 20; i++) h.tick();
        // The check asks with a new random UUID, so it passes only if the bench is free for a
        // worker other than the smith.
        assertTrue(com.alvidor.work.StationClaims.isFree(level, bench.pos, java.util.UUID.randomUUID()), "the bench is free for another worker");
    }
}
