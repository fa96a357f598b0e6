/*
 * Two tests share one test server, started once before either runs, so each builds in its own area
 * (around x 0 and around x 200) with its own player. Each spawns a squad of one on a beacon claim,
 * waits for its follow goal to run, has the owner leave, then strips armour so a chest piece is an
 * upgrade. The first fills a chest with three armour pieces and waits until two are taken. The
 * second puts a chest on a pillar and checks that the gear goal starts and later stops by itself.
 */
package com.alvidor.entity.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A fighter that followed its owner is left on her beacon claim when she leaves, walks to a chest there and puts on better armour it finds in it, the mod's and the host's (an iron chestplate, in its chest slot); one that cannot reach the chest gives up on it. */
class GearUpgradeTest {

    /**
     * Shared by both tests, so each must build away from what the other left behind.
     */
    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1);
    }

    @Test
    void aFighterOnTheClaimPutsOnArmourFromAChest() throws Exception {
        ServerLevel level = h.server().m_129783_();
        // After the three take commands the chest holds three filled slots, which the later counts
        // rely on.
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -10 -65 -10 10 -65 10 minecraft:stone",
                "join Ana", "op Ana", "give Ana alvidor:city_beacon", "use Ana 0 -65 0", "setblock 4 -64 4 minecraft:chest",
                "give Ana alvidor:heavy_samurai_helmet", "give Ana minecraft:iron_chestplate", "give Ana alvidor:heavy_samurai_legplates",
                "use Ana 4 -64 4", "take Ana 54", "take Ana 55", "take Ana 56", "close Ana", "as Ana kenshi spawn squad 1"))));
        // Looks for mod mobs in a box grown 30 blocks around the beacon block, and counts one as
        // following when its running goals include the squad follow goal.
        java.util.function.BooleanSupplier following = () -> level.m_45976_(KenshiMobBase.class, new AABB(new BlockPos(0, -64, 0)).m_82400_(30)).stream()
                .anyMatch(m -> m.debugRunningGoals().stream().anyMatch(SquadFollowGoal.class::isInstance));
        for (int i = 0; i < 200 && !following.getAsBoolean(); i++) h.tick();
        assertTrue(following.getAsBoolean(), "the fighter follows Ana");
        h.console(new BufferedReader(new StringReader("leave Ana")));
        // Armour is cleared only after the owner leaves, once the fighter stays on the claim.
        for (KenshiMobBase m : level.m_45976_(KenshiMobBase.class, new AABB(new BlockPos(0, -64, 0)).m_82400_(30))) // its own gear may already match the chest's
            for (EquipmentSlot s : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) m.m_8061_(s, net.minecraft.world.item.ItemStack.f_41583_);
        net.minecraft.world.Container chest = (net.minecraft.world.Container) level.m_7702_(new BlockPos(4, -64, 4));
        long deadline = System.currentTimeMillis() + 120_000;
        // Counts the chest's non-empty slots. Starting from 3, the wait runs while more than 1 is
        // left, so two pieces must be taken within 120 seconds.
        java.util.function.IntSupplier left = () -> (int) java.util.stream.IntStream.range(0, chest.m_6643_()).filter(i -> !chest.m_8020_(i).m_41619_()).count();
        while (left.getAsInt() > 1 && System.currentTimeMillis() < deadline) h.tick();
        // Either the helmet or the legplates will pass here, since both registry paths start with
        // heavy_samurai.
        assertTrue(level.m_45976_(KenshiMobBase.class, new AABB(new BlockPos(0, -64, 0)).m_82400_(30)).stream().anyMatch(m -> java.util.Arrays.stream(EquipmentSlot.values())
                .anyMatch(s -> ForgeRegistries.ITEMS.getKey(m.m_6844_(s).m_41720_()).m_135815_().startsWith("heavy_samurai"))), "the fighter wears it");
        assertTrue(level.m_45976_(KenshiMobBase.class, new AABB(new BlockPos(0, -64, 0)).m_82400_(30)).stream().anyMatch(m -> m.m_6844_(EquipmentSlot.CHEST).m_41720_() == net.minecraft.world.item.Items.f_42469_), "the fighter wears the iron chestplate");
        assertTrue(left.getAsInt() < 3, "the fighter has taken a piece from the chest");
        // Leaving must also have ended the follow goal, or the fighter would not be held on the
        // claim.
        assertTrue(!following.getAsBoolean(), "no one follows Ana once she has left");
    }

    @Test
    void aFighterGivesUpOnAChestItCannotReach() throws Exception {
        ServerLevel level = h.server().m_129783_();
        // The stone column fills 204,4 from y -64 to -62 and the chest sits on top at -61, out of
        // a standing mob's reach from the pad.
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill 190 -65 -10 210 -65 10 minecraft:stone",
                "join Bea", "op Bea", "tp Bea 200 -64 -2", "give Bea alvidor:city_beacon", "use Bea 200 -65 0", "fill 204 -64 4 204 -62 4 minecraft:stone",
                "setblock 204 -61 4 minecraft:chest", "as Bea kenshi spawn squad 1"))));
        java.util.function.Supplier<java.util.List<KenshiMobBase>> mobs = () -> level.m_45976_(KenshiMobBase.class, new AABB(new BlockPos(200, -64, 0)).m_82400_(30));
        java.util.function.BooleanSupplier following = () -> mobs.get().stream().anyMatch(m -> m.debugRunningGoals().stream().anyMatch(SquadFollowGoal.class::isInstance));
        for (int i = 0; i < 200 && !following.getAsBoolean(); i++) h.tick();
        assertTrue(following.getAsBoolean(), "the fighter follows Bea");
        h.console(new BufferedReader(new StringReader("leave Bea")));
        // Only the chest slot is emptied, so the iron chestplate put into slot 0 is the upgrade on
        // offer.
        for (KenshiMobBase m : mobs.get()) m.m_8061_(EquipmentSlot.CHEST, net.minecraft.world.item.ItemStack.f_41583_);
        ((net.minecraft.world.Container) level.m_7702_(new BlockPos(204, -61, 4))).m_6836_(0, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42469_));
        java.util.function.BooleanSupplier walking = () -> mobs.get().stream().anyMatch(m -> m.debugRunningGoals().stream().anyMatch(GearUpgradeGoal.class::isInstance));
        // Up to 600 ticks for the gear goal to start, then up to 2000 more for it to stop on its
        // own.
        for (int i = 0; i < 600 && !walking.getAsBoolean(); i++) h.tick();
        assertTrue(walking.getAsBoolean(), "the fighter heads for the chest on the pillar");
        for (int i = 0; i < 2000 && walking.getAsBoolean(); i++) h.tick();
        assertTrue(!walking.getAsBoolean(), "the fighter has given up on the chest");
    }
}
