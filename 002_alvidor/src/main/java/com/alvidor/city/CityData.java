package com.alvidor.city;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Миро-данные по городам (хранятся в оверворлде): origin → размер интерьера,
 * отметки о спавне кошек и фантомные счётчики.
 */
public class CityData extends SavedData {

    private static final String DATA_NAME = "alvidor_cities";

    private final Map<Long, Integer> cities    = new HashMap<>();
    private final Set<Long>          catsSpawned = new HashSet<>();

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
        return data;
    }
}
