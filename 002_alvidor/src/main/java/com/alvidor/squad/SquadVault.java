package com.alvidor.squad;

import com.alvidor.AlviDor;
import com.alvidor.alife.WorldSim;
import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.Member;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.war.CampaignData;
import com.alvidor.world.ChunkLeases;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Хранилище снимков бойцов отряда.
 *
 * <p>На каждом обходе ({@link #tick}) каждый боец отряда, чьё тело не числится
 * у агента симуляции или в свёрнутой кампании, снимается на своём месте.
 * Если в прогруженной области тела нет {@link #MISSES_TO_RESURRECT два обхода подряд}
 * и гибели не было — боец воскрешается из снимка.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SquadVault extends SavedData {

    /**
     * The vault is stored under this key; changing it leaves earlier saved data unread.
     */
    private static final String DATA_KEY = "alvidor_squad_vault";

    /** Период обхода — 30 игровых секунд. */
    public static final int PASS_INTERVAL = 600;

    /** Пропусков подряд в прогруженной области до воскрешения. */
    private static final int MISSES_TO_RESURRECT = 2;
    /** Пропусков подряд до возврата бойца вылазки к хозяину, когда его место не прогружено. */
    private static final int MISSES_TO_RESURRECT_AWAY = 4;
    /** Пропусков подряд до воскрешения бойца, который между снимками перемещался. */
    private static final int MISSES_TO_RESURRECT_MOVING = 20;
    /** Перемещение больше этого (блоков) между снимками помечает снимок как «moved». */
    private static final double MOVED_BLOCKS = 12.0;

    /** Радиус (в чанках) области вокруг места снимка, которая должна быть прогружена. */
    private static final int AREA_CHUNKS = 2;
    private static final ChunkLeases.Kind PROBE_TICKET = ChunkLeases.Kind.VAULT_PROBE;
    /** Сколько раз прогружать место последнего снимка, прежде чем сдаться. */
    private static final int PROBES_BEFORE_GIVEUP = 3;

    /** member UUID → снимок (nbt + позиция + мир). */
    private final Map<UUID, CompoundTag> snapshots = new HashMap<>();
    /** Погибшие в отрядах — воскрешать нельзя. */
    private final Set<UUID> fallen = new HashSet<>();
    /** Пропусков подряд по каждому бойцу. */
    private final Map<UUID, Integer> misses = new HashMap<>();

    /** Попытки прогрузить место последнего снимка. */
    private final Map<UUID, Integer> probes = new HashMap<>();

    /** Тик, раньше которого место бойца снова не прогружаем. */
    private final Map<UUID, Long> nextProbe = new HashMap<>();
    /** Прогрузок за текущий обход. */
    private int probesThisPass;
    /** Тиков до новой попытки прогрузить место бойца. */
    private static final long PROBE_COOLDOWN = 24000L;
    /** Сколько прогрузок разрешено за один обход. */
    private static final int MAX_PROBES_PER_PASS = 4;

    public static SquadVault get(ServerLevel overworld) {
        return overworld.m_7654_().m_129783_()
                .m_8895_()
                .m_164861_(SquadVault::load, SquadVault::new, DATA_KEY);
    }

    // --------------------------------------------------------------- tick

    public static void tick(ServerLevel overworld) {
        SquadVault vault = get(overworld);
        PlayerSquadData squads = PlayerSquadData.get(overworld);
        long now = overworld.m_46467_();

        // The probe budget is per pass, so it is reset before the member loop.
        vault.probesThisPass = 0;
        Set<UUID> members = new HashSet<>();
        /* Тела, числящиеся у агентов симуляции или в свёрнутых кампаниях. */
        Set<UUID> away = bodiesAway(overworld);
        for (Map.Entry<UUID, List<Squad>> byPlayer : squads.allSquads().entrySet()) {
            for (Squad squad : byPlayer.getValue()) {
                // Folded squads are skipped whole, so their members never reach the members set.
                // Their snapshots and counters are dropped at the end of the pass.
                if (squad.isFolded()) continue;
                /* Отряд раскладывается — его бойцов в мире не проверяем. */
                boolean unfolding = PlayerSquadData.UNFOLD_QUEUE.containsKey(squad.getId());
                /* Бойцов вылазки можно вернуть к хозяину. */
                boolean sortie = squad.getCategory() == Squad.Category.SORTIE;
                Iterator<UUID> it = squad.getMembers().iterator();
                while (it.hasNext()) {
                    UUID uuid = it.next();
                    /* Погибший всё ещё в списке отряда — вычёркиваем. */
                    if (vault.fallen.contains(uuid)) {
                        // Removal has to go through the iterator while looping over the member
                        // list; removing through the list itself would break the iteration.
                        it.remove();
                        squads.m_77762_();
                        AlviDor.LOGGER.warn(
                                "[SquadVault] погибший боец {} всё ещё числился в отряде «{}» игрока {} — вычеркнут",
                                uuid, squad.getName(), byPlayer.getKey());
                        continue;
                    }
                    members.add(uuid);
                    if (away.contains(uuid)) {
                        /* Тело числится в другом месте — снимок и счётчики сбрасываем. */
                        vault.release(uuid);
                        continue;
                    }
                    // Members of an unfolding squad still go into members, so their snapshots
                    // survive the pruning below; they are just not checked.
                    if (!unfolding) vault.checkMember(overworld, uuid, now, byPlayer.getKey(), sortie);
                }
            }
        }

        /* Снимки тех, кого сняли с отряда, уходят вместе со списком. */
        if (vault.snapshots.keySet().retainAll(members)) vault.m_77762_();
        if (vault.fallen.retainAll(members)) vault.m_77762_();
        vault.misses.keySet().retainAll(members);
        vault.probes.keySet().retainAll(members);
        vault.nextProbe.keySet().retainAll(members);
        vault.lastDeparture.keySet().retainAll(members);
    }

    /**
     * Снять снимки всех живых бойцов игрока немедленно, не дожидаясь обхода.
     */
    public static void snapshotPlayerSquads(ServerLevel overworld, UUID owner) {
        SquadVault vault = get(overworld);
        long now = overworld.m_46467_();
        for (Squad squad : PlayerSquadData.get(overworld).getSquads(owner)) {
            if (squad.isFolded()) continue;
            for (UUID uuid : squad.getMembers()) {
                for (ServerLevel level : overworld.m_7654_().m_129785_()) {
                    if (level.m_8791_(uuid) instanceof KenshiMobBase soldier && !soldier.m_21224_()) {
                        vault.snapshot(soldier, now);
                        break; // боец найден — дальше искать нечего
                    }
                }
            }
        }
    }

    /**
     * Боец в мире — обновить снимок. Нет — считать пропуски и при необходимости
     * прогрузить место снимка или воскресить бойца.
     */
    private void checkMember(ServerLevel overworld, UUID uuid, long now, UUID owner, boolean sortie) {
        for (ServerLevel level : overworld.m_7654_().m_129785_()) {
            if (level.m_8791_(uuid) instanceof KenshiMobBase soldier) {
                // A dead body ends the check with no new snapshot and no change to the counters.
                if (soldier.m_21224_()) return;
                snapshot(soldier, now);
                misses.remove(uuid);
                /* Нашёлся — попытки прогрузки сбрасываем, следующая не раньше кулдауна. */
                probes.remove(uuid);
                // The hash-based jitter adds 0 to 4095 ticks, so members found in the same pass
                // don't all become probe-eligible at once. With the 24000-tick cooldown, the next
                // probe comes 24000 to 28095 ticks later.
                nextProbe.put(uuid, now + PROBE_COOLDOWN + (uuid.hashCode() & 0xFFF));
                return;
            }
        }
        CompoundTag snap = snapshots.get(uuid);
        // A member that was never snapshotted has nothing to restore from and is skipped.
        if (snap == null) return;
        ServerLevel origin = levelOf(overworld, snap.m_128461_("dim"));
        // The snapshot's dimension is looked up by name; if no loaded level matches, the member is
        // skipped.
        if (origin == null) return;

        BlockPos last = BlockPos.m_274561_(snap.m_128459_("x"), snap.m_128459_("y"), snap.m_128459_("z"));

        /* Место последнего снимка не прогружено — прогрузить его на время. */
        if (!origin.m_143340_(last)) {
            if (now < nextProbe.getOrDefault(uuid, 0L)) return;
            ServerPlayer ownerPl = overworld.m_7654_().m_6846_().m_11259_(owner);
            // Probing only happens while the owner is online.
            if (ownerPl == null) return; // хозяин не в сети

            int tries = probes.getOrDefault(uuid, 0) + 1;
            // The count is still stored past the limit, so it keeps growing until the body is
            // found, the spot loads, or release() runs. A member outside a sortie then just stops
            // being checked while its spot stays unloaded.
            if (tries > PROBES_BEFORE_GIVEUP) {
                probes.put(uuid, tries);
                if (!sortie) {
                    misses.remove(uuid);
                    return;
                }
                /* Бойца вылазки после нескольких обходов возвращаем к хозяину. */
                ServerPlayer sp = overworld.m_7654_().m_6846_().m_11259_(owner);
                if (sp == null) {
                    misses.remove(uuid);
                    return;
                }
                int missedAway = misses.merge(uuid, 1, Integer::sum);
                // A sortie member is returned only after 4 further misses counted while giving up.
                // These share the misses map with the loaded-area path.
                if (missedAway < MISSES_TO_RESURRECT_AWAY) return;
                misses.remove(uuid);
                probes.remove(uuid);
                if (!mayRevive(uuid, snap, now)) return;
                resurrectNear(sp, uuid, snap, now);
                return;
            }
            // Beyond the per-pass budget, the member waits for a later pass without using up a
            // try, since tries is only stored below.
            if (probesThisPass >= MAX_PROBES_PER_PASS) return;
            probesThisPass++;
            probes.put(uuid, tries);
            ChunkPos target = new ChunkPos(last);
            ChunkLeases.leaseUnobserved(origin, PROBE_TICKET, target, AREA_CHUNKS);
            return;
        }
        // The spot at the last position is loaded, so the probe attempts have done their job.
        probes.remove(uuid);

        /* Область вокруг снимка прогружена не целиком — пропуск не считаем. */
        if (!areaTicking(origin, last)) {
            // A partly loaded area can't prove the body is gone, so the streak is broken instead
            // of counted.
            misses.remove(uuid);
            return;
        }

        int missed = misses.merge(uuid, 1, Integer::sum);
        // Misses must be consecutive, because any pass that finds the body or a partly loaded area
        // clears them. At one pass per PASS_INTERVAL, a still member is revived after 2 passes
        // (1200 ticks). A moving one waits 20 passes (12000 ticks) to allow for travel out of
        // sight.
        if (missed < (snap.m_128471_("moved") ? MISSES_TO_RESURRECT_MOVING : MISSES_TO_RESURRECT)) return;

        // Misses are cleared before mayRevive, so a refused or failed revive starts the count over
        // instead of retrying on the next pass.
        misses.remove(uuid);
        if (!mayRevive(uuid, snap, now)) return;
        AlviDor.LOGGER.info("[SquadVault] {} (хозяин {}, отряд {}) нет в прогруженном месте {} два прохода подряд, смерти не было — воскрешаю",
                uuid, owner, sortie ? "вылазки" : "города", last.m_123344_());
        resurrect(origin, uuid, snap, last, now);
    }

    /**
     * Воскрешать можно только один раз: если боец пропал снова после воскрешения,
     * снимок удаляется.
     */
    private boolean mayRevive(UUID uuid, CompoundTag snap, long now) {
        if (fallen.contains(uuid)) return false;
        long revivedAt = snap.m_128454_("revived");
        if (revivedAt == 0L) return true;

        // With the snapshot gone, checkMember returns early for this member until a pass sees the
        // body and takes a new one.
        snapshots.remove(uuid);
        misses.remove(uuid);
        probes.remove(uuid);
        m_77762_();
        AlviDor.LOGGER.warn("[SquadVault] боец {} пропал повторно через {} тиков после воскрешения — снимок удалён, больше не воскрешаем (последний уход: {})",
                uuid, now - revivedAt, lastDeparture.getOrDefault(uuid, "не видели"));
        return false;
    }

    /** Забыть снимок и счётчики бойца, чьё тело числится в другом месте. */
    private void release(UUID uuid) {
        // The data is marked changed only if a snapshot was actually removed.
        if (snapshots.remove(uuid) != null) m_77762_();
        misses.remove(uuid);
        probes.remove(uuid);
    }

    /** Тела, которые числятся у агентов симуляции или в свёрнутых кампаниях. */
    private static Set<UUID> bodiesAway(ServerLevel overworld) {
        Set<UUID> away = new HashSet<>();
        for (Agent agent : WorldSim.get(overworld).agents()) {
            for (Member member : agent.roster.view()) {
                UUID id = member.bodyId();
                if (id != null) away.add(id);
            }
        }
        away.addAll(CampaignData.get(overworld).foldedIds());
        return away;
    }

    /** Воскрешённое тело уже мертво — боец считается погибшим, снимок удаляется. */
    private boolean bornDead(Entity revived, UUID uuid) {
        if (revived instanceof KenshiMobBase soldier) {
            LimbHealthData limbs = soldier.getLimbs();
            if (!limbs.isBloodExsanguinated() && !limbs.isDead()) return false;
            // Adding to fallen makes the next pass strike the member from its squad and blocks any
            // later revive.
            fallen.add(uuid);
            snapshots.remove(uuid);
            m_77762_();
            AlviDor.LOGGER.warn("[SquadVault] снимок бойца {} смертелен — не воскрешаю, считаю погибшим",
                    uuid);
            return true;
        }
        return false;
    }

    /** Последний уход бойца из мира (причина, место, тик) — для логов воскрешения. */
    private final Map<UUID, String> lastDeparture = new HashMap<>();

    /**
     * Запомнить, как боец ушёл из мира не смертью. При {@link Entity.RemovalReason#DISCARDED}
     * в лог пишется цепочка вызовов из кода мода.
     */
    private void noteDeparture(ServerLevel level, KenshiMobBase soldier) {
        Entity.RemovalReason reason = soldier.m_146911_();
        // Only entities that were actually removed are recorded, and removals marked columnRemoval
        // are left out.
        if (reason == null || soldier.columnRemoval) return;

        String who = "";
        if (reason == Entity.RemovalReason.DISCARDED) {
            StringBuilder chain = new StringBuilder();
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                String cls = frame.getClassName();
                // Only frames from the mod's own packages are kept, minus this class, so the chain
                // starts at the caller that discarded the body.
                if (!cls.startsWith("com.alvidor") || cls.endsWith("SquadVault")) continue;
                if (chain.length() > 0) chain.append(" < ");
                chain.append(cls.substring(cls.lastIndexOf('.') + 1)).append('.').append(frame.getMethodName())
                        .append(':').append(frame.getLineNumber());
                // The length is checked after appending, so the chain can run somewhat past 200
                // characters.
                if (chain.length() > 200) break;
            }
            who = chain.length() == 0 ? " (ванильный код)" : " (" + chain + ")";
            AlviDor.LOGGER.warn("[SquadVault] боец {} ({}) выброшен из мира не смертью у {}{}",
                    soldier.m_7755_().getString(), soldier.m_20148_(), soldier.m_20183_().m_123344_(), who);
        }
        // The map is bounded by clearing it entirely once it passes 4096 entries.
        if (lastDeparture.size() > 4096) lastDeparture.clear();
        lastDeparture.put(soldier.m_20148_(), reason + " у " + soldier.m_20183_().m_123344_()
                + " в " + level.m_46467_() + who);
    }

    // ---------------------------------------------------------------- snapshot

    private void snapshot(KenshiMobBase soldier, long now) {
        CompoundTag body = new CompoundTag();
        // If the body can't be saved, the previous snapshot stays in place.
        if (!soldier.m_20086_(body)) return; // сохранить тело нельзя — снимка нет

        CompoundTag snap = new CompoundTag();
        snap.m_128365_("nbt", body);
        snap.m_128347_("x", soldier.m_20185_());
        snap.m_128347_("y", soldier.m_20186_());
        snap.m_128347_("z", soldier.m_20189_());
        snap.m_128359_("dim", soldier.m_9236_().m_46472_().m_135782_().toString());
        snap.m_128356_("seen", now);

        CompoundTag prev = snapshots.get(soldier.m_20148_());
        if (prev != null && prev.m_128461_("dim").equals(snap.m_128461_("dim"))
                && soldier.m_20275_(prev.m_128459_("x"), prev.m_128459_("y"), prev.m_128459_("z")) > MOVED_BLOCKS * MOVED_BLOCKS) {
            snap.m_128379_("moved", true);
        }
        // The new tag replaces the old one whole, so "revived" and "moved" are not carried over.
        // "moved" only describes the last gap between snapshots, and the one-revive refusal in
        // mayRevive only applies if the body vanishes again before any pass has snapshotted it.
        snapshots.put(soldier.m_20148_(), snap);
        m_77762_();
    }

    // ------------------------------------------------------------ resurrection

    private void resurrect(ServerLevel level, UUID uuid, CompoundTag snap, BlockPos last, long now) {
        Entity soldier = EntityType.m_20645_(
                snap.m_128469_("nbt").m_6426_(), level, copy -> {
                    copy.m_7678_(snap.m_128459_("x"), snap.m_128459_("y"), snap.m_128459_("z"),
                            copy.m_146908_(), copy.m_146909_());
                    return copy;
                });
        if (soldier == null) return;
        // A snapshot taken from a dying body would only add a corpse; bornDead marks it fallen
        // instead.
        if (bornDead(soldier, uuid)) return;

        if (level.m_8860_(soldier)) {
            // The snapshot is marked only when adding the entity succeeded, so a failed add can be
            // retried on a later pass.
            markRevived(snap, now);
            AlviDor.LOGGER.warn("[SquadVault] боец отряда {} аннигилировал — воскрешён из снапшота у {} (снапшоту {} игровых минут; последний уход: {}; ближайший игрок {})",
                    uuid, last.m_123344_(), snapAgeMinutes(snap, now),
                    lastDeparture.getOrDefault(uuid, "не видели с рестарта"),
                    nearestPlayer(level, last));
            EventJournal.write("squad",
                    "восстановлен пропавший боец " + soldier.m_7755_().getString()
                    + " (" + uuid + ") у " + last.m_123344_());
        }
    }

    /** Вернуть бойца вылазки из снимка к хозяину, если хозяин в том же измерении. */
    private void resurrectNear(ServerPlayer owner, UUID uuid, CompoundTag snap, long now) {
        ServerLevel home = levelOf(owner.m_284548_(), snap.m_128461_("dim"));
        // Only a snapshot from the owner's current dimension is used, because the body is placed
        // at the owner's coordinates.
        if (home == null || home != owner.m_284548_()) return;

        CompoundTag body = snap.m_128469_("nbt").m_6426_();
        Entity soldier = EntityType.m_20645_(body, home, copy -> {
            copy.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                    copy.m_146908_(), copy.m_146909_());
            return copy;
        });
        if (soldier == null) return;
        if (bornDead(soldier, uuid)) return;

        if (home.m_8860_(soldier)) {
            markRevived(snap, now);
            AlviDor.LOGGER.warn("[SquadVault] боец вылазки {} пропал в дороге — возвращён к хозяину {} (снапшоту {} игровых минут)",
                    uuid, owner.m_7755_().getString(), snapAgeMinutes(snap, now));
            EventJournal.write("squad",
                    "боец вылазки " + soldier.m_7755_().getString()
                    + " возвращён к хозяину " + owner.m_7755_().getString());
        }
    }

    /** Прогружена ли вся область {@link #AREA_CHUNKS} чанков вокруг точки. */
    private static boolean areaTicking(ServerLevel level, BlockPos at) {
        for (int dx = -AREA_CHUNKS; dx <= AREA_CHUNKS; dx++) {
            for (int dz = -AREA_CHUNKS; dz <= AREA_CHUNKS; dz++) {
                // dx and dz each run from -2 to 2, so 5 x 5 = 25 points one chunk (16 blocks)
                // apart are tested at the snapshot's height.
                if (!level.m_143340_(at.m_7918_(dx * 16, 0, dz * 16))) return false;
            }
        }
        return true;
    }

    /** Возраст снимка в игровых минутах. */
    private static long snapAgeMinutes(CompoundTag snap, long now) {
        // 20 ticks per second and 60 seconds per minute: 24000 ticks gives 20. Math.max keeps the
        // result at 0 if "seen" is later than now.
        return Math.max(0, (now - snap.m_128454_("seen")) / 20 / 60);
    }

    /** Пометить снимок как уже использованный для воскрешения. */
    private void markRevived(CompoundTag snap, long now) {
        snap.m_128356_("revived", now);
        m_77762_();
    }

    private static String nearestPlayer(ServerLevel level, BlockPos at) {
        Player who = level.m_45924_(at.m_123341_(), at.m_123342_(), at.m_123343_(), 512.0, false);
        return who == null ? "дальше 512" : who.m_36316_().getName() + " в " + (int) Math.sqrt(who.m_20183_().m_123331_(at));
    }

    /**
     * Где бойца видели в последний раз — по тому же снимку.
     */
    public record Seen(String dim, BlockPos pos) {}

    @Nullable
    public Seen lastSeen(UUID uuid) {
        CompoundTag snap = snapshots.get(uuid);
        if (snap == null) return null;
        return new Seen(snap.m_128461_("dim"),
                BlockPos.m_274561_(snap.m_128459_("x"), snap.m_128459_("y"), snap.m_128459_("z")));
    }

    private static ServerLevel levelOf(ServerLevel overworld, String dim) {
        for (ServerLevel level : overworld.m_7654_().m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dim)) return level;
        }
        return null;
    }

    // ---------------------------------------------------------------- save/load

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, CompoundTag> entry : snapshots.entrySet()) {
            CompoundTag copy = entry.getValue().m_6426_();
            // The map key is stored inside each entry of the list; load reads it back and strips
            // it. The copy keeps the in-memory snapshot free of "member".
            copy.m_128362_("member", entry.getKey());
            list.add(copy);
        }
        tag.m_128365_("members", list);
        ListTag dead = new ListTag();
        for (UUID uuid : fallen) dead.add(NbtUtils.m_129226_(uuid));
        tag.m_128365_("fallen", dead);
        return tag;
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent evt) {
        if (!(evt.getLevel() instanceof ServerLevel level)) return;
        if (!(evt.getEntity() instanceof KenshiMobBase soldier)) return;
        UUID owner = soldier.getOwnerUUID().orElse(null);
        if (owner == null) return;

        SquadVault vault = get(level);
        // Any removal other than KILLED is only logged for later revive reports; it does not make
        // the member fallen.
        if (soldier.m_146911_() != Entity.RemovalReason.KILLED) {
            /* Не смерть — запомнить, как боец ушёл из мира. */
            vault.noteDeparture(level, soldier);
            return;
        }

        vault.fallen.add(soldier.m_20148_());
        vault.m_77762_();

        boolean inRoster = false;
        for (Squad squad : PlayerSquadData.get(level).getSquads(owner)) {
            if (squad.getMembers().contains(soldier.m_20148_())) { inRoster = true; break; }
        }

        AlviDor.LOGGER.info(
                "[SquadVault] погиб боец {} ({}) игрока {}, squadId={}{}",
                soldier.m_7755_().getString(), soldier.m_20148_(), owner, soldier.getSquadId().orElse(null),
                inRoster ? " — ВСЁ ЕЩЁ В СПИСКЕ ОТРЯДА (вычеркнет ближайший проход)" : "");

        /* Запись о гибели в журнал: хозяин, место, причина и ближайший игрок. */
        ServerPlayer onlineOwner = level.m_7654_().m_6846_().m_11259_(owner);
        GameProfileCache profiles = level.m_7654_().m_129927_();
        // The owner's name comes from the online player, then the profile cache, then the raw
        // UUID.
        String ownerName = onlineOwner != null ? onlineOwner.m_36316_().getName()
                : profiles == null ? owner.toString()
                : profiles.m_11002_(owner).map(GameProfile::getName)
                        .orElse(owner.toString());
        Player witness = level.m_45930_(soldier, 256.0);
        String nearby = witness == null
                ? "игроков в 256 блоках нет"
                : "ближе всех " + witness.m_36316_().getName() + " (" + (int) witness.m_20270_(soldier) + " бл.)";
        EventJournal.write("squad",
                "погиб боец " + soldier.m_7755_().getString() + " игрока " + ownerName
                + " у " + soldier.m_20183_().m_123344_()
                + " — " + soldier.deathReport() + "; " + nearby
                + (soldier.isKnockedOut() ? "; был в отключке" : ""));
    }

    public static SquadVault load(CompoundTag tag) {
        SquadVault vault = new SquadVault();
        // 11 is the NBT int-array type that NbtUtils UUIDs are read from; 10 is the compound type
        // of each snapshot entry.
        for (Tag t : tag.m_128437_("fallen", 11)) vault.fallen.add(NbtUtils.m_129233_(t));
        for (Tag t : tag.m_128437_("members", 10)) {
            CompoundTag copy = ((CompoundTag) t).m_6426_();
            UUID uuid = copy.m_128342_("member");
            copy.m_128473_("member");
            vault.snapshots.put(uuid, copy);
        }
        return vault;
    }
}
