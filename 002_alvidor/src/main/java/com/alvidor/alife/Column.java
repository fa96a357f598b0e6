package com.alvidor.alife;

import com.alvidor.AlviDor;
import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.Member;
import com.alvidor.carry.CarrySystem;
import com.alvidor.command.MobTypes;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.Mark;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.mob.BirthBudget;
import com.alvidor.mount.CavalryKit;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.util.HiddenSpawn;
import com.alvidor.util.LoadedChunks;
import com.alvidor.world.FrozenWorldConfig;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * КОЛОННЫ — группа агента, явленная в мире телами: её можно развернуть
 * ({@link #materialize}), свернуть обратно в агента ({@link #dematerialize})
 * и развернуть вновь.
 */
public final class Column {

    /** Столько тел колонны стоит в мире разом; остальные ждут свёрнутыми. */
    public static final int LIVE = 6;

    static final double SCATTER_RANGE = 12.0;
    /** Ближе этого к врагу свёрнутых при рассыпании не ставим. */
    static final double ENEMY_GAP = 4.0;
    /** Удар свежее стольких тиков считается угрозой. */
    static final int HIT_RECENT = 25;
    /** Столько тиков без боя — и рассыпанная колонна собирается. */
    static final int QUIET_TICKS = 600;
    /** Дольше стольких тиков колонна рассыпанной не держится. */
    static final long SCATTER_CAP = 900L;
    /** Пределы срока, пока собравшаяся колонна не останавливается на бой. */
    static final long STEADFAST_MIN = 3_600L;
    static final long STEADFAST_MAX = 6_000L;
    static final double STEADFAST_SWING = 4.0;
    /** На сколько тиков откладывается новое явление, когда тела не появились или пропали. */
    static final long RESPAWN_PAUSE = 600L;

    /** Не дальше этого от ближайшего игрока колонна отходит, чтобы появиться не у него на глазах. */
    static final double TP_BEHIND = 48.0;

    /** Тег лошади, выданной телу колонны. */
    public static final String SIM_MOUNT_TAG = "alvidor_sim_mount";

    /** Окно лога чужих удалений: не больше 12 записей в минуту. */
    private static long foreignWindowStart;
    private static int foreignInWindow;

    private Column() {
    }

    /** Радиус явления колонны — от настроек и дальности симуляции сервера. */
    static double spawnRadius(ServerLevel level) {
        double appear = FrozenWorldConfig.appear();
        double sim = simBlocks(level);
        // Never below 32 blocks, and 16 blocks short of the simulated edge. With 10 chunks the sim
        // is 160, so appear 96 gives min(96, 144) = 96. With 2 chunks, 32 − 16 = 16 is raised to
        // 32.
        return Math.max(32.0, Math.min(appear, sim - 16.0));
    }

    /** Радиус растворения — заметно дальше радиуса явления. */
    static double despawnRadius(ServerLevel level) {
        double spawn = spawnRadius(level);
        double vanish = FrozenWorldConfig.vanish();
        double sim = simBlocks(level);
        // Despawn is never less than spawn + 16, which keeps a gap between appearing and
        // vanishing. With spawn 96 and vanish 80, the result is max(112, min(80, sim)) = 112.
        return Math.max(spawn + 16.0, Math.min(vanish, sim));
    }

    private static double simBlocks(ServerLevel level) {
        // Chunk count times 16 gives a distance in blocks.
        return level.m_7654_().m_6846_().m_184213_() * 16.0;
    }

    /** Разворачивает агента в тела: до {@link #LIVE} у центра, остальные остаются свёрнутыми. */
    public static void materialize(ServerLevel level, Agent agent) {
        stepOutOfSight(level, agent);
        int centreY = LoadedChunks.surfaceOr(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(agent.x), (int) Math.floor(agent.z), Integer.MIN_VALUE);
        // When the centre surface is not loaded, the agent stays unmaterialized and no respawn
        // pause is set, so the next attempt can come at once.
        if (centreY == Integer.MIN_VALUE) return;
        // The seed comes from the agent id and game time, so a given agent on a given tick
        // scatters its bodies the same way.
        Random rng = new Random(agent.id.getMostSignificantBits() ^ level.m_46467_());
        agent.folded.clear();
        List<Member> all = new ArrayList<>(agent.roster.view());
        int spawned = 0;
        int slot = 0;
        for (Member member : all) {
            // The slot advances even when spawn fails, so at most LIVE members get a try. Only
            // members past the first LIVE attempts are folded.
            if (slot >= LIVE) {
                agent.folded.add(member);
                continue;
            }
            double sx = agent.x + (rng.nextDouble() - 0.5) * 6.0;
            double sz = agent.z + (rng.nextDouble() - 0.5) * 6.0;
            int sy = LoadedChunks.surfaceOr(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(sx), (int) Math.floor(sz), centreY);
            if (spawn(level, agent, member, slot, sx, sy, sz, rng.nextFloat() * 360f)) {
                spawned++;
            }
            slot++;
        }
        // With no body in the world, the folded list is dropped too, and materializing waits
        // RESPAWN_PAUSE ticks.
        if (spawned == 0) {
            agent.folded.clear();
            agent.respawnAfterTick = level.m_46467_() + RESPAWN_PAUSE;
            AlviDor.LOGGER.warn("[ALife] {} {} у {},{}: ни одно тело не появилось "
                            + "(ростер {})",
                    agent.kind, agent.factionId, (int) agent.x, (int) agent.z, agent.members());
            return;
        }
        agent.materialized = true;
        agent.scattered = false;
        // Long.MIN_VALUE makes steadfast() false until the next regroup sets a real deadline.
        agent.steadfastUntil = Long.MIN_VALUE;
    }

    /**
     * Колонна, что замирает в пути и ещё не дошла, не появляется рядом с игроком:
     * переносится на {@link #TP_BEHIND} от него туда, где её не видно, а если такого
     * места нет — туда, что дальше всего у игрока за спиной.
     */
    private static void stepOutOfSight(ServerLevel level, Agent agent) {
        if (!TripKind.of(agent).freezes || agent.arrived()) return;
        ServerPlayer near = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_5833_() && player.m_6084_()) {
                double dx = player.m_20185_() - agent.x;
                double dz = player.m_20189_() - agent.z;
                double d = dx * dx + dz * dz;
                if (d < best) {
                    best = d;
                    near = player;
                }
            }
        }
        double close = spawnRadius(level) * 0.5;
        // Nothing moves unless the nearest live, non-spectating player is within half the spawn
        // radius. Squared distances are compared.
        if (near == null || best >= close * close) return;
        // The step is capped at eight blocks inside the despawn radius, so the moved column does
        // not land beyond that radius and fold again at once.
        double far = Math.min(TP_BEHIND, despawnRadius(level) - 8.0);
        double[] spare = null;
        double spareRear = -1.0;
        // Six angles are tried. The first unseen point wins. Otherwise the point most behind the
        // player is kept as a fallback.
        for (int attempt = 0; attempt < 6; attempt++) {
            double angle = HiddenSpawn.angleFor(near, attempt, level.m_213780_());
            double x = near.m_20185_() + Math.cos(angle) * far;
            double z = near.m_20189_() + Math.sin(angle) * far;
            int y = LoadedChunks.surfaceOr(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z), Integer.MIN_VALUE);
            // Unloaded points and points whose block below the surface fails the state check are
            // never used, not even as a fallback.
            if (y == Integer.MIN_VALUE || !level.m_6425_(BlockPos.m_274561_(x, y - 1, z)).m_76178_()) continue;
            if (!HiddenSpawn.seenByAny(level, x, y, z, far + 64.0)) {
                agent.x = x;
                agent.z = z;
                return;
            }
            double rear = HiddenSpawn.rearness(near, x, z);
            if (rear > spareRear) {
                spareRear = rear;
                spare = new double[]{x, z};
            }
        }
        // If every attempt was skipped, the agent keeps its position.
        if (spare != null) {
            agent.x = spare[0];
            agent.z = spare[1];
        }
    }

    /** Ставит в мир тело одного человека колонны; {@code false}, если тело не создалось. */
    private static boolean spawn(ServerLevel level, Agent agent, Member member, int slot,
                                 double x, int y, double z, float yaw) {
        KenshiMobBase body = Bodies.body(level, agent, member, slot);
        if (body == null) return false;
        TripKind kind = TripKind.of(agent);
        body.m_7678_(x, y, z, yaw, 0.0F);
        body.m_21530_();
        // Recruits are marked as column bodies. All others become sim-ephemeral, which is what
        // bodies() looks for.
        if (member.isRecruit()) {
            body.setColumnBody();
        } else {
            body.setSimEphemeral(true);
        }
        body.brain().setPatrolGroupId(agent.groupId);
        // Only circuit routes call the faction home. Every other kind is homed to the wilderness.
        body.brain().setPatrolHome(kind.route == TripKind.Route.CIRCUIT ? agent.faction : WorldFaction.WILDERNESS);
        body.brain().follow(agent.intent);
        body.brain().setServiceCity(agent.homeKey);
        level.m_7967_(body);
        BirthBudget.note(level);
        body.setRole(kind.role);
        // Завербованные приходят со своим снаряжением.
        if (member.isRecruit()) return true;
        // Slot 0 is the leader. Bodies added later by scatter start at live.size(), so they never
        // take this mark.
        if (slot == 0 && kind.leaderMark != Mark.NONE) {
            body.setMark(kind.leaderMark);
        }
        // A kind with its own dress step handles mounts there. Otherwise the generic cavalry check
        // applies.
        if (kind.dress != null) {
            kind.dress.dress(level, agent, member, slot, body);
        } else {
            MobTypes.mountIfCavalry(body, level);
        }
        // A horse is given only if the body is not already riding.
        if (Bodies.rides(agent, member, slot) && !body.m_20159_()) {
            mountUp(level, body, slot);
        }
        return true;
    }

    /**
     * Лошадь колонны, загруженная из чанка, ссаживает всадников и подлежит удалению.
     * Если на ней едет тело вне колонны или с хозяином — лошадь перестаёт быть лошадью колонны.
     */
    public static boolean dropLoadedMount(AbstractHorse horse) {
        if (!horse.getPersistentData().m_128471_(SIM_MOUNT_TAG)) return false;
        for (Entity rider : horse.m_20197_()) {
            // A tagged horse ridden by a body outside any group, or by an owned body, loses its
            // tag and stays in the world.
            if (rider instanceof KenshiMobBase body
                    && (body.brain().patrolGroupId() == 0L || body.getOwnerUUID().isPresent())) {
                horse.getPersistentData().m_128473_(SIM_MOUNT_TAG);
                return false;
            }
        }
        // Iterates over a copy, because dismounting changes the passenger list.
        for (Entity rider : new ArrayList<>(horse.m_20197_())) {
            rider.m_8127_();
            if (rider instanceof KenshiMobBase body) {
                body.slotDuplicate = true;
            }
        }
        return true;
    }

    private static void mountUp(ServerLevel level, KenshiMobBase body, int slot) {
        body.mount.setCavalry(true);
        if (EntitySkills.get(body, KenshiSkill.RIDING) < 30) {
            // A skill below 30 becomes 30–70, since floorMod(…, 41) is 0–40 even for a negative
            // hash. For example, hash + slot = −5 gives 36, so riding becomes 66.
            body.setSkillLevel(KenshiSkill.RIDING, 30 + Math.floorMod(body.m_20148_().hashCode() + slot, 41));
        }
        AbstractHorse horse = CavalryKit.giveHorse(body, level);
        if (horse != null) {
            // The tag lets dropLoadedMount remove this horse when its chunk loads again.
            horse.getPersistentData().m_128379_(SIM_MOUNT_TAG, true);
        }
    }

    /**
     * Держит ли колонна свой шаг: рассыпанная или занятая разговором — держит;
     * в срок неостановки — нет; иначе — пока кто-то из тел дерётся.
     */
    static boolean holds(Agent agent, List<KenshiMobBase> live, long now) {
        // Scattering or talking keeps the column holding even during steadfast time. That is why
        // these checks come first.
        if (agent.scattered || talker(live) != null) {
            return true;
        }
        if (steadfast(agent, now)) {
            return false;
        }
        return live.stream().anyMatch(b -> b.m_5448_() != null && b.m_5448_().m_6084_());
    }

    /** Собравшаяся колонна до {@code steadfastUntil} не останавливается на бой. */
    static boolean steadfast(Agent agent, long now) {
        return now < agent.steadfastUntil;
    }

    /** Первое тело колонны, занятое разговором. */
    @Nullable
    static KenshiMobBase talker(List<KenshiMobBase> live) {
        return live.stream().filter(KenshiMobBase::isInDialog).findFirst().orElse(null);
    }

    /** Шаг живой колонны: рассыпаться при угрозе, держаться у места боя или собраться. */
    public static void tickColumn(ServerLevel level, Agent agent, List<KenshiMobBase> live, long now) {
        /* В срок неостановки тела бросают цели дальше четырёх блоков. */
        if (steadfast(agent, now)) {
            for (KenshiMobBase body : live) {
                LivingEntity target = body.m_5448_();
                // 16.0 is a squared distance, so targets beyond four blocks are dropped.
                if (target != null && body.m_20280_(target) > 16.0) {
                    body.m_6710_(null);
                }
            }
            // During steadfast time no threat is checked, so the column cannot scatter.
            return;
        }
        if (!agent.scattered) {
            LivingEntity enemy = threat(agent, live);
            if (enemy != null) {
                scatter(level, agent, live, enemy);
            }
            return;
        }
        // The value is the least quiet time among the bodies. Any body fighting recently keeps the
        // column scattered.
        int quiet = live.stream().mapToInt(b -> b.f_19797_ - b.lastCombatTick)
                .min().orElse(Integer.MAX_VALUE);
        // SCATTER_CAP forces a regroup after 900 ticks, even while fighting goes on.
        boolean spent = now - agent.scatteredAt >= SCATTER_CAP;
        if (quiet >= QUIET_TICKS || spent) {
            regroup(level, agent, live, now);
        } else {
            Trips.steer(level, agent, live, agent.anchorX, agent.anchorZ);
        }
    }

    /** Угроза колонне: кто недавно ударил тело или близкая цель самого тела. */
    @Nullable
    private static LivingEntity threat(Agent agent, List<KenshiMobBase> live) {
        for (KenshiMobBase body : live) {
            LivingEntity hitter = body.m_21188_();
            // A hit counts only if it is younger than HIT_RECENT ticks and the hitter is alive.
            if (hitter != null && hitter.m_6084_()
                    && body.f_19797_ - body.m_21213_() < HIT_RECENT) {
                /* Удар своего по своему угрозой не считается. */
                if (!(hitter instanceof KenshiMobBase mate
                        && mate.brain().patrolGroupId() == agent.groupId)) {
                    return hitter;
                }
            }
            LivingEntity target = body.m_5448_();
            if (target != null && target.m_6084_()
                    && body.m_20280_(target) < 144.0) {
                return target;
            }
        }
        return null;
    }

    /**
     * Колонна рассыпается: место ведущего становится якорем, а свёрнутые
     * ставятся в мир рядом с ним, не вплотную к врагу.
     */
    static void scatter(ServerLevel level, Agent agent, List<KenshiMobBase> live,
                          @Nullable LivingEntity enemy) {
        // Needs at least one live body. The lowest entity id leads.
        KenshiMobBase lead = live.get(0);
        agent.scattered = true;
        agent.scatteredAt = level.m_46467_();
        agent.anchorX = lead.m_20185_();
        agent.anchorZ = lead.m_20189_();

        if (!agent.folded.isEmpty()) {
            /* Кому не нашлось места, остаются свёрнутыми. */
            Random rng = new Random(agent.id.getLeastSignificantBits() ^ level.m_46467_());
            List<Member> waiting = new ArrayList<>(agent.folded);
            agent.folded.clear();
            int slot = live.size();
            int placed = 0;
            for (Member member : waiting) {
                double[] spot = spotNear(level, lead, enemy, rng);
                // Members with no spot or no body go back into folded.
                if (spot != null && spawn(level, agent, member, slot,
                        spot[0], (int) spot[1], spot[2], rng.nextFloat() * 360f)) {
                    slot++;
                    placed++;
                } else {
                    agent.folded.add(member);
                }
            }
            AlviDor.LOGGER.info("[ALife] {} {} у {},{}: колонна рассыпалась, "
                            + "+{} тел (свёрнуто осталось {})",
                    agent.kind, agent.factionId,
                    (int) lead.m_20185_(), (int) lead.m_20189_(), placed, agent.folded.size());
        }
    }

    /**
     * Место в нескольких блоках от ведущего, не ближе {@link #ENEMY_GAP} к врагу
     * и не выше-ниже ведущего больше чем на четыре блока. Восемь попыток.
     */
    @Nullable
    private static double[] spotNear(ServerLevel level, KenshiMobBase lead,
                                       @Nullable LivingEntity enemy, Random rng) {
        for (int tries = 0; tries < 8; tries++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            // The spot lies 2.5–7.5 blocks from the leader.
            double dist = 2.5 + rng.nextDouble() * 5.0;
            double x = lead.m_20185_() + Math.cos(angle) * dist;
            double z = lead.m_20189_() + Math.sin(angle) * dist;
            if (enemy != null) {
                double dx = x - enemy.m_20185_();
                double dz = z - enemy.m_20189_();
                if (dx * dx + dz * dz < ENEMY_GAP * ENEMY_GAP) continue;
            }
            int my = LoadedChunks.surfaceOr(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z), Integer.MIN_VALUE);
            // The surface must be loaded and within four blocks of the leader's height.
            if (my == Integer.MIN_VALUE || Math.abs(my - lead.m_20186_()) > 4) continue;
            return new double[]{x, my, z};
        }
        return null;
    }

    /**
     * Колонна собирается: в мире остаются до {@link #LIVE} стоящих на ногах тел
     * и все занятые, остальные сворачиваются. Затем колонна на случайный срок
     * перестаёт останавливаться на бой.
     */
    static void regroup(ServerLevel level, Agent agent, List<KenshiMobBase> live, long now) {
        // Built before any body is removed, from the same ordered list, so each index still
        // matches its body.
        List<Member> people = members(agent, live);

        List<KenshiMobBase> keep = new ArrayList<>(LIVE);
        for (KenshiMobBase body : live) {
            // The first LIVE standing bodies in id order stay.
            if (keep.size() < LIVE && !body.isDown()) {
                keep.add(body);
            }
        }
        // If every body is down, the first one still stays, so the column keeps a body. This needs
        // live to be non-empty.
        if (keep.isEmpty()) {
            keep.add(live.get(0));
        }
        /* Занятые тела не сворачиваем, даже сверх предела. */
        for (KenshiMobBase body : live) {
            if (!keep.contains(body) && held(body)) {
                keep.add(body);
            }
        }
        /* Люди делятся так же, как тела: кто остаётся и кто сворачивается. */
        List<Member> keepPeople = new ArrayList<>(keep.size());
        List<Member> foldPeople = new ArrayList<>();
        // Relies on people being index-aligned with live: people.get(i) belongs to live.get(i), so
        // both lists must be built from the same order.
        for (int i = 0; i < live.size(); i++) {
            (keep.contains(live.get(i)) ? keepPeople : foldPeople).add(people.get(i));
        }
        agent.foldInto(keepPeople, foldPeople);

        for (KenshiMobBase body : live) {
            if (!keep.contains(body)) {
                // The flag marks this removal as the column's own.
                body.columnRemoval = true;
                body.m_146870_();
            }
        }
        agent.scattered = false;
        // The deadline is 3600–6000 ticks ahead, bounds inclusive. The log shows it as 180–300
        // seconds.
        agent.steadfastUntil = now + STEADFAST_MIN
                + new Random(agent.id.getMostSignificantBits() ^ now)
                .nextLong(STEADFAST_MAX - STEADFAST_MIN + 1);
        // NaN coordinates mean no anchor point.
        Trips.steer(level, agent, keep, Double.NaN, Double.NaN);
        AlviDor.LOGGER.info("[ALife] {} {}: колонна собралась — {} тел, "
                        + "свёрнуто {}, не останавливается {} с",
                agent.kind, agent.factionId, keep.size(), agent.folded.size(),
                (agent.steadfastUntil - now) / 20);
    }

    /** Тело занято: несёт или несомо, верхом, везёт кого-то, в разговоре или в плену. */
    private static boolean held(KenshiMobBase body) {
        return CarrySystem.isBusy(body) || body.m_20159_() || body.m_20160_()
                || body.isInDialog() || body.isImprisoned();
    }

    /** Агент по номеру группы; у нулевой группы агента нет. */
    @Nullable
    static Agent agentOf(WorldSim sim, long groupId) {
        if (groupId == 0L) return null;
        for (Agent candidate : sim.agents()) {
            if (candidate.groupId == groupId) return candidate;
        }
        return null;
    }

    /** Пишет в лог удаление тела колонны не самой колонной — с причиной и стеком вызова. */
    public static void noteForeignRemoval(KenshiMobBase body, Entity.RemovalReason reason) {
        long now = System.currentTimeMillis();
        // The window resets 60 s after it starts. At most 12 reports go out per window.
        if (now - foreignWindowStart > 60_000L) {
            foreignWindowStart = now;
            foreignInWindow = 0;
        }
        if (foreignInWindow++ >= 12) return;
        StringBuilder stack = new StringBuilder();
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // Frames 0 and 1 (this method and its caller) are skipped. Up to nine further frames are
        // shown, with simple class names.
        for (int i = 2; i < Math.min(trace.length, 11); i++) {
            stack.append(trace[i].getClassName().substring(trace[i].getClassName().lastIndexOf('.') + 1))
                    .append('.').append(trace[i].getMethodName()).append(':').append(trace[i].getLineNumber())
                    .append(' ');
        }
        // The value is −1 when the body is not in a server level.
        double playerDist = body.m_9236_() instanceof ServerLevel lv
                ? Math.sqrt(AgentSystem.nearestPlayerSq(lv, body.m_20185_(), body.m_20189_())) : -1;
        AlviDor.LOGGER.warn("[COLUMN-REMOVE] {} роль={} у {},{},{} игрок в {} бл. "
                        + "группа={} верхом={} лежит={} стек: {}",
                reason, body.brain().role(),
                (int) body.m_20185_(), (int) body.m_20186_(), (int) body.m_20189_(),
                (int) playerDist, body.brain().patrolGroupId(), body.m_20159_(),
                body.isDown(), stack);
    }

    /** Сворачивает колонну: люди сохраняются в агенте, тела убираются из мира. */
    public static void dematerialize(ServerLevel level, Agent agent) {
        List<KenshiMobBase> live = bodies(level, agent);
        // Syncs before removal, so member state and position are taken from the bodies.
        sync(agent, live);
        TripKind kind = TripKind.of(agent);
        if (kind.leave != null) {
            // The leave step sees the bodies before they are removed.
            kind.leave.leave(level, agent, live);
        }
        for (KenshiMobBase body : live) {
            body.columnRemoval = true;
            body.m_146870_();
        }
        agent.leaveWorld();
    }

    /** Тела пропали не умерев: агент снова вне мира и явится не раньше паузы. */
    static void bodiesLost(ServerLevel level, Agent agent, long now) {
        agent.leaveWorld();
        agent.respawnAfterTick = now + RESPAWN_PAUSE;
        AlviDor.LOGGER.warn("[ALife] {} {} у {},{}: тела пропали без смерти "
                        + "(игрок в {} бл.) — снова вне мира",
                agent.kind, agent.factionId, (int) agent.x, (int) agent.z,
                (int) Math.sqrt(AgentSystem.nearestPlayerSq(level, agent.x, agent.z)));
    }

    /** Живые тела колонны в 200 блоках от агента, по порядку id сущностей. */
    public static List<KenshiMobBase> bodies(ServerLevel level, Agent agent) {
        // The box spans the full world height.
        AABB box = new AABB(agent.x - 200, level.m_141937_(), agent.z - 200,
                agent.x + 200, level.m_151558_(), agent.z + 200);
        List<KenshiMobBase> bodies = level.m_6443_(KenshiMobBase.class, box,
                b -> b.m_6084_() && b.isSimEphemeral()
                        && b.brain().patrolGroupId() == agent.groupId);
        // Sorting by entity id gives a stable order. The leader, slot indices and the positional
        // fallback in members() all depend on it.
        bodies.sort(Comparator.comparingInt(Entity::m_19879_));
        return bodies;
    }

    /** Переносит состояние тел в агента и ставит агента в их среднюю точку. */
    static void sync(Agent agent, List<KenshiMobBase> live) {
        // With no bodies, the agent keeps its stored position and members.
        if (live.isEmpty()) return;
        agent.syncEmbodied(members(agent, live));
        double sx = 0, sz = 0;
        for (KenshiMobBase body : live) {
            sx += body.m_20185_();
            sz += body.m_20189_();
        }
        agent.x = sx / live.size();
        agent.z = sz / live.size();
    }

    /** Люди для каждого тела: по id тела, иначе по месту в списке, иначе новый. */
    private static List<Member> members(Agent agent, List<KenshiMobBase> live) {
        List<Member> was = agent.embodied();
        List<Member> out = new ArrayList<>(live.size());
        for (int i = 0; i < live.size(); i++) {
            KenshiMobBase body = live.get(i);
            Member prev = null;
            for (Member old : was) {
                if (body.m_20148_().equals(old.bodyId())) {
                    prev = old;
                    break;
                }
            }
            if (prev == null) {
                // A body without an id match reuses the member at the same index, but never a
                // recruit. Otherwise it gets a fresh member.
                prev = i < was.size() && !was.get(i).isRecruit()
                        ? was.get(i) : Member.of("", 30, 0);
            }
            out.add(Bodies.memberOf(body, prev));
        }
        return out;
    }

    /** Тело ушло из мира: его человек в агенте обновляется по телу. */
    public static void bodyGone(ServerLevel level, KenshiMobBase body) {
        Agent agent = agentOf(WorldSim.get(level), body.brain().patrolGroupId());
        if (agent == null) return;
        // An empty recruit serves as the base when the body matches no stored member.
        agent.refreshBody(Bodies.memberOf(body, Member.recruit("", 0, 0, 1f, new CompoundTag())));
        WorldSim.get(level).m_77762_();
    }

    /**
     * Тик развёрнутой колонны. Возвращает её живые тела или {@code null},
     * если колонна вымерла, свернулась или потеряла тела.
     */
    @Nullable
    static List<KenshiMobBase> tickLive(ServerLevel level, WorldSim sim, Agent agent, long now) {
        List<KenshiMobBase> live = bodies(level, agent);
        sync(agent, live);
        if (agent.members() <= 0) {
            sim.agents().remove(agent);
            return null;
        }
        /* Дальше радиуса растворения от всех игроков колонна сворачивается после выдержки. */
        double far = despawnRadius(level);
        // This check runs before the empty check, so a far column with no bodies is dematerialized
        // without a respawn pause.
        if (AgentSystem.nearestPlayerSq(level, agent.x, agent.z) > far * far) {
            long hold = FrozenWorldConfig.vanishTicks();
            // Long.MIN_VALUE means "not far". The first far tick starts the timer.
            if (agent.farSince == Long.MIN_VALUE) agent.farSince = now;
            // A hold of zero or less folds the column at once.
            if (hold <= 0 || now - agent.farSince >= hold) {
                agent.farSince = Long.MIN_VALUE;
                dematerialize(level, agent);
                return null;
            }
        } else {
            agent.farSince = Long.MIN_VALUE;
        }
        if (live.isEmpty()) {
            bodiesLost(level, agent, now);
            return null;
        }
        tickColumn(level, agent, live, now);
        return live;
    }

    /** Смерть тела колонны: человек уходит из агента, а вымершая колонна — из мира. */
    public static void onBodyDeath(ServerLevel level, KenshiMobBase body) {
        AbstractHorse horse = body.mount.horse();
        if (horse != null) {
            // The horse loses its tag on any death, so it is not dropped when its chunk loads
            // again.
            horse.getPersistentData().m_128473_(SIM_MOUNT_TAG);
        }
        if (!body.isSimEphemeral()) return;
        WorldSim sim = WorldSim.get(level);
        Agent agent = agentOf(sim, body.brain().patrolGroupId());
        if (agent == null) return;
        // A body unknown to the agent still costs one member through lose(). A known body costs
        // only the patrol pool.
        if (!agent.removeBody(body.m_20148_())) {
            lose(sim, agent, 1);
        } else {
            losePool(sim, agent, 1);
        }
        TripKind kind = TripKind.of(agent);
        if (kind.bodyDeath != null) {
            kind.bodyDeath.died(agent, body);
        }
        if (agent.members() <= 0) {
            // When the column is wiped out, cargo drops where the last body died.
            Trips.dropCargo(level, agent, body.m_20182_());
            sim.agents().remove(agent);
            if (kind.wipedEvent != null) {
                WorldEventLog.get(level)
                        .add(level, level.m_46467_(), WorldEventLog.Scope.at(body.m_20185_(), body.m_20189_()),
                                kind.wipedEvent, agent.faction.displayName, (int) body.m_20185_(), (int) body.m_20189_());
            }
        }
        sim.m_77762_();
    }

    /** Убирает из колонны {@code n} человек без тел. */
    static void lose(WorldSim sim, Agent agent, int n) {
        for (int i = 0; i < n; i++) {
            // A materialized agent loses from its embodied list. Otherwise it loses from the
            // roster.
            if (agent.materialized) {
                agent.removeEmbodiedOne();
            } else {
                agent.roster.removeOne();
            }
        }
        losePool(sim, agent, n);
    }

    /** Потери патрульной колонны вычитаются из патрульного запаса её поселения. */
    static void losePool(WorldSim sim, Agent agent, int n) {
        if (n > 0 && TripKind.of(agent).patrolPool) {
            Settlement home = sim.settlementByKey(agent.homeKey);
            // The patrol reserve never goes below zero.
            home.patrol = Math.max(0, home.patrol - n);
        }
    }

    /** Тело покидает колонну живым. */
    public static void leftAlive(KenshiMobBase body) {
        if (body.brain().patrolGroupId() != 0L && body.m_9236_() instanceof ServerLevel lv) {
            detach(lv, body);
        }
    }

    /** Отсоединяет тело от колонны; опустевшая колонна уходит. */
    public static void detach(ServerLevel level, KenshiMobBase body) {
        WorldSim sim = WorldSim.get(level);
        Agent agent = agentOf(sim, body.brain().patrolGroupId());
        // The body is released even when no agent owns its group.
        release(body);
        if (agent == null) return;
        // Unlike lose(), detaching never touches the patrol pool.
        if (!agent.removeBody(body.m_20148_())) {
            if (agent.materialized) {
                agent.removeEmbodiedOne();
            } else {
                agent.roster.removeOne();
            }
        }
        if (agent.members() <= 0) {
            sim.agents().remove(agent);
        }
        sim.m_77762_();
    }

    /** Снимает с тела все признаки колонны; метка рядового снимается, метка вожака остаётся. */
    static void release(KenshiMobBase body) {
        // The group is read before release clears it. Only bodies that had a group lose a
        // non-leader mark.
        long group = body.brain().patrolGroupId();
        AbstractHorse horse = body.mount.horse();
        if (horse != null) {
            horse.getPersistentData().m_128473_(SIM_MOUNT_TAG);
        }
        body.setSimEphemeral(false);
        body.m_21530_();
        body.brain().setPatrolGroupId(0L);
        body.brain().unfollow();
        if (group != 0L && body.mark() != Mark.NONE && !body.mark().isLeader()) {
            body.setMark(Mark.NONE);
        }
    }

    /** Делает готовые тела телами колонны агента и сразу собирает её. */
    static void adopt(ServerLevel level, Agent agent, List<KenshiMobBase> bodies) {
        // Sorts the caller's list in place, so regroup and later bodies() see the same order.
        bodies.sort(Comparator.comparingInt(Entity::m_19879_));
        TripKind kind = TripKind.of(agent);
        for (KenshiMobBase body : bodies) {
            body.setSimEphemeral(true);
            body.m_21530_();
            body.brain().setPatrolGroupId(agent.groupId);
            // Adopted bodies are always homed to the wilderness, whatever the route kind.
            body.brain().setPatrolHome(WorldFaction.WILDERNESS);
            body.brain().setServiceCity(agent.homeKey);
            body.brain().follow(agent.intent);
            body.setRole(kind.role);
        }
        agent.materialized = true;
        agent.folded.clear();
        regroup(level, agent, bodies, level.m_46467_());
    }
}
