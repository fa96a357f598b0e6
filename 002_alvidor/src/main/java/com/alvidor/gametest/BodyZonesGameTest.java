/*
 * Game tests that check the BodyZones body-part boxes against a live mob. victim spawns a human
 * facing yaw 180 with its AI suspended, and every test builds on it. cut probes partBounds with a
 * thin synthetic blade box, and arrowHitsWhereItSticks probes atPoint with single points.
 * forwardOf and headTop read worldCorners to check that the boxes move with a started swing and
 * differ between a human and a hive mob.
 */
package com.alvidor.gametest;

import com.alvidor.combat.limb.BodyZones;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.SwingRegistry;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Body zone boxes: which part a blade or an arrow reaches, and how the boxes
 * follow the attack pose and the race.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class BodyZonesGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * Spawns a human at relative block (2,2,2) and suspends its AI for debugging. Body yaw is set
     * to 180 both before spawning and after suspension, so the tests read a mob facing negative z,
     * which puts "in front" at lower z and the mob's right side at higher x.
     */
    private static KenshiMobBase victim(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
        h.m_246336_(mob != null, "не удалось создать моба");
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 180f, 0f);
        mob.m_5618_(180f);
        mob.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
        level.m_7967_(mob);
        mob.suspendAi(AiSuspension.Reason.DEBUG);
        mob.m_5618_(180f);
        return mob;
    }

    /**
     * The part whose box a horizontal blade at height fraction {@code y},
     * spanning {@code x0..x1} just in front of the victim, crosses nearest to
     * the blade's middle; null if it crosses none.
     */
    private static LimbType cut(KenshiMobBase v, double y, double x0, double x1) {
        Vec3 p = v.m_20182_();
        double h = v.m_20206_();
        // The blade runs along x at y·height above the feet, 0.05 toward negative z, which is just
        // ahead of a yaw-180 mob. For example, y 0.88 on a 1.8-tall mob gives about 1.58 above the
        // feet.
        Vec3 a = new Vec3(p.f_82479_ + x0, p.f_82480_ + y * h, p.f_82481_ - 0.05);
        Vec3 b = new Vec3(p.f_82479_ + x1, p.f_82480_ + y * h, p.f_82481_ - 0.05);
        // Inflating by 0.05 on every side turns the zero-thickness segment into a 0.1-thick box
        // that intersects can test.
        AABB blade = new AABB(a, b).m_82400_(0.05);
        LimbType best = null;
        double bestD = Double.MAX_VALUE;
        for (var e : BodyZones.partBounds(v)) {
            if (!e.getValue().m_82381_(blade)) continue;
            Vec3 c = e.getValue().m_82399_();
            // Only y and x are compared, as a Manhattan distance from the box centre to the
            // blade's midpoint. For a blade from -0.6 to 0.6 the midpoint is the mob's own x, so
            // the central box nearest in height wins. Because the test is strict <, a tie keeps
            // the entry met first.
            double d = Math.abs(c.f_82480_ - a.f_82480_) + Math.abs(c.f_82479_ - (a.f_82479_ + b.f_82479_) / 2);
            if (d < bestD) {
                bestD = d;
                best = e.getKey();
            }
        }
        return best;
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 20)
    public static void bladeHitsThePartItCrosses(GameTestHelper h) {
        KenshiMobBase v = victim(h);

        // Positive x offsets are the mob's right side at yaw 180, negative x its left. A blade 2
        // to 3 blocks to the side must cross no box, so cut returns null.
        h.m_246336_(cut(v, 0.88, -0.6, 0.6) == LimbType.HEAD, "клинок на уровне головы: " + cut(v, 0.88, -0.6, 0.6));
        h.m_246336_(cut(v, 0.20, -0.6, 0.6) != null && cut(v, 0.20, -0.6, 0.6).isLeg(), "клинок на уровне колен: " + cut(v, 0.20, -0.6, 0.6));
        h.m_246336_(cut(v, 0.47, -0.08, 0.08) == LimbType.STOMACH, "укол в живот: " + cut(v, 0.47, -0.08, 0.08));
        h.m_246336_(cut(v, 0.60, 0.30, 0.60) == LimbType.RIGHT_ARM, "по правой руке: " + cut(v, 0.60, 0.30, 0.60));
        h.m_246336_(cut(v, 0.60, -0.60, -0.30) == LimbType.LEFT_ARM, "по левой руке: " + cut(v, 0.60, -0.60, -0.30));
        h.m_246336_(cut(v, 0.60, 2.0, 3.0) == null, "клинок в стороне попал в тело");
        h.m_177412_();
    }

    /** A projectile hits the zone at the point it reaches. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 20)
    public static void arrowHitsWhereItSticks(GameTestHelper h) {
        KenshiMobBase v = victim(h);
        Vec3 p = v.m_20182_();
        double hh = v.m_20206_();
        // The chest point sits 0.15 ahead of the mob at 65% of its height. The left-leg point is
        // 0.12 toward negative x, which is the left side when facing negative z.
        h.m_246336_(BodyZones.atPoint(v, new Vec3(p.f_82479_, p.f_82480_ + 0.65 * hh, p.f_82481_ - 0.15)) == LimbType.CHEST, "стрела в грудь");
        h.m_246336_(BodyZones.atPoint(v, new Vec3(p.f_82479_, p.f_82480_ + 0.95 * hh, p.f_82481_)) == LimbType.HEAD, "стрела в голову");
        h.m_246336_(BodyZones.atPoint(v, new Vec3(p.f_82479_ - 0.12, p.f_82480_ + 0.10 * hh, p.f_82481_)) == LimbType.LEFT_LEG, "стрела в левую ногу");
        h.m_177412_();
    }

    /**
     * How far the centre of a limb's world box (the mean of its eight corners)
     * lies ahead of the mob along its body facing; the largest if there are several.
     */
    private static double forwardOf(KenshiMobBase m, LimbType limb) {
        // Uses the body yaw, not the head yaw. The vector (-sin, 0, cos) is the facing direction,
        // so yaw 180 gives roughly (0, 0, -1).
        float yaw = m.f_20883_ * (float) Math.PI / 180f;
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Starts at -9 so that any matching box replaces it; a limb with no box yields -9.
        double best = -9.0;
        for (java.util.Map.Entry<LimbType, Vec3[]> z : BodyZones.worldCorners(m)) {
            if (z.getKey() != limb) continue;
            Vec3 c = Vec3.f_82478_;
            for (Vec3 v : z.getValue()) c = c.m_82549_(v);
            // The eight corners are summed and scaled by 0.125 to get their mean. The mean minus
            // the mob position, dotted with the facing, gives the forward offset.
            best = Math.max(best, c.m_82490_(0.125).m_82546_(m.m_20182_()).m_82526_(fwd));
        }
        return best;
    }

    /** During the strike window the striking arm's box sits further forward than at rest. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void bodyBoxesFollowAttackPose(GameTestHelper h) {
        KenshiMobBase m = victim(h);
        m.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        // The rest position is measured before the swing starts, because afterwards the box is
        // expected to move.
        double idle = forwardOf(m, LimbType.RIGHT_ARM);

        // Starts a swing with no target in direction RIGHT; a null move fails the test before any
        // timing is scheduled.
        AttackMove move = SwingRegistry.get(h.m_177100_()).start(m, null, AttackDir.RIGHT);
        h.m_246336_(move != null, "удар не начался");
        // Checks one tick after the first window's start. The arm box must have moved more than
        // 0.15 further forward than at rest.
        h.m_177306_(move.windows[0].from + 1, () -> {
            double hit = forwardOf(m, LimbType.RIGHT_ARM);
            h.m_246336_(hit > idle + 0.15,
                    String.format("рука в ударе не вынесена вперёд: стойка %.2f, удар %.2f", idle, hit));
            h.m_177412_();
        });
    }

    /** The head box sits at a human height for a human and somewhere else for a hive mob. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 20)
    public static void bodyBoxesFollowRace(GameTestHelper h) {
        KenshiMobBase human = victim(h);

        ServerLevel level = h.m_177100_();
        KenshiMobBase hive = KenshiEntities.HIVE.get().m_20615_(level);
        h.m_246336_(hive != null, "не удалось создать улей");
        BlockPos at = h.m_177449_(new BlockPos(4, 2, 2));
        hive.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 180f, 0f);
        hive.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
        level.m_7967_(hive);
        hive.suspendAi(AiSuspension.Reason.DEBUG);

        // Each head top is measured from that mob's feet y. The human's must fall between 1.3 and
        // 2.2, and the hive's must differ from it by more than 0.02.
        double hh = headTop(human) - human.m_20186_();
        double hv = headTop(hive) - hive.m_20186_();

        h.m_246336_(hh > 1.3 && hh < 2.2, "голова человека не на своей высоте: " + hh);
        h.m_246336_(Math.abs(hh - hv) > 0.02, "голова улья там же, где у человека — риг расы не взят");
        h.m_177412_();
    }

    private static double headTop(KenshiMobBase m) {
        // Starts very low so any head corner replaces it; a mob with no head box returns -1e9.
        double top = -1e9;
        for (java.util.Map.Entry<LimbType, Vec3[]> z : BodyZones.worldCorners(m)) {
            if (z.getKey() != LimbType.HEAD) continue;
            for (Vec3 v : z.getValue()) top = Math.max(top, v.f_82480_);
        }
        return top;
    }
}
