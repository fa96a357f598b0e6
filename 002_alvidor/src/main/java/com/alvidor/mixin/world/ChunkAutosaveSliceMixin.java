/*
 * Spreads a non-flushing ChunkMap.saveAllChunks over several server ticks instead of running it in
 * one call. The HEAD hook snapshots the holders in f_140130_ into a queue and cancels the original
 * call. The TAIL hook on tick then feeds queued holders to m_198874_ until about 1.2 ms has
 * passed. The hooks share the queue, position and per-cycle counters, and AutosaveReport receives
 * begin, one slice per tick and a final chunksDone total. Interception starts only after the first
 * tick has been observed; until then the original method runs unchanged.
 */
package com.alvidor.mixin.world;

import com.alvidor.world.AutosaveReport;
import com.alvidor.world.AutosaveSlice;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Автосейв {@code ChunkMap.saveAllChunks(flush=false)} растягивается на несколько тиков: на HEAD
 * снимаем список {@code f_140130_.values()} и отменяем вызов, а в конце каждого {@code tick}
 * сохраняем чанки через {@code m_198874_}, пока не выйдет бюджет 1,2 мс.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkAutosaveSliceMixin {

    /**
     * Source of the holder snapshot taken when an autosave is intercepted.
     */
    @Shadow private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> f_140130_;
    /**
     * Called once per queued holder while draining; its boolean result is ignored.
     */
    @Shadow private boolean m_198874_(ChunkHolder holder) { throw new AssertionError(); }

    /**
     * Ставится в первом {@code tick}; пока тик не наблюдался, {@code saveAllChunks} не перехватываем.
     */
    @Unique private boolean alvidor$drainSeen;

    /**
     * Null means no drain is pending, and tick returns immediately; the list is a copy, so later
     * changes to f_140130_ do not affect a running drain.
     */
    @Unique private List<ChunkHolder> alvidor$queue;
    /**
     * Index of the next holder to process, carried between ticks.
     */
    @Unique private int alvidor$pos;
    /**
     * Sum of every slice's time for the current cycle, reported once when the queue empties.
     */
    @Unique private long alvidor$spentNs;
    @Unique private int alvidor$slices;
    /**
     * True between the start of an intercepted save and the end of its drain, so a repeated save
     * does not open a second report.
     */
    @Unique private boolean alvidor$open;

    @Inject(method = "saveAllChunks", at = @At("HEAD"), cancellable = true, require = 0)
    private void alvidor$begin(boolean flush, CallbackInfo ci) {
        // Flushing saves, saves with slicing disabled and saves before the first tick fall through
        // to the original method untouched.
        if (flush || !AutosaveSlice.enabled || !alvidor$drainSeen) return;

        // A new save while a drain is still running replaces the queue and restarts from zero, so
        // holders left over from the earlier snapshot are dropped in favour of the new one.
        alvidor$queue = new ArrayList<>(this.f_140130_.values());
        alvidor$pos = 0;
        alvidor$spentNs = 0L;
        alvidor$slices = 0;
        if (!alvidor$open) {
            AutosaveReport.begin();
        }
        alvidor$open = true;
        // Cancelling skips the original save entirely; the holders are processed only by the tick
        // drain.
        ci.cancel();
    }

    @Inject(method = "tick(Ljava/util/function/BooleanSupplier;)V", at = @At("TAIL"), require = 0)
    private void alvidor$drain(BooleanSupplier hasMoreTime, CallbackInfo ci) {
        // Set on every tick, so only the first tick changes interception; the drain still runs
        // only if a queue exists.
        alvidor$drainSeen = true;
        List<ChunkHolder> q = alvidor$queue;
        if (q == null) return;

        long t0 = System.nanoTime();
        // Дедлайн проверяется после каждого сохранённого чанка.
        long deadline = t0 + 1200000L;
        // At least one holder is processed per tick because the time check comes after the call; a
        // single slow holder can overrun the budget.
        while (alvidor$pos < q.size()) {
            m_198874_(q.get(alvidor$pos++));
            if (System.nanoTime() > deadline) break;
        }
        long spent = System.nanoTime() - t0;
        alvidor$spentNs += spent;
        alvidor$slices++;
        // Reported on every tick that has a queue, including the tick that empties it.
        AutosaveReport.slice(spent);

        // For example, 500 holders drained over 4 ticks report chunksDone(500, 4, total ns) and
        // then clear the queue and the open flag.
        if (alvidor$pos >= q.size()) {
            AutosaveReport.chunksDone(q.size(), alvidor$slices, alvidor$spentNs);
            alvidor$queue = null;
            alvidor$open = false;
        }
    }
}
