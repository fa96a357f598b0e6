package com.alvidor.worldgen.relict;

import com.alvidor.AlviDor;
import com.alvidor.worldgen.feature.RelictFloraFeature;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Перестройка реликтовой флоры в уже сгенерированных чанках. Чанки встают
 * в очередь, которая разбирается в тике с ограничением по времени.
 * Номер прохода «весь мир» и перестроенные в нём чанки хранятся в сейве;
 * очередь и счётчики за сеанс — нет.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RelictRebuild extends SavedData {

    private static final String KEY = "alvidor_relict_rebuild";
    /**
     * The budget is checked before each chunk, so the last chunk in a tick may run past it.
     */
    private static final long BUDGET_NS = 3_000_000L;   // ~3 мс в тике на перестройку

    private int pass;                       // номер прохода «весь мир»; 0 — не заказан
    /**
     * Only pass and done are saved. The queue, queued and the counters reset with each session.
     */
    private final LongOpenHashSet done = new LongOpenHashSet();   // чанки, перестроенные в текущем проходе

    private final transient ArrayDeque<Long> queue = new ArrayDeque<>();
    private final transient LongOpenHashSet queued = new LongOpenHashSet();

    private transient long removed, grown, chunks;

    public static RelictRebuild get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(RelictRebuild::load, RelictRebuild::new, KEY);
    }

    private static RelictRebuild load(CompoundTag tag) {
        RelictRebuild r = new RelictRebuild();
        r.pass = tag.m_128451_("pass");
        for (long k : tag.m_128467_("done")) r.done.add(k);
        return r;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("pass", pass);
        tag.m_128365_("done", new LongArrayTag(done.toLongArray()));
        return tag;
    }

    /**
     * Ставит в очередь загруженные чанки в радиусе r от (x,z) в измерении level.
     * Возвращает, сколько чанков встало в очередь.
     */
    public int area(ServerLevel level, int x, int z, int r) {
        int n = 0;
        // Covers a square of chunks, not a circle. With r=40, c=2 gives 5x5=25 chunks, counting
        // only loaded ones.
        int c = r >> 4;
        for (int dx = -c; dx <= c; dx++) {
            for (int dz = -c; dz <= c; dz++) {
                if (level.m_7726_().m_7131_((x >> 4) + dx, (z >> 4) + dz) == null) continue;
                if (enqueue(ChunkPos.m_45589_((x >> 4) + dx, (z >> 4) + dz))) n++;
            }
        }
        return n;
    }

    /** Начинает новый проход «весь мир» и ставит в очередь загруженные чанки вокруг игроков. */
    public int all(ServerLevel level) {
        // Clearing done makes every chunk eligible again. Marking the data dirty makes the new
        // pass number reach the save. The queue is kept.
        pass++;
        done.clear();
        m_77762_();
        int n = 0;
        // The radius is in blocks. A value of 10 gives 192 blocks, which is 12 chunks on each
        // side.
        int r = (level.m_7654_().m_6846_().m_11312_() + 2) * 16;
        for (ServerPlayer p : level.m_6907_()) {
            n += area(level, p.m_146903_(), p.m_146907_(), r);
        }
        return n;
    }

    private boolean enqueue(long key) {
        // queued mirrors queue, so a chunk already waiting is not added twice.
        if (!queued.add(key)) return false;
        queue.add(key);
        return true;
    }

    /** Сводка о ходе перестройки. */
    public String status() {
        return String.format(
                "проход «весь мир»: %s, перестроено чанков с прохода %d, в очереди %d; за сеанс: " +
                        "чанков %d, снесено блоков %d, выращено деревьев %d",
                pass > 0 ? "№" + pass : "не заказан", done.size(), queue.size(),
                chunks, removed, grown);
    }

    /** Разбор очереди в тике, не дольше BUDGET_NS. */
    public static void tick(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        // Without a factory this returns null when the data was never created, and then there is
        // nothing to do.
        RelictRebuild r = level.m_8895_().m_164858_(RelictRebuild::load, KEY);
        if (r == null || r.queue.isEmpty()) return;
        long t0 = System.nanoTime();
        Long k;
        while (System.nanoTime() - t0 < BUDGET_NS && (k = r.queue.poll()) != null) {
            // The key is dropped from queued first, so the chunk can be queued again later.
            r.queued.remove(k);
            int cx = ChunkPos.m_45592_(k), cz = ChunkPos.m_45602_(k);
            // Unloaded chunks are dropped without entering done. During a pass, onChunkLoad queues
            // them again when they load.
            if (level.m_7726_().m_7131_(cx, cz) == null) continue;   // чанк не загружен
            try {
                int[] res = RelictFloraFeature.rebuildChunk(level, cx, cz);
                r.removed += res[0];
                r.grown += res[1];
                r.chunks++;
            } catch (Exception e) {
                // Битый чанк не рушит мод, но должен хоть где-то оставить след.
                AlviDor.LOGGER.warn("[relicts] перестройка чанка {},{} не удалась: {}", cx, cz, e.toString());
            }
            if (r.pass > 0) {   // done копится только во время прохода «весь мир»
                // Failed chunks are marked done too, so they are not retried within the same pass.
                r.done.add(k);
                r.m_77762_();
            }
        }
    }

    /** При загрузке чанка во время прохода ставит его в очередь, если он ещё не перестроен. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load e) {
        if (!(e.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
        if (!(e.getChunk() instanceof LevelChunk ch)) return;
        RelictRebuild r = level.m_8895_().m_164858_(RelictRebuild::load, KEY);
        if (r == null || r.pass == 0) return;   // проход «весь мир» не заказан
        long key = ch.m_7697_().m_45588_();
        if (!r.done.contains(key)) r.enqueue(key);   // повторы отсекает enqueue
    }
}
