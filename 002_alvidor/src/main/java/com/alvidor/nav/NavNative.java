package com.alvidor.nav;

import com.alvidor.AlviDor;
import com.alvidor.util.NativeLibs;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Тонкие объявления методов {@code kenshi_nav} плюс загрузка библиотеки.
 *
 * <h3>Предохранитель по сбоям</h3>
 * Сбои натива считаются; после {@link #MAX_ERRORS} сбоев карта выключается до перезапуска,
 * остаётся только ближний поиск. Не откатываем и не глушим -- пишем в лог и перестаём звать.
 */
public final class NavNative {

    /**
     * Only static members; no instances are made.
     */
    private NavNative() {}

    /** Ожидаемая версия ABI натива. Не совпала -- натив не используется. */
    static final int ABI = 1;

    /** Коды натива, которые считаются сбоями. */
    public static final int ERR_PANIC = -1000;
    public static final int ERR_STATE = -1001;

    /** Код «занято»; сбоем не считается. */
    public static final int ERR_BUSY = -1002;

    /** Сколько сбоев терпим до отключения. */
    static final int MAX_ERRORS = 25;

    /** -Dalvidor.navMap=false выключает карту проходов. */
    private static final boolean WANTED = !"false".equals(
            System.getProperty("alvidor.navMap", "true"));

    /**
     * Set before any other step of load(), so every early return there leaves the library off with
     * no second attempt.
     */
    private static volatile boolean attempted;
    private static volatile boolean loaded;
    /**
     * Set at most once and never cleared; only a restart turns the map back on.
     */
    private static volatile boolean broken;
    /**
     * Atomic, so failures reported from several threads are each counted.
     */
    private static final java.util.concurrent.atomic.AtomicInteger ERRORS =
            new java.util.concurrent.atomic.AtomicInteger();

    /** Натив загружен и не выключен по сбоям. Первый вызов пытается загрузить библиотеку. */
    public static boolean on() {
        // Unlocked fast path; load() checks attempted again under its lock, so the library is
        // loaded at most once.
        if (!attempted) load();
        return loaded && !broken;
    }

    private static synchronized void load() {
        if (attempted) return;
        attempted = true;
        if (!WANTED) {
            AlviDor.LOGGER.warn("[NAV] карта проходов выключена (-Dalvidor.navMap=false): только ближний поиск");
            return;
        }
        String platform = NativeLibs.platform();
        if (platform == null) {
            AlviDor.LOGGER.warn("[NAV] карта проходов: нет натива для {}/{} - только ближний поиск",
                    System.getProperty("os.name"), System.getProperty("os.arch"));
            return;
        }
        // Only "windows-x64" gets the .dll name; every other platform string gets the .so name.
        String file = "windows-x64".equals(platform) ? "kenshi_nav.dll" : "libkenshi_nav.so";
        Path lib = NativeLibs.extract("natives/" + platform + "/" + file, null,
                NavNative.class.getClassLoader());
        if (lib == null) {
            AlviDor.LOGGER.warn("[NAV] карта проходов: натива {} нет в jar - только ближний поиск", file);
            return;
        }
        try {
            System.load(lib.toAbsolutePath().toString());
            // версию ABI проверяем до любого другого вызова натива
            int abi = abi();
            if (abi != ABI) {
                AlviDor.LOGGER.warn("[NAV] карта проходов: натив версии {} вместо {} - только ближний поиск",
                        abi, ABI);
                return;
            }
            // Reached only after the ABI matched; every failure path above leaves loaded false.
            loaded = true;
            AlviDor.LOGGER.warn("[NAV] карта проходов: натив загружен ({})", lib.getFileName());
        } catch (Throwable t) {
            // не только UnsatisfiedLinkError: любой сбой загрузки означает работу без натива
            AlviDor.LOGGER.warn("[NAV] карта проходов: натив не загрузился - только ближний поиск: {}",
                    t.toString());
        }
    }

    /**
     * Код с границы -- и счёт сбоев. Вернул сбой -- лог со счётчиком и, добравшись до порога,
     * выключение, пока не перезапустили.
     */
    static int check(int code, String what) {
        // Only these two codes count; ERR_BUSY and any other value pass through uncounted.
        if (code == ERR_PANIC || code == ERR_STATE) {
            int n = ERRORS.incrementAndGet();
            // Only the first three failures are logged; the counter keeps rising after that.
            if (n <= 3) AlviDor.LOGGER.warn(
                    "[NAV] сбой карты проходов в «{}» ({}/{}), код {}", what, n, MAX_ERRORS, code);
            // The switch-off happens at the 25th counted failure. The counter is never reset, so
            // it stays off until restart.
            if (n >= MAX_ERRORS && !broken) {
                broken = true;
                AlviDor.LOGGER.error(
                        "[NAV] карта проходов выключена до перезапуска: {} сбоев - только ближний поиск", n);
            }
        }
        // The code comes back unchanged, so a native call can be wrapped inline.
        return code;
    }

    /** Длинный вариант: сбоем считается только {@link #ERR_PANIC}. */
    static long check(long code, String what) {
        // ERR_STATE is not counted here. The cast is exact because -1000 fits in an int.
        if (code == ERR_PANIC) check((int) code, what);
        return code;
    }

    /** Число сбоев с запуска. */
    public static int errors() {
        return ERRORS.get();
    }

    // ===== объявления натива =====

    static native int abi();

    static native int init(byte[] tile, int tileXor, int moveBits, int[] limits, String cachePath);

    static native int grid(int slotX, int slotY, int layer, byte[] mask, float[] cost);

    static native int submit(int handle, int revision, byte[] payload);

    static native int mark(int handle, int revision);

    static native int unload(int handle, int slot);

    static native int build(int handle);

    static native int need(int[] cells);

    static native int corridor(int[] need, int[] staleCells);

    static native int snap(int handle, int x, int y, int radius, int[] out);

    static native long flowBuild(int mode, int x, int y, int limitK, int limitSq);

    static native int flowStep(long flow, int slotX, int slotY, int seq, int[] batch);

    static native int flowFree(long flow);

    static native int debug(int what, int ms, int ahead, int limit, int[] out);

    static native int stats(int[] out);

    static native int save();

    /**
     * Cannot be named load: a no-argument load() already exists in this class.
     */
    static native int load0();

    static native int selfTest(int boxes);

    static native int locate(int x, int y, int z, int[] out);
}
