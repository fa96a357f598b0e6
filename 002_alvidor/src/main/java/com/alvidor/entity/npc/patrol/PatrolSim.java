package com.alvidor.entity.npc.patrol;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.city.CityRaces;
import com.alvidor.city.GarrisonRoster;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiNames;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Память поселений о своих людях: жильцы слотов, владельцы слотов и где видели их тела,
 * остывающие после гибели слоты, защита от двойного спавна, именные лидеры поселений и
 * фракций, окно населения для HUD и походы фракций.
 *
 * <p>Слот — пара «ключ поселения ({@link #key}) + номер»: 0–39 ворота, 40–99 лавки,
 * 100–199 площадь, 200–299 патруль, 300+ мирные (жители, 400+ торговцы, 500+ рекруты).
 *
 * <p>Гарнизоны поселений и бюджет мировых событий ведёт {@link WorldSim}; их точки входа
 * здесь передают вызов ему.
 */
public final class PatrolSim extends SavedData {

    private static final String SAVE_KEY = "kenshi_patrol_sim";

    /** Сколько запись о теле держит слот занятым, пока угол с телом не прогружен. */
    private static final long BODY_HOLD_TICKS = 72_000L;
    /** Сколько после спавна слот не спавнится повторно. */
    private static final long SPAWN_GUARD_TICKS = 1_200L;
    /** Гибель лидера: ресурс недоступен неделю. */
    private static final long LEADER_UNAVAILABLE_TICKS = 168_000L;
    /** Первый слот мирных. */
    private static final int CIVILIAN_SLOT_MIN = 300;

    /** Жилец, ушедший вместе с прогрузкой: по снимку тот же человек вернётся в слот. */
    public static final class Resident {
        public String name = "";
        /** Спец расы; пустая строка — без специальности. */
        public String spec = "";
        /** Уровни навыков по {@link KenshiSkill#ordinal()}. */
        public int[] skills = new int[KenshiSkill.values().length];
        /** Раны (LimbHealthData.toNbt); null — нет. */
        @Nullable public CompoundTag limbs;
        public long lastSeen;
        /** Легионер Стального кольца. */
        public boolean legion;

        void save(CompoundTag t) {
            t.m_128359_("name", name);
            t.m_128359_("spec", spec);
            t.m_128385_("skills", skills);
            if (limbs != null) t.m_128365_("limbs", limbs);
            t.m_128356_("seen", lastSeen);
            if (legion) t.m_128379_("legion", true);
        }

        static Resident load(CompoundTag t) {
            Resident r = new Resident();
            r.name = t.m_128461_("name");
            r.spec = t.m_128461_("spec");
            int[] sk = t.m_128465_("skills");
            // A save made before a skill was added leaves that skill at 0.
            System.arraycopy(sk, 0, r.skills, 0, Math.min(sk.length, r.skills.length));
            if (t.m_128441_("limbs")) r.limbs = t.m_128469_("limbs");
            r.lastSeen = t.m_128454_("seen");
            r.legion = t.m_128471_("legion");
            return r;
        }
    }

    /** Именной лидер: поселения (тир 0 — деревня, 1 — город) или фракции (тир 2). */
    public static final class LeaderRecord {
        public String name = "";
        public int tier;
        /** Стат, с которым встаёт тело (см. PatrolComposition.applyStat). */
        public int stat;
        public boolean alive = true;
        /** Тело в мире; null — тела ещё нет. */
        @Nullable public UUID mobId;
        /** До этого тика ресурс лидера недоступен. */
        public long unavailableUntil;
        /** Сколько проходов подряд тела не нашлось в прогруженном чанке. */
        public int missingStreak;
        /** Где тело видели последним (упакованный BlockPos); Long.MIN_VALUE — нигде. */
        public long lastSeenPos = Long.MIN_VALUE;

        CompoundTag save(String key) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("k", key);
            t.m_128359_("name", name);
            t.m_128405_("tier", tier);
            t.m_128405_("stat", stat);
            t.m_128379_("alive", alive);
            if (mobId != null) t.m_128362_("mob", mobId);
            t.m_128356_("until", unavailableUntil);
            t.m_128405_("miss", missingStreak);
            t.m_128356_("pos", lastSeenPos);
            return t;
        }

        static LeaderRecord load(CompoundTag t) {
            LeaderRecord r = new LeaderRecord();
            r.name = t.m_128461_("name");
            r.tier = t.m_128451_("tier");
            r.stat = t.m_128451_("stat");
            r.alive = t.m_128471_("alive");
            if (t.m_128403_("mob")) r.mobId = t.m_128342_("mob");
            r.unavailableUntil = t.m_128454_("until");
            r.missingStreak = t.m_128451_("miss");
            r.lastSeenPos = t.m_128441_("pos") ? t.m_128454_("pos") : Long.MIN_VALUE;
            return r;
        }
    }

    /** Жильцы по слотам. */
    private final Map<String, Map<Integer, Resident>> residents = new HashMap<>();
    /** Тело, которому принадлежит слот. */
    private final Map<String, Map<Integer, UUID>> owners = new HashMap<>();
    /** Где видели тело слота: {упакованный ChunkPos, тик}. */
    private final Map<String, Map<Integer, long[]>> bodies = new HashMap<>();
    /** Тик, до которого слот остывает после гибели. */
    private final Map<String, Map<Integer, Long>> deadUntil = new HashMap<>();
    private final Map<String, LeaderRecord> leaders = new HashMap<>();
    private final List<FactionRaidMarch> raidMarches = new ArrayList<>();
    /**
     * Tick of the last spawn per slot. Not saved: after a load no slot is guarded.
     */
    private final transient Map<String, Map<Integer, Long>> spawned = new HashMap<>();
    /**
     * Population window per settlement: guards, their ceiling, civilians alive, civilian pool.
     * Not saved; the city directors refill it on their next pass.
     */
    private final transient Map<String, int[]> population = new HashMap<>();
    /** Set by {@link #get} on every call. */
    private transient WorldSim world;

    PatrolSim() {}

    /** Загрузить или создать в хранилище верхнего мира. */
    public static PatrolSim get(ServerLevel level) {
        // Data is always stored in the overworld's storage, whichever level is passed in.
        PatrolSim sim = level.m_7654_().m_129783_().m_8895_()
                .m_164861_(PatrolSim::load, PatrolSim::new, SAVE_KEY);
        sim.world = WorldSim.get(level);
        return sim;
    }

    /** Ключ поселения (см. {@link Settlement#key}). */
    public static String key(CitySites.City c) {
        return Settlement.key(c);
    }

    /** Ключ лидера фракции. Начинается не с «city:» или «out:», так что с ключом поселения не совпадает. */
    public static String factionLeaderKey(WorldFaction f) {
        return "faction:" + f.name();
    }

    /** Тир города по рангу (см. {@link Settlement#cityTier}). */
    public static int cityTier(int rank) {
        return Settlement.cityTier(rank);
    }

    // ── Слоты: владелец и тело ──

    /** Тело-владелец слота; null — слот ничей. */
    @Nullable
    public UUID slotOwner(String key, int slot) {
        return at(owners, key, slot);
    }

    public void claimSlot(String key, int slot, UUID mob) {
        slots(owners, key).put(slot, mob);
        m_77762_();
    }

    /**
     * Одно тело на слот. Владелец остаётся; тело ничьего слота забирает его себе, как и тело,
     * чей владелец больше не стоит в этом слоте живым в мире. Лишнее тело при живом владельце
     * убирается.
     *
     * @return {@code false}, если тело убрано
     */
    public boolean reconcileSlotBody(ServerLevel level, KenshiMobBase m) {
        String key = m.brain().guardHome();
        int slot = m.brain().guardSlot();
        // A body without a slot (-1, e.g. a unique recruit guarding the city) holds none to share.
        if (slot < 0) return true;
        UUID owner = slotOwner(key, slot);
        if (m.m_20148_().equals(owner)) return true;
        // A discarded or unloaded owner is not found by UUID, so the slot passes to this body.
        if (owner != null && level.m_8791_(owner) instanceof KenshiMobBase o && o.m_6084_()
                && key.equals(o.brain().guardHome()) && o.brain().guardSlot() == slot) {
            m.m_146870_();
            return false;
        }
        claimSlot(key, slot, m.m_20148_());
        return true;
    }

    /** Тело слота видели в чанке {@code chunk} (упакованный ChunkPos) в тик {@code now}. */
    public void noteBodySeen(String key, int slot, long chunk, long now) {
        slots(bodies, key).put(slot, new long[] {chunk, now});
        m_77762_();
    }

    public void forgetBody(String key, int slot) {
        if (drop(bodies, key, slot)) m_77762_();
    }

    /**
     * Может ли тело слота стоять в непрогруженном чанке: его видели не раньше
     * {@link #BODY_HOLD_TICKS} назад в чанке, где сущности сейчас не загружены. Такой слот
     * не заполняют, иначе после прогрузки в нём встанут двое.
     */
    public boolean bodyMaybeUnloaded(ServerLevel level, String key, int slot) {
        long[] seen = at(bodies, key, slot);
        if (seen == null) return false;
        if (level.m_46467_() - seen[1] > BODY_HOLD_TICKS) return false;
        // In a chunk whose entities are loaded the scan would have found the body, so the slot
        // is free there.
        return !level.m_143319_(seen[0]);
    }

    // ── Защита от двойного спавна ──

    public void noteSpawned(String key, int slot, long now) {
        slots(spawned, key).put(slot, now);
    }

    /** Слот только что заспавнен — повторно не спавнить. */
    public boolean spawnGuarded(String key, int slot, long now) {
        Long at = at(spawned, key, slot);
        return at != null && now - at < SPAWN_GUARD_TICKS;
    }

    public void clearSpawnGuard(String key, int slot) {
        drop(spawned, key, slot);
    }

    // ── Остывающие слоты ──

    /** Слот пуст до тика {@code until}: тело погибло, нанято или похищено. */
    public void markSlotDead(String key, int slot, long until) {
        slots(deadUntil, key).put(slot, until);
        m_77762_();
    }

    public boolean slotCooling(String key, int slot, long now) {
        return slotCooling(key, slot, now, 0L);
    }

    /** Остывает ли слот; {@code shorten} тиков ожидания снимается (завал ремонта в городе). */
    public boolean slotCooling(String key, int slot, long now, long shorten) {
        Long until = at(deadUntil, key, slot);
        return until != null && now < until - shorten;
    }

    /** Сколько слотов поселения сейчас остывает. */
    public int coolingSlots(String key, long now) {
        Map<Integer, Long> m = deadUntil.get(key);
        if (m == null) return 0;
        int n = 0;
        for (long until : m.values()) if (now < until) n++;
        return n;
    }

    // ── Жильцы ──

    public void rememberResident(String key, int slot, Resident r) {
        slots(residents, key).put(slot, r);
        m_77762_();
    }

    @Nullable
    public Resident resident(String key, int slot) {
        return at(residents, key, slot);
    }

    public void forgetResident(String key, int slot) {
        if (drop(residents, key, slot)) m_77762_();
    }

    public int residentCount(String key) {
        Map<Integer, Resident> m = residents.get(key);
        return m == null ? 0 : m.size();
    }

    /** Имена первых {@code max} жильцов по порядку слотов. */
    public List<String> residentSample(String key, int max) {
        List<String> out = new ArrayList<>();
        Map<Integer, Resident> m = residents.get(key);
        if (m == null) return out;
        for (Resident r : m.values()) {
            if (out.size() >= max) break;
            out.add(r.name);
        }
        return out;
    }

    /**
     * Гибель {@code n} мирных поселения (набег, убийца): случайные слоты мирных, о которых
     * есть жилец или тело, теряют их и пустеют до {@code until}.
     */
    public void killCivilians(String key, int n, long until, Random rng) {
        if (n <= 0) return;
        Set<Integer> known = new TreeSet<>();
        Map<Integer, Resident> rs = residents.get(key);
        if (rs != null) known.addAll(rs.keySet());
        Map<Integer, long[]> bs = bodies.get(key);
        if (bs != null) known.addAll(bs.keySet());
        List<Integer> victims = new ArrayList<>();
        for (int slot : known) if (slot >= CIVILIAN_SLOT_MIN) victims.add(slot);
        // The slots are shuffled from sorted order, so the same rng picks the same victims.
        Collections.shuffle(victims, rng);
        int killed = Math.min(n, victims.size());
        for (int i = 0; i < killed; i++) {
            int slot = victims.get(i);
            slots(deadUntil, key).put(slot, until);
            drop(residents, key, slot);
            drop(bodies, key, slot);
        }
        int[] pop = population.get(key);
        if (pop != null) pop[2] = Math.max(0, pop[2] - killed);
        m_77762_();
    }

    // ── Окно населения ──

    /** Стража поселения на HUD: резерв и его потолок. */
    public void setGuardReserve(String key, int guard, int guardMax) {
        int[] pop = pop(key);
        pop[0] = guard;
        pop[1] = guardMax;
    }

    public void setCivilianAlive(String key, int alive) {
        pop(key)[2] = alive;
    }

    public void setCivilianPool(String key, int pool) {
        pop(key)[3] = pool;
    }

    /** {стража, её потолок, мирные живы, пул мирных}; null — снимка ещё нет. */
    @Nullable
    public int[] population(String key) {
        return population.get(key);
    }

    private int[] pop(String key) {
        return population.computeIfAbsent(key, k -> new int[4]);
    }

    // ── Лидеры ──

    @Nullable
    public LeaderRecord peekLeader(String key) {
        return leaders.get(key);
    }

    /**
     * Запись лидера по ключу. Если записи нет или срок недоступности погибшего истёк —
     * новый лидер: имя из {@link UniqueLeaderIdentities}, иначе случайное по расе фракции,
     * стат по фракции, тела пока нет.
     */
    public LeaderRecord ensureLeaderIdentity(ServerLevel level, String key, WorldFaction owner, int tier) {
        long now = level.m_46467_();
        LeaderRecord rec = leaders.get(key);
        if (rec != null && (rec.alive || now < rec.unavailableUntil)) return rec;
        if (rec == null) {
            rec = new LeaderRecord();
            leaders.put(key, rec);
        }
        FactionId fid = owner.toFactionId();
        Random rng = new Random(level.m_7328_() ^ key.hashCode() ^ now);
        UniqueLeaderIdentities.Identity unique = UniqueLeaderIdentities.of(level, key);
        rec.name = unique != null ? unique.name() : leaderName(fid, rng);
        rec.tier = tier;
        rec.stat = PatrolComposition.rollStat(fid, PatrolComposition.Rank.LEADER, rng);
        rec.alive = true;
        rec.mobId = null;
        rec.unavailableUntil = 0L;
        rec.missingStreak = 0;
        rec.lastSeenPos = Long.MIN_VALUE;
        m_77762_();
        return rec;
    }

    private static String leaderName(FactionId fid, Random rng) {
        return switch (CityRaces.forFaction(fid)) {
            case CityRaces.SHEK -> KenshiNames.randomShekMale(rng);
            case CityRaces.HIVE -> KenshiNames.randomHive(rng);
            case CityRaces.SKELETON -> KenshiNames.randomSk(rng);
            default -> KenshiNames.randomHuman(rng);
        };
    }

    /**
     * Погибло тело {@code mob}: если это лидер, он мёртв, а его ресурс недоступен неделю.
     *
     * @return ключ лидера; null — тело не лидер
     */
    @Nullable
    public String markLeaderDeadByMob(UUID mob, long now) {
        for (Map.Entry<String, LeaderRecord> e : leaders.entrySet()) {
            LeaderRecord rec = e.getValue();
            if (!mob.equals(rec.mobId)) continue;
            rec.alive = false;
            rec.mobId = null;
            rec.missingStreak = 0;
            rec.unavailableUntil = now + LEADER_UNAVAILABLE_TICKS;
            m_77762_();
            return e.getKey();
        }
        return null;
    }

    /** Недоступен ли ресурс лидера (погиб меньше недели назад). */
    public boolean isUnavailable(String key, long now) {
        LeaderRecord rec = leaders.get(key);
        return rec != null && now < rec.unavailableUntil;
    }

    /** Тир лидера с телом {@code mob}; -1 — тело не лидер. */
    public int tierOfLeaderMob(UUID mob) {
        for (LeaderRecord rec : leaders.values()) {
            if (mob.equals(rec.mobId)) return rec.tier;
        }
        return -1;
    }

    // ── Походы фракций ──

    public List<FactionRaidMarch> raidMarches() {
        return raidMarches;
    }

    public void startFactionRaid(FactionRaidMarch march) {
        raidMarches.add(march);
        m_77762_();
    }

    /** Один ход войны фракций (см. {@link FactionWarEngine#dailyWarTick}). */
    public void warTick(ServerLevel level) {
        FactionWarEngine.dailyWarTick(level);
    }

    // ── Гарнизоны и мировые события: ведёт WorldSim ──
    // The town flag some of these take is not needed: the key's "city:" prefix says it, as in
    // WorldSim.settlementByKey.

    /** Резерв гарнизона поселения — его {@link Settlement}. */
    public Settlement reserve(CitySites.City c) {
        return world.settlement(c);
    }

    public GarrisonRoster garrisonRoster(Settlement r, FactionId ownerFid, Random rng) {
        return world.garrisonRoster(r, ownerFid, rng);
    }

    @Nullable
    public String garrisonRace(String key, boolean town, FactionId ownerFid, Random rng) {
        return world.garrisonRace(key, ownerFid, rng);
    }

    public void setGarrisonComposition(String key, boolean town, Map<String, Integer> comp) {
        world.setGarrisonComposition(key, comp);
    }

    public int guardOf(String key, boolean town) {
        return world.guardOf(key);
    }

    public void spendGuardReserve(String key, boolean town, int n) {
        world.spendGuard(key, n);
    }

    public void creditGuardReserve(String key, boolean town, int n) {
        world.creditGuard(key, n);
    }

    public void applySiegeExhaustion(ServerLevel level, String key, boolean town, int guardAtStart) {
        world.applySiegeExhaustion(level, key, guardAtStart);
    }

    public int scaleGuardCaps(double factor) {
        return world.scaleGuardCaps(factor);
    }

    @Nullable
    public String peekParentCityKey(String villageKey) {
        return world.peekParentCityKey(villageKey);
    }

    public Map<String, String> parentLinksSnapshot() {
        return world.parentLinksSnapshot();
    }

    public boolean isCutOff(CitySites.City c) {
        return world.isCutOff(c);
    }

    public boolean anyWorldEventActive(ServerLevel level) {
        return world.anyWorldEventActive(level);
    }

    public boolean worldEventBudgetAvailable(ServerLevel level) {
        return world.worldEventBudgetAvailable(level);
    }

    public long playerRaidDueTick(UUID player) {
        return world.playerRaidDueTick(player);
    }

    // ── Слотовые таблицы ──

    private static <V> Map<Integer, V> slots(Map<String, Map<Integer, V>> byHome, String key) {
        // A TreeMap keeps slots in order, so samples and saves list them by slot number.
        return byHome.computeIfAbsent(key, k -> new TreeMap<>());
    }

    @Nullable
    private static <V> V at(Map<String, Map<Integer, V>> byHome, String key, int slot) {
        Map<Integer, V> m = byHome.get(key);
        return m == null ? null : m.get(slot);
    }

    /** Убрать запись слота; {@code true}, если она была. */
    private static <V> boolean drop(Map<String, Map<Integer, V>> byHome, String key, int slot) {
        Map<Integer, V> m = byHome.get(key);
        if (m == null || m.remove(slot) == null) return false;
        if (m.isEmpty()) byHome.remove(key);
        return true;
    }

    // ── Сохранение ──

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("Residents", saveSlots(residents, (t, r) -> r.save(t)));
        tag.m_128365_("Owners", saveSlots(owners, (t, id) -> t.m_128362_("id", id)));
        tag.m_128365_("Bodies", saveSlots(bodies, (t, b) -> {
            t.m_128356_("c", b[0]);
            t.m_128356_("t", b[1]);
        }));
        tag.m_128365_("Dead", saveSlots(deadUntil, (t, until) -> t.m_128356_("u", until)));
        ListTag ld = new ListTag();
        for (Map.Entry<String, LeaderRecord> e : leaders.entrySet()) ld.add(e.getValue().save(e.getKey()));
        tag.m_128365_("Leaders", ld);
        ListTag mr = new ListTag();
        for (FactionRaidMarch m : raidMarches) mr.add(m.save());
        tag.m_128365_("Marches", mr);
        return tag;
    }

    private static PatrolSim load(CompoundTag tag) {
        PatrolSim s = new PatrolSim();
        // Type 10 is the NBT compound tag.
        loadSlots(tag.m_128437_("Residents", 10), s.residents, Resident::load);
        loadSlots(tag.m_128437_("Owners", 10), s.owners, t -> t.m_128342_("id"));
        loadSlots(tag.m_128437_("Bodies", 10), s.bodies,
                t -> new long[] {t.m_128454_("c"), t.m_128454_("t")});
        loadSlots(tag.m_128437_("Dead", 10), s.deadUntil, t -> t.m_128454_("u"));
        for (Tag raw : tag.m_128437_("Leaders", 10)) {
            CompoundTag t = (CompoundTag) raw;
            s.leaders.put(t.m_128461_("k"), LeaderRecord.load(t));
        }
        for (Tag raw : tag.m_128437_("Marches", 10)) {
            s.raidMarches.add(FactionRaidMarch.load((CompoundTag) raw));
        }
        return s;
    }

    /** Каждая запись — отдельный тег с ключом поселения «k» и номером слота «s». */
    private static <V> ListTag saveSlots(Map<String, Map<Integer, V>> byHome,
                                         BiConsumer<CompoundTag, V> write) {
        ListTag out = new ListTag();
        for (Map.Entry<String, Map<Integer, V>> h : byHome.entrySet()) {
            for (Map.Entry<Integer, V> e : h.getValue().entrySet()) {
                CompoundTag t = new CompoundTag();
                t.m_128359_("k", h.getKey());
                t.m_128405_("s", e.getKey());
                write.accept(t, e.getValue());
                out.add(t);
            }
        }
        return out;
    }

    private static <V> void loadSlots(ListTag list, Map<String, Map<Integer, V>> byHome,
                                      Function<CompoundTag, V> read) {
        for (Tag raw : list) {
            CompoundTag t = (CompoundTag) raw;
            slots(byHome, t.m_128461_("k")).put(t.m_128451_("s"), read.apply(t));
        }
    }
}
