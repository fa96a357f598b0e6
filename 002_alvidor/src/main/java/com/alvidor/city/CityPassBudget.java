package com.alvidor.city;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Проход по списку с ограничением по времени: элементы, дольше всех не обрабатывавшиеся, идут первыми,
 * первый обрабатывается всегда, остальные — пока не истёк бюджет.
 */
public final class CityPassBudget {

    private CityPassBudget() {
    }

    /**
     * Отсортировать {@code due} по времени последнего прохода ({@code lastPass}, отсутствующие = 0) и
     * выполнять {@code job}, пока не исчерпан {@code budgetMs}; каждому обработанному элементу
     * записывается {@code now} в {@code lastPass}.
     */
    public static <T, K> void run(
            List<T> due,
            Function<T, K> key,
            Map<K, Long> lastPass,
            long now,
            long budgetMs,
            Consumer<T> job) {
        if (due.isEmpty()) return;
        // Sorts the caller's list in place. Keys missing from lastPass count as 0 and go first.
        due.sort(Comparator.comparingLong(c -> lastPass.getOrDefault(key.apply(c), 0L)));
        // Milliseconds converted to nanoseconds for comparison with nanoTime.
        long deadline = System.nanoTime() + budgetMs * 1_000_000L;
        for (int i = 0; i < due.size(); i++) {
            // первый элемент обрабатывается всегда
            if (i > 0 && System.nanoTime() > deadline) break;
            T c = due.get(i);
            // Stamped before the job runs, so an element whose job throws still moves to the back
            // next time.
            lastPass.put(key.apply(c), now);
            job.accept(c);
        }
    }
}
