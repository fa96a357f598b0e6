/*
 * Keeps a store of squad fighter snapshots and revives fighters that vanish without being killed.
 * tick walks every unfolded squad, strikes out fallen members and hands each other member to
 * checkMember. checkMember refreshes the snapshot when the fighter is found in any level.
 * Otherwise it probes the chunk of the last known point and, after enough consecutive misses,
 * respawns the fighter from the snapshot at that point or, for a sortie, next to its online owner.
 * onLeave fills the fallen set from KILLED removals, and mayRevive checks that set together with a
 * per-snapshot cooldown. Only snapshots and the fallen set are saved; the miss and probe counters
 * live in memory and restart after a reload.
 */
package com.alvidor.squad;

import com.alvidor.AlviDor;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.KenshiMobBase;
import com.mojang.authlib.GameProfile;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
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
 * Сейф бойцов отрядов: хранит снапшоты живых бойцов и воскрешает
 * пропавших без настоящей смерти.
 *
 * 1. Жив — обновляем снапшот (NBT + последняя известная точка).
 * 2. Последняя точка не прогружена — подгружаем её чанк пробным
 *    тикетом; боец вылазки после проб возвращается к онлайн-хозяину.
 * 3. Точка прогружена, а бойца нет несколько проходов подряд —
 *    воскрешаем из снапшота на месте.
 * 4. Погиб (KILLED) — заносим в погибшие, такой не воскрешается.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SquadVault extends SavedData {

    /**
     * Key under which the vault is stored in the overworld's saved data; get loads or creates the
     * vault under this name.
     */
    private static final String DATA_KEY = "alvidor_squad_vault";

    /** Интервал между проходами сейфа, в тиках (600 = 30 с). */
    public static final int PASS_INTERVAL = 600;

    /** Сколько проходов подряд бойца нет в прогруженном месте,
     *  прежде чем воскрешать. */
    private static final int MISSES_TO_RESURRECT = 2;

    /** То же для бойца вылазки, возвращаемого к онлайн-хозяину. */
    private static final int MISSES_TO_RESURRECT_AWAY = 4;
    /**
     * Ticket type used to force-load the chunk of a last known point; tickets are ordered by the
     * chunk's packed position, and checkMember passes the chunk itself as the ticket value.
     */
    private static final TicketType<ChunkPos> PROBE_TICKET = TicketType.m_9465_(
            "kenshi_vault_probe", Comparator.comparingLong(ChunkPos::m_45588_), 900);
    /** Сколько проходов подгружать чанк последней точки пробным тикетом. */
    private static final int PROBES_BEFORE_GIVEUP = 3;
    /** Повторное воскрешение раньше этого срока (игровые сутки) подавляется. */
    private static final long REVIVE_COOLDOWN = 24000L;

    /**
     * Maps a uuid to a snapshot compound with keys nbt, x, y, z, dim and seen, plus revived and
     * possibly suppressed after a revival; the member uuid is kept only as the map key and is
     * added back when saving.
     */
    private final Map<UUID, CompoundTag> snapshots = new HashMap<>();
    /** Погибшие настоящей смертью — не воскрешаются. */
    private final Set<UUID> fallen = new HashSet<>();
    /** uuid → подряд «место прогружено, но бойца нет». */
    private final Map<UUID, Integer> misses = new HashMap<>();
    /** uuid → подряд пробных подгрузок чанка последней точки. */
    private final Map<UUID, Integer> probes = new HashMap<>();
    /**
     * Both load and new are passed, so the first call on a fresh world creates an empty vault and
     * later calls return the stored one, whichever level the caller holds.
     */
    public static SquadVault get(ServerLevel level) {
        // Хранилище всегда на оверворлде — чтоб не плодить дубли на измерение.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(SquadVault::load, SquadVault::new, DATA_KEY);
    }

    /**
     * One vault pass, meant to run every PASS_INTERVAL ticks. Members of unfolded squads are
     * collected into allMembers, so that at the end every vault entry for someone no longer in
     * such a squad is dropped.
     */
    public static void tick(ServerLevel overworld) {
        SquadVault vault = get(overworld);
        PlayerSquadData psd = PlayerSquadData.get(overworld);
        long now = overworld.m_46467_();

        Set<UUID> allMembers = new HashSet<>();
        for (var pe : psd.allSquads().entrySet()) {
            for (Squad squad : pe.getValue()) {
                if (squad.isFolded()) continue;  // свёрнутые отряды не проверяем
                // A squad waiting in the unfold queue still counts toward allMembers, so its
                // snapshots are kept. Its members are not checked, so a fighter not yet spawned
                // back is not counted as missing.
                boolean unfolding = PlayerSquadData.UNFOLD_QUEUE
                        .containsKey(squad.getId());
                boolean sortie = squad.getCategory() == Squad.Category.SORTIE;
                Iterator<UUID> it = squad.getMembers().iterator();
                while (it.hasNext()) {
                    UUID member = it.next();
                    // Погибший всё ещё в списке отряда — вычёркиваем.
                    if (vault.fallen.contains(member)) {
                        // Removing through the iterator edits the squad's member list in place
                        // while it is walked; the squad data is then marked dirty so the removal
                        // is saved.
                        it.remove();
                        psd.m_77762_();
                        AlviDor.LOGGER.warn("[SquadVault] погибший боец {} "
                                + "всё ещё числился в отряде «{}» игрока {} — "
                                + "вычеркнут", member, squad.getName(),
                                pe.getKey());
                        // Skipping allMembers.add here means this uuid's snapshot and fallen entry
                        // are also dropped by the retainAll calls below, in the same pass.
                        continue;
                    }
                    allMembers.add(member);
                    if (!unfolding) vault.checkMember(overworld, member, now,
                            pe.getKey(), sortie);
                }
            }
        }
        // Вышедшим из отрядов записи сейфа ни к чему.
        if (vault.snapshots.keySet().retainAll(allMembers)) vault.m_77762_();
        // retainAll reports whether anything was removed, so the vault is marked dirty only when
        // an entry actually went away.
        if (vault.fallen.retainAll(allMembers)) vault.m_77762_();
        // The counters are not saved, so trimming them needs no dirty mark.
        vault.misses.keySet().retainAll(allMembers);
        vault.probes.keySet().retainAll(allMembers);
    }

    /** Снапшот всех живых бойцов отрядов игрока. */
    public static void snapshotPlayerSquads(ServerLevel overworld, UUID player) {
        // Snapshots every living member of the player's unfolded squads at once, without waiting
        // for the next pass. The inner break stops at the first level where the member is found
        // alive; a dying one lets the search go on to other levels.
        SquadVault vault = get(overworld);
        long now = overworld.m_46467_();
        for (Squad squad : PlayerSquadData.get(overworld).getSquads(player)) {
            if (squad.isFolded()) continue;
            for (UUID member : squad.getMembers()) {
                for (ServerLevel lvl : overworld.m_7654_().m_129785_()) {
                    if (lvl.m_8791_(member) instanceof KenshiMobBase mob
                            && !mob.m_21224_()) {
                        vault.snapshot(mob, now);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles one member per pass. Both counters reset whenever the fighter is found alive. probes
     * counts consecutive passes with an unloaded last point, and misses counts passes where the
     * point is loaded but the fighter is absent.
     */
    private void checkMember(ServerLevel overworld, UUID member, long now,
                            UUID owner, boolean sortie) {
        // 1. Боец есть в каком-либо мире — снапшот немедленно.
        for (ServerLevel lvl : overworld.m_7654_().m_129785_()) {
            if (lvl.m_8791_(member) instanceof KenshiMobBase mob) {
                // A dying fighter leaves the snapshot and counters as they were; the KILLED
                // removal that follows is what marks it fallen.
                if (mob.m_21224_()) return;  // умирает — снапшот не берём
                snapshot(mob, now);
                misses.remove(member);
                probes.remove(member);
                return;
            }
        }

        // 2. Не в мире — без снапшота решать нечего.
        CompoundTag snap = snapshots.get(member);
        if (snap == null) return;

        // 3. Последняя известная точка не прогружена — подгружаем её.
        ServerLevel lvl = levelOf(overworld, snap.m_128461_("dim"));
        // levelOf matches the snapshot's dimension id against the loaded levels; no match means no
        // action this pass and no counter change.
        if (lvl == null) return;  // мир бойца не загружен сервером
        BlockPos lastSeen = BlockPos.m_274561_(
                snap.m_128459_("x"), snap.m_128459_("y"), snap.m_128459_("z"));
        if (!lvl.m_143340_(lastSeen)) {
            // Counts passes: tries 1 to 3 add a probe ticket and wait for the next pass to find
            // the chunk loaded; from the fourth pass on, the fighter is given up on here.
            int tries = probes.merge(member, 1, Integer::sum);
            if (tries <= PROBES_BEFORE_GIVEUP) {
                ChunkPos cp = new ChunkPos(lastSeen);
                lvl.m_7726_().m_8387_(PROBE_TICKET, cp, 2, cp);
                return;
            }
            // Пробы не помогли: боец вылазки возвращается к хозяину,
            // если тот онлайн; остальные ждут.
            if (!sortie) {
                // A non-sortie fighter just waits. probes keeps growing each pass, so the fighter
                // stays given up until its point is loaded or it is seen again.
                misses.remove(member);
                return;
            }
            ServerPlayer sp = overworld.m_7654_().m_6846_().m_11259_(owner);
            if (sp == null) {
                // An offline owner resets the away count, so the owner must be online for
                // MISSES_TO_RESURRECT_AWAY consecutive passes.
                misses.remove(member);
                return;
            }
            // Starting from zero, the fourth consecutive given-up pass with the owner online
            // returns the fighter. After three probe passes, that is the seventh pass since the
            // point was first found unloaded.
            int missedAway = misses.merge(member, 1, Integer::sum);
            if (missedAway < MISSES_TO_RESURRECT_AWAY) return;
            misses.remove(member);
            probes.remove(member);
            // Both counters are cleared before the revive check, so a refused or failed revival
            // starts the count over.
            if (!mayRevive(member, snap, now)) return;
            resurrectNear(sp, member, snap, now);
            return;
        }
        // Точка прогружена — счёт проб сбрасываем.
        probes.remove(member);
        // misses is not reset on entering this branch, so earlier counts carry over. Example: the
        // first loaded-but-empty pass gives 1 and returns; the next gives 2, equal to
        // MISSES_TO_RESURRECT, so the fighter is revived at its last point.
        int missed = misses.merge(member, 1, Integer::sum);
        if (missed < MISSES_TO_RESURRECT) return;

        misses.remove(member);
        if (!mayRevive(member, snap, now)) return;
        AlviDor.LOGGER.info("[SquadVault] {} (хозяин {}, отряд {}) "
                + "нет в прогруженном месте {} два прохода подряд, смерти "
                + "не было — воскрешаю", member, owner,
                sortie ? "вылазки" : "города", lastSeen.m_123344_());
        resurrect(lvl, member, snap, lastSeen, now);
    }

    /** Погибшие не воскрешаются; повторное воскрешение раньше
     *  REVIVE_COOLDOWN подавляется, предупреждение пишется один раз. */
    private boolean mayRevive(UUID member, CompoundTag snap, long now) {
        // Fallen fighters are refused before the cooldown is looked at.
        if (fallen.contains(member)) return false;
        // A missing key reads as 0, which counts as never revived. Example: revived at tick 10000
        // and missing again at 30000 gives 20000, below 24000, so revival is refused.
        long last = snap.m_128454_("revived");
        if (last != 0 && now - last < REVIVE_COOLDOWN) {
            // The suppressed flag limits the warning to once. markRevived clears it, and so does a
            // fresh snapshot, because snapshot copies only revived.
            if (!snap.m_128471_("suppressed")) {
                snap.m_128379_("suppressed", true);
                m_77762_();
                AlviDor.LOGGER.warn("[SquadVault] боец {} пропал повторно "
                        + "через {} тиков после воскрешения — повтор подавлен: "
                        + "причина не в аннигиляции, копия не поможет",
                        member, now - last);
            }
            return false;
        }
        return true;
    }

    /** Возраст снапшота в игровых минутах. */
    private static long snapAgeMinutes(CompoundTag snap, long now) {
        // At 20 ticks per second and 60 seconds per minute, a snapshot taken 36000 ticks ago is 30
        // minutes old; Math.max keeps the age at 0 if seen lies after now.
        return Math.max(0, (now - snap.m_128454_("seen")) / 20 / 60);
    }

    private void markRevived(CompoundTag snap, long now) {
        // Stored on the snapshot itself, so mayRevive can enforce the cooldown and snapshot can
        // carry the mark into later snapshots.
        snap.m_128356_("revived", now);
        snap.m_128473_("suppressed");
        m_77762_();
    }

    /** Воскрешает бойца вылазки рядом с хозяином, если хозяин в мире бойца. */
    private void resurrectNear(ServerPlayer owner, UUID member,
                               CompoundTag snap, long now) {
        // Revival happens only when the owner stands in the fighter's own dimension; otherwise
        // nothing is spawned and the already cleared counters start again.
        ServerLevel home = levelOf(owner.m_284548_(), snap.m_128461_("dim"));
        if (home == null || home != owner.m_284548_()) return;  // хозяин в другом мире
        // A copy is passed, so creating the entity cannot change the stored snapshot.
        CompoundTag nbt = snap.m_128469_("nbt").m_6426_();
        Entity revived = EntityType.m_20645_(nbt, home,
                e -> {
                    // Places the fighter at the owner's position while keeping the rotation the
                    // entity was loaded with.
                    e.m_7678_(owner.m_20185_(), owner.m_20186_(),
                            owner.m_20189_(), e.m_146908_(), e.m_146909_());
                    return e;
                });
        if (revived == null) return;
        // The revival is recorded only when the level accepts the entity; a refused add leaves
        // revived unchanged, so no cooldown starts.
        if (home.m_8860_(revived)) {
            markRevived(snap, now);
            AlviDor.LOGGER.warn("[SquadVault] боец вылазки {} пропал в дороге "
                    + "— возвращён к хозяину {} (снапшоту {} игровых минут)",
                    member, owner.m_7755_().getString(), snapAgeMinutes(snap, now));
            EventJournal.write("squad", "боец вылазки " + revived.m_7755_().getString()
                    + " возвращён к хозяину " + owner.m_7755_().getString());
        }
    }

    /** Свежий снапшот живого бойца; отметка последнего воскрешения
     *  переносится из прежнего снапшота. */
    private void snapshot(KenshiMobBase mob, long now) {
        CompoundTag nbt = new CompoundTag();
        // When the mob does not write its data, the previous snapshot stays as it was, including
        // its seen time.
        if (!mob.m_20086_(nbt)) return;
        CompoundTag snap = new CompoundTag();
        snap.m_128365_("nbt", nbt);
        snap.m_128347_("x", mob.m_20185_());
        snap.m_128347_("y", mob.m_20186_());
        snap.m_128347_("z", mob.m_20189_());
        // The dimension is stored as its id string, which levelOf later compares against each
        // level's id.
        snap.m_128359_("dim", mob.m_9236_().m_46472_().m_135782_().toString());
        snap.m_128356_("seen", now);
        // Only revived is carried over; suppressed is dropped, so the warning can fire again.
        CompoundTag prev = snapshots.get(mob.m_20148_());
        if (prev != null && prev.m_128441_("revived"))
            snap.m_128356_("revived", prev.m_128454_("revived"));
        snapshots.put(mob.m_20148_(), snap);
        // Every pass that finds the fighter rewrites its snapshot, so the vault is marked dirty
        // each time.
        m_77762_();
    }

    private void resurrect(ServerLevel lvl, UUID member, CompoundTag snap,
                          BlockPos lastSeen, long now) {
        // Unlike resurrectNear, this places the fighter at the snapshot's exact coordinates in the
        // level where it was last seen.
        Entity revived = EntityType.m_20645_(snap.m_128469_("nbt").m_6426_(), lvl,
                e -> {
                    e.m_7678_(snap.m_128459_("x"), snap.m_128459_("y"),
                            snap.m_128459_("z"), e.m_146908_(), e.m_146909_());
                    return e;
                });
        if (revived == null) return;
        if (lvl.m_8860_(revived)) {
            markRevived(snap, now);
            AlviDor.LOGGER.warn("[SquadVault] боец отряда {} аннигилировал — "
                    + "воскрешён из снапшота у {} (снапшоту {} игровых минут)",
                    member, lastSeen.m_123344_(), snapAgeMinutes(snap, now));
            EventJournal.write("squad", "восстановлен пропавший боец "
                    + revived.m_7755_().getString() + " (" + member + ") у "
                    + lastSeen.m_123344_());
        }
    }

    /**
     * Returns null when no loaded level has that id; callers then skip the member.
     */
    private static ServerLevel levelOf(ServerLevel overworld, String dim) {
        for (ServerLevel lvl : overworld.m_7654_().m_129785_()) {
            if (lvl.m_46472_().m_135782_().toString().equals(dim)) return lvl;
        }
        return null;
    }

    /**
     * Writes the snapshots as a list, each a copy with the uuid added under member, so the live
     * snapshot keeps its shape; misses and probes are not written.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag out) {
        ListTag list = new ListTag();
        for (var e : snapshots.entrySet()) {
            CompoundTag t = e.getValue().m_6426_();
            t.m_128362_("member", e.getKey());
            list.add(t);
        }
        out.m_128365_("members", list);
        ListTag dead = new ListTag();
        for (UUID u : fallen) dead.add(NbtUtils.m_129226_(u));
        out.m_128365_("fallen", dead);
        return out;
    }

    /**
     * Гибель бойца с хозяином: заносим в погибшие, пишем в лог
     * и в дневник с причиной и ближайшим игроком.
     */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Only server-side removals with reason KILLED and a known owner count; any other removal,
        // such as unloading, leaves the fighter eligible for revival.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof KenshiMobBase mob)) return;
        if (mob.m_146911_() != Entity.RemovalReason.KILLED) return;
        var owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return;

        SquadVault vault = get(level);
        // The fighter is marked fallen even if it is no longer in any squad; tick then drops the
        // entry on its next pass.
        vault.fallen.add(mob.m_20148_());
        vault.m_77762_();
        boolean listed = false;
        // listed only changes the log line; striking the fighter from the squad is left to tick.
        for (Squad sq : PlayerSquadData.get(level).getSquads(owner)) {
            if (sq.getMembers().contains(mob.m_20148_())) {
                listed = true;
                break;
            }
        }
        AlviDor.LOGGER.info("[SquadVault] погиб боец {} ({}) игрока {}, "
                + "squadId={}{}", mob.m_7755_().getString(), mob.m_20148_(),
                owner, mob.getSquadId().orElse(null),
                listed ? " — ВСЁ ЕЩЁ В СПИСКЕ ОТРЯДА (вычеркнет ближайший проход)" : "");
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(owner);
        // Оффлайн хозяина ищем в кеше профилей; нет кеша или записи — uuid.
        GameProfileCache profiles = level.m_7654_().m_129927_();
        // The name comes from the online player, else the profile cache, else the raw uuid string.
        String ownerName = sp != null ? sp.m_36316_().getName()
                : profiles == null ? owner.toString()
                : profiles.m_11002_(owner)
                        .map(GameProfile::getName)
                        .orElse(owner.toString());
        // The nearest player within 256 blocks of the fighter is named in the journal, with the
        // distance cut to whole blocks.
        Player near = level.m_45930_(mob, 256.0);
        String nearTxt = near == null
                ? "игроков в 256 блоках нет"
                : "ближе всех " + near.m_36316_().getName()
                        + " (" + (int) near.m_20270_(mob) + " бл.)";
        EventJournal.write("squad", "погиб боец "
                + mob.m_7755_().getString()
                + " игрока " + ownerName
                + " у " + mob.m_20183_().m_123344_()
                + " — " + mob.deathReport()
                + "; " + nearTxt
                + (mob.isKnockedOut()
                        ? "; был в отключке" : ""));
    }

    public static SquadVault load(CompoundTag tag) {
        SquadVault v = new SquadVault();
        // Fallen uuids are read as int-array tags, the form that save writes.
        for (Tag t : tag.m_128437_("fallen", Tag.TAG_INT_ARRAY))
            v.fallen.add(NbtUtils.m_129233_(t));
        for (Tag t : tag.m_128437_("members", Tag.TAG_COMPOUND)) {
            // The member key is removed from a copy, so loaded snapshots look like those built by
            // snapshot; the counters start empty after a load.
            CompoundTag ct = ((CompoundTag) t).m_6426_();
            UUID member = ct.m_128342_("member");
            ct.m_128473_("member");
            v.snapshots.put(member, ct);
        }
        return v;
    }
}
