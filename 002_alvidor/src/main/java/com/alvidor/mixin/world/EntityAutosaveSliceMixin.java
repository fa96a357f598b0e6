/*
 * Spreads PersistentEntitySectionManager.autoSave over several ticks instead of running it in one
 * call. The HEAD hook copies the chunk keys from m_157587_() into a queue and cancels the original
 * call. The TAIL hook on tick then processes queued keys until about 1.2 ms has passed, sending
 * hidden chunks to m_157568_ and all others to m_157512_. AutosaveReport receives begin, one slice
 * per tick and entitiesDone when the queue empties. Interception starts only after the first tick
 * has been observed.
 */
package com.alvidor.mixin.world;

import com.alvidor.world.AutosaveReport;
import com.alvidor.world.AutosaveSlice;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.Consumer;

import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.entity.Visibility;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Автосейв {@code PersistentEntitySectionManager.autoSave} растягивается на несколько тиков:
 * на HEAD снимаем список чанков из {@code m_157587_()} и отменяем вызов, а в конце каждого
 * {@code tick} сохраняем их, пока не выйдет бюджет 1,2 мс.
 */
@Mixin(PersistentEntitySectionManager.class)
public abstract class EntityAutosaveSliceMixin {

    /**
     * Visibility per chunk key, read when each key is drained to choose which method handles it.
     */
    @Shadow @Final private Long2ObjectMap<Visibility> f_157497_;
    /**
     * Source of the key snapshot taken when autoSave is intercepted.
     */
    @Shadow private LongSet m_157587_() { throw new AssertionError(); }
    @Shadow private boolean m_157568_(long pos) { throw new AssertionError(); }
    @Shadow private boolean m_157512_(long pos, Consumer<?> consumer) { throw new AssertionError(); }

    /**
     * Ставится в первом {@code tick}; пока тик не наблюдался, {@code autoSave} не перехватываем.
     */
    @Unique private boolean alvidor$drainSeen;

    /**
     * Null means no drain is pending; holding a copy of the keys keeps the drain independent of
     * later changes to the source set.
     */
    @Unique private LongArrayList alvidor$queue;
    /**
     * Position of the next key, kept between ticks.
     */
    @Unique private int alvidor$pos;
    @Unique private long alvidor$spentNs;
    @Unique private int alvidor$slices;
    /**
     * Keeps a second autoSave during a running drain from calling AutosaveReport.begin again.
     */
    @Unique private boolean alvidor$open;

    @Inject(method = "autoSave", at = @At("HEAD"), cancellable = true, require = 0)
    private void alvidor$begin(CallbackInfo ci) {
        // Before the first tick, or with slicing disabled, the original autoSave runs unchanged.
        if (!AutosaveSlice.enabled || !alvidor$drainSeen) return;

        // A new autoSave during an open drain replaces the queue and resets the position, slice
        // count and time, so keys left from the earlier snapshot are not processed.
        alvidor$queue = new LongArrayList(m_157587_());
        alvidor$pos = 0;
        alvidor$spentNs = 0L;
        alvidor$slices = 0;
        if (!alvidor$open) {
            AutosaveReport.begin();
        }
        alvidor$open = true;
        // The original autoSave never runs once a snapshot has been taken.
        ci.cancel();
    }

    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private void alvidor$drain(CallbackInfo ci) {
        // Marks that tick runs, which enables interception of every later autoSave.
        alvidor$drainSeen = true;
        LongArrayList q = alvidor$queue;
        // No pending drain means this tick does no extra work.
        if (q == null) return;

        long t0 = System.nanoTime();
        // 1,200,000 ns is 1.2 ms after t0, checked only after each key.
        long deadline = t0 + 1200000L;
        while (alvidor$pos < q.size()) {
            // The position moves forward before processing, so a key whose processing throws is
            // not retried on the next tick.
            long c = q.getLong(alvidor$pos++);
            // Скрытые (HIDDEN) чанки идут через m_157568_, остальные — через m_157512_.
            if (f_157497_.get(c) == Visibility.HIDDEN) {
                m_157568_(c);
            } else {
                // The empty consumer discards whatever m_157512_ passes to it.
                m_157512_(c, e -> {});
            }
            // At least one key is handled per tick even if it alone exceeds the budget.
            if (System.nanoTime() > deadline) break;
        }
        long spent = System.nanoTime() - t0;
        alvidor$spentNs += spent;
        alvidor$slices++;
        AutosaveReport.slice(spent);

        // For example, 300 keys finished in 3 ticks report entitiesDone(300, 3, total ns), and
        // then the queue and open flag are cleared.
        if (alvidor$pos >= q.size()) {
            AutosaveReport.entitiesDone(q.size(), alvidor$slices, alvidor$spentNs);
            alvidor$queue = null;
            alvidor$open = false;
        }
    }
}
