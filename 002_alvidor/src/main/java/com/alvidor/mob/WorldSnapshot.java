package com.alvidor.mob;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.Sides;

import java.util.Arrays;
import java.util.function.IntConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Снимок живых сущностей мира для системных потоков (R05).
 * <p>
 * Строится {@link #build} из {@code level.m_8583_()}; рабочие потоки читают
 * только его. Внутри: позиция, хитбокс, флаги, команда, группа патруля,
 * сторона, фракция, отряд.
 * <p>
 * Пространственный индекс о двух проекциях поверх одного списка:
 * <ul>
 *   <li>цепочки {@code cellHead/next} по ячейкам ({@link #first}, {@link #next},
 *       {@link #forEachNear});</li>
 *   <li>плоский пакет {@code packIdx/packPos}, сгруппированный по ячейкам
 *       ({@link #cellSlot}, {@link #cellStart}, {@link #cellLen}).</li>
 * </ul>
 */
public final class WorldSnapshot {

    /** Ячейка = 8 блоков. */
    public static final int CELL_SHIFT = 3;

    // флаги
    public static final byte F_OURS   = 1;  // наш моб (KenshiMobBase)
    public static final byte F_PLAYER = 2;  // игрок
    public static final byte F_DOWN   = 4;  // оглушён или в нокауте
    /**
     * F_KO is always set together with F_DOWN, so F_DOWN alone covers both states.
     */
    public static final byte F_KO     = 8;  // нокаут

    /**
     * Entries at n and above are stale.
     */
    public int n;
    public int[] id = new int[256];
    public double[] x = new double[256], y = new double[256], z = new double[256];
    public float[] width = new float[256], height = new float[256];
    public int[] team = new int[256];
    public long[] group = new long[256];
    public int[] side = new int[256];
    public int[] faction = new int[256];
    public long[] squad = new long[256];
    public byte[] flags = new byte[256];
    public Entity[] ref = new Entity[256];

    // индекс по ячейкам: открытая адресация long → голова цепочки, next[] — цепочка.
    // cellStart/cellLen — диапазон ячейки в плоском пакете.
    private long[] cellKey = new long[1024];
    private int[] cellHead = new int[1024];
    private int[] cellGen = new int[1024];
    private int[] next = new int[256];
    /**
     * gen starts at 1 and is bumped on every index(), so a zero in cellGen never matches.
     */
    private int gen = 1;
    private int[] cellStart = new int[1024];
    private int[] cellLen = new int[1024];
    /**
     * touched lists slots in first-use order, and the pack follows that order.
     */
    private int[] touched = new int[256];
    private int touchedN;

    // пакет: индекс сущности и по 5 чисел — x, y, z, полуширина, рост
    public int[] packIdx = new int[256];
    public double[] packPos = new double[1280];

    /** Перепись живых сущностей мира. */
    public void build(ServerLevel level) {
        n = 0;
        for (Entity e : level.m_8583_()) {
            if (!(e instanceof LivingEntity le) || !le.m_6084_() || le.m_5833_()) continue;

            ensure(n + 1);
            int i = n++;
            id[i] = e.m_19879_();
            x[i] = e.m_20185_(); y[i] = e.m_20186_(); z[i] = e.m_20189_();
            width[i] = e.m_20205_();
            height[i] = e.m_20206_();

            byte f = 0;
            int t = 0, sk = 0, fac = 0;
            long g = 0, sq = 0;
            if (e instanceof KenshiMobBase m) {
                f |= F_OURS;
                t = m.getTeamId();
                // Knockout takes precedence over shock, so a shocked mob gets only F_DOWN.
                if (m.isKnockedOut())     f |= F_KO | F_DOWN;
                else if (m.isShocked()) f |= F_DOWN;
                g = m.brain().patrolGroupId();
                sk = Sides.key(m);
                fac = EntityFacts.faction(m);
                sq = EntityFacts.squad(m);
            }
            if (e instanceof Player) f |= F_PLAYER;
            flags[i] = f; team[i] = t; group[i] = g; side[i] = sk;
            faction[i] = fac; squad[i] = sq; ref[i] = e;
        }
        // не держать ссылки на сущности прошлого прогона
        Arrays.fill(ref, n, ref.length, null);
        // Past n, only ref is cleared; the other arrays keep stale values, and no reader goes
        // beyond n.
        index();
    }

    private void ensure(int need) {
        if (need <= id.length) return;
        // For example, need 257 gives 256 << 1 = 512.
        int cap = Integer.highestOneBit(need) << 1;
        id = Arrays.copyOf(id, cap);
        x = Arrays.copyOf(x, cap); y = Arrays.copyOf(y, cap); z = Arrays.copyOf(z, cap);
        width = Arrays.copyOf(width, cap); height = Arrays.copyOf(height, cap);
        team = Arrays.copyOf(team, cap);
        flags = Arrays.copyOf(flags, cap);
        group = Arrays.copyOf(group, cap);
        side = Arrays.copyOf(side, cap);
        faction = Arrays.copyOf(faction, cap);
        squad = Arrays.copyOf(squad, cap);
        ref = Arrays.copyOf(ref, cap);
        // next is not copied because index() rewrites every entry below n before reading it.
        next = new int[cap];               // next перестраивается в index()
    }

    /**
     * Строит обе проекции индекса: цепочки по ячейкам и плоский пакет,
     * сгруппированный тем же порядком ячеек.
     */
    private void index() {
        // The table is a power of two of at least 4 × highestOneBit(n), so load stays under one
        // half. For example, n = 600 gives 512 << 2 = 2048 slots.
        int useCell = Math.max(1024, Integer.highestOneBit(Math.max(1, n)) << 2);
        if (cellKey.length < useCell) {
            cellKey = new long[useCell]; cellHead = new int[useCell];
            cellGen = new int[useCell]; cellStart = new int[useCell];
            cellLen = new int[useCell]; gen = 1;
        } else if (++gen == Integer.MAX_VALUE) {
            Arrays.fill(cellGen, 0); gen = 1;
        }
        touchedN = 0;
        // There are at most n distinct cells, so touched needs n entries.
        if (touched.length < n) touched = new int[Math.max(256, Integer.highestOneBit(n) << 1)];
        for (int i = 0; i < n; i++) {
            int cx = (int) Math.floor(x[i]) >> CELL_SHIFT, cz = (int) Math.floor(z[i]) >> CELL_SHIFT;
            long key = key(cx, cz);
            int slot = slotFor(key, true);
            // A head of -1 means the slot was just created in this build.
            if (cellHead[slot] < 0) touched[touchedN++] = slot;
            // Entries are prepended, so each chain runs from the highest index down.
            next[i] = cellHead[slot];
            cellHead[slot] = i;
        }
        // плоский пакет: ячейки подряд, у каждой — свой диапазон
        if (packIdx.length < n) {
            // touched.length is at least n here, which bounds the pack size.
            packIdx = new int[touched.length];
            packPos = new double[touched.length * 5];
        }
        int p = 0;
        for (int t = 0; t < touchedN; t++) {
            int slot = touched[t];
            cellStart[slot] = p;
            for (int i = cellHead[slot]; i >= 0; i = next[i]) {
                packIdx[p] = i;
                int o = p * 5;
                packPos[o] = x[i]; packPos[o + 1] = y[i]; packPos[o + 2] = z[i];
                packPos[o + 3] = width[i] * 0.5;
                packPos[o + 4] = height[i];
                p++;
            }
            cellLen[slot] = p - cellStart[slot];
        }
    }

    /** Слот ячейки или -1, если в ней никого. */
    public int cellSlot(int cx, int cz) { return slotFor(key(cx, cz), false); }
    /** Начало диапазона слота в пакете (валидно после {@link #build}). */
    public int cellStart(int slot) { return cellStart[slot]; }
    /** Сколько в слоте. */
    public int cellLen(int slot) { return cellLen[slot]; }

    /**
     * cx fills the high 32 bits and cz the low ones. The mask stops a negative cz from
     * sign-extending over cx.
     */
    private static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }

    /** Открытая адресация: слоты чужого поколения считаются пустыми. */
    private int slotFor(long key, boolean create) {
        // Masking requires a power-of-two table length.
        int i = (int) (mix(key) & (cellKey.length - 1));
        while (true) {
            // Nothing is ever deleted, so the first empty slot proves the key absent. Load below
            // one half guarantees such a slot exists.
            if (cellGen[i] != gen) {                    // пустой слот
                if (!create) return -1;
                cellGen[i] = gen; cellKey[i] = key; cellHead[i] = -1;
                return i;
            }
            if (cellKey[i] == key) return i;
            i = (i + 1) & (cellKey.length - 1);
        }
    }

    private static long mix(long key) {
        // Without mixing, the low bits are cz alone, so every cx of one row would start at the
        // same slot.
        key ^= key >>> 33; key *= 0xFF51AFD7ED558CCDL; key ^= key >>> 33; return key;
    }

    /**
     * Перебрать всех в квадрате ячеек вокруг точки; круг проверяет сам
     * вызывающий.
     */
    public void forEachNear(double px, double pz, double r, IntConsumer out) {
        int x0 = (int) Math.floor(px - r) >> CELL_SHIFT, x1 = (int) Math.floor(px + r) >> CELL_SHIFT;
        int z0 = (int) Math.floor(pz - r) >> CELL_SHIFT, z1 = (int) Math.floor(pz + r) >> CELL_SHIFT;
        for (int cx = x0; cx <= x1; cx++)
            for (int cz = z0; cz <= z1; cz++) {
                int slot = slotFor(key(cx, cz), false);
                if (slot < 0) continue;
                for (int i = cellHead[slot]; i >= 0; i = next[i]) out.accept(i);
            }
    }

    /** Голова цепочки ячейки, -1 — пусто. */
    public int first(int cx, int cz) {
        int slot = slotFor(key(cx, cz), false);
        return slot < 0 ? -1 : cellHead[slot];
    }

    public int next(int i) { return next[i]; }

    /**
     * Номер ячейки по мировой координате. Floor перед сдвигом — верный край
     * ячейки и у отрицательных координат.
     */
    public static int cell(double v) {
        // For example, v = -0.5 gives floor -1 and cell -1, while a plain int cast would give 0
        // and cell 0.
        return (int) Math.floor(v) >> CELL_SHIFT;
    }

    /** Индекс сущности по id, -1 — нет в снимке. */
    public int indexOf(int entityId) {
        // This is a linear scan, O(n) per call.
        for (int i = 0; i < n; i++) if (id[i] == entityId) return i;
        return -1;
    }

    public boolean is(int i, byte f) { return (flags[i] & f) != 0; }

    /**
     * Свой в строю: по команде, если она есть; иначе — один отряд или одна
     * фракция.
     */
    public boolean groupMate(int a, int b) {
        // This is asymmetric because a's team decides. A teamed a never matches a teamless b, but
        // a teamless a can still match a teamed b by squad or faction.
        if (team[a] != 0) return team[b] == team[a];
        return (squad[a] != 0 && squad[a] == squad[b]) || (faction[a] != 0 && faction[a] == faction[b]);
    }

    /**
     * На одной стороне: один и тот же, общая группа патруля или общий ключ
     * стороны (нулевой ключ не совпадает ни с кем).
     */
    public boolean sameSide(int a, int b) {
        // A zero group or side key never matches, so two unassigned mobs are not on the same side.
        return a == b || (group[a] != 0 && group[a] == group[b]) || (side[a] != 0 && side[a] == side[b]);
    }
}
