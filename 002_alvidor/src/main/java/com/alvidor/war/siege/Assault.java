/*
 * Runs one siege assault on a city for a campaign in one of two ways. While the site is loaded,
 * live() runs the fight each tick; while it is not, paper() resolves it as an abstract
 * PaperBattle. Both return null while the assault goes on and a Verdict when it ends. live() waits
 * for siege engines to open a breach, assigns engine crews and rescans containers, then hands the
 * free fighters to loot() or capture() according to the campaign intent. Looting keeps a task per
 * fighter and a chest-to-fighter claim map, while sweep() spreads everyone else into clearing
 * groups. A live think discards any paper battle in progress, and stop() closes open containers
 * and drops all tasks and claims.
 */
package com.alvidor.war.siege;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.entity.siege.CityDefenseData;
import com.alvidor.entity.siege.SiegeRole;
import com.alvidor.factions.FactionId;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.Campaign;
import com.alvidor.war.Campaigns;
import com.alvidor.war.Fighter;
import com.alvidor.war.Fold;
import com.alvidor.war.Levy;
import com.alvidor.war.Targets;
import com.alvidor.war.WarLog;
import com.alvidor.war.paper.PaperBattle;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Штурм города: живой бой отряда, когда место прогружено, или расчёт
 * {@link #paper}, когда нет. Возврат {@link Verdict} завершает штурм.
 */
public final class Assault {
    /** Жёсткий предел штурма в тиках (15 минут). */
    public static final long LIMIT = 18000L;

    /** Тиков между решениями ума. Сплошной думать ни к чему. */
    static final int THINK = 10;

    /** Тиков между пересканированиями сундуков. */
    static final long SCAN = 100;

    /** Квадрат дистанции, с которой ношу сдают в обоз. */
    static final double DROP2 = 25.0;

    /** Чем кончился штурм. */
    public enum End {
        LOOTED, CAPTURED, BROKEN
    }

    /** Исход и почему. */
    public record Verdict(End end, String why) {
    }

    private final Campaign campaign;
    private final Staff staff;

    /** Куда сносить добычу: в лагерь, если он есть, иначе к входу в город. */
    BlockPos drop(ServerLevel level) {
        return campaign.camp != null
                ? campaign.camp.center()
                : LoadedChunks.stand(level, staff.entry().x(), staff.city.flatY + 1, staff.entry().z());
    }

    /**
     * Loot task per fighter UUID. Entries persist between thinks, so a looter resumes its chest or
     * its carry trip. They are removed when step fails or by stop().
     */
    private final Map<UUID, Loot.Task> tasks = new HashMap<>();
    /**
     * Chest position mapped to the UUID of the fighter that claimed it. claim() skips every key
     * here, so each chest has at most one looter.
     */
    private final Map<BlockPos, UUID> claims = new HashMap<>();
    /**
     * Shared set handed to every Loot.work call, so all looters use one record for the whole
     * assault. stop() does not clear it.
     */
    private final Set<BlockPos> picked = new HashSet<>();
    /**
     * Container positions from the last scan, trimmed on each loot think to those Loot.full still
     * accepts. It is refreshed only when the intent is LOOT.
     */
    private List<BlockPos> chests = new ArrayList<>();
    /** Когда последний раз сканировали сундуки; половина минимума, чтобы разность с now не переполнялась. */
    private long scannedAt = Long.MIN_VALUE / 2;

    @Nullable
    private PaperBattle paper;

    /**
     * Defender bodies spawned for the paper battle, kept so they can be discarded when the battle
     * ends or the site loads.
     */
    private List<KenshiMobBase> paperGuard = List.of();

    /** Когда последний раз думали; половина минимума, чтобы разность с now не переполнялась. */
    private long thoughtAt = Long.MIN_VALUE / 2;
    /** Ждём ли сейчас пролома. */
    private boolean waiting;
    /** Сколько тиков ждать пролома, прежде чем лезть без него. */
    static final long BREACH_WAIT = 3600L;

    /** Один такт живого штурма; {@code null} - штурм продолжается. */
    public Verdict live(ServerLevel level, long now, long since) {
        // With THINK at 10, a call at tick 105 after a think at tick 100 returns null without
        // work. The initial MIN_VALUE/2 lets the first call pass.
        if (now - thoughtAt < THINK) {
            return null;
        }
        thoughtAt = now;
        // Any paper battle is thrown away as soon as a live think happens, and its progress is not
        // carried over.
        dropPaper();
        // Marks the start of the live phase, which capture() measures against CAPTURE_MIN.
        if (liveSince < 0) {
            liveSince = now;
        }
        List<KenshiMobBase> bodies = staff.bodies();
        List<SiegeEngineBlockEntity> engines = staff.engines(level);
        // Прохода нет, а машинам есть чем бить - ждём пролома, но не дольше BREACH_WAIT.
        if (!engines.isEmpty() && !staff.open(level) && staff.engineAmmo(engines)
                && (waitedFrom < 0 || now - waitedFrom < BREACH_WAIT)) {
            // waitedFrom is set only on entering a wait. Once BREACH_WAIT ticks have passed since
            // then, the condition above fails for good. Example: a first wait at tick 1000 means
            // that from tick 4600 on the fighters go in regardless.
            if (!waiting) {
                waiting = true;
                waitedFrom = now;
                WarLog.note(campaign, "штурм ждёт пролома - машины бьют стену");
            }
            // While waiting, only the staff's own live step runs, with no looting or sweeping.
            staff.live(level, now, since);
            return null;
        }
        if (waiting) {
            waiting = false;
            WarLog.note(campaign,
                    staff.open(level)
                            ? "проход открыт - на штурм"
                            : "пролома нет - лезут сами");
        }
        // Fighters taken as engine crews go into busy and are kept out of the storm list below.
        Set<KenshiMobBase> busy = new HashSet<>();
        for (SiegeEngineBlockEntity be : engines) {
            Battery.crew(be, bodies, busy, mob -> false);
        }
        // Rescans at most every 100 ticks. The building plan gets only the light engines.
        if (now - scannedAt >= SCAN) {
            scannedAt = now;
            if (campaign.intent == Campaign.Intent.LOOT) {
                chests = containers(level);
            }
            staff.planBuildings(level,
                    engines.stream().filter(e -> e.tier() == CatapultTier.LIGHT).toList(), bodies);
        }
        for (SiegeEngineBlockEntity be : engines) {
            if (be.tier() == CatapultTier.LIGHT) {
                staff.fireAt(be, bodies);
            }
        }
        // Штурмуют все, кто не при машинах, не лежит и не стоит у турели.
        List<KenshiMobBase> storm = new ArrayList<>();
        for (KenshiMobBase m : bodies) {
            if (!busy.contains(m) && !m.isDown() && m.siege().role() != SiegeRole.TURRET_GUNNER) {
                storm.add(m);
            }
        }
        // Sortie fighters joining the storm are reset to NONE before they get storm orders.
        for (KenshiMobBase m : storm) {
            if (m.siege().role() == SiegeRole.SORTIE) {
                m.siege().role(SiegeRole.NONE);
                m.m_6710_(null);
            }
        }
        // An empty storm returns early only while some roster fighter is not deployed. Otherwise
        // it still reaches loot or capture, where an empty storm blocks capture and blocks the
        // empty-chest end of looting.
        if (storm.isEmpty() && campaign.roster().stream().anyMatch(f -> !f.deployed())) {
            return null;
        }
        return campaign.intent == Campaign.Intent.CAPTURE
                ? capture(level, now, storm)
                : loot(level, now, storm);
    }

    /** Когда начали ждать пролома. */
    private long waitedFrom = -1;
    /** Когда штурм впервые пошёл вживую. */
    private long liveSince = -1;
    /** Были ли при последнем скане загружены все чанки территории. */
    private boolean scannedAll;
    /** Бойцов на одну группу зачистки. */
    static final int PER_GROUP = 10;
    /** Наибольшее число групп зачистки. */
    static final int MAX_GROUPS = 5;
    /** Радиус, в котором точка считается занятой врагом. */
    static final double CLEAR_R = 16.0;
    /** Сколько тиков штурм должен идти, прежде чем город можно взять (минута). */
    static final long CAPTURE_MIN = 1200L;
    /** Дистанция от центра, на которой штурмующие держат площадь. */
    static final double PLAZA_HOLD = 12.0;

    Assault(Campaign campaign, Staff staff) {
        this.campaign = campaign;
        this.staff = staff;
    }

    /**
     * Does nothing without a paper battle. Otherwise it discards every paper guard body, clears
     * both fields and logs once.
     */
    private void dropPaper() {
        if (paper == null) {
            return;
        }
        for (KenshiMobBase m : paperGuard) {
            m.m_146870_();
        }
        paper = null;
        paperGuard = List.of();
        WarLog.note(campaign, "место прогрузилось - бумажный штурм снят, бой живой");
    }

    /** Непустые контейнеры на территории города в загруженных чанках. */
    private List<BlockPos> containers(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        boolean all = true;
        // Scans every chunk overlapping the city radius plus 16 blocks. Example: centre x 100 and
        // radius 48 give a reach of 64, so chunk x runs from 36>>4=2 to 164>>4=10.
        int reach = staff.city.radius + 16;
        for (int cx = (staff.city.cx - reach) >> 4; cx <= (staff.city.cx + reach) >> 4; cx++) {
            for (int cz = (staff.city.cz - reach) >> 4; cz <= (staff.city.cz + reach) >> 4; cz++) {
                if (!LoadedChunks.chunk(level, cx, cz)) {
                    // An unloaded chunk whose centre lies in the territory marks the scan
                    // incomplete; unloaded chunks outside the territory do not.
                    if (staff.city.inTerritory((cx << 4) + 8, (cz << 4) + 8)) {
                        all = false;
                    }
                    continue;
                }
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity be : chunk.m_62954_().values()) {
                    BlockPos p = be.m_58899_();
                    // Only non-empty containers whose own x and z lie in the territory count. This
                    // excludes containers in scanned chunks beyond the border.
                    if (be instanceof Container cont && !cont.m_7983_()
                            && staff.city.inTerritory(p.m_123341_(), p.m_123343_())) {
                        out.add(p);
                    }
                }
            }
        }
        // loot() reads this to decide whether an empty chest list may end the looting.
        this.scannedAll = all;
        return out;
    }

    private Verdict loot(ServerLevel level, long now, List<KenshiMobBase> storm) {
        // Sorting by UUID fixes which fighters take the looter slots, so the split stays stable
        // between thinks.
        storm.sort(Comparator.comparing(Entity::m_20148_));
        List<KenshiMobBase> escorts = new ArrayList<>();
        Set<UUID> looting = new HashSet<>();
        // Half the storm, rounded up, may loot: 5 fighters give 3 slots and 1 fighter gives 1.
        int looters = (storm.size() + 1) / 2;
        boolean carrying = false;
        for (KenshiMobBase m : storm) {
            // Shooters never loot. A fighter with a full bag still loots if it already has a task,
            // since that task may be carrying its load to the drop point.
            boolean loots = !Battery.shooter(m) && looters > 0
                    && (tasks.containsKey(m.m_20148_()) || !Loot.bagFull(m));
            if (!loots) {
                escorts.add(m);
                continue;
            }
            looters--;
            Loot.Task t = tasks.computeIfAbsent(m.m_20148_(), k -> new Loot.Task());
            looting.add(m.m_20148_());
            // A failed step frees the task's chest claim and makes the fighter an escort for this
            // think.
            if (!step(level, m, t, now)) {
                tasks.remove(m.m_20148_());
                release(t);
                escorts.add(m);
                continue;
            }
            if (t.carry) {
                carrying = true;
            }
        }
        // Fighters that did not loot this think (dead, down or outside the quota) give up their chests.
        for (Map.Entry<UUID, Loot.Task> en : tasks.entrySet()) {
            if (!looting.contains(en.getKey()) && en.getValue().chest != null) {
                KenshiMobBase b = campaign.bodies.get(en.getKey());
                if (b != null) {
                    Loot.close(level, b);
                }
                // Only the chest is released here. The task itself stays in the map with its taken
                // items and carry flag.
                release(en.getValue());
            }
        }
        // Escorts and failed looters are spread into clearing groups.
        sweep(level, escorts, now);
        // Drops chests that Loot.full no longer accepts, so emptied chests stop counting.
        chests.removeIf(p -> !Loot.full(level, p));
        // Грабёж кончен по пустым сундукам, только если скан охватил всю территорию или игрока рядом нет.
        boolean seen = scannedAll || !Siege.playerInvolved(campaign);
        // This end needs a non-empty storm, no chest left, nobody carrying and no task holding a
        // chest.
        if (seen && !storm.isEmpty() && chests.isEmpty() && !carrying
                && tasks.values().stream().noneMatch(task -> task.chest != null)) {
            return new Verdict(End.LOOTED, "добра на территории не осталось - грабёж окончен");
        }
        // The second end applies when the cargo is full and no task is still at a chest without a
        // load.
        if (campaign.cargo.full()
                && tasks.values().stream().allMatch(task -> task.chest == null || task.carry)) {
            return new Verdict(End.LOOTED, "обоз и карманы полны - грабёж окончен");
        }
        return null;
    }

    private boolean step(ServerLevel level, KenshiMobBase m, Loot.Task t, long now) {
        // Returns true while the fighter should keep its task; false hands it back to loot() as an
        // escort.
        if (t.carry) {
            BlockPos drop = drop(level);
            Battery.hold(m, drop, now);
            // DROP2 is a squared distance, so the load is deposited within 5 blocks of the drop
            // point. The task then continues only while the cargo still has room.
            if (m.m_20238_(Vec3.m_82512_(drop)) <= DROP2) {
                Loot.deposit(m, t, campaign.cargo);
                t.carry = false;
                return !campaign.cargo.full();
            }
            return true;
        }
        // A missing chest, or one that Loot.full rejects, is swapped for the nearest unclaimed
        // one.
        if (t.chest == null || !Loot.full(level, t.chest)) {
            release(t);
            t.chest = claim(m);
            if (t.chest == null) {
                // Свободных сундуков нет: если что-то взято - несём в обоз.
                if (t.taken.isEmpty()) {
                    return false;
                }
                // With items taken but no chest left, the fighter carries them unless the cargo is
                // full, in which case the task ends.
                t.carry = !campaign.cargo.full();
                return t.carry;
            }
            claims.put(t.chest, m.m_20148_());
        }
        Battery.hold(m, t.chest, now);
        // 9.0 is a squared distance, so work starts only within 3 blocks of the chest centre;
        // farther away the fighter keeps walking.
        if (m.m_20238_(Vec3.m_82512_(t.chest)) > 9.0) {
            return true;
        }
        // Loot.work reports whether the chest has more to take. When it has none and the bag has
        // room, the claim is released, so the next step claims another chest.
        boolean more = Loot.work(level, m, t, picked, now, THINK);
        if (Loot.bagFull(m)) {
            Loot.close(level, m);
            if (campaign.cargo.full()) {
                // Обоз полон - нести ношу некуда.
                return false;
            }
            t.carry = true;
        } else if (!more) {
            release(t);
        }
        return true;
    }

    @Nullable
    private BlockPos claim(KenshiMobBase m) {
        // Picks the unclaimed chest nearest by squared distance to its centre. On a tie the
        // earlier one in the list wins, and with no free chest the result is null.
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos p : chests) {
            if (claims.containsKey(p)) {
                continue;
            }
            double d = m.m_20238_(Vec3.m_82512_(p));
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    private void release(Loot.Task t) {
        // Clearing the claim lets claim() hand this chest to another looter.
        if (t.chest != null) {
            claims.remove(t.chest);
        }
        t.chest = null;
    }

    /** Держит точку, но не привязан к ней намертво. */
    private static void attack(KenshiMobBase m, BlockPos at, long now) {
        Battery.hold(m, at, now);
        m.siege().looseHold(true);
    }

    /**
     * Делит бойцов на группы: первая идёт на площадь, остальные - на точки по кругу
     * от входа. Если у точки врагов нет, группа идёт к ближайшему защитнику.
     */
    private void sweep(ServerLevel level, List<KenshiMobBase> men, long now) {
        if (men.isEmpty()) {
            return;
        }
        // Sorting by UUID keeps group membership the same between thinks.
        men.sort(Comparator.comparing(Entity::m_20148_));
        int[] core = staff.city.core();
        BlockPos plaza = new BlockPos(core[0], staff.city.flatY + 1, core[1]);
        // One group per 10 fighters, at least 1 and at most 5: 9 men give 1 group, 23 give 2 and
        // 70 give 5.
        int groups = Math.max(1, Math.min(MAX_GROUPS, men.size() / PER_GROUP));
        List<LivingEntity> foes =
                Garrison.of(level, campaign).defenders(level, true).stream().<LivingEntity>map(m -> m).toList();
        CityAnalysis.Entry e = staff.entry();
        // Angle from the core to the entry's wall position; the first outer group's point lies in
        // that direction.
        double base = Math.atan2(e.wallZ() - core[1], e.wallX() - core[0]);
        for (int g = 0; g < groups; g++) {
            BlockPos point = plaza;
            if (g > 0) {
                // Outer groups split the full circle. With 3 groups, group 1 sits at base and
                // group 2 at base plus pi; with 2 groups the only outer group sits at base.
                double a = base + (g - 1) * (Math.PI * 2 / Math.max(1, groups - 1));
                // Outer points lie at 0.55 of the city radius from the core, for example 22 blocks
                // for radius 40.
                double r = staff.city.radius * 0.55;
                int x = core[0] + (int) Math.round(Math.cos(a) * r);
                int z = core[1] + (int) Math.round(Math.sin(a) * r);
                point = new BlockPos(x, staff.city.flatY + 1, z);
            }
            // Точка свободна от врагов - группа идёт к ближайшему защитнику.
            BlockPos at = point;
            // Uses each foe's own y, so only horizontal distance within 16 blocks counts.
            boolean clear = foes.stream().noneMatch(foe ->
                    foe.m_20275_(at.m_123341_() + 0.5, foe.m_20186_(), at.m_123343_() + 0.5)
                            < 16.0 * 16.0);
            // Takes the nearest foe by full 3D distance. With no foes at all, the group stays on
            // its point.
            if (clear && !foes.isEmpty()) {
                LivingEntity near = null;
                double bestDist = Double.MAX_VALUE;
                for (LivingEntity f : foes) {
                    double d = f.m_20275_(at.m_123341_(), at.m_123342_(), at.m_123343_());
                    if (d < bestDist) {
                        bestDist = d;
                        near = f;
                    }
                }
                point = near.m_20183_();
            }
            int k = 0;
            // Fighters are dealt round robin: with 2 groups, indices 0, 2 and 4 go to group 0 and
            // 1, 3 and 5 to group 1. k gives each fighter its own ring slot around the point.
            for (int i = g; i < men.size(); i += groups) {
                BlockPos r = Garrison.ring(point, k++);
                attack(men.get(i), LoadedChunks.stand(level, r.m_123341_(), r.m_123342_(), r.m_123343_()), now);
            }
        }
    }

    private Verdict capture(ServerLevel level, long now, List<KenshiMobBase> storm) {
        // Sweep runs on every think, so fighters keep moving even before capture is possible.
        sweep(level, storm, now);
        Garrison garrison = Garrison.of(level, campaign);
        // Город берут не раньше CAPTURE_MIN тиков живого штурма.
        if (liveSince >= 0 && now - liveSince >= CAPTURE_MIN) {
            // All three checks below must pass on the same think; any failing one returns null and
            // is retried next think. Example: live since tick 2000, capture is possible from tick
            // 3200.
            int[] core = staff.city.core();
            // Кто-то из штурмующих должен стоять на площади.
            if (storm.stream().noneMatch(m -> Math.hypot(m.m_20185_() - core[0], m.m_20189_() - core[1]) <= PLAZA_HOLD)) {
                return null;
            }
            // Живые защитники ещё есть.
            if (!garrison.defenders(level, true).isEmpty()) {
                return null;
            }
            // В резерве города ещё остались бойцы.
            if (!campaign.target.key().isEmpty()) {
                // An empty target key skips the reserve check.
                CityDefenseData.Rec rec = CityDefenseData.get(level).rec(campaign.target.key());
                if (!rec.reservePool.isEmpty()) {
                    return null;
                }
            }
            return new Verdict(End.CAPTURED, "гарнизон выбит - город взят");
        }
        return null;
    }

    /**
     * Штурм на бумаге, пока место не прогружено: защитники и отряд сводятся
     * в {@link PaperBattle}, итог переносится на отряд и гарнизон города.
     */
    @Nullable
    public Verdict paper(ServerLevel level, long now) {
        CitySites.City city = Targets.city(level, campaign.target.name());
        if (city == null) {
            return new Verdict(End.BROKEN, "цели на карте нет - домой ни с чем");
        }
        // The battle is built once and reused on later calls until it ends or dropPaper() removes
        // it.
        if (paper == null) {
            Settlement s = WorldSim.get(level).settlement(city);
            FactionId fid = CityOwnership.currentFaction(level, city).toFactionId();
            // The seed mixes the campaign id's low bits with the city hash, so a rebuild for the
            // same campaign and city rolls the same way.
            List<KenshiMobBase> defenders = Levy.bodies(level, city, fid, s.guard,
                    new Random(campaign.id.getLeastSignificantBits() ^ city.hashCode()));
            // No defenders means an immediate win with no guard losses.
            if (defenders.isEmpty()) {
                return verdictWon(level, city, 0);
            }
            // Отряд - фантомами по сохранённым телам бойцов.
            List<KenshiMobBase> ours = new ArrayList<>();
            for (Fighter f : campaign.roster()) {
                // Fighters whose phantom cannot be made are left out of the battle.
                KenshiMobBase m = Fold.phantom(level, f.body());
                if (m != null) {
                    ours.add(m);
                }
            }
            boolean gate = staff.entry().gate();
            // The campaign's phantoms are passed before the defenders; below, side 0 of the result
            // is taken as the campaign.
            paper = PaperBattle.ofBodies(level,
                    new PaperBattle.Scene(gate ? PaperBattle.Ground.GATE : PaperBattle.Ground.BREACH,
                            gate ? 5 : 3, 6.0),
                    ours, defenders, campaign.breakAt(), 1.0, city.cx(), city.flatY() + 1, city.cz());
            paperGuard = defenders;
        }
        // Each call advances the battle by one step of 1.0.
        paper.step(1.0);
        if (!paper.over()) {
            return null;
        }
        PaperBattle.Result result = paper.result();
        Map<UUID, CompoundTag> snaps = new HashMap<>();
        // Snapshots of side 0 are keyed by their UUID tag, and tags without one are skipped.
        for (CompoundTag t : paper.snapshots(0)) {
            if (t.m_128403_("UUID")) {
                snaps.put(t.m_128342_("UUID"), t);
            }
        }
        // Iterates a copy, since Campaigns.fallen is called during the loop.
        for (Fighter f : new ArrayList<>(campaign.roster())) {
            PaperBattle.State state = paper.state(f.id);
            if (state == PaperBattle.State.DEAD) {
                Campaigns.fallen(level, campaign, f.id, "пал на штурме");
                continue;
            }
            // Survivors without a snapshot keep their stored body unchanged.
            CompoundTag t = snaps.get(f.id);
            if (t != null) {
                f.body(t);
            }
        }
        // Guard deaths come from index 1, the defenders' side.
        int guardDead = result.dead()[1];
        for (KenshiMobBase m : paperGuard) {
            m.m_146870_();
        }
        paper = null;
        paperGuard = List.of();
        // Any winner other than side 0 ends the assault as repelled, and no guard loss is written
        // back.
        if (result.winner() != 0) {
            return new Verdict(End.BROKEN, "штурм отбит (на бумаге)");
        }
        return verdictWon(level, city, guardDead);
    }

    private Verdict verdictWon(ServerLevel level, CitySites.City city, int guardDead) {
        Settlement s = WorldSim.get(level).settlement(city);
        // The guard is clamped at zero, so 8 guards with 10 dead gives 0. The world sim is then
        // marked to be saved.
        s.guard = Math.max(0, s.guard - guardDead);
        WorldSim.get(level).m_77762_();
        return campaign.intent == Campaign.Intent.CAPTURE
                ? new Verdict(End.CAPTURED, "гарнизон выбит (на бумаге) - город взят")
                : new Verdict(End.LOOTED, "город разграблен (на бумаге)");
    }

    /** Закрывает открытые грабителями контейнеры и снимает все задачи и заявки. */
    public void stop(ServerLevel level) {
        // Only fighters whose body is currently present get their container closed. The chest list
        // and picked set are left as they are.
        for (UUID id : tasks.keySet()) {
            KenshiMobBase m = campaign.bodies.get(id);
            if (m != null) {
                Loot.close(level, m);
            }
        }
        tasks.clear();
        claims.clear();
    }

}
