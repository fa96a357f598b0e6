package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.alife.Bodies;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.crossbow.KenshiCrossbow;
import com.alvidor.war.paper.PaperBattle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Калибровка {@link PaperBattle} по живому бою.
 *
 * <p>Каждая сцена разыгрывается вживую в нескольких копиях: чётные копии - как в сцене,
 * нечётные - зеркально (стороны меняются клетками и фракциями). Бумажный бой считается один
 * раз на сцену от снимков тел первой копии.
 *
 * <p>Сравниваются:
 * <ol>
 *   <li>кто победил;</li>
 *   <li>сколько потеряла каждая сторона;</li>
 *   <li>за сколько секунд решился исход.</li>
 * </ol>
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class WarPaperGameTest {
    private static final String PLATFORM = "gametest_platform";

    /** Доля зачётных сцен, в которых бумага должна угадать победителя. */
    static final double WINNER = 0.85;
    /** Допуск по потерям: доля численности стороны, но не меньше одного бойца. */
    static final double LOSSES = 0.20;
    /** Допуск по времени исхода: доля от медианы живого боя. */
    static final double TIME = 0.25;
    /** Сколько промахов по потерям и времени допускается на весь набор. */
    static final int MISSES = 1;

    /** Потолок живого боя в тиках. */
    private static final int FIGHT_TICKS = 6000;
    /** Шаг копий по высоте: сцены не стоят друг на друге. */
    private static final int MIRROR_UP = 20;

    private static int[] skills(int count, int skill) {
        int[] r = new int[count];
        Arrays.fill(r, skill);
        return r;
    }

    /**
     * @param shooters сколько бойцов с края стороны A получают арбалет при старте.
     */
    private record Scene(String name, int[] a, int[] b, int size, int gap, int shooters) {
        Scene(String name, int[] a, int[] b, int size, int gap) {
            this(name, a, b, size, gap, 0);
        }

        boolean coin() {
            // Only identical skill lists with no shooters count as a coin toss.
            return shooters == 0 && Arrays.equals(a, b);
        }
    }

    /** Малые стычки: равные, перевес, неравная численность, 2x2 со смешанными навыками. */
    private static final Scene[] SMALL = {
            new Scene("1x1 60/25", skills(1, 60), skills(1, 25), 13, 0),
            new Scene("1x1 30/50", skills(1, 30), skills(1, 50), 13, 0),
            new Scene("3x3 45", skills(3, 45), skills(3, 45), 13, 0),
            new Scene("3x2 30/55", skills(3, 30), skills(2, 55), 13, 0),
            new Scene("2x4 65/35", skills(2, 65), skills(4, 35), 13, 0),
            new Scene("2x2 70+30/50", new int[]{70, 30}, skills(2, 50), 13, 0)};

    /** Средние армии. */
    private static final Scene[] MID = {
            new Scene("5x5 50/35", skills(5, 50), skills(5, 35), 15, 0),
            new Scene("6x10 60/30", skills(6, 60), skills(10, 30), 15, 0),
            new Scene("8x8 40", skills(8, 40), skills(8, 40), 15, 0),
            // Двенадцать в строю - арена шире.
            new Scene("12x12 45/40", skills(12, 45), skills(12, 40), 19, 0)};

    /** Стена с проходом шириной {@code gap} между сторонами. */
    private static final Scene[] GROUND = {
            new Scene("стена, проход 5: 8x8 45/40", skills(8, 45), skills(8, 40), 17, 5),
            new Scene("стена, проход 3: 6x8 55/35", skills(6, 55), skills(8, 35), 15, 3)};

    /** Сцены со стрелками: у стороны A {@code shooters} бойцов с арбалетами. */
    private static final Scene[] RANGED = {
            new Scene("3 рук. + 3 стр. x 6 рук. 45", skills(6, 45), skills(6, 45), 17, 0, 3),
            new Scene("4 рук. + 2 стр. x 5 рук. 50/45", skills(6, 50), skills(5, 45), 17, 0, 2),
            new Scene("2 стр. x 2 рук. 50/40", skills(2, 50), skills(2, 40), 17, 0, 2)};

    /** Дальний бой со стрелками. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 6200, m_177043_ = "war_paper_ranged")
    public static void warPaperRanged(GameTestHelper helper) {
        run(helper, RANGED, 3, "ranged");
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 6200, m_177043_ = "war_paper_small")
    public static void warPaperSmall(GameTestHelper helper) {
        run(helper, SMALL, 5, "small");
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 6200, m_177043_ = "war_paper_mid")
    public static void warPaperMid(GameTestHelper helper) {
        run(helper, MID, 3, "mid");
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 6200, m_177043_ = "war_paper_ground")
    public static void warPaperGround(GameTestHelper helper) {
        run(helper, GROUND, 3, "ground");
    }

    private static void run(GameTestHelper helper, Scene[] scenes, int pairs, String tag) {
        ServerLevel level = helper.m_177100_();
        AiLodBudget.testNearHold();
        int cnt = scenes.length;
        int step = 0;
        for (Scene s : scenes) {
            step = Math.max(step, s.size() + 8);
        }
        BlockPos base = Arenas.aboveGround(level, helper.m_177449_(BlockPos.f_121853_), 3 * step, 2 * step);

        ItemStack weapon = KenshiCommand.factionMeleeWeapon(FactionId.DUST_BANDITS, new Random(3L));
        List<List<KenshiMobBase>> sideA = new ArrayList<>();
        List<List<KenshiMobBase>> sideB = new ArrayList<>();
        List<BlockPos> arenas = new ArrayList<>();
        // Бумагу считаем сразу от тех же тел, пока живой бой не начался.
        // Чётные копии - как в сцене, нечётные - зеркально.
        List<PaperBattle> paper = new ArrayList<>();
        // An even count gives as many mirrored copies as plain ones.
        int copies = 2 * pairs;
        List<ItemStack> outfit = null;
        for (int j = 0; j < copies * cnt; j++) {
            int i = j % cnt;
            int copy = j / cnt;
            boolean mirror = copy % 2 == 1;
            Scene s = scenes[i];
            // Scenes are laid out three per row in x and z, and copies are stacked MIRROR_UP
            // apart. The 3 x 2 step footprint reserved at base covers up to six scenes.
            BlockPos o = base.m_7918_((i % 3) * step, copy * MIRROR_UP, (i / 3) * step);
            Arenas.arena(level, o, s.size(), s.gap(), true);
            arenas.add(o);
            // For size 13 or more, the row is capped at 6.
            int row = Math.min(s.size() - 4, 6);
            BlockPos near = o.m_7918_(2, 1, 1);
            // The far side moves back one block for each extra rank of row fighters. With size 19,
            // row 6 and 12 fighters, z = 19 - 2 - 11 / 6 = 16.
            BlockPos far = o.m_7918_(2, 1, s.size() - 2 - (Math.max(s.a().length, s.b().length) - 1) / row);
            // В зеркальном прогоне стороны меняются клетками и фракциями.
            List<KenshiMobBase> a;
            List<KenshiMobBase> b;
            if (!mirror) {
                a = Arenas.team(level, near, s.a(), FactionId.DUST_BANDITS, weapon, row);
                b = Arenas.team(level, far, s.b(), FactionId.HOLY_NATION, weapon, row);
            } else {
                b = Arenas.team(level, near, s.b(), FactionId.DUST_BANDITS, weapon, row);
                a = Arenas.team(level, far, s.a(), FactionId.HOLY_NATION, weapon, row);
            }
            if (outfit == null) {
                // Одна броня на весь прогон, снятая с первого бойца.
                outfit = armour(a.get(0));
            }
            for (KenshiMobBase m : a) {
                dress(m, outfit);
            }
            for (KenshiMobBase m : b) {
                dress(m, outfit);
            }
            // Стрелки - последние бойцы стороны A.
            for (int q = 0; q < s.shooters(); q++) {
                // Shooters replace the main-hand weapon of the last fighters of side A. This
                // requires shooters <= a.length.
                a.get(a.size() - 1 - q).m_8061_(EquipmentSlot.MAINHAND,
                        new ItemStack(KenshiItems.CROSSBOWS.get(KenshiCrossbow.RANGER).get()));
            }
            sideA.add(a);
            sideB.add(b);
            // Copy 0 fills indices 0..cnt-1 in scene order, so paper.get(i) belongs to scene i.
            // The snapshots are taken after armour and crossbows are set, so the paper battle sees
            // the same gear.
            if (copy == 0) {
                // Бумажный бой - один на сцену, по первой копии.
                double dist = far.m_123343_() - near.m_123343_();
                PaperBattle.Scene ground = PaperBattle.Scene.field(dist);
                paper.add(PaperBattle.of(level, ground, snaps(a), snaps(b), 1.0, 1.0,
                        o.m_123341_(), o.m_123342_() + 1, o.m_123343_()));
            }
        }

        int all = copies * cnt;
        String[] decided = new String[all];
        int[] at = new int[all];
        int[] lostA = new int[all];
        int[] lostB = new int[all];
        // Copies are checked once a second, from tick 20 through 5980. A fight that ends after
        // that counts as undecided, because the tick-6000 callback only tallies.
        for (int t = 20; t < FIGHT_TICKS; t += 20) {
            int tick = t;
            helper.m_177306_(t, () -> {
                for (int j = 0; j < all; j++) {
                    if (decided[j] != null) {
                        continue;
                    }
                    int a = Arenas.standing(sideA.get(j));
                    int b = Arenas.standing(sideB.get(j));
                    // A copy is decided only when exactly one side has nobody standing. If both
                    // sides fall together, the copy stays undecided for good.
                    if ((a == 0) != (b == 0)) {
                        decided[j] = a == 0 ? "B" : "A";
                        at[j] = tick;
                        lostA[j] = sideA.get(j).size() - a;
                        lostB[j] = sideB.get(j).size() - b;
                    }
                }
            });
        }

        helper.m_177306_(FIGHT_TICKS, () -> {
            int counted = 0;     // сцены с явным победителем вживую
            int matched = 0;
            int lossOk = 0, lossN = 0;
            int timeOk = 0, timeN = 0;
            int fair = 0;        // сцены без монетки
            StringBuilder log = new StringBuilder("[paper-calib " + tag + "]");
            for (int i = 0; i < cnt; i++) {
                Scene s = scenes[i];
                PaperBattle pb = paper.get(i);
                // 300 matches the live cap: 6000 ticks are 300 seconds at 20 ticks per second.
                pb.step(300.0);
                PaperBattle.Result r = pb.result();
                // Winner 0 is A, winner 1 is B, and any other value is a draw.
                String model = r.winner() == 0 ? "A" : (r.winner() == 1 ? "B" : "=");
                int pLostA = r.start()[0] - r.standing()[0];
                int pLostB = r.start()[1] - r.standing()[1];
                int wa = 0, wb = 0, k = 0;
                double liveT = 0;
                double lA = 0, lB = 0;
                StringBuilder each = new StringBuilder();
                for (int c = 0; c < copies; c++) {
                    // This uses the same indexing as the spawn loop: copy c of scene i sits at c *
                    // cnt + i.
                    int j = c * cnt + i;
                    each.append(decided[j] == null ? "=" : decided[j])
                            .append(decided[j] == null ? "" : "@" + (at[j] / 20)).append(' ');
                    if (decided[j] == null) {
                        continue;
                    }
                    if (decided[j].equals("A")) {
                        wa++;
                    } else {
                        wb++;
                    }
                    k++;
                }
                // Победитель - сторона, взявшая не меньше двух третей решённых копий; потери усредняем по его копиям.
                String live = 3 * wa >= 2 * k && wa > 0 ? "A" : (3 * wb >= 2 * k && wb > 0 ? "B" : "=");
                int kw = 0;
                for (int c = 0; c < copies; c++) {
                    int j = c * cnt + i;
                    if (decided[j] != null && decided[j].equals(live)) {
                        kw++;
                        lA += lostA[j];
                        lB += lostB[j];
                    }
                }
                // Decided copies are never "=", so kw stays 0 when live is "=". In that case the
                // losses stay 0.
                if (kw > 0) {
                    lA /= kw;
                    lB /= kw;
                }
                // Время - медиана по решённым копиям.
                double[] ts = new double[k];
                int q = 0;
                for (int c = 0; c < copies; c++) {
                    if (decided[c * cnt + i] != null) {
                        ts[q++] = at[c * cnt + i] / 20.0;
                    }
                }
                Arrays.sort(ts);
                // With times 10, 12, 15 and 30 s, the median is 13.5. With k == 0 it is 0.
                liveT = k == 0 ? 0 : (k % 2 == 1 ? ts[k / 2] : (ts[k / 2 - 1] + ts[k / 2]) / 2.0);
                log.append(String.format(
                        "%n  %s: живой %s [%s] за %.0f с, потери A %.1f B %.1f | бумага %s за %.0f с, потери A %d B %d, насмерть A %d B %d",
                        s.name(), live, each.toString().trim(), liveT, lA, lB,
                        model, r.seconds(), pLostA, pLostB, r.dead()[0], r.dead()[1]));
                // Coin scenes are excluded before fair is incremented, so they count against
                // neither threshold.
                if (s.coin()) {
                    // Равные составы без стрелков - монетка, в зачёт не идут.
                    log.append("  (равные - монетка, не в зачёт)");
                    continue;
                }
                fair++;
                if (live.equals("=")) {
                    continue; // вживую явного победителя нет
                }
                counted++;
                if (live.equals(model)) {
                    matched++;
                }
                // Допуск по потерям - доля численности, но не меньше одного бойца.
                lossN += 2;
                // For 8 fighters the allowance is 1.6 fighters. For 3 it is 1.
                if (Math.abs(pLostA - lA) <= Math.max(1, LOSSES * s.a().length)) {
                    lossOk++;
                }
                if (Math.abs(pLostB - lB) <= Math.max(1, LOSSES * s.b().length)) {
                    lossOk++;
                }
                timeN++;
                // Counted scenes have a decided winner, so liveT is at least 1 s. A 20 s median
                // allows 5 s either way.
                if (Math.abs(r.seconds() - liveT) <= TIME * liveT) {
                    timeOk++;
                }
            }
            log.append(String.format("%n  победитель %d из %d, потери %d из %d, время %d из %d",
                    matched, counted, lossOk, lossN, timeOk, timeN));
            AlviDor.LOGGER.warn(log.toString());
            // Clearing happens before the verdict, so arenas are removed whether the test passes
            // or fails.
            Arenas.clear(level, sideA, sideB, arenas, j -> scenes[j % cnt].size(), j -> scenes[j % cnt].gap());
            // Меньше половины сцен в зачёте - сравнивать не с чем.
            if (counted < (fair + 1) / 2) {
                helper.m_177284_("слишком много ничьих вживую: в зачёте " + counted + " из " + fair);
            } else if (matched < WINNER * counted) {
                helper.m_177284_("победитель совпал в " + matched + " из " + counted);
            } else {
                // Loss and time misses share one budget, so a single miss of either kind is
                // allowed per run.
                int misses = (lossN - lossOk) + (timeN - timeOk);
                if (misses > MISSES) {
                    helper.m_177284_("мимо допуска " + misses + ": потери " + lossOk + " из " + lossN + ", время " + timeOk + " из " + timeN);
                } else {
                    helper.m_177412_();
                }
            }
        });
    }

    /** Копии брони из всех броневых слотов бойца. */
    private static List<ItemStack> armour(KenshiMobBase m) {
        List<ItemStack> out = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                // Stacks are copied so later changes to the first fighter's gear don't reach the
                // outfit.
                out.add(m.m_6844_(slot).m_41777_());
            }
        }
        return out;
    }

    private static void dress(KenshiMobBase m, List<ItemStack> outfit) {
        // This walks the armour slots in the same order as armour(), so stack i goes back to the
        // slot it came from. Each fighter gets its own copy.
        int i = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                m.m_8061_(slot, outfit.get(i++).m_41777_());
            }
        }
    }

    /** Снимки тел стороны для бумажного боя. */
    private static List<CompoundTag> snaps(List<KenshiMobBase> side) {
        List<CompoundTag> out = new ArrayList<>();
        for (KenshiMobBase m : side) {
            out.add(Bodies.snapshot(m));
        }
        return out;
    }
}
