/*
 * Game tests that check that mounted soldiers actually move toward enemies instead of standing
 * still. One test builds two human mobs itself, arms one as melee cavalry on a horse and freezes
 * the other 30 blocks away, then passes once the horse has ticked 200 times and either travelled
 * far or closed in. The other three pass a pair of side names to a shared routine that runs the
 * mod's debug cavalry command at ground level and records every mob near that point at tick 2.
 * That routine passes once at least 6 mobs are recorded and each one is dead, or is at least 200
 * ticks old and 3 or more blocks from where it stood. Both routines force a block of chunks
 * loaded, re-force it on every tick up to 880, and release it at tick 899 or when the check
 * passes; each failure message carries a diagnostic string built from mob, goal and horse state.
 */
package com.alvidor.gametest;

import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.mount.CavalryKit;
import com.alvidor.mount.RiddenHorse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the alvidor namespace, and with the class-name prefix turned off the
 * template name gametest_platform is used exactly as written.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CavalryChargeGameTest {

    /**
     * Creates a human mob at a position relative to the test structure, centred on the block, and
     * returns it without adding it to the level, so the caller must add it. The mob gets team id
     * team and a priority-0 target goal that accepts any KenshiMobBase whose team id equals enemy,
     * so two calls with swapped ids make a pair that hunt each other. The range attribute is
     * raised to 64 only when the mob has that attribute.
     */
    @SuppressWarnings("deprecation")
    private static KenshiMobBase body(GameTestHelper h, BlockPos rel, int team, int enemy) {
        ServerLevel level = h.m_177100_();
        KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(level);
        BlockPos at = h.m_177449_(rel);
        m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
        m.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
        m.m_21530_();
        m.setTeamId(team);
        AttributeInstance range = m.m_21051_(Attributes.f_22277_);
        if (range != null) range.m_22100_(64);
        m.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(
                m, KenshiMobBase.class, 10, true, false, e ->
                e instanceof KenshiMobBase km && km.getTeamId() == enemy));
        return m;
    }

    /** Конный солдат ближнего боя едет до неподвижного врага в 30 блоках. Кавалерия
     *  должна скакать до врага, а не стоять. */
    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 900)
    public static void cavalryChargesEnemy(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // The rider's spawn point, in world coordinates, anchors the chunk area below.
        BlockPos base = h.m_177449_(new BlockPos(2, 2, 2));
        // навигация и спавн нуждаются в загруженных чанках — держим их принудительно на весь тест
        List<ChunkPos> forced = new ArrayList<>();
        // The chunk range has three columns in X and runs along Z from one chunk before the rider
        // to the chunk holding z+40, so it covers the foe 30 blocks further on. The addition binds
        // tighter than the shift, so the end is (z+40)>>4: for z=100 the Z chunks run from 5 to 8.
        for (int cx = (base.m_123341_() >> 4) - 1; cx <= (base.m_123341_() >> 4) + 1; cx++)
            for (int cz = (base.m_123343_() >> 4) - 1; cz <= base.m_123343_() + 40 >> 4; cz++)
                forced.add(new ChunkPos(cx, cz));
        forced.forEach(cp -> level.m_8602_(cp.f_45578_, cp.f_45579_, true));
        KenshiMobBase rider = body(h, new BlockPos(2, 2, 2), 501, 502);
        // A fixed seed keeps the rolled melee equipment the same on every run.
        CavalryKit.equip(rider, CavalryKit.Kind.MELEE, new Random(3));
        level.m_7967_(rider);
        // The horse is handed out only after the rider is in the level, and the returned horse is
        // what all later checks measure.
        AbstractHorse horse = CavalryKit.giveHorse(rider, level);

        KenshiMobBase foe = body(h, new BlockPos(2, 2, 32), 502, 501);
        level.m_7967_(foe);
        // враг не нападает и не двигается — проверяем именно подход кавалерии
        foe.suspendAi(AiSuspension.Reason.DEBUG);

        // The horse's position at spawn is the reference for the distance travelled.
        Vec3 start = horse.m_20182_();
        // Chunks are forced again on every tick up to 880, and released at 899, one tick before
        // the 900-tick limit, so they do not stay forced if the test times out.
        for (int t = 1; t <= 880; t++)
            h.m_177306_(t, () -> forced.forEach(cp -> level.m_8602_(cp.f_45578_, cp.f_45579_, true)));
        h.m_177306_(899, () -> forced.forEach(cp -> level.m_8602_(cp.f_45578_, cp.f_45579_, false)));
        // This check runs repeatedly until all its assertions pass or time runs out, so it keeps
        // failing during the first 200 horse ticks.
        h.m_177361_(() -> {
            double toFoe = horse.m_20182_().m_82554_(foe.m_20182_());
            // The distance moved ignores height, while the distance to the foe is measured in full
            // 3D.
            double moved = horse.m_20182_().m_82546_(start).m_165924_();
            StringBuilder goals = new StringBuilder();
            rider.f_21345_.m_25386_().forEach(
                    w -> goals.append(' ').append(w.m_26015_().getClass().getSimpleName()));
            // The status string goes into both failure messages so that a stuck rider shows its
            // target, combat state, held item, active goals, ride speed and whether it still sits
            // on this horse.
            String st = String.format(
                    "тиков_коня=%d цель=%s бой=%s оружие_наготове=%s в_руке=%s головы=[%s] v=%.1f " +
                    "проехал=%.1f до_врага=%.1f в_седле=%s",
                    horse.f_19797_, rider.m_5448_() == null ? "нет"
                            : rider.m_5448_().getClass().getSimpleName(),
                    rider.isCombatMode(), rider.isWeaponDrawn(), rider.m_21205_().m_41720_(),
                    goals, ((RiddenHorse) horse).alvidor$rideSpeed(), moved, toFoe,
                    rider.m_20202_() == horse);
            h.m_246336_(horse.f_19797_ >= 200, "ждём 200 тиков коня; " + st);
            // конь должен ехать: либо проехал больше 15 блоков, либо уже вплотную к врагу
            h.m_246336_(moved > 15.0 || toFoe < 6.0, "всадник стоит; " + st);
            // Chunks are released here as well so that an early pass does not leave them forced
            // until tick 899.
            forced.forEach(cp -> level.m_8602_(cp.f_45578_, cp.f_45579_, false));
        });
    }

    /** Смешанная конница против смешанной пехоты. */
    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 900)
    public static void cavalryCommandFights(GameTestHelper h) {
        // Places the command point 120 blocks along +X from the structure's corner.
        commandFights(h, "cav_mixed inf_mixed", 120, 0);
    }

    /** Конные арбалетчики против конных копейщиков. */
    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 900)
    public static void cavalryCommandXbowVsLance(GameTestHelper h) {
        // Places the command point 120 blocks along −X.
        commandFights(h, "cav_xbow cav_lance", -120, 0);
    }

    /** Пехота со щитами против конницы ближнего боя. */
    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 900)
    public static void cavalryCommandMeleeVsShield(GameTestHelper h) {
        // Places the command point 120 blocks along −Z.
        commandFights(h, "inf_shield cav_melee", 0, -120);
    }

    /** Общий сценарий: отладочная команда выставляет две стороны друг против друга. Проверка:
     *  каждый, кто прожил 200 тиков и жив, отошёл от своей позиции спавна хотя бы на 3 блока.
     *  Кто стоит на месте — попадает в отчёт с подробностями. */
    private static void commandFights(GameTestHelper h, String sides, int offsetX, int offsetZ) {
        ServerLevel level = h.m_177100_();
        // The structure-relative point (2,0,2) is moved by the scenario's offset; only its X and Z
        // are used, because the height comes from the heightmap.
        BlockPos near = h.m_177449_(new BlockPos(2, 0, 2)).m_7918_(offsetX, 0, offsetZ);
        // точка команды — на поверхности земли
        BlockPos base = new BlockPos(near.m_123341_(),
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                near.m_123341_(), near.m_123343_()),
                near.m_123343_());
        List<ChunkPos> forced = new ArrayList<>();
        // The area is 7 by 7 chunks, 49 in all, centred on the chunk that holds the command point.
        for (int cx = (base.m_123341_() >> 4) - 3; cx <= (base.m_123341_() >> 4) + 3; cx++)
            for (int cz = (base.m_123343_() >> 4) - 3; cz <= (base.m_123343_() >> 4) + 3; cz++)
                forced.add(new ChunkPos(cx, cz));
        forced.forEach(cp -> level.m_8602_(cp.f_45578_, cp.f_45579_, true));
        // The command source sits in this level at the centre of base, so whatever the command
        // spawns is placed around that point.
        CommandSourceStack src = level.m_7654_().m_129893_()
                .m_81327_(level).m_81348_(Vec3.m_82539_(base))
                .m_81325_(4).m_81324_();
        level.m_7654_().m_129892_().m_230957_(src,
                "kenshi debug cavalry " + sides + " 4");

        Map<KenshiMobBase, Vec3> spawn = new HashMap<>();
        // The list of who is judged is taken once, at tick 2: every KenshiMobBase inside a box
        // grown 60 blocks around base is recorded with its position at that moment. Mobs that
        // appear later are never judged.
        h.m_177306_(2, () ->
                level.m_45976_(KenshiMobBase.class,
                        new AABB(base).m_82400_(60))
                        .forEach(m -> spawn.put(m, m.m_20182_())));
        for (int t = 1; t <= 880; t++)
            h.m_177306_(t, () -> forced.forEach(cp -> level.m_8602_(cp.f_45578_, cp.f_45579_, true)));
        h.m_177306_(899, () -> forced.forEach(cp -> level.m_8602_(cp.f_45578_, cp.f_45579_, false)));
        h.m_177361_(() -> {
            // ticked counts the mobs that are judged; still counts the living judged mobs that
            // stayed within 3 blocks of their recorded position.
            int ticked = 0, still = 0;
            StringBuilder why = new StringBuilder();
            for (Map.Entry<KenshiMobBase, Vec3> e : spawn.entrySet()) {
                KenshiMobBase m = e.getKey();
                // Dead mobs are judged at any age and can never count as still. For example, a
                // living mob that is 150 ticks old is skipped, but the same mob dead counts as
                // ticked.
                if (m.f_19797_ < 200 && m.m_6084_()) continue; // прожил меньше 200 тиков — ещё не судим
                ticked++;
                if (m.m_20182_().m_82554_(e.getValue()) < 3.0 && m.m_6084_()) {
                    still++;
                    // The detailed report for each still mob stops once the text reaches 1500
                    // characters; the summary added later is not limited.
                    if (why.length() < 1500) {
                        StringBuilder goals = new StringBuilder();
                        m.f_21345_.m_25386_().forEach(
                                w -> goals.append(' ').append(w.m_26015_().getClass().getSimpleName()));
                        // Picks the nearest living recorded mob from another team; the report
                        // shows -1 when there is none.
                        KenshiMobBase foe = null;
                        for (KenshiMobBase o : spawn.keySet())
                            if (o.getTeamId() != m.getTeamId() && o.m_6084_()
                                    && (foe == null || m.m_20270_(o) < m.m_20270_(foe)))
                                foe = o;
                        StringBuilder tg = new StringBuilder();
                        m.f_21346_.m_148105_().forEach(w -> tg.append(' ')
                                .append(w.m_26012_()).append(':')
                                .append(w.m_26015_().getClass().getSimpleName())
                                .append(w.m_7620_() ? "*" : ""));
                        // For a mob riding a horse, the report adds the horse's ride speed and its
                        // movement, path, heading and stuck state; a mob on foot shows "-" and no
                        // horse details.
                        why.append(" | головы=[" + goals + "] скорость_коня="
                                + (m.m_20202_() instanceof AbstractHorse hv
                                        ? String.format("%.1f", ((RiddenHorse) hv).alvidor$rideSpeed()) : "-")
                                + " оружие=" + m.m_21205_().m_41720_() + " бой=" + m.isCombatMode()
                                + " наготове=" + m.isWeaponDrawn()
                                + (m.m_20202_() instanceof AbstractHorse rh
                                        ? String.format(" КОНЬ: zza=%.2f хочет=%s до_точки=%.1f нав=%.2f ест=%s дыбы=%s путь=%s курс=%.0f/%.0f застрял=%s",
                                rh.f_20902_, rh.m_21566_().m_24995_(),
                                Math.sqrt(Math.pow(rh.m_21566_().m_25000_() - rh.m_20185_(), 2)
                                        + Math.pow(rh.m_21566_().m_25002_() - rh.m_20189_(), 2)),
                                rh.m_21566_().m_24999_(), rh.m_30617_(), rh.m_30622_(),
                                rh.m_21573_().m_26570_() != null,
                                ((RiddenHorse) rh).alvidor$aiYaw(), rh.m_146908_(),
                                m.locomotion.isStuck()) : ""));
                        why.append(String.format(
                                " %s команда=%d конник=%s конь=%s под_крышей=%s хочет=%s y=%.1f седло=%s цель=%s " +
                                "до_врага=%.1f обзор=%.0f видит=%s принимает=%s выбор_цели=[%s] головы=[%s]",
                                m.m_7755_().getString(), m.getTeamId(),
                                m.mount.cavalry(), m.mount.horse() == null ? "нет" :
                                        String.format("в %.1f бл, жив=%s, занят=%s", m.m_20270_(m.mount.horse()),
                                                m.mount.horse().m_6084_(), m.mount.horse().m_20160_()),
                                m.mount.indoors(), m.mount.wantsToRide(), m.m_20182_().f_82480_,
                                m.m_20202_() != null, m.m_5448_() != null,
                                foe == null ? -1f : m.m_20270_(foe),
                                m.m_21133_(Attributes.f_22277_),
                                foe != null && m.m_21574_().m_148306_(foe),
                                foe != null && m.acceptsTarget(foe),
                                tg, goals));
                    }
                }
            }
            // At least 6 mobs must be tracked, and every tracked one must be at least 200 ticks
            // old or dead before the stillness check is reached.
            h.m_246336_(spawn.size() >= 6 && ticked == spawn.size(),
                    "ждём 200 тиков у всех (" + ticked + "/" + spawn.size() + ")");
            // When anyone is still, a one-line summary of every recorded mob is added: whether it
            // is mounted, its target, its target-selector goals, and how far it is from its spawn.
            if (still > 0) {
                for (KenshiMobBase m : spawn.keySet()) {
                    StringBuilder tg = new StringBuilder();
                    m.f_21346_.m_25386_().forEach(
                            w -> tg.append(w.m_26015_().getClass().getSimpleName()));
                    why.append(String.format(" ‖ %s к%d %s цель=%s [%s] сдвиг=%.0f",
                            m.m_7755_().getString(), m.getTeamId(),
                            m.m_20202_() != null ? "верхом" : "пеший",
                            m.m_5448_() == null ? "нет" : m.m_5448_().m_7755_().getString(),
                            tg, m.m_20182_().m_82554_(spawn.get(m))));
                }
            }
            // This check is reached only after the age assertion above has passed, so stillness is
            // judged only once every mob is old enough or dead.
            h.m_246336_(still == 0, sides + ": стоят на месте " + still + " из " + spawn.size() + why);
            // Releases the 49 chunks as soon as the whole check passes.
            forced.forEach(cp -> level.m_8602_(cp.f_45578_, cp.f_45579_, false));
        });
    }
}
