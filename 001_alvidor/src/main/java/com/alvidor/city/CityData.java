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

/** SavedData: все зарегистрированные города и индивидуальная толерантность игроков по городам. */
public class CityData extends SavedData {

    /**
     * This is the save-file key; renaming it makes existing worlds load an empty instance.
     */
    private static final String DATA_NAME = "alvidor_cities";

    /**
     * Tolerance runs from 0 to DEFAULT_TOLERANCE. The thresholds below are in descending order
     * inside that range.
     */
    public static final int DEFAULT_TOLERANCE  = 100;
    public static final int WARN_THRESHOLD     = 75;
    public static final int THREATEN_THRESHOLD = 45;
    public static final int HOSTILE_THRESHOLD  = 15;
    public static final int ATTACK_THRESHOLD   = 5;

    // -------------------------------------------------------------------------
    //  Поля
    // -------------------------------------------------------------------------

    /** origin BlockPos (long) → interior size */
    private final Map<Long, Integer> cities = new HashMap<>();

    /** cityLong → (playerUUID → толерантность) */
    private final Map<Long, Map<UUID, Integer>> playerTolerance = new HashMap<>();

    /** cityLong → день последнего шага восстановления (сохраняется, чтобы рестарт не сбрасывал таймер). */
    private final Map<Long, Long> recoveryDay = new HashMap<>();

    /** cityLong → накопленный кредит восстановления (не меньше 0). */
    private final Map<Long, Double> recoveryCredit = new HashMap<>();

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

    /** Особое значение снимка плана: «чужой» план. */
    public static final long PLAN_ALIEN = Long.MIN_VALUE;

    /** Города, где городские кошки уже заспавнены. */
    private final Set<Long> catsSpawned = new HashSet<>();
    public boolean catsAlreadySpawned(long cityLong) { return catsSpawned.contains(cityLong); }
    /**
     * Set.add returns false for a repeat, so only the first mark dirties the data.
     */
    public void markCatsSpawned(long cityLong) { if (catsSpawned.add(cityLong)) m_77762_(); }

    // -------------------------------------------------------------------------
    //  Singleton
    // -------------------------------------------------------------------------

    public static CityData get(ServerLevel level) {
        // This is resolved through the server's main level, so every dimension shares one instance
        // whatever level is passed in.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(CityData::load, CityData::new, DATA_NAME);
    }

    // -------------------------------------------------------------------------
    //  Регистрация и поиск городов
    // -------------------------------------------------------------------------

    /** Регистрирует город: origin → размер внутренней площади. */
    public void registerCity(BlockPos origin, int interiorSize) {
        // Registering the same origin again overwrites its size.
        cities.put(origin.m_121878_(), interiorSize);
        m_77762_();
    }

    /** Возвращает long-ключ города, в чьи границы попадает pos, или Optional.empty(). */
    public Optional<Long> findCity(BlockPos pos) {
        // The first matching city in HashMap order wins, so with overlapping bounds the result is
        // not stable.
        for (var e : cities.entrySet()) {
            BlockPos origin = BlockPos.m_122022_(e.getKey());
            int W = e.getValue();
            // Bounds reach 5 blocks outside the interior on X and Z, with any Y. Origin x = 100
            // with W = 64 accepts x from 95 to 168.
            int WALL = 5;
            int lx = pos.m_123341_() - origin.m_123341_();
            int lz = pos.m_123343_() - origin.m_123343_();
            if (lx >= -WALL && lx < W + WALL && lz >= -WALL && lz < W + WALL)
                return Optional.of(e.getKey());
        }
        return Optional.empty();
    }

    public Set<Long> getCityKeys() {
        // This is a read-only live view; later registrations show up in it.
        return Collections.unmodifiableSet(cities.keySet());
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

    // -------------------------------------------------------------------------
    //  Толерантность
    // -------------------------------------------------------------------------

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

    // -------------------------------------------------------------------------
    //  Pending damages (постепенное восстановление)
    // -------------------------------------------------------------------------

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

    /**
     * -1 means no recovery step has been recorded for this city.
     */
    public long recoveryDay(long cityLong) { return recoveryDay.getOrDefault(cityLong, -1L); }

    public void setRecoveryDay(long cityLong, long day) { recoveryDay.put(cityLong, day); m_77762_(); }

    public double recoveryCredit(long cityLong) { return recoveryCredit.getOrDefault(cityLong, 0.0); }

    public void setRecoveryCredit(long cityLong, double credit) {
        // Negative credit is stored as 0.
        recoveryCredit.put(cityLong, Math.max(0d, credit));
        m_77762_();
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

    // -------------------------------------------------------------------------
    //  Игровые блоки
    // -------------------------------------------------------------------------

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

    /** {@code false}, если список города переполнялся: тогда уборка незнакомых блоков в нём отключена. */
    public boolean playerPlacedComplete(long cityLong) { return !playerPlacedOverflow.contains(cityLong); }

    /** Снять пометку. Возвращает true, если позиция была в списке. */
    public boolean unmarkPlayerPlaced(long cityLong, BlockPos pos) {
        LinkedHashSet<Long> set = playerPlaced.get(cityLong);
        // Dirty is marked only when something was actually removed.
        if (set != null && set.remove(pos.m_121878_())) { m_77762_(); return true; }
        return false;
    }

    public boolean isPlayerPlaced(long cityLong, BlockPos pos) {
        LinkedHashSet<Long> set = playerPlaced.get(cityLong);
        return set != null && set.contains(pos.m_121878_());
    }

    // -------------------------------------------------------------------------
    //  Сериализация
    // -------------------------------------------------------------------------

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Cities: [{Origin:long, Size:int}, ...]
        ListTag citiesTag = new ListTag();
        cities.forEach((longKey, size) -> {
            CompoundTag ct = new CompoundTag();
            ct.m_128356_("Origin", longKey);
            ct.m_128405_("Size", size);
            citiesTag.add(ct);
        });
        tag.m_128365_("Cities", citiesTag);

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

        // Прогресс восстановления: "d<long>" = день, "c<long>" = кредит
        CompoundTag rec = new CompoundTag();
        // Recovery keys use a signed decimal suffix, such as "d-123". Load reads them back with
        // Long.parseLong.
        recoveryDay.forEach((k, v) -> rec.m_128356_("d" + k, v));
        recoveryCredit.forEach((k, v) -> rec.m_128347_("c" + k, v));
        tag.m_128365_("Recovery", rec);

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
        long[] catsArr = new long[catsSpawned.size()];
        int ci = 0; for (Long l : catsSpawned) catsArr[ci++] = l;
        tag.m_128388_("CatsSpawned", catsArr);
        return tag;
    }

    public static CityData load(CompoundTag tag) {
        CityData data = new CityData();

        // Recovery is parsed independently of Cities, so a day or credit may exist for an
        // unregistered key.
        CompoundTag rec = tag.m_128469_("Recovery");
        // A key starting with neither prefix is skipped silently.
        for (String k : rec.m_128431_()) try {
            if (k.startsWith("d")) data.recoveryDay.put(Long.parseLong(k.substring(1)), rec.m_128454_(k));
            else if (k.startsWith("c")) data.recoveryCredit.put(Long.parseLong(k.substring(1)), rec.m_128459_(k));
        } catch (NumberFormatException ignored) {}  // ключ не наш — пропустить, не падать на load

        // Cities
        ListTag citiesTag = tag.m_128437_("Cities", 10 /* CompoundTag */);
        for (int i = 0; i < citiesTag.size(); i++) {
            CompoundTag ct = citiesTag.m_128728_(i);
            data.cities.put(ct.m_128454_("Origin"), ct.m_128451_("Size"));
        }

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
        for (long l : tag.m_128467_("CatsSpawned")) data.catsSpawned.add(l);

        return data;
    }
}
