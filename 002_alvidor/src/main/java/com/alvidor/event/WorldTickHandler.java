package com.alvidor.event;

import com.alvidor.AlviDor;
import com.alvidor.city.CaptureWindow;
import com.alvidor.combat.EnvironmentalDamage;
import com.alvidor.combat.FirstAid;
import com.alvidor.diag.AiDiag;
import com.alvidor.diag.AiTimer;
import com.alvidor.diag.Bench;
import com.alvidor.diag.prof.Prof;
import com.alvidor.entity.AsyncNav;
import com.alvidor.entity.DeathRayEntity;
import com.alvidor.entity.GasCloudEntity;
import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.HudInfoPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Periodic world-level side effects: the unfold queue flushed at
 * {@link ServerStoppingEvent}, the server-stopped cache wipe, the server-tick driver
 * that fans out to the services in {@link KenshiServices} with nanosecond timing for
 * {@link Bench}/{@link AiDiag}, per-player biome hazards (Deadlands lightning, Venge
 * death rays, dust storms, gas clouds, acid rain, acid water), HUD info packets,
 * telemetry logging, the rate-limited unfold queue and the swarm debug overlay.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorldTickHandler {

    /** Lightning interval for the Deadlands; not read by the current lightning roll. */
    private static final int DEADLANDS_LIGHTNING_INTERVAL = 80;

    private WorldTickHandler() {}

    /** Server is shutting down — the regular tick won't run again, so every pending
     *  unfold puts its remaining not-yet-spawned members back in the folded list.
     *  Already-spawned ones are in {@link Squad#getMembers()}. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Refold runs before the clear below, since refoldRemainder never removes the task itself
        // and leaves that to this handler.
        for (PlayerSquadData.UnfoldTask task : PlayerSquadData.UNFOLD_QUEUE.values()) {
            refoldRemainder(event.getServer(), task);
        }
        // The queue is static, so clearing it keeps any task from surviving into a later server
        // started in the same process.
        PlayerSquadData.UNFOLD_QUEUE.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Stop the per-server services before the bulk cache clear.
        KenshiServices.stopAll();
        TransientCaches.clearAll();
        // tickCount is static and outlives the server; resetting it makes the next server's
        // service ticks count from 1 again.
        tickCount = 0;
    }

    /** Writes the unspawned tail of an {@link PlayerSquadData.UnfoldTask} back into
     *  its folded list, marks the squad folded if it has no members, and marks PSD
     *  dirty. No-op if there's nothing remaining or if the squad no longer exists.
     *  Caller is responsible for removing the task from the queue. */
    private static void refoldRemainder(MinecraftServer server, PlayerSquadData.UnfoldTask task) {
        if (task.remaining.isEmpty()) return;
        PlayerSquadData psd = PlayerSquadData.get(server);
        Squad squad = psd.findSquad(task.playerUUID, task.squadId);
        if (squad == null) return;
        // Clearing remaining right after the copy keeps a repeated call for the same task from
        // appending the same members twice.
        squad.getFoldedData().addAll(task.remaining);
        task.remaining.clear();
        // Members already out in the world keep the squad unfolded; only a squad with no spawned
        // members goes back to folded.
        if (squad.getMembers().isEmpty()) squad.setFolded(true);
        psd.m_77762_();
    }

    private static long tickStartNs = 0L;   // stamped at TickEvent.Phase.START
    private static int tickCount = 0;

    /**
     * Per-tick driver: START stamps the tick start time; END counts the tick, runs every
     * registered service via {@link KenshiServices#tickAll}, feeds the tick timings to
     * {@link Bench}, {@link AiDiag} and {@link Prof}, then resets the spent counters.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // START only records the time and returns. All work runs at END, so the measured span
        // covers the whole server tick between the two phases.
        if (event.phase != TickEvent.Phase.END) { tickStartNs = System.nanoTime(); return; }
        MinecraftServer srv = event.getServer();
        // Stays 0 when no server is attached, and that 0 is what Prof receives.
        int deferred = 0;
        if (srv != null) {
            // tickCount advances only on ticks that have a server, so services see a count with no
            // gaps.
            tickCount++;
            deferred = KenshiServices.tickAll(srv, tickCount);
        }
        long now = System.nanoTime();
        Bench.tickWalkers();
        if (srv != null && Bench.recording()) Bench.onTick(srv, now - tickStartNs, KenshiServices::forEachSpent);
        if (srv != null) AiDiag.onTick(srv, now - tickStartNs, KenshiServices::forEachSpent);
        if (Prof.on) {
            Prof.modTick(KenshiServices::forEachSpent, AiTimer.tickNs(), AiTimer.aiNs(),
                         AiTimer.mobs(), deferred);
        }
        // Bench, AiDiag and Prof all read the same per-service spent counters, so the reset must
        // come after all three; moving it earlier would hand them zeros.
        KenshiServices.resetSpent();
    }

    static void logTelemetry(MinecraftServer srv) {
        long[] nav = KenshiGroundNavigation.telemetry();          // {searches, deep, deferred, unloadedTarget}
        long[] anav = AsyncNav.telemetry();                       // {queued, completed}
        // The navigation line is logged only when something stands out: any deferred search, any
        // target in an unloaded chunk, or more than 60 deep searches.
        if (nav[2] > 0 || nav[1] > 60 || nav[3] > 0)
            AlviDor.LOGGER.info("[NAV] за 30с: поисков {} (глубоких {}, отложено {}, цель в невыгруженном чанке {}); async: очередь {}, выполнено {}",
                nav[0], nav[1], nav[2], nav[3], anav[0], anav[1]);
        String stalls = com.alvidor.entity.ai.StallSentry.snapshot();   // null when nothing to report
        if (stalls != null) AlviDor.LOGGER.info("[STALL] {}", stalls);
        long[] loco = com.alvidor.entity.ai.locomotion.MobLocomotion.telemetry();
        // The locomotion line is logged only if at least one gap-jump scan ran.
        if (loco[0] > 0) AlviDor.LOGGER.info("[LOCO] gap-jump за 30с: сканов {}, входов в разгон {}, прыжков {}, отмен {}",
            loco[0], loco[1], loco[2], loco[3]);
        // ALife world-sim summary, logged whenever the sim has agents.
        com.alvidor.alife.WorldSim worldSim = com.alvidor.alife.WorldSim.get(srv.m_129783_());
        if (!worldSim.agents().isEmpty()) AlviDor.LOGGER.info("[ALife] {}", worldSim.debugSummary());
    }

    /**
     * Builds and sends a {@link HudInfoPacket} to every player in the level: the town or
     * outpost owner under the player, the biome zone name, the territory owner, siege flag,
     * settlement population, claim state and supply cut-off. Skipped outside
     * continents mode, without an active biome source, or when the level has no players.
     */
    static void sendHudInfo(net.minecraft.server.level.ServerLevel level) {
        if (!com.alvidor.worldgen.KenshiBiomeComputer.isContinents()) return;
        com.alvidor.worldgen.KenshiBiomeSource bs =
                com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        if (bs == null) return;
        if (level.m_6907_().isEmpty()) return;                 // no players, skip
        // Built once per call and shared by every player's territory lookup below.
        com.alvidor.worldgen.KenshiTerrainDensityFunction tdf =
                new com.alvidor.worldgen.KenshiTerrainDensityFunction(
                        bs.getSeedOffset(), bs.getIslandScale());
        for (net.minecraft.server.level.ServerPlayer p : level.m_6907_()) {
            int x = p.m_146903_(), z = p.m_146907_();
            com.alvidor.worldgen.city.CitySites.City c =
                    com.alvidor.territory.Territories.cityAt(level, x, z);
            // A town shows its name; a non-town site shows its owner's display name.
            String city = (c != null && c.town()) ? c.name() : "";
            String outpostFac = (c != null && !c.town()) ? com.alvidor.entity.npc.patrol.CityOwnership.displayOwnerName(level, c) : "";
            // Outside any site, a player beacon's owner fills the city label.
            if (city.isEmpty() && outpostFac.isEmpty()) {
                java.util.UUID beaconOwner = com.alvidor.territory.Territories.beaconOwnerAt(level, x, z);
                if (beaconOwner != null) city = beaconDisplayName(level, beaconOwner);
            }
            com.alvidor.worldgen.KenshiBiomeType biome =
                    bs.biomeTypeAt(x, z);
            String zone = prettyBiome(biome);
            // Territory owner faction plus, when the owning source is player-held, its holder.
            com.alvidor.worldgen.faction.FactionTerritory.Owner ownerAt =
                    com.alvidor.worldgen.faction.FactionTerritory.ownerWithSourceAt(level, tdf, x, z);
            WorldFaction owner = ownerAt.faction();
            // holderAt stays null when the territory has no owning source, and then ownLand below
            // is false.
            java.util.UUID holderAt = ownerAt.source() == null ? null
                    : com.alvidor.entity.npc.patrol.CityOwnership.playerHolderOf(level, ownerAt.source());
            String ownerName = com.alvidor.entity.npc.patrol.CityOwnership.displayOwnerName(level, owner, holderAt);
            // "Your land" when the holder is this player's faction leader.
            boolean ownLand = holderAt != null
                    && holderAt.equals(com.alvidor.factions.PlayerFactionData.get(level).leaderOf(p.m_20148_()));
            // Siege is tested at the site's centre column with radius 160, and only when the
            // player stands in a site.
            boolean siege = c != null && com.alvidor.war.siege.Besieged.under(level,
                    new net.minecraft.core.BlockPos(c.cx(), c.flatY(), c.cz()), 160);
            // Settlement population counts; -1 means no settlement here.
            int popG = -1, popGP = 0, popC = -1, popCP = 0;
            if (c != null) {
                int[] pop = com.alvidor.entity.npc.patrol.PatrolSim.get(level).population(com.alvidor.alife.Settlement.key(c));
                // A settlement with no population record keeps the -1 defaults.
                if (pop != null) { popG = pop[0]; popGP = pop[1]; popC = pop[2]; popCP = pop[3]; }
            }
            // Claim state ordinal for the settlement under the player, or -1 when it isn't vulnerable.
            int claimState = -1, claimTicks = 0;
            boolean cutOff = (c != null) && com.alvidor.alife.WorldSim.get(level).isCutOff(c);
            if (c != null) {
                com.alvidor.entity.npc.patrol.CityOwnership own =
                        com.alvidor.entity.npc.patrol.CityOwnership.get(level);
                long now = level.m_46467_();
                com.alvidor.entity.npc.patrol.CityOwnership.Vuln vuln =
                        own.vulnerabilityOf(com.alvidor.alife.Settlement.key(c), now);
                if (vuln != null) {
                    java.util.UUID leader =
                            com.alvidor.factions.PlayerFactionData.get(level).leaderOf(p.m_20148_());
                    int garrison = com.alvidor.alife.WorldSim.get(level).settlement(c).guard;
                    // The claim state is worked out as if the player-held faction led by this
                    // player's leader were claiming, using the current garrison count.
                    claimState = own.claimState(com.alvidor.alife.Settlement.key(c),
                            WorldFaction.PLAYER_HELD, leader, now, garrison).ordinal();
                    // The remaining window is narrowed from long to int, so it must fit in int
                    // range.
                    claimTicks = (int) CaptureWindow.remaining(vuln.openedAt(), now);
                }
            }
            KenshiPackets.CHANNEL.send(
                    net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p),
                    new HudInfoPacket(city, outpostFac, zone, ownerName, owner.toFactionId(), siege, popG, popGP, popC, popCP, claimState, claimTicks, cutOff, ownLand));
        }
    }

    /** Best-known display name for a player-beacon owner: the set city name first,
     *  then the server's game-profile cache, then a short-UUID fallback. */
    public static String beaconDisplayName(net.minecraft.server.level.ServerLevel level, java.util.UUID owner) {
        // A city name set on the territory wins over the account name.
        String set = com.alvidor.territory.TerritoryData.get(level).cityNameOf(owner);
        if (set != null) return set;
        net.minecraft.server.players.GameProfileCache cache = level.m_7654_().m_129927_();
        if (cache != null) {
            java.util.Optional<com.mojang.authlib.GameProfile> profile = cache.m_11002_(owner);
            if (profile.isPresent()) return profile.get().getName();
        }
        // UUID.toString always gives 36 characters, so the first 8 hex digits are always there,
        // e.g. "123e4567" from "123e4567-e89b-...".
        return owner.toString().substring(0, 8);
    }

    /** Snake-case → Title Case for HUD readability (e.g. {@code THE_HOOK} →
     *  {@code "The Hook"}). */
    private static String prettyBiome(KenshiBiomeType b) {
        // Each part between underscores must be non-empty, because charAt(0) below throws on an
        // empty part such as one left by a double underscore.
        String[] parts = b.name().toLowerCase().split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // The space goes only between parts, so a single-word name gets no padding: DEADLANDS
            // becomes "Deadlands".
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0)))
              .append(part.substring(1));
        }
        return sb.toString();
    }

    /** Cached biome keys for the per-player biome checks. */
    private static final ResourceKey<Biome> DEADLANDS_KEY = ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("alvidor", "deadlands"));
    private static final ResourceKey<Biome> VENGE_KEY = ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("alvidor", "venge"));
    private static final ResourceKey<Biome> BORDER_ZONE_KEY = ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("alvidor", "border_zone"));
    private static final ResourceKey<Biome> GREAT_DESERT_KEY = ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("alvidor", "great_desert"));
    private static final ResourceKey<Biome> THE_HOOK_KEY = ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("alvidor", "the_hook"));
    private static final ResourceKey<Biome> HOWLER_MAZE_KEY = ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("alvidor", "howler_maze"));
    private static final ResourceKey<Biome> BURNING_FOREST_KEY = ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("alvidor", "burning_forest"));
    private static final ResourceKey<Biome> ASHLANDS_KEY = ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("alvidor", "ashlands"));
    private static final ResourceKey<Biome> SNIPER_VALLEY_KEY = ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("alvidor", "sniper_valley"));
    private static final ResourceKey<Biome> SONOROUS_DARK_KEY = ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("alvidor", "sonorous_dark"));
    private static final ResourceKey<Biome> STOBES_GAMBLE_KEY = ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("alvidor", "stobes_gamble"));
    private static final ResourceKey<Biome> THE_BLACK_DESERT_KEY = ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("alvidor", "the_black_desert"));
    private static final ResourceKey<Biome> THE_PITS_KEY = ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("alvidor", "the_pits"));
    private static final ResourceKey<Biome> THE_PITS_EAST_KEY = ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("alvidor", "the_pits_east"));

    /** Horizontal distance band for death-ray spawns around a player in the Venge biome. */
    private static final double VENGE_BEAM_MIN_DIST = 20.0;
    private static final double VENGE_BEAM_MAX_DIST = 80.0;
    /** Beams within this many blocks of a player count toward the quota. */
    private static final double VENGE_BEAM_SEARCH_RANGE = 100.0;
    /** Below MIN beams are topped up at once; up to MAX one more is added by chance. */
    private static final int VENGE_BEAM_MIN = 2;
    private static final int VENGE_BEAM_MAX = 4;

    /** Horizontal distance band for dust-storm spawns around a player. */
    private static final double DUST_STORM_MIN_DIST = 8.0;
    private static final double DUST_STORM_MAX_DIST = 22.0;
    /** Storms within this many blocks of a player count toward the quota. */
    private static final double DUST_STORM_SEARCH_RANGE = 40.0;
    /** No guaranteed storms; up to MAX one more is added by chance. */
    private static final int DUST_STORM_MIN = 0;
    private static final int DUST_STORM_MAX = 2;

    /** Horizontal distance band and quota range for gas clouds around a player. */
    private static final double GAS_CLOUD_MIN_DIST = 8.0;
    private static final double GAS_CLOUD_MAX_DIST = 22.0;
    private static final double GAS_CLOUD_SEARCH_RANGE = 40.0;
    /** One cloud minimum, three maximum. */
    private static final int GAS_CLOUD_MIN = 1;
    private static final int GAS_CLOUD_MAX = 3;

    /** Weather damage per call to anyone under the acid rain. */
    private static final float ACID_RAIN_DPS = 0.6f;
    /** Horizontal radius over which nearby open-sky mobs feel the acid too. */
    private static final double ACID_RAIN_RADIUS = 32.0;

    /** Blunt damage to all limbs per call for anyone in acid water. */
    private static final float ACID_WATER_DPS = 5.0f;
    /** Mob scan radius around each player for acid water. */
    private static final double ACID_WATER_MOB_RANGE = 24.0;

    static void tickDeadlandsWeather(net.minecraft.server.MinecraftServer server) {
        net.minecraft.server.level.ServerLevel overworld = server.m_129783_();

        boolean anyInDeadlands = false;

        for (net.minecraft.server.level.ServerPlayer player : overworld.m_6907_()) {
            // The biome is sampled only at the player's block position.
            if (overworld.m_204166_(player.m_20183_()).m_203565_(DEADLANDS_KEY)) {
                anyInDeadlands = true;
                // 1-in-4 chance per call of a strike near this player.
                if (overworld.f_46441_.m_188503_(4) == 0) {
                    spawnLightningNear(overworld, player);
                }
            }
        }
    }

    /** Drops a single lightning bolt at the surface within ±30 blocks of the given
     *  player on each horizontal axis. */
    private static void spawnLightningNear(
            net.minecraft.server.level.ServerLevel level,
            net.minecraft.server.level.ServerPlayer player) {
        // Random offset so the strike doesn't always land on top of the player.
        int ox = player.m_20183_().m_123341_() + level.f_46441_.m_188503_(61) - 30;
        // nextInt(61) - 30 gives an offset from -30 to 30 inclusive on each axis.
        int oz = player.m_20183_().m_123343_() + level.f_46441_.m_188503_(61) - 30;
        // The bolt lands on the top motion-blocking block of the offset column, so it can hit a
        // roof rather than the ground.
        int oy = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, ox, oz);
        var bolt = net.minecraft.world.entity.EntityType.f_20465_.m_20615_(level);
        // If no bolt entity is created, this call strikes nothing.
        if (bolt == null) return;
        bolt.m_6027_(ox + 0.5, oy, oz + 0.5);
        bolt.m_20874_(false); // a real strike, not visual-only
        level.m_7967_(bolt);
    }

    /** Tops up {@link DeathRayEntity} beams around each player in the Venge biome
     *  toward the quota. Nothing spawns during the night band of the day cycle. */
    static void tickVengeBeams(net.minecraft.server.MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        // Position in the day cycle. Beams appear only at 0..12999 and 23501..23999.
        long t = level.m_46468_() % 24000L;
        if (t >= 13000L && t <= 23500L) return;   // night band: no beams
        for (ServerPlayer player : level.m_6907_()) {
            if (!level.m_204166_(player.m_20183_()).m_203565_(VENGE_KEY)) continue;
            // The count box is the player's bounding box grown by 100 in every direction. That
            // reaches past the 80-block spawn band, so new beams count toward this player's quota
            // on the next call. Beams near another player count too.
            AABB near = player.m_20191_().m_82400_(VENGE_BEAM_SEARCH_RANGE);
            int active = level.m_45976_(DeathRayEntity.class, near).size();
            int toSpawn = 0;
            // Example: with 0 active, 2 spawn at once; with 2 or 3, one more spawns with chance 1
            // in 3; with 4 or more, none spawn.
            if (active < VENGE_BEAM_MIN) toSpawn = VENGE_BEAM_MIN - active;
            else if (active < VENGE_BEAM_MAX && level.f_46441_.m_188503_(3) == 0) toSpawn = 1;
            for (int i = 0; i < toSpawn; i++) spawnVengeBeamNear(level, player);
        }
    }

    /** Drops one {@link DeathRayEntity} at a random surface column within the spawn
     *  band, pointing in a uniformly random horizontal direction. */
    private static void spawnVengeBeamNear(ServerLevel level, ServerPlayer player) {
        double dist = VENGE_BEAM_MIN_DIST
                + level.f_46441_.m_188500_() * (VENGE_BEAM_MAX_DIST - VENGE_BEAM_MIN_DIST);
        double ang = level.f_46441_.m_188500_() * 2.0 * Math.PI;
        // The (int) cast truncates toward zero, so a beam can land up to one block inside the
        // band.
        int ox = player.m_20183_().m_123341_() + (int) (Math.cos(ang) * dist);
        int oz = player.m_20183_().m_123343_() + (int) (Math.sin(ang) * dist);
        int oy = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, ox, oz);
        // The heading is drawn separately from the placement angle, so the beam's direction has no
        // relation to where the player stands.
        float angle = level.f_46441_.m_188501_() * (float) (Math.PI * 2.0);
        float dirX = (float) Math.cos(angle);
        float dirZ = (float) Math.sin(angle);
        DeathRayEntity beam = com.alvidor.entity.DeathRayEntity.spawn(level, ox, oy, oz, dirX, dirZ);
        level.m_7967_(beam);
    }

    /** Tops up {@link com.alvidor.entity.DustStormEntity}s around each player in the
     *  Border Zone, Great Desert or The Hook toward the quota. */
    static void tickDustStorms(net.minecraft.server.MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        for (ServerPlayer player : level.m_6907_()) {
            if (!level.m_204166_(player.m_20183_()).m_203565_(BORDER_ZONE_KEY)
                    && !level.m_204166_(player.m_20183_()).m_203565_(GREAT_DESERT_KEY)
                    && !level.m_204166_(player.m_20183_()).m_203565_(THE_HOOK_KEY)) continue;
            AABB near = player.m_20191_().m_82400_(DUST_STORM_SEARCH_RANGE);
            int active = level.m_45976_(com.alvidor.entity.DustStormEntity.class, near).size();
            int toSpawn = 0;
            // With DUST_STORM_MIN at 0, storms come only from the 1-in-10 roll while fewer than 2
            // are near.
            if (active < DUST_STORM_MIN) toSpawn = DUST_STORM_MIN - active;
            else if (active < DUST_STORM_MAX && level.f_46441_.m_188503_(10) == 0) toSpawn = 1;
            for (int i = 0; i < toSpawn; i++) spawnDustStormNear(level, player);
        }
    }

    /** Spawns one {@link com.alvidor.entity.DustStormEntity} at a random surface
     *  column within the distance band, unless that column is inside a city. */
    private static void spawnDustStormNear(ServerLevel level, ServerPlayer player) {
        // The 8 to 22 block band stays inside the 40-block count box, so a new storm counts toward
        // the same player's quota.
        double dist = DUST_STORM_MIN_DIST
                + level.f_46441_.m_188500_() * (DUST_STORM_MAX_DIST - DUST_STORM_MIN_DIST);
        double ang = level.f_46441_.m_188500_() * 2.0 * Math.PI;
        int ox = player.m_20183_().m_123341_() + (int) (Math.cos(ang) * dist);
        int oz = player.m_20183_().m_123343_() + (int) (Math.sin(ang) * dist);
        // No storms inside a city.
        if (com.alvidor.territory.Territories.cityAt(level, ox, oz) != null) return;
        int oy = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, ox, oz);
        com.alvidor.entity.DustStormEntity storm =
                com.alvidor.entity.DustStormEntity.spawn(level, ox, oy, oz);
        level.m_7967_(storm);
    }

    /** Tops up {@link GasCloudEntity} clouds around each player in the Deadlands,
     *  The Black Desert or the Ashlands toward the quota. */
    static void tickGasClouds(net.minecraft.server.MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        for (ServerPlayer player : level.m_6907_()) {
            net.minecraft.core.BlockPos pos = player.m_20183_();
            if (!level.m_204166_(pos).m_203565_(DEADLANDS_KEY)
                    && !level.m_204166_(pos).m_203565_(THE_BLACK_DESERT_KEY)
                    && !level.m_204166_(pos).m_203565_(ASHLANDS_KEY)) continue;
            AABB near = player.m_20191_().m_82400_(GAS_CLOUD_SEARCH_RANGE);
            int active = level.m_45976_(GasCloudEntity.class, near).size();
            int toSpawn = 0;
            // Example: with 0 clouds, 1 spawns at once; with 1 or 2, one more spawns with chance 1
            // in 4; with 3 or more, none spawn. A spawn dropped by the settlement check leaves the
            // minimum unmet until the next call.
            if (active < GAS_CLOUD_MIN) toSpawn = GAS_CLOUD_MIN - active;
            else if (active < GAS_CLOUD_MAX && level.f_46441_.m_188503_(4) == 0) toSpawn = 1;
            for (int i = 0; i < toSpawn; i++) spawnGasCloudNear(level, player);
        }
    }

    /** Spawns one {@link GasCloudEntity} near the player in the same band as the
     *  storms. */
    private static void spawnGasCloudNear(ServerLevel level, ServerPlayer player) {
        double dist = GAS_CLOUD_MIN_DIST
                + level.f_46441_.m_188500_() * (GAS_CLOUD_MAX_DIST - GAS_CLOUD_MIN_DIST);
        double ang = level.f_46441_.m_188500_() * 2.0 * Math.PI;
        int ox = player.m_20183_().m_123341_() + (int) (Math.cos(ang) * dist);
        int oz = player.m_20183_().m_123343_() + (int) (Math.sin(ang) * dist);
        // No clouds inside a settlement.
        if (AlviDor.insideSettlement(level.m_7328_(), ox, oz)) return;
        int oy = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, ox, oz);
        GasCloudEntity cloud = GasCloudEntity.spawn(level, ox, oy, oz);
        level.m_7967_(cloud);
    }

    /** Acid rain: in the Deadlands, Howler's Maze and Burning Forest, a player standing in
     *  rain takes weather damage, and so do nearby mobs that are rained on. Hive
     *  characters are exempt. */
    static void tickAcidRain(net.minecraft.server.MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        java.util.Set<LivingEntity> hit = new java.util.HashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            net.minecraft.core.BlockPos pos = player.m_20183_();
            boolean inZone = level.m_204166_(pos).m_203565_(DEADLANDS_KEY)
                    || level.m_204166_(pos).m_203565_(HOWLER_MAZE_KEY)
                    || level.m_204166_(pos).m_203565_(BURNING_FOREST_KEY);
            // The biome and rain tests use the player's position. Mobs are then checked for rain
            // at their own position, not for biome.
            if (!inZone || !level.m_46758_(pos)) continue;
            if (!FirstAid.isHive(player))
                EnvironmentalDamage.weather(player, ACID_RAIN_DPS);
            // Nearby mobs that are rained on take the same damage.
            AABB area = new AABB(pos).m_82377_(ACID_RAIN_RADIUS, 40.0, ACID_RAIN_RADIUS);
            for (LivingEntity e : level.m_6443_(LivingEntity.class, area,
                    le -> le != player && le instanceof KenshiMobBase)) {
                if (FirstAid.isHive(e) || !level.m_46758_(e.m_20183_()) || !hit.add(e)) continue;
                EnvironmentalDamage.weather(e, ACID_RAIN_DPS);
            }
        }
    }

    /** Acid water: in the acid-water biomes, a player in water takes blunt damage on
     *  every limb, and so do mobs in water near the player. Hive characters are exempt. */
    static void tickAcidWater(net.minecraft.server.MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        java.util.Set<LivingEntity> hit = new java.util.HashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            net.minecraft.core.BlockPos pos = player.m_20183_();
            boolean acidBiome = level.m_204166_(pos).m_203565_(SNIPER_VALLEY_KEY)
                    || level.m_204166_(pos).m_203565_(SONOROUS_DARK_KEY)
                    || level.m_204166_(pos).m_203565_(STOBES_GAMBLE_KEY)
                    || level.m_204166_(pos).m_203565_(THE_BLACK_DESERT_KEY)
                    || level.m_204166_(pos).m_203565_(THE_PITS_KEY)
                    || level.m_204166_(pos).m_203565_(THE_PITS_EAST_KEY)
                    || level.m_204166_(pos).m_203565_(VENGE_KEY)
                    || level.m_204166_(pos).m_203565_(DEADLANDS_KEY);
            if (!acidBiome) continue;
            // The player is hurt only while in water, but the mob scan below runs whenever the
            // player stands in an acid biome, wet or dry.
            if (player.m_20069_() && !FirstAid.isHive(player))
                EnvironmentalDamage.bluntAllLimbs(player, ACID_WATER_DPS);
            // Mobs in water near the player take it too.
            AABB near = player.m_20191_().m_82400_(ACID_WATER_MOB_RANGE);
            // The mob's own biome is not checked. Being in water within 24 blocks of such a player
            // is enough.
            for (LivingEntity e : level.m_6443_(LivingEntity.class, near,
                    le -> le instanceof KenshiMobBase && le.m_20069_())) {
                if (FirstAid.isHive(e) || !hit.add(e)) continue;
                EnvironmentalDamage.bluntAllLimbs(e, ACID_WATER_DPS);
            }
        }
    }

    /** Drains the unfold queue: spawns the next folded member of each task at the
     *  owner's position, at most one per task every 20 game ticks. */
    static void tickUnfoldQueue(net.minecraft.server.MinecraftServer server) {
        net.minecraft.server.level.ServerLevel overworld = server.m_129783_();
        long nowTick = overworld.m_46467_();
        // An explicit iterator lets tasks be dropped mid-loop through it.remove without a
        // concurrent modification failure.
        Iterator<Map.Entry<UUID, PlayerSquadData.UnfoldTask>> it = PlayerSquadData.UNFOLD_QUEUE.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            PlayerSquadData.UnfoldTask task = entry.getValue();
            // Tasks already emptied are dropped before the rate check.
            if (task.remaining.isEmpty()) { it.remove(); continue; }
            // Rate limit example: with lastSpawnTick at 100, the next member spawns at game time
            // 120 or later. It uses overworld time even when the owner is in another level.
            if (nowTick - task.lastSpawnTick < 20L) continue;
            net.minecraft.server.level.ServerPlayer player = server.m_6846_().m_11259_(task.playerUUID);
            if (player == null) {
                // Owner is offline — refold the unspawned tail and drop the task.
                refoldRemainder(server, task);
                it.remove(); continue;
            }
            // Spawn one member per task per call.
            {
                // The tag leaves the list and lastSpawnTick is set before loading, so each call
                // uses up one tag whatever the load yields.
                net.minecraft.nbt.CompoundTag nbt = task.remaining.remove(0);
                task.lastSpawnTick = nowTick;
                // The position is set inside the load callback, before the entity joins the level,
                // so it appears at the owner's position in the owner's level.
                net.minecraft.world.entity.Entity loaded = net.minecraft.world.entity.EntityType.m_20645_(
                    nbt, player.m_284548_(),
                    e -> { e.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_()); return e; });
                if (loaded instanceof KenshiMobBase mob) {
                    mob.setSquadId(task.squadId);
                    mob.setOwnerUUID(task.playerUUID);
                    mob.m_21530_();
                    mob.ensureSquadControlGoals();
                    // Squad and owner ids are set before the mob joins the level.
                    player.m_284548_().m_7967_(mob);
                    // Add the spawned mob to the squad's member set.
                    PlayerSquadData psd = PlayerSquadData.get(server);
                    Squad squad = psd.findSquad(task.playerUUID, task.squadId);
                    // If the squad is gone by now, the mob stays spawned but is not listed as a
                    // member.
                    if (squad != null) { squad.getMembers().add(mob.m_20148_()); psd.m_77762_(); }
                }
            }

            // Checked again after the spawn, so the last member's task is dropped and synced in
            // this call rather than the next.
            if (task.remaining.isEmpty()) {
                it.remove();
                // Final sync so the client sees the finished unfold.
                if (player.m_6084_()) com.alvidor.squad.network.SquadSyncHelper.syncToPlayer(player);
            }
        }
    }

    /** Swarm debug overlay: for each player, collects the
     *  {@link KenshiMobBase#getSwarmDebugLine} of living mobs with a target nearby and
     *  sends them to the player as one chat message. */
    static void tickSwarmDebug(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer player : level.m_6907_()) {
                // The box spans 64 blocks horizontally and 32 vertically around the player,
                // checked in every loaded level.
                AABB box = player.m_20191_().m_82377_(64.0, 32.0, 64.0);
                List<KenshiMobBase> mobs = level.m_6443_(KenshiMobBase.class, box,
                        m -> m.m_6084_() && m.m_5448_() != null);
                if (mobs.isEmpty()) continue;
                StringBuilder sb = new StringBuilder();
                for (KenshiMobBase mob : mobs) {
                    String line = mob.getSwarmDebugLine();
                    if (line == null) continue;
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(line);
                }
                // If every mob returns a null line, nothing is sent rather than an empty message.
                if (sb.length() == 0) continue;
                player.m_213846_(Component.m_237113_(sb.toString()));
            }
        }
    }
}
