package com.alvidor.client.diag;

import com.alvidor.AlviDor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/**
 * Профайлер GPU-кадра: метки ARB_timer_query вдоль отрисовки кадра (начало кадра,
 * стадии ваниля, обработчики, интерфейс) плюс CPU-время кадров.
 *
 * <p>Кольцо на 4 кадра: результаты читаются с задержкой, когда видеокарта отдала все
 * метки кадра — тогда интервалы складываются в табличку. Включение: системное свойство
 * {@code alvidor.gpuprof} или {@code CombatBench.ON}.
 */
@OnlyIn(Dist.CLIENT)
public final class GpuTimer {

    private GpuTimer() {}

    /** Включён свойством запуска {@code -Dalvidor.gpuprof=true} или бенчмарком. */
    public static final boolean ON = Boolean.getBoolean("alvidor.gpuprof")
            || CombatBench.ON;

    /**
     * Marks of a frame are read FRAMES frames later, giving the GPU time to finish them.
     */
    private static final int FRAMES = 4;
    /** Потолок меток на кадр. */
    private static final int MARKS = 512;

    private static int[][] queries;
    private static final String[][] LABELS = new String[FRAMES][MARKS];
    private static final int[] COUNT = new int[FRAMES];
    private static int frame;
    /** Видеокарта без таймеров — прибор выключен. */
    private static boolean broken;
    /** Идёт кадр: метки разрешены. */
    private static boolean inFrame;

    private static final Map<String, double[]> SUM = new LinkedHashMap<>();
    private static double gpuSum;
    private static int gpuFrames;
    private static long lastCpu;
    /**
     * About 16k CPU frame times; later frames are dropped until clear().
     */
    private static final double[] CPU_FRAMES = new double[16384];
    private static int cpuCount;

    public static void frameStart() {
        if (!ON || broken) return;
        // An unclosed frame gets its closing mark first, so its last interval has a label.
        if (inFrame) frameEnd();
        if (queries == null) {
            // glQueryCounter comes from either the extension or GL 3.3 core; without both, timing
            // stays off for the session.
            if (!GL.getCapabilities().GL_ARB_timer_query && !GL.getCapabilities().OpenGL33) {
                broken = true;
                AlviDor.LOGGER.warn("[gpuprof] нет таймеров видеокарты (ARB_timer_query) — прибор выключен");
                return;
            }
            queries = new int[FRAMES][MARKS];
            // Query names are generated once and reused for every pass through the ring.
            for (int f = 0; f < FRAMES; f++) GL15.glGenQueries(queries[f]);
            AlviDor.LOGGER.warn("[gpuprof] таймеры видеокарты включены");
        }
        // Ротация кольца: собрать кадр, записанный FRAMES кадров назад, и начать в его ячейке новый.
        frame = (frame + 1) % FRAMES;
        // Read before COUNT is reset: if the results are not ready, that frame's marks are lost,
        // not delayed.
        collect(frame); // если видеокарта уже отдала результаты
        COUNT[frame] = 0;
        inFrame = true;
        long now = System.nanoTime();
        // No delta before the first frame, and none once the buffer is full.
        if (lastCpu != 0 && cpuCount < CPU_FRAMES.length) CPU_FRAMES[cpuCount++] = (now - lastCpu) / 1e6;
        lastCpu = now;
        // All intervals of this frame are measured from this mark.
        mark("кадр");
        if (CombatBench.ON) {
            CombatBench.tick();
        } else if (gpuFrames >= 240) {
            AlviDor.LOGGER.warn("[gpuprof] {}", report());
            clear();
        }
    }

    /**
     * Закрывает кадр меткой «интерфейс и прочее»; после неё метки не ставятся до
     * следующего {@link #frameStart}, который и сам закрывает незакрытый кадр.
     */
    public static void frameEnd() {
        if (!ON || broken || !inFrame) return;
        mark("интерфейс и прочее");
        inFrame = false;
    }

    /** Метка между стадиями отрисовки мира; вне кадра не ставится. */
    public static void stage(RenderLevelStageEvent.Stage stage) {
        if (!ON || broken || !inFrame) return;
        mark("ваниль: " + stage.toString().replace("minecraft:", ""));
    }

    /** Оборачивает обработчик стадии, чтобы его время на видеокарте попало в отчёт. */
    public static Consumer<RenderLevelStageEvent> timed(
            String name, Consumer<RenderLevelStageEvent> handler) {
        if (!ON) return handler;
        return event -> {
            if (broken || !inFrame) { handler.accept(event); return; } // вне кадра — без меток
            // "~" closes the interval since the previous stage, so the handler gets only its own
            // time; collect() renames that interval.
            mark("~"); // граница перед обработчиком
            handler.accept(event);
            mark(name); // всё с прошлой метки — время обработчика
        };
    }

    private static void mark(String label) {
        int i = COUNT[frame];
        // Marks beyond MARKS are dropped, so the tail of that frame goes uncounted.
        if (i >= MARKS) return; // переполнение: лишние метки отбрасываются
        GL33.glQueryCounter(queries[frame][i], GL33.GL_TIMESTAMP);
        LABELS[frame][i] = label;
        COUNT[frame] = i + 1;
    }

    /** Выгребает метки кадра, ЕСЛИ карта уже отдала последнюю. */
    private static void collect(int f) {
        int n = COUNT[f];
        // At least two marks are needed for one interval.
        if (n < 2) return;
        // Only the last mark is tested; GL_QUERY_RESULT on an unfinished query would block the
        // CPU.
        if (GL15.glGetQueryObjecti(queries[f][n - 1], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) return;
        long first = GL33.glGetQueryObjecti64(queries[f][0], GL15.GL_QUERY_RESULT);
        long prev = first;
        for (int i = 1; i < n; i++) {
            long t = GL33.glGetQueryObjecti64(queries[f][i], GL15.GL_QUERY_RESULT);
            String label = LABELS[f][i];
            if (label.equals("~")) label = "ваниль (между стадиями)";
            // An interval is credited to its later mark: "~" at 10.0 ms and the handler mark at
            // 12.5 ms → 2.5 ms under the handler's name.
            SUM.computeIfAbsent(label, k -> new double[1])[0] += (t - prev) / 1e6;
            prev = t;
        }
        // GPU frame time is the last mark minus the first, whatever labels lie between.
        gpuSum += (prev - first) / 1e6;
        gpuFrames++;
    }

    public static void clear() {
        SUM.clear();
        gpuSum = 0;
        gpuFrames = 0;
        // lastCpu is kept, so the next frame's delta is still recorded.
        cpuCount = 0;
    }

    /** Одной строкой: CPU (частота + p95/p99/худший) и табличка GPU. */
    public static String report() {
        if (cpuCount == 0) return "нет кадров";
        double[] c = Arrays.copyOf(CPU_FRAMES, cpuCount);
        Arrays.sort(c);
        double avg = 0;
        for (double v : c) avg += v;
        avg /= c.length;
        // Nearest-rank indices: 100 frames → c[95] and c[99]; a single frame → c[0] for all three.
        StringBuilder b = new StringBuilder(String.format(java.util.Locale.ROOT,
                "FPS %.0f · кадр %.1f мс (p95 %.1f, p99 %.1f, худший %.1f) · видеокарта %.1f мс/кадр ·",
                1000 / avg, avg, c[(int) (c.length * 0.95)], c[(int) (c.length * 0.99)],
                c[c.length - 1], gpuFrames == 0 ? 0 : gpuSum / gpuFrames));
        List<Map.Entry<String, double[]>> list = new ArrayList<>(SUM.entrySet());
        list.sort((left, right) -> Double.compare(right.getValue()[0], left.getValue()[0]));
        for (Map.Entry<String, double[]> e : list) {
            // Average per collected GPU frame; rows under 0.05 ms are left out of the line.
            double ms = e.getValue()[0] / Math.max(1, gpuFrames);
            if (ms < 0.05) continue;
            b.append(String.format(java.util.Locale.ROOT, " %s %.2f;", e.getKey(), ms));
        }
        return b.toString();
    }
}
