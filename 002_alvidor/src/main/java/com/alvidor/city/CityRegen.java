/*
 * Plans and applies regeneration of city chunks by erasing them from the saved region files.
 * compute builds a Plan from the world seed, the city sites, ownership and player land, and
 * schedule writes it to a pending text file in the world folder. On the next start, onAboutToStart
 * runs before any level loads: it backs up and clears the header entries of the listed chunks in
 * the region, entities and poi folders, then renames the pending file to the applied marker.
 * onStarted then reads that marker, clears saved damage, scar and work records for the listed
 * cities and chunks, and deletes it.
 */
package com.alvidor.city;

import com.alvidor.AlviDor;
import com.alvidor.alife.CityScars;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Перегенерация городов. План сохраняется в файл, а на следующем запуске сервера, до загрузки мира,
 * чанки городов, не принадлежащих игрокам, стираются из файлов region/entities/poi — игра
 * генерирует их заново. Затронутые файлы предварительно копируются в резервную папку.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class CityRegen {

    /**
     * The pending file is written by schedule and read by onAboutToStart; after application it is
     * renamed to APPLIED, so onStarted reads the same C and K lines again.
     */
    static final String PENDING = "kenshi_city_regen.txt";   // запланированный снос
    static final String APPLIED = "kenshi_city_regen.applied";
    static final String BACKUP  = "kenshi_city_regen_backup";

    /** Множитель полуразмера стены города при расчёте зоны сноса. */
    static final double OLD_SCALE = 1.25;

    /** Запас вокруг стены города в блоках. */
    static final int EDGE = 160;

    private CityRegen() {}

    /** Папки мира с файлами регионов. */
    private static final String[] DIRS = {"region", "entities", "poi"};

    /** Перегенерация применена на этом запуске. */
    private static volatile boolean applied;

    /** Файл с ревизией применённой перегенерации. */
    static final String AUTO = "kenshi_city_regen.rev";
    /**
     * Written into the AUTO file as the revision number each time a plan is applied.
     */
    static final int AUTO_REV = 1;

    /**
     * cities holds the settlement keys of planned cities; chunks holds packed chunk coordinates in
     * the order they were added; the two counters report what was left out because of player
     * ownership.
     */
    public record Plan(List<String> cities, Set<Long> chunks,
                       int skippedPlayerCities, int skippedPlayerChunks) {}

    public static Plan compute(ServerLevel level) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // Without an active biome source no city sites can be computed, so an empty plan is
        // returned.
        if (bs == null) return new Plan(List.of(), Set.of(), 0, 0);
        return compute(level.m_7328_(), bs,
                CityOwnership.get(level), WorldSim.get(level),
                TerritoryData.get(level), PlayerSquadData.get(level));
    }

    /** Чанки городов без владельца-игрока; города игроков и чанки, задевающие землю игроков,
     *  пропускаются и подсчитываются. */
    static Plan compute(long seed, KenshiBiomeSource bs, CityOwnership own,
                        WorldSim sim, TerritoryData td, PlayerSquadData squads) {
        // The density function uses the same seed offset and island scale as the active biome
        // source, so the sites computed here match the ones placed in the world.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        // города и деревни
        List<CitySites.City> all = new ArrayList<>(CitySites.named(seed, tdf));
        // Villages go through the same ownership check and wipe zone as named cities.
        all.addAll(CitySites.allVillages(seed, tdf));
        List<int[]> playerRects = playerLand(td, squads);

        List<String> keys = new ArrayList<>();
        // The LinkedHashSet drops chunks shared by overlapping city zones and keeps the order in
        // which cities were visited, and schedule writes them in that order.
        Set<Long> chunks = new LinkedHashSet<>();
        int skippedCities = 0, skippedChunks = 0;
        for (CitySites.City c : all) {
            CityOwnership.Holder h = CityOwnership.currentHolder(own, sim, c);
            // A city is kept whole if its current holder is a player or the player-held faction; a
            // null holder means no owner, so the city is planned.
            if (h != null && (h.player() != null || h.faction() == WorldFaction.PLAYER_HELD)) {
                skippedCities++;
                continue;
            }
            // зона сноса — квадрат вокруг стены с запасом, расширенный до границ плана города
            CityPlan plan = CityPlan.of(c, seed);
            // Example: a wall half-extent of 40 gives ceil(40*1.25) + 160 = 210 blocks each way
            // from the centre.
            int half = (int) Math.ceil(plan.wallHalfExtent() * OLD_SCALE) + EDGE;
            int[] b = plan.bounds();
            // Taking the min and max with the plan bounds only ever widens the square when the
            // plan reaches beyond it; it never cuts the square.
            int x0 = Math.min(c.cx() - half, b[0]), z0 = Math.min(c.cz() - half, b[1]);
            int x1 = Math.max(c.cx() + half, b[2]), z1 = Math.max(c.cz() + half, b[3]);
            keys.add(Settlement.key(c));
            // A shift by 4 rounds down to the chunk index, negative coordinates included (x = -5
            // gives chunk -1). With centre 1000 and half 210, blocks 790..1210 become chunks
            // 49..75 inclusive.
            for (int cx = x0 >> 4; cx <= x1 >> 4; cx++)
                for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                    // Only the touching chunks are dropped; the rest of that city stays in the
                    // plan.
                    if (touches(playerRects, cx, cz)) { skippedChunks++; continue; }
                    chunks.add(ChunkPos.m_45589_(cx, cz));
                }
        }
        return new Plan(keys, chunks, skippedCities, skippedChunks);
    }

    /** Прямоугольники земли игроков: заявки и зоны маяков (радиус с запасом 8 блоков). */
    private static List<int[]> playerLand(TerritoryData td, PlayerSquadData squads) {
        List<int[]> out = new ArrayList<>();
        for (TerritoryData.Claim cl : td.claims()) {
            out.add(new int[] {cl.x0(), cl.z0(), cl.x1(), cl.z1()});
        }
        for (var e : td.all().entrySet()) {
            // The larger of the held and earned radius is used, plus 8 blocks around the beacon
            // position.
            int r = Math.max(Territories.heldRadius(td, e.getKey()),
                             Territories.earnedRadius(squads, e.getKey())) + 8;
            BlockPos p = e.getValue().pos();
            out.add(new int[] {p.m_123341_() - r, p.m_123343_() - r,
                               p.m_123341_() + r, p.m_123343_() + r});
        }
        return out;
    }

    private static boolean touches(List<int[]> rects, int cx, int cz) {
        // Inclusive block span of the chunk: chunk 49 covers x 784..799. The rectangles are
        // inclusive too, so a chunk that shares a single edge block with a claim counts as
        // touching.
        int x0 = cx << 4, z0 = cz << 4, x1 = x0 + 15, z1 = z0 + 15;
        for (int[] r : rects)
            if (x0 <= r[2] && x1 >= r[0] && z0 <= r[3] && z1 >= r[1]) return true;
        return false;
    }

    /** C <key> — город, K <cx> <cz> — чанк сноса. */
    public static void schedule(MinecraftServer server, Plan plan) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String k : plan.cities()) lines.add("C " + k);
        // Each packed key is split back into x and z for its "K x z" line.
        for (long ck : plan.chunks())
            lines.add("K " + ChunkPos.m_45592_(ck) + " " + ChunkPos.m_45602_(ck));
        // Replaces any earlier pending plan.
        Files.write(server.m_129843_(LevelResource.f_78182_).resolve(PENDING), lines);
    }

    public static boolean cancel(MinecraftServer server) throws IOException {
        // Returns true only if a pending file existed and was deleted; a plan that was already
        // applied at startup is not affected.
        return Files.deleteIfExists(server.m_129843_(LevelResource.f_78182_).resolve(PENDING));
    }

    public static boolean consumeApplied(MinecraftServer server) {
        Path marker = server.m_129843_(LevelResource.f_78182_).resolve(APPLIED);
        // The flag covers a wipe done on this run. The marker file covers a wipe whose onStarted
        // cleanup has not yet deleted it, and it is left in place here.
        boolean was = applied || Files.exists(marker);
        applied = false;        // одноразово: сбрасывается после чтения
        return was;
    }

    /** Запись через временный файл и атомарное перемещение. */
    private static void writeAtomic(Path f, String text) throws IOException {
        // Other readers see either the old content or the new content, never a half-written file.
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        Files.writeString(tmp, text);
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent e) {
        Path root = e.getServer().m_129843_(LevelResource.f_78182_);
        Path pending = root.resolve(PENDING);
        // Nothing happens unless a plan has been scheduled.
        if (!Files.exists(pending)) return;
        try {
            Set<Long> chunks = new HashSet<>();
            for (String l : Files.readAllLines(pending)) {
                String[] p = l.trim().split(" ");
                // Only K lines matter here; C lines and malformed lines are ignored.
                if (p.length == 3 && p[0].equals("K"))
                    chunks.add(ChunkPos.m_45589_(Integer.parseInt(p[1]), Integer.parseInt(p[2])));
            }
            // время в имени — повторный запуск не затирает копии предыдущего
            String stamp = String.valueOf(System.currentTimeMillis());
            int wiped = 0;
            for (String dir : DIRS) {
                Path backup = root.resolve(BACKUP).resolve(stamp).resolve(dir);
                // Only region files add to the count, so the logged number is terrain chunks, not
                // the entities or poi entries of those same chunks.
                wiped += wipe(root, dir, chunks, backup, dir.equals("region"));
            }
            writeAtomic(root.resolve(AUTO), String.valueOf(AUTO_REV));
            // The rename stops the wipe from repeating on the next start and passes the same lines
            // to onStarted.
            Files.move(pending, root.resolve(APPLIED), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            applied = true;
            AlviDor.LOGGER.warn("[CityRegen] стёрто чанков городов: {} "
                    + "(из {}), копия затронутых файлов — {}/{}", wiped, chunks.size(), BACKUP, stamp);
        } catch (Exception ex) {
            AlviDor.LOGGER.error("[CityRegen] перегенерация не применена", ex);
        }
    }

    /** Обнуляет записи чанков в заголовке файлов региона папки dir (смещение и метку времени),
     *  предварительно скопировав файл в backup. Возвращает число стёртых чанков, если count. */
    private static int wipe(Path root, String dir, Set<Long> chunks,
                            Path backup, boolean count) throws IOException {
        // Chunks are grouped by region file. Each file covers 32×32 chunks named by x>>5 and z>>5,
        // so chunk (-1, 33) lands in r.-1.1.mca.
        Map<String, List<Long>> byFile = new HashMap<>();
        for (long ck : chunks)
            byFile.computeIfAbsent("r." + (ChunkPos.m_45592_(ck) >> 5) + "."
                    + (ChunkPos.m_45602_(ck) >> 5) + ".mca", k -> new ArrayList<>()).add(ck);
        int wiped = 0;
        for (var e : byFile.entrySet()) {
            Path f = root.resolve(dir).resolve(e.getKey());
            // файл меньше заголовка — чанков в нём нет
            if (!Files.exists(f) || Files.size(f) < 8192) continue;
            // The copy is made before any byte changes, and it is made even when every listed
            // entry turns out to be empty.
            Files.createDirectories(backup);
            Files.copy(f, backup.resolve(e.getKey()), StandardCopyOption.REPLACE_EXISTING);
            try (RandomAccessFile raf = new RandomAccessFile(f.toFile(), "rw")) {
                for (long ck : e.getValue()) {
                    // Index into the 1024-entry header table. Chunk (-1, 33) gives 31 + 1*32 = 63,
                    // so its location entry is at byte 252 and its timestamp at 4096 + 252.
                    int i = (ChunkPos.m_45592_(ck) & 31) + (ChunkPos.m_45602_(ck) & 31) * 32;
                    // пустая запись — чанк не сохранён, пропускаем
                    raf.seek(4L * i);
                    if (raf.readInt() == 0) continue;
                    raf.seek(4L * i);
                    // A zero location entry makes the game treat the chunk as never saved and
                    // generate it again; the sector data itself stays in the file.
                    raf.writeInt(0);
                    // The timestamp table starts at byte 4096, right after the location table.
                    raf.seek(4096L + 4L * i);
                    raf.writeInt(0);
                    if (count) wiped++;
                }
            }
        }
        return wiped;
    }

    /** После применённой перегенерации сбрасывает учёт повреждений, шрамов и работ стёртых городов. */
    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        // This local name hides the static flag; it is the path of the marker file.
        Path applied = e.getServer().m_129843_(LevelResource.f_78182_).resolve(APPLIED);
        if (!Files.exists(applied)) return;
        try {
            Set<Long> chunks = new HashSet<>();
            Set<String> keys = new HashSet<>();
            for (String l : Files.readAllLines(applied)) {
                // The limit of 2 keeps the whole city key after "C " even if the key contains
                // spaces.
                String[] p = l.trim().split(" ", 2);
                if (p.length < 2) continue;
                if (p[0].equals("C")) keys.add(p[1]);
                else if (p[0].equals("K")) {
                    String[] xz = p[1].split(" ");
                    chunks.add(ChunkPos.m_45589_(Integer.parseInt(xz[0]), Integer.parseInt(xz[1])));
                }
            }
            ServerLevel level =
                    e.getServer().m_129783_();
            // Damage is cleared by chunk, while scars and works are cleared by city key.
            SiegeDamageData.get(level).forgetInChunks(chunks);
            CityScars.get(level).forgetCities(keys);
            WorldSim.get(level).forgetWorks(keys);
            // Deleting the marker ends the cleanup. If an earlier step throws, the marker stays
            // and the reset is retried on the next start.
            Files.delete(applied);
            AlviDor.LOGGER.warn(
                    "[CityRegen] учёт повреждений {} городов сброшен", keys.size());
        } catch (Exception ex) {
            AlviDor.LOGGER.error("[CityRegen] сброс учёта не выполнен", ex);
        }
    }
}
