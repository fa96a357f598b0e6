package com.alvidor.diag;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

/**
 * Подсчёт блокирующих ожиданий чанка главным потоком: сколько их было, откуда их вызвали
 * и сколько времени главный поток в них простоял.
 *
 * <p>Считаем число ОЖИДАНИЙ, а не ложных условий: ожидание учитывается, даже если чанк уже готов.
 * Время ожидания фиксируется в момент, когда условие впервые оказалось истинным.
 */
public final class ChunkSyncLoads {
    // Лимит BY_CALLER — страховка от раздувания карты, а не штатное ограничение.
    private static final int MAX_KEYS = 256;
    /**
     * Only this many top callers are printed by drain; the others are still counted in total.
     */
    private static final int TOP = 12;
    private ChunkSyncLoads() {}

    /** Ключ: «полное.имя.класса.метод» первого содержательного фрейма (см. {@link #meaningful}). */
    private static final Object2IntOpenHashMap<String> BY_CALLER = new Object2IntOpenHashMap<>();
    private static int total;
    private static final StackWalker WALKER = StackWalker.getInstance();

    private static long waitNs;
    private static int waits;

    /** Отдаёт накопленное время ожидания и обнуляет. */
    public static long takeWaitNs() { long v = waitNs; waitNs = 0; return v; }
    public static int takeWaits() { int v = waits; waits = 0; return v; }

    /**
     * Обёртка условия ожидания: считает само ожидание и, когда условие наконец истинно,
     * копит сколько главный поток на него потратил.
     */
    public static java.util.function.BooleanSupplier timed(java.util.function.BooleanSupplier ready) {
        // Counted once per wrapper when it is built, so a wait counts even if ready is already
        // true.
        onBlockingWait();
        // The start time is taken when the wrapper is built, so waitNs runs from wrapping to the
        // first true poll.
        final long t0 = System.nanoTime();
        return new java.util.function.BooleanSupplier() {
            private boolean done;
            @Override public boolean getAsBoolean() {
                boolean r = ready.getAsBoolean();
                // The done flag makes only the first true poll add time and bump waits; later true
                // polls add nothing.
                if (r && !done) {
                    done = true;
                    waitNs += System.nanoTime() - t0;
                    waits++;
                }
                return r;
            }
        };
    }

    /**
     * Учесть одно ожидание и его источник. Считаем САМ вызов (ожидание), а не то, истинно ли условие.
     */
    private static void onBlockingWait() {
        total++;
        // Первый содержательный фрейм стека — место, откуда пришло ожидание.
        String key = WALKER.walk(s -> s.map(f -> f.getClassName() + "." + f.getMethodName())
                .filter(ChunkSyncLoads::meaningful).findFirst().orElse("?"));
        // Once 256 distinct callers exist, new ones fold into "(прочее)". That key itself can
        // become the 257th entry. Known callers keep counting.
        if (BY_CALLER.size() >= MAX_KEYS && !BY_CALLER.containsKey(key)) key = "(прочее)";
        BY_CALLER.addTo(key, 1);
    }

    /**
     * Интересен ли фрейм как «место», а не как инфраструктура.
     */
    private static boolean meaningful(String frame) {
        // Свой код — место, кроме самого счётчика и миксинов.
        if (frame.startsWith("com.alvidor.")) {
            // A prefix match, so nested and anonymous classes of the counter, such as the supplier
            // from timed, are skipped too.
            return !frame.startsWith("com.alvidor.diag.ChunkSyncLoads")
                    && !frame.startsWith("com.alvidor.mixin.");
        }
        // JDK, библиотеки, Forge и серверно-чанковая часть Minecraft — инфраструктура.
        if (frame.startsWith("java.") || frame.startsWith("jdk.")
                || frame.startsWith("com.mojang.")
                || frame.startsWith("net.minecraft.server.level.")
                || frame.startsWith("net.minecraft.world.level.chunk.")
                || frame.startsWith("net.minecraft.util.thread.")
                || frame.startsWith("net.minecraftforge.")
                || frame.startsWith("org.spongepowered.") || frame.startsWith("com.google.")
                || frame.startsWith("it.unimi.")) {
            return false;
        }
        // Из net.minecraft.world.level.* — только классы вложенных пакетов, не верхнего уровня.
        if (frame.startsWith("net.minecraft.world.level.")) {
            // Example: "entity.Foo.tick" has two dots and counts as a place. "Level.getChunk" has
            // one dot and is skipped.
            String rest = frame.substring("net.minecraft.world.level.".length());
            return rest.indexOf('.') != rest.lastIndexOf('.');
        }
        return true;
    }

    /** Забрать накопленное и обнулить. */
    public static String drain() {
        StringBuilder sb = new StringBuilder("[chunk-sync] ожиданий_чанка_главным_потоком=").append(total);
        if (total > 0) {
            java.util.List<it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<String>> top =
                    new java.util.ArrayList<>(BY_CALLER.object2IntEntrySet());
            // Sorted by count, highest first. Order among equal counts is not fixed.
            top.sort((a, b) -> Integer.compare(b.getIntValue(), a.getIntValue()));
            sb.append(" кто:");
            for (int i = 0; i < Math.min(TOP, top.size()); i++)
                sb.append(' ').append(top.get(i).getKey()).append('=').append(top.get(i).getIntValue());
        }
        // Only the caller counters are reset here. waitNs and waits are reset only through their
        // own take methods.
        BY_CALLER.clear();
        total = 0;
        return sb.toString();
    }
}
