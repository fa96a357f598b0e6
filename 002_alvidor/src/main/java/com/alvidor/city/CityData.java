package com.alvidor.city;

import com.alvidor.AlviDor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Миро-данные по городам (хранятся в оверворлде): origin → размер интерьера,
 * отметки о спавне кошек и фантомные счётчики.
 */
public class CityData extends SavedData {

    private static final String DATA_NAME = "alvidor_cities";

    private final Map<Long, Integer> cities    = new HashMap<>();
    private final Set<Long>          catsSpawned = new HashSet<>();

    /**
     * Tolerance runs from 0 to DEFAULT_TOLERANCE.
     */
    public static final int DEFAULT_TOLERANCE  = 100;

    /** cityLong → (playerUUID → толерантность) */
    private final Map<Long, Map<UUID, Integer>> playerTolerance = new HashMap<>();

    /** cityLong → изменения блоков, ожидающие восстановления. */
    private final Map<Long, List<PendingDamage>> pendingDamages = new HashMap<>();
    /** Потолок списка damages одного города: сверх него старейшие записи выбрасываются. */
    private static final int PENDING_DAMAGE_CAP = 512;

    /** cityLong → упакованные позиции блоков, поставленных ИГРОКОМ, в порядке вставки.
     *  Потолок на город: при переполнении новые позиции не принимаются, а город помечается
     *  в {@code playerPlacedOverflow} как «неполный». */
    private final Map<Long, LinkedHashSet<Long>> playerPlaced = new HashMap<>();
    /**
     * The cap applies to new positions only. Already-recorded positions stay and can still be
     * re-added.
     */
    private static final int PLAYER_PLACED_CAP = 4096;
    private final Set<Long> playerPlacedOverflow = new HashSet<>();

    @Nullable public Long planPrint(long cityLong) { return planPrint.get(cityLong); }

    /**
     * Dirty is marked only when the stored print actually changes, including the first set.
     */
    public void setPlanPrint(long cityLong, long print) {
        Long prev = planPrint.put(cityLong, print);
        if (prev == null || prev.longValue() != print) m_77762_();
    }

    /** cityLong → снимок плана, по которому город последний раз восстанавливался. */
    private final Map<Long, Long> planPrint = new HashMap<>();

    /** Были ли спавнены кошки в этом городе — защита от повтора. */
    public boolean catsAlreadySpawned(long cityLong) {
        return catsSpawned.contains(cityLong);
    }

    /** Пометить что кошки в этом городе уже были спавнены. */
    public void markCatsSpawned(long cityLong) {
        // Data is marked dirty only when the city was not recorded yet, so repeated calls do not
        // force a save.
        if (catsSpawned.add(cityLong)) m_77762_();
    }

    public static CityData get(ServerLevel level) {
        // The record is always resolved from the overworld's storage, whichever level is passed,
        // so all dimensions share one record.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(CityData::load, CityData::new, DATA_NAME);
    }

    /** Зарегистрировать город по его origin и размеру интерьера. */
    public void registerCity(BlockPos origin, int interiorSize) {
        // Registering the same origin again replaces its interior size.
        cities.put(origin.m_121878_(), interiorSize);
        m_77762_();
    }

    /** Город, в зону которого (интерьер + 5 запас) попадает pos; Optional.empty() если ни в какой. */
    public Optional<Long> findCity(BlockPos pos) {
        // Zones may overlap. The first match in HashMap iteration order wins, and that order is
        // unspecified.
        for (Map.Entry<Long, Integer> e : cities.entrySet()) {
            BlockPos origin = BlockPos.m_122022_(e.getKey());
            int W   = e.getValue();
            int WALL = 5;  // интерьер W + 5 запас
            int lx  = pos.m_123341_() - origin.m_123341_();
            int lz  = pos.m_123343_() - origin.m_123343_();
            // The zone runs from 5 blocks before the origin up to W + 5, exclusive. With W = 40,
            // an offset from -5 through 44 is inside.
            if (lx >= -WALL && lx < W + WALL && lz >= -WALL && lz < W + WALL) {
                return Optional.of(e.getKey());
            }
        }
        return Optional.empty();
    }

    public Set<Long> getCityKeys() {
        return Collections.unmodifiableSet(cities.keySet());
    }

    /** Внутри ли XZ-координата города (интерьер + 5 поясок-запас). */
    public boolean inCity(long cityLong, int x, int z) {
        Integer w = cities.get(cityLong);
        if (w == null) return false;
        BlockPos origin = BlockPos.m_122022_(cityLong);
        int lx = x - origin.m_123341_(), lz = z - origin.m_123343_();
        // These are the same bounds as findCity, checked against one known city instead of all of
        // them.
        return lx >= -5 && lx < w + 5 && lz >= -5 && lz < w + 5;
    }

    /** [cx, cz, half] — центр города и полу-сторона зоны с запасом 5. */
    @Nullable
    public int[] centerAndHalf(long cityLong) {
        Integer w = cities.get(cityLong);
        if (w == null) return null;
        BlockPos origin = BlockPos.m_122022_(cityLong);
        // With W = 40, the centre is at origin + 20 and the half-side is 25, covering offsets -5
        // to 45.
        return new int[]{origin.m_123341_() + w / 2, origin.m_123343_() + w / 2, w / 2 + 5};
    }

    /** Тик последнего предупреждения игроку в этом городе. Не сохраняется: сброс при рестарте
     *  сервера уместен. */
    private final transient Map<Long, Map<UUID, Long>> lastWarned = new HashMap<>();

    public long lastWarnedAt(long cityLong, UUID player) {
        Map<UUID, Long> m = lastWarned.get(cityLong);
        Long t = m == null ? null : m.get(player);
        // MIN_VALUE / 2 lets callers compute now minus last without overflow. Any non-negative
        // tick then gives a huge positive gap.
        return t == null ? Long.MIN_VALUE / 2 : t;
    }

    public void markWarned(long cityLong, UUID player, long tick) {
        lastWarned.computeIfAbsent(cityLong, k -> new HashMap<>()).put(player, tick);
    }

    // ── толерантность ────────────────────────────────────────────────────────

    public int getTolerance(long cityLong, UUID player) {
        // Cities or players without an entry read as full tolerance.
        return playerTolerance.getOrDefault(cityLong, Collections.emptyMap())
                .getOrDefault(player, DEFAULT_TOLERANCE);
    }

    public void decreaseTolerance(long cityLong, UUID player, int amount) {
        Map<UUID, Integer> cityMap = playerTolerance.computeIfAbsent(cityLong, k -> new HashMap<>());
        int current = cityMap.getOrDefault(player, DEFAULT_TOLERANCE);
        // Floors at 0. Current 10 minus 25 gives 0.
        cityMap.put(player, Math.max(0, current - amount));
        m_77762_();
    }

    public void increaseTolerance(long cityLong, UUID player, int amount) {
        Map<UUID, Integer> cityMap = playerTolerance.computeIfAbsent(cityLong, k -> new HashMap<>());
        int current = cityMap.getOrDefault(player, DEFAULT_TOLERANCE);
        // Caps at DEFAULT_TOLERANCE. Current 90 plus 25 gives 100.
        cityMap.put(player, Math.min(DEFAULT_TOLERANCE, current + amount));
        m_77762_();
    }

    /** Сбросить толерантность всех игроков в городе к полной.
     *  @return была ли запись для этого города */
    public boolean resetTolerance(long cityLong) {
        // Карта очищается целиком: города без записи отдают DEFAULT_TOLERANCE (getTolerance).
        if (playerTolerance.remove(cityLong) == null) return false;  // записи не было — не помечаем dirty
        m_77762_();
        return true;
    }

    // ── pending damages (постепенное восстановление) ─────────────────────────

    public void addDamage(long cityLong, BlockPos pos, BlockState original, long tick) {
        // Removing and re-adding moves the refreshed position to the end, so it becomes the
        // youngest entry for the FIFO cap.
        List<PendingDamage> list = pendingDamages.computeIfAbsent(cityLong, k -> new ArrayList<>());
        // новая запись заменяет прежнюю на той же позиции
        list.removeIf(d -> d.pos.equals(pos));
        list.add(new PendingDamage(pos, original, tick));
        capDamages(list);
        m_77762_();
    }

    /** Добавить, только если позиции ещё нет в damages: прежняя запись не перезаписывается. */
    public void addDamageIfAbsent(long cityLong, BlockPos pos, BlockState original, long tick) {
        // блоки, поставленные игроком, не восстанавливаются
        if (isPlayerPlaced(cityLong, pos)) return;
        List<PendingDamage> list = pendingDamages.computeIfAbsent(cityLong, k -> new ArrayList<>());
        // The first recorded original state wins; later calls for the same position are ignored.
        for (PendingDamage d : list) if (d.pos.equals(pos)) return;
        list.add(new PendingDamage(pos, original, tick));
        capDamages(list);
        m_77762_();
    }

    /** Держит список не длиннее PENDING_DAMAGE_CAP: старейшее выбрасывается FIFO. */
    private static void capDamages(List<PendingDamage> list) {
        while (list.size() > PENDING_DAMAGE_CAP) list.remove(0);
    }

    public void removeDamage(long cityLong, BlockPos pos) {
        List<PendingDamage> list = pendingDamages.get(cityLong);
        if (list != null && list.removeIf(d -> d.pos.equals(pos))) m_77762_();
    }

    public List<PendingDamage> getDamagesCopy(long cityLong) {
        List<PendingDamage> list = pendingDamages.get(cityLong);
        // A copy is returned, so callers may iterate it while calling removeDamage.
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    // ── игровые блоки ────────────────────────────────────────────────────────

    /** Запомнить блок, поставленный игроком в городе. Потолок на город; при переполнении
     *  город помечается «неполным» (см. поле). */
    public void markPlayerPlaced(long cityLong, BlockPos pos) {
        LinkedHashSet<Long> set = playerPlaced.computeIfAbsent(cityLong, k -> new LinkedHashSet<>());
        // A full set still accepts positions it already holds, as a no-op.
        if (set.size() >= PLAYER_PLACED_CAP && !set.contains(pos.m_121878_())) {
            // The overflow flag is set once per city, so the warning is logged and dirtied only on
            // the first overflow.
            if (playerPlacedOverflow.add(cityLong)) {
                AlviDor.LOGGER.warn("[City] список игроцких блоков города {} переполнен ({}): " +
                        "уборка незнакомых блоков в нём отключена, чтобы не снести постройки игроков",
                        BlockPos.m_122022_(cityLong).m_123344_(), PLAYER_PLACED_CAP);
                m_77762_();
            }
            return;
        }
        // Only a new position marks dirty. A repeat keeps its original place in insertion order.
        if (set.add(pos.m_121878_())) m_77762_();
    }

    /** Снять пометку. Возвращает true, если позиция была в списке. */
    public boolean unmarkPlayerPlaced(long cityLong, BlockPos pos) {
        LinkedHashSet<Long> set = playerPlaced.get(cityLong);
        // Dirty is marked only when something was actually removed.
        if (set != null && set.remove(pos.m_121878_())) { m_77762_(); return true; }
        return false;
    }

    public boolean isPlayerPlaced(long cityLong, BlockPos pos) {
        LinkedHashSet<Long> set = playerPlaced.get(cityLong);
        // A city whose list overflowed is incomplete, so any position there may be a player's.
        if (playerPlacedOverflow.contains(cityLong)) return true;
        return set != null && set.contains(pos.m_121878_());
    }

    // ── фантомный счётчик по городам ─────────────────────────────────────────

    private final Map<Long, Integer> phantoms = new HashMap<>();

    public int phantomCount(long cityLong) {
        return phantoms.getOrDefault(cityLong, 0);
    }

    /** Сдвигает фантомный счётчик города, содержащего pos; не уходит ниже нуля, нули не хранятся. */
    public void phantomDelta(BlockPos pos, int delta) {
        // A pos outside every city changes nothing and does not mark the data dirty.
        findCity(pos).ifPresent(c -> {
            int n = Math.max(0, phantoms.getOrDefault(c, 0) + delta);
            // Only positive counts are kept, so the saved Phantoms tag never holds zeros.
            if (n == 0) phantoms.remove(c);
            else phantoms.put(c, n);
            m_77762_();
        });
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag citiesTag = new ListTag();
        cities.forEach((longKey, size) -> {
            CompoundTag ct = new CompoundTag();
            ct.m_128356_("Origin", longKey);
            ct.m_128405_("Size", size);
            citiesTag.add(ct);
        });
        tag.m_128365_("Cities", citiesTag);

        long[] catsArr = new long[catsSpawned.size()];
        int ci = 0; for (Long l : catsSpawned) catsArr[ci++] = l;
        tag.m_128388_("CatsSpawned", catsArr);

        CompoundTag ph = new CompoundTag();
        // NBT compound keys are strings, so the packed origin is written as unsigned hex. Negative
        // origins round-trip because load parses the key back with parseUnsignedLong.
        phantoms.forEach((cityLong, n) -> ph.m_128405_(Long.toUnsignedString(cityLong, 16), n));
        tag.m_128365_("Phantoms", ph);

        // Tolerances: { "cityLongHex": { "uuid": int, ... }, ... }
        CompoundTag tolTag = new CompoundTag();
        playerTolerance.forEach((cityLong, playerMap) -> {
            CompoundTag cityTol = new CompoundTag();
            playerMap.forEach((uuid, tol) -> cityTol.m_128405_(uuid.toString(), tol));
            // City keys are written as unsigned hex, and load parses them back with
            // parseUnsignedLong. Negative packed positions therefore round-trip.
            tolTag.m_128365_(Long.toUnsignedString(cityLong, 16), cityTol);
        });
        tag.m_128365_("Tolerances", tolTag);

        // Damages: [{City:long, Pos:long, State:compound, Tick:long}, …] — плоский список со ссылкой
        // на город
        ListTag dmgTag = new ListTag();
        pendingDamages.forEach((cityLong, list) -> {
            for (PendingDamage d : list) {
                CompoundTag dt = new CompoundTag();
                dt.m_128356_("City", cityLong);
                dt.m_128356_("Pos", d.pos.m_121878_());
                dt.m_128365_("State", NbtUtils.m_129202_(d.original));
                dt.m_128356_("Tick", d.tickAdded);
                dmgTag.add(dt);
            }
        });
        tag.m_128365_("Damages", dmgTag);
        // PlayerPlaced: { "cityLongHex": long[] } в порядке вставки
        CompoundTag ppTag = new CompoundTag();
        playerPlaced.forEach((cityLong, set) -> {
            long[] arr = new long[set.size()];
            int i = 0;
            // The LinkedHashSet is copied into the long array in insertion order, and load
            // rebuilds it in the same order.
            for (Long pos : set) arr[i++] = pos;
            ppTag.m_128388_(Long.toUnsignedString(cityLong, 16), arr);
        });
        tag.m_128365_("PlayerPlaced", ppTag);
        // Переполнявшиеся города: long[] ключей
        long[] ovf = new long[playerPlacedOverflow.size()];
        int oi = 0; for (Long l : playerPlacedOverflow) ovf[oi++] = l;
        tag.m_128388_("PlayerPlacedOverflow", ovf);
        CompoundTag ppr = new CompoundTag();
        planPrint.forEach((cityLong, print) -> ppr.m_128356_(Long.toUnsignedString(cityLong, 16), print));
        tag.m_128365_("PlanPrint", ppr);
        return tag;
    }

    public static CityData load(CompoundTag tag) {
        CityData data = new CityData();
        // Type 10 selects compound entries. A missing tag loads as an empty list.
        ListTag citiesTag = tag.m_128437_("Cities", 10 /* COMPOUND */);
        for (int i = 0; i < citiesTag.size(); i++) {
            CompoundTag ct = citiesTag.m_128728_(i);
            data.cities.put(ct.m_128454_("Origin"), ct.m_128451_("Size"));
        }
        for (long l : tag.m_128467_("CatsSpawned")) data.catsSpawned.add(l);
        CompoundTag ph = tag.m_128469_("Phantoms");
        for (String k : ph.m_128431_()) data.phantoms.put(Long.parseUnsignedLong(k, 16), ph.m_128451_(k));

        // Tolerances — cityKey хранится через Long.toUnsignedString(cityLong,16),
        // парсится обратно через Long.parseUnsignedLong(_,16).
        CompoundTag tolTag = tag.m_128469_("Tolerances");
        for (String cityHex : tolTag.m_128431_()) {
            long cityLong = Long.parseUnsignedLong(cityHex, 16);
            CompoundTag cityTol = tolTag.m_128469_(cityHex);
            Map<UUID, Integer> playerMap = new HashMap<>();
            for (String uuidStr : cityTol.m_128431_()) {
                try {
                    playerMap.put(UUID.fromString(uuidStr), cityTol.m_128451_(uuidStr));
                } catch (IllegalArgumentException ignored) {
                    // Некорректный UUID — пропускаем
                }
            }
            data.playerTolerance.put(cityLong, playerMap);
        }

        // Damages — per-city списки пересобираются из плоского списка
        ListTag dmgTag = tag.m_128437_("Damages", 10 /* CompoundTag */);
        for (int i = 0; i < dmgTag.size(); i++) {
            CompoundTag dt = dmgTag.m_128728_(i);
            BlockState st = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(),
                    dt.m_128469_("State"));
            // readBlockState возвращает AIR при битом NBT — такой damage бесполезен, дропаем.
            if (st.m_60795_()) continue;
            // Lists are rebuilt in saved order. PENDING_DAMAGE_CAP is not reapplied here, so they
            // return at their saved length.
            data.pendingDamages.computeIfAbsent(dt.m_128454_("City"), cityKey -> new ArrayList<>())
                    .add(new PendingDamage(BlockPos.m_122022_(dt.m_128454_("Pos")), st, dt.m_128454_("Tick")));
        }

        CompoundTag ppTag = tag.m_128469_("PlayerPlaced");
        for (String cityHex : ppTag.m_128431_()) {
            LinkedHashSet<Long> set = new LinkedHashSet<>();
            for (long l : ppTag.m_128467_(cityHex)) set.add(l);
            // Empty sets are not restored, so those cities end up with no entry at all.
            if (!set.isEmpty()) data.playerPlaced.put(Long.parseUnsignedLong(cityHex, 16), set);
        }
        // The overflow mark survives restarts; cleanup of unknown blocks stays off for those
        // cities.
        for (long l : tag.m_128467_("PlayerPlacedOverflow")) data.playerPlacedOverflow.add(l);
        CompoundTag ppr = tag.m_128469_("PlanPrint");
        for (String cityHex : ppr.m_128431_())
            data.planPrint.put(Long.parseUnsignedLong(cityHex, 16), ppr.m_128454_(cityHex));
        return data;
    }
}
