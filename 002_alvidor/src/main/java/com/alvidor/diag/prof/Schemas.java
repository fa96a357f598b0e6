/*
 * Declares the fixed set of tables written to the diagnostic file: server loop passes, per-second
 * JVM and container summaries, threads, world, players, activity, section timings, packets, the
 * section path dictionary, chunk-holder census and client frames. Each table is built once in the
 * static initializer through a Table.of(...) chain whose column calls fix the column order, and a
 * matching block of int constants gives each column's position in that order. ALL collects every
 * table so other code can walk the whole schema.
 */
package com.alvidor.diag.prof;

import com.alvidor.diag.prof.kcp.Kcp;
import com.alvidor.diag.prof.kcp.Table;

/** Потоки файла диагностики и их схемы. */
public final class Schemas {
    /**
     * The private constructor keeps the class from being instantiated; it holds only static schema
     * members.
     */
    private Schemas() {}

    // ===== ticks - один ряд на проход основной петли =====
    public static final int T_SEQ = 0, T_TICK = 1, T_START = 2, T_WALL = 3, T_CPU = 4,
            T_BODY = 5, T_BODY_CPU = 6, T_TASKS = 7, T_IDLE = 8, T_NTASKS = 9, T_GC = 10,
            T_HICCUP = 11, T_SYNC = 12, T_SYNC_N = 13, T_SAVE = 14, T_MANUAL_SAVE = 15,
            T_ALLOC = 16, T_MOD = 17, T_BODIES = 18, T_AI = 19, T_MOBS = 20, T_DEFERRED = 21,
            T_SECTIONS = 22, T_SERVICES = 23, T_DETAIL = 24;
    /**
     * Each T_ constant equals the position of its column in this chain (seq is 0, detail is 24),
     * so adding, removing or reordering a column means renumbering the constants above. Durations
     * are in units of 10 microseconds, so a 50 ms tick body is stored as 5000. The sparse columns
     * take a field count that matches the comma-separated fields in their format string: 3 for
     * path, time and calls, and 2 for service and time.
     */
    public static final Table TICKS = Table.of(Kcp.TICKS, "ticks")
            .delta("seq",    "шт",      "номер прохода петли сервера в записи")
            .delta("tick",   "шт",      "номер тика сервера")
            .delta("t",      "10мкс",   "начало прохода от старта записи")
            .raw  ("wall",   "10мкс",   "весь проход: тело тика + ожидание следующего")
            .raw  ("cpu",    "10мкс",   "процессорное время главного потока за проход")
            .raw  ("body",   "10мкс",   "тело тика (tickServer)")
            .raw  ("body_cpu","10мкс",  "процессорное время тела тика")
            .raw  ("tasks",  "10мкс",   "работа между тиками: пакеты, колбэки чанков, server.execute")
            .raw  ("idle",   "10мкс",   "простой: поток спит до следующего тика")
            .raw  ("ntasks", "шт",      "задач выполнено между тиками")
            .raw  ("gc",     "10мкс",   "пауза сборщика мусора внутри прохода")
            .raw  ("hiccup", "10мкс",   "остановка всего процесса не сборщиком (хостинг, ОС, safepoint)")
            .raw  ("sync_load","10мкс", "главный поток ждал синхронную загрузку/генерацию чанка")
            .raw  ("sync_loads","шт",   "сколько раз ждал чанк")
            .raw  ("save",   "10мкс",   "автосохранение на главном потоке (ваниль + кусок нарезки)")
            .raw  ("manual_save","10мкс","save-all / сохранение для бэкапа")
            .raw  ("alloc",  "КБ",      "выделено памяти главным потоком")
            .raw  ("mod",    "10мкс",   "сервисы мода (директоры)")
            .raw  ("bodies", "10мкс",   "тела мобов мода целиком")
            .raw  ("ai",     "10мкс",   "из тел - шаг ИИ")
            .raw  ("mobs",   "шт",      "тел мобов мода оттикало")
            .raw  ("deferred","шт",     "сервисов отложено из-за перерасхода")
            .sparse("sections",3, "путь,10мкс,вызовов",
                    "секции ванили дороже порога (включительно)")
            .sparse("services",2, "сервис,10мкс",
                    "сервисы мода дороже 0.5 мс в этом тике (все - в SECTIONS как mod:<имя>)")
            .raw  ("detail", "0/1", "типы сущностей и блок-сущностей мерились в этом проходе")
            .build();

    // ===== seconds - сводка одной секунды =====
    public static final int S_T = 0, S_HEAP = 1, S_HEAP_COMMIT = 2, S_HEAP_MAX = 3,
            S_NONHEAP = 4, S_YGC_N = 5, S_YGC_MS = 6, S_OGC_N = 7, S_OGC_MS = 8, S_THREADS = 9,
            S_DIRECT = 10, S_MAPPED = 11, S_PROC_CPU = 12, S_SYS_CPU = 13, S_CPUS = 14,
            S_THROTTLE_MS = 15, S_THROTTLE_N = 16, S_CG_MEM = 17, S_RSS = 18, S_CLASSES = 19,
            S_FDS = 20, S_LOST = 21, S_QUEUE = 22, S_FILE_KB = 23, S_HICCUP_MAX = 24,
            S_ALLOC = 25, S_CG_MEM_MAX = 26, S_OLD_AFTER = 27;
    /**
     * The S_ constants track this chain one to one, from t at 0 to old_after at 27, so a column
     * inserted in the middle shifts every index after it. Times here are in milliseconds and sizes
     * in megabytes, unlike the 10-microsecond units of TICKS. The per-mille CPU columns reach 1000
     * when every core is busy, so half of the machine reads 500.
     */
    public static final Table SECONDS = Table.of(Kcp.SECONDS, "seconds")
            .delta("t",        "мс",   "от старта записи")
            .delta("heap",     "МБ",   "куча занята")
            .delta("heap_commit","МБ", "куча выделена у ОС")
            .delta("heap_max", "МБ",   "потолок кучи")
            .delta("nonheap",  "МБ",   "вне кучи (метаданные, код)")
            .raw  ("ygc_n",    "шт",   "молодых сборок за секунду")
            .raw  ("ygc_ms",   "мс",   "их время")
            .raw  ("ogc_n",    "шт",   "старых/полных сборок за секунду")
            .raw  ("ogc_ms",   "мс",   "их время")
            .delta("threads",  "шт",   "потоков JVM")
            .delta("direct",   "МБ",   "прямые буферы (netty)")
            .delta("mapped",   "МБ",   "отображённые файлы")
            .raw  ("proc_cpu", "‰",    "процессор процесса, доля всех ядер")
            .raw  ("sys_cpu",  "‰",    "процессор всей машины/контейнера")
            .delta("cpus",     "шт",   "ядер видно JVM")
            .raw  ("throttle_ms","мс", "хостинг урезал процессор (cgroup throttled) за секунду")
            .raw  ("throttle_n","шт",  "периодов урезания за секунду")
            .delta("cg_mem",   "МБ",   "память контейнера (cgroup memory.current)")
            .delta("rss",      "МБ",   "резидентная память процесса")
            .delta("classes",  "шт",   "загружено классов")
            .delta("fds",      "шт",   "открытых файлов (раз в 10 с)")
            .delta("lost",     "шт",   "записей профайлера потеряно с начала (переполнение)")
            .raw  ("queue",    "шт",   "очередь писателя")
            .delta("file_kb",  "КБ",   "размер записи")
            .raw  ("hiccup_max","мс",  "самая длинная остановка процесса за секунду")
            .raw  ("alloc",    "МБ",   "выделено памяти всеми потоками за секунду")
            .delta("cg_mem_max","МБ",  "потолок памяти контейнера")
            .delta("old_after","МБ",   "старое поколение сразу после последней сборки (живой объём; растёт без конца - утечка)")
            .build();

    // ===== threads - потоки по именам за окно =====
    public static final int TH_T = 0, TH_NAME = 1, TH_N = 2, TH_CPU = 3, TH_ALLOC = 4;
    /**
     * Rows are grouped by thread name without its number, so n counts how many live threads share
     * that name. TH_NAME is index 1 and TH_ALLOC is index 4, which follows the order of the calls.
     */
    public static final Table THREADS = Table.of(Kcp.THREADS, "threads")
            .delta("t",     "мс",    "от старта записи")
            .raw  ("name",  "строка","имя потока без номера")
            .raw  ("n",     "шт",    "потоков с таким именем")
            .raw  ("cpu",   "мс",    "процессор за окно")
            .raw  ("alloc", "КБ",    "выделено за окно")
            .build();

    // ===== world - срез мира за окно =====
    public static final int W_T = 0, W_DIM = 1, W_CHUNKS = 2, W_ENTITIES = 3, W_BE = 4,
            W_PLAYERS = 5, W_FORCED = 6, W_MOBS = 7;
    /**
     * W_BE indexes the block_entities column and W_MOBS indexes kenshi_mobs. The constant names
     * differ from the column names, but their positions, 4 and 7, match the chain.
     */
    public static final Table WORLD = Table.of(Kcp.WORLD, "world")
            .delta("t",         "мс",  "от старта записи")
            .raw  ("dim",       "строка","измерение")
            .raw  ("chunks",    "шт",  "загружено чанков (все держатели)")
            .raw  ("entities",  "шт",  "сущностей загружено")
            .raw  ("block_entities","шт","тикающих блок-сущностей")
            .raw  ("players",   "шт",  "игроков")
            .raw  ("forced",    "шт",  "принудительных чанков")
            .raw  ("kenshi_mobs","шт", "мобов мода оттикало за последний тик")
            .build();

    // ===== players - игрок в окне =====
    public static final int P_T = 0, P_ID = 1, P_DIM = 2, P_X = 3, P_Z = 4, P_Y = 5,
            P_PING = 6, P_RX = 7, P_TX = 8, P_WIRE = 9, P_FLAGS = 10, P_ZONE = 11,
            P_CITY = 12, P_MENU = 13, P_HP = 14;
    /**
     * These are single-bit masks that are OR-ed into the flags column of PLAYERS, so their values
     * must stay powers of two and match the legend text there. A moving, sprinting player in
     * combat is 1|2|512 = 515. They share the F_ prefix with the FRAMES column indices below but
     * are unrelated to them.
     */
    public static final int F_MOVING = 1, F_SPRINT = 2, F_SNEAK = 4, F_SWIM = 8,
            F_RIDE = 16, F_FLY = 32, F_SLEEP = 64, F_MENU = 128, F_AFK = 256, F_COMBAT = 512,
            F_DEAD = 1024, F_CREATIVE = 2048, F_SPECTATOR = 4096, F_DOWN = 8192;
    /**
     * Columns run x, z, y, which is why P_Z is 4 and P_Y is 5. The rates are stored times ten, so
     * 12.3 packets per second in rx is written as 123. hp is per-mille, so 1000 stands for the
     * full body state on the column's own scale.
     */
    public static final Table PLAYERS = Table.of(Kcp.PLAYERS, "players")
            .delta("t",    "мс",      "от старта записи")
            .delta("id",   "строка",  "ник игрока")
            .delta("dim",  "строка",  "измерение")
            .delta("x",    "блок",    "")
            .delta("z",    "блок",    "")
            .delta("y",    "блок",    "")
            .delta("ping", "мс",      "")
            .delta("rx",   "пак/с×10","от клиента")
            .delta("tx",   "пак/с×10","клиенту")
            .delta("wire", "КБ/с×10", "байт клиенту на проводе")
            .delta("flags","биты",    "1 идёт,2 бег,4 крадётся,8 плывёт,16 верхом,32 полёт,64 спит,128 экран,256 AFK,512 бой,1024 мёртв,2048 творч.,4096 наблюд.,8192 без сознания")
            .delta("zone", "строка",  "биом/зона")
            .delta("city", "строка",  "город/поселение под ногами")
            .delta("menu", "строка",  "открытый экран (тип меню)")
            .delta("hp",   "‰",       "состояние тела: кровь и конечности (не ванильное HP)")
            .build();

    // ===== activity - действия игроков за окно =====
    public static final int A_T = 0, A_ID = 1, A_KEY = 2, A_N = 3, A_SUM = 4;
    /**
     * sum is scaled by 1000, so a total of 2.5 damage is stored as 2500. Each row counts one
     * player and action key over the minute that ends at t.
     */
    public static final Table ACTIVITY = Table.of(Kcp.ACTIVITY, "activity")
            .delta("t",   "мс",    "конец минуты")
            .delta("id",  "строка","ник игрока")
            .delta("key", "строка","действие: вид:предмет")
            .raw  ("n",   "шт",    "сколько раз")
            .raw  ("sum", "×1000", "сумма величины (урон, опыт, секунды)")
            .build();

    // ===== sections - дельты секций и вызовов =====
    public static final int SC_T = 0, SC_PATH = 1, SC_US = 2, SC_CALLS = 3, SC_MAX = 4, SC_PASSES = 5;
    /**
     * path holds an id that is resolved through the PATHS table, so a SECTIONS row only makes
     * sense together with the PATHS rows written for that id. us is inclusive of nested sections,
     * and max is the worst single pass in the window.
     */
    public static final Table SECTIONS = Table.of(Kcp.SECTIONS, "sections")
            .delta("t",     "мс",   "конец окна")
            .delta("path",  "путь", "id из PATHS")
            .raw  ("us",    "мкс",  "включительно за окно")
            .raw  ("calls", "шт",   "вызовов за окно")
            .raw  ("max",   "мкс",  "худший проход")
            .raw  ("passes","шт",   "проходов, где мерились типы (для типов сущностей - доля выборки)")
            .build();

    // ===== net - пакеты по классам за окно =====
    public static final int N_T = 0, N_TYPE = 1, N_COUNT = 2;
    /**
     * count is per second and summed over all players, so rows carry no player id; type is the
     * packet class name.
     */
    public static final Table NET = Table.of(Kcp.NET, "net")
            .delta("t",    "мс",    "")
            .raw  ("type", "строка","класс пакета")
            .raw  ("count","шт",    "за секунду всем игрокам")
            .build();

    // ===== paths - словарь путей секций =====
    public static final int PA_ID = 0, PA_PARENT = 1, PA_NAME = 2;
    /**
     * The dictionary that SECTIONS path ids refer to. A parent of 0 marks a root entry, and other
     * entries name their parent's id, so a full section path is rebuilt by following the parent
     * links.
     */
    public static final Table PATHS = Table.of(Kcp.PATHS, "paths")
            .delta("id",     "",     "")
            .raw  ("parent", "",     "0 - корень")
            .raw  ("name",   "строка","")
            .build();

    // ===== census - перепись держателей чанков =====
    public static final int C_T = 0, C_DIM = 1, C_KEY = 2, C_VALUE = 3;
    /**
     * key has one of three prefixed forms (ticket, level or entity), so readers split on the first
     * colon to tell the kinds apart. value is a plain count for that dimension and key.
     */
    public static final Table CENSUS = Table.of(Kcp.CENSUS, "census")
            .delta("t",     "мс",    "")
            .raw  ("dim",   "строка","")
            .raw  ("key",   "строка","ticket:<тип> | level:<корзина> | entity:<тип>")
            .raw  ("value", "шт",    "")
            .build();

    // ===== frames - рендер-поток клиента =====
    public static final int F_T = 0, F_FPS = 1, F_AVG = 2, F_MAX = 3, F_RENDER = 4,
            F_TICK = 5, F_OTHER = 6, F_OUR = 7, F_BODIES = 8, F_HEAP = 9, F_GC_N = 10,
            F_GC_MS = 11, F_WORLD = 12, F_SLOTS = 13;
    /**
     * The F_T through F_SLOTS constants index these columns in order, from 0 to 13. fps is scaled
     * by ten, so 59.5 frames per second is written as 595. The slots sparse column has three
     * fields, and nested slots carry a leading "·" in their name.
     */
    public static final Table FRAMES = Table.of(Kcp.FRAMES, "frames")
            .delta("t",        "мс",     "от старта записи")
            .raw  ("fps",      "0.1/с",  "кадров в секунду ×10")
            .raw  ("frame_avg","10мкс",  "средний кадр (цикл целиком)")
            .raw  ("frame_max","10мкс",  "худший кадр за секунду")
            .raw  ("render",   "10мкс",  "из кадра: отрисовка (в среднем)")
            .raw  ("tick",     "10мкс",  "из кадра: тик клиента")
            .raw  ("other",    "10мкс",  "из кадра: прочее (ожидание вертикальной синхронизации, звук, ввод)")
            .raw  ("our",      "10мкс",  "вклад мода за кадр (слоты верхнего уровня)")
            .raw  ("bodies",   "шт",     "наших тел в кадре")
            .raw  ("heap",     "МБ",     "куча занята")
            .raw  ("gc_n",     "шт",     "сборок мусора за секунду")
            .raw  ("gc_ms",    "мс",     "их время")
            .raw  ("world",    "слово",  "мир (словарь)")
            .sparse("slots",3, "слот,10мкс,вызовов×10",
                    "слоты мода за кадр (в среднем), вложенные - с приставкой «·»")
            .build();

    /**
     * ALL must stay below the table fields because Java initializes static fields in textual
     * order. It lists each of the eleven tables declared above exactly once.
     */
    public static final Table[] ALL = { TICKS, SECONDS, THREADS, WORLD, PLAYERS, ACTIVITY, SECTIONS, NET, PATHS, CENSUS, FRAMES };
}
