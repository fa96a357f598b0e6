package com.alvidor.diag;

import com.alvidor.AlviDor;

import java.util.HashMap;
import java.util.Map;

/**
 * Счёт unknown-тикетов чанков и их источников; раз в 1200 тиков пишет сводку в лог
 * (см. {@link #unknownTicket(boolean, long)}).
 */
public final class ChunkTicketProbe {
    private ChunkTicketProbe() {}

    // Всего unknown-тикетов и сколько из них поднимали чанк.
    private static long total, raised;
    /**
     * MIN_VALUE means no window has started yet. The first call starts the window at its own game
     * time.
     */
    private static long lastLog = Long.MIN_VALUE;

    // Кто поднимал чанк ({@code raises}) и кто только просил (выборка 1/256).
    private static final Map<String, Integer> RAISERS = new HashMap<>();
    private static final Map<String, Integer> ASKERS = new HashMap<>();
    private static final StackWalker WALK = StackWalker.getInstance();

    /** Зовётся на каждый unknown-тикет; {@code raises} — поднимает ли он чанк. */
    public static void unknownTicket(boolean raises, long gameTime) {
        total++;
        // Once a map holds 64 keys, nothing more is merged into it, not even for callers already
        // present.
        if (raises) { raised++; if (RAISERS.size() < 64) RAISERS.merge(caller(), 1, Integer::sum); }
        else if ((total & 0xff) == 0 && ASKERS.size() < 64) ASKERS.merge(caller(), 1, Integer::sum);
        if (lastLog == Long.MIN_VALUE) lastLog = gameTime;
        // 1200 game ticks is about a minute at 20 ticks per second.
        if (gameTime - lastLog >= 1200) { // ~минута
            AlviDor.LOGGER.warn("[chunk-unknown] за {} тиков: тикетов unknown {}, поднимали чанк {}; кто поднимал: {}; кто просил (1/256): {}",
                    gameTime - lastLog, total, raised, top(RAISERS), top(ASKERS));
            // Every counter resets together, so each log line covers exactly one window.
            total = 0; raised = 0; RAISERS.clear(); ASKERS.clear(); lastLog = gameTime;
        }
    }

    /** Первый свой фрейм (вне diag и mixin) как «Класс.метод:строка», иначе первый чужой фрейм
     *  вне {@code net.minecraft.server.level} и {@code java.}, иначе {@code "?"}. */
    private static String caller() {
        return WALK.walk(fs -> {
            String firstOther = null;
            for (var it = fs.iterator(); it.hasNext();) {
                StackWalker.StackFrame f = it.next();
                String c = f.getClassName();
                if (c.startsWith("com.alvidor.") && !c.startsWith("com.alvidor.diag.")
                        && !c.startsWith("com.alvidor.mixin.")) {
                    // Simple class name plus line number. Frames of the same method from different
                    // lines become separate keys.
                    return c.substring(c.lastIndexOf('.') + 1) + "." + f.getMethodName() + ":" + f.getLineNumber();
                }
                if (firstOther == null && !c.startsWith("net.minecraft.server.level.")
                        && !c.startsWith("com.alvidor.") && !c.startsWith("java.")) {
                    firstOther = c.substring(c.lastIndexOf('.') + 1) + "." + f.getMethodName();
                }
            }
            return firstOther == null ? "?" : firstOther;
        });
    }

    private static String top(Map<String, Integer> m) {
        StringBuilder sb = new StringBuilder();
        // Sorts by count, highest first. The counts are never negative, so the subtraction cannot
        // overflow.
        m.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(8)
                .forEach(e -> sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append('=').append(e.getValue()));
        return sb.length() == 0 ? "-" : sb.toString();
    }
}
