/*
 * Builds the scene branch of the war debug commands, which stage ready-made war situations for a
 * player in the overworld and then let the player fast-forward or tear them down. The intercept,
 * siege and here subcommands each pick a target (a beacon or a city) and compute an origin point
 * some distance away. Each then raises an army from the city nearest that origin and hands
 * everything to Muster.dispatchNpc with the origin name TAG. The hub subcommand instead launches
 * HubOpening between two named cities. The shared TAG is what lets next and clear find these
 * campaigns again, and the SQUAD_PREFIX on the player squads made by intercept is what lets clear
 * remove those squads. Handlers return 1 on success and 0 on a refusal, usually after sending an
 * error to the source.
 */
package com.alvidor.command;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.turret.TurretType;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.SiegeEngineItem;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Campaigns;
import com.alvidor.war.Cargo;
import com.alvidor.war.Fighter;
import com.alvidor.war.HubOpening;
import com.alvidor.war.Levy;
import com.alvidor.war.Muster;
import com.alvidor.war.Stage;
import com.alvidor.war.Targets;
import com.alvidor.war.WarDoctrine;
import com.alvidor.war.WarLog;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.RegistryObject;

/**
 * Static-only holder: the private constructor blocks instances, and node() returns the builder for
 * the caller to attach under its own command literal.
 */
final class DebugWarScenes {

    /**
     * Origin name stamped on every campaign these scenes dispatch; scene() matches on it, so
     * campaigns dispatched under a different value would no longer be found by next or clear.
     */
    static final String TAG = "сцена";
    /**
     * Name prefix for the squads intercept creates; clear only removes squads whose name starts
     * with it.
     */
    static final String SQUAD_PREFIX = "Сцена: ";
    /**
     * Default army size when the size argument is omitted; it is a request passed to Levy.bodies,
     * and the count shown to the player comes from campaign.alive().
     */
    static final int SIZE = 80;
    /**
     * Upper bound of the size argument in intercept, siege and here.
     */
    static final int MAX_SIZE = 200;
    /**
     * Pace multiplier written onto campaigns from intercept and siege; here sets 1.0 instead.
     */
    static final double PACE = 3.0;
    /**
     * Upper bound of the engines argument of here, which engines(n) spreads over three engine
     * kinds.
     */
    static final int MAX_ENGINES = 30;
    /**
     * Extra blocks, beyond the target radius plus 20, that a here column starts away from its
     * target.
     */
    static final int WALK = 60;

    private DebugWarScenes() {}

    /**
     * Each optional trailing argument is a nested then with its own executes, so every prefix of
     * the argument list is a complete command. An intercept with no arguments falls back to
     * HOLY_NATION, SIZE and 500 blocks. The here subcommand requires faction, size and engines,
     * and it passes skill 0 (keep the levied skills) when skill is absent.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("scene")

                // /kenshi debug war scene intercept [фракция] [размер] [дистанция]
                .then(Commands.m_82127_("intercept")
                        .executes(c -> intercept(c, FactionId.HOLY_NATION,
                                SIZE, 500))
                        .then(faction()
                                .executes(c -> intercept(c, fid(c),
                                        SIZE, 500))
                                .then(Commands.m_82129_("size", IntegerArgumentType.integer(1, MAX_SIZE))
                                        .executes(c -> intercept(c, fid(c),
                                                IntegerArgumentType.getInteger(c, "size"), 500))
                                        .then(Commands.m_82129_("distance",
                                                IntegerArgumentType.integer(150, 3000))
                                                .executes(c -> intercept(c, fid(c),
                                                        IntegerArgumentType.getInteger(c, "size"),
                                                        IntegerArgumentType.getInteger(c, "distance")))))))

                // /kenshi debug war scene siege <фракция> [размер] [capture]
                .then(Commands.m_82127_("siege")
                        .then(faction()
                                .executes(c -> siege(c, fid(c), SIZE, false))
                                .then(Commands.m_82129_("size", IntegerArgumentType.integer(1, MAX_SIZE))
                                        .executes(c -> siege(c, fid(c),
                                                IntegerArgumentType.getInteger(c, "size"), false))
                                        .then(Commands.m_82127_("capture")
                                                .executes(c -> siege(c, fid(c),
                                                        IntegerArgumentType.getInteger(c, "size"), true))))))

                // /kenshi debug war scene here <фракция> <размер> <машины> [capture | навыки [capture]]
                //   машины: 0 = налёт без машин, N = осада с N машинами и боезапасом
                //   навыки: не задано = навыки как в игре, N = все боевые навыки на N
                .then(Commands.m_82127_("here")
                        .then(faction()
                                .then(Commands.m_82129_("size",
                                        IntegerArgumentType.integer(1, MAX_SIZE))
                                        .then(Commands.m_82129_("engines",
                                                IntegerArgumentType.integer(0, MAX_ENGINES))
                                                .executes(c -> here(c, 0, false))
                                                .then(Commands.m_82127_("capture")
                                                        .executes(c -> here(c, 0, true)))
                                                .then(Commands.m_82129_("skill",
                                                        IntegerArgumentType.integer(1, 100))
                                                        .executes(c -> here(c,
                                                                IntegerArgumentType.getInteger(c, "skill"),
                                                                false))
                                                        .then(Commands.m_82127_("capture")
                                                                .executes(c -> here(c,
                                                                        IntegerArgumentType.getInteger(c, "skill"),
                                                                        true))))))))
                .then(Commands.m_82127_("hub").executes(DebugWarScenes::hub))
                .then(Commands.m_82127_("next").executes(DebugWarScenes::next))
                .then(Commands.m_82127_("clear").executes(DebugWarScenes::clear));
    }

    // --- хаб -----------------------------------------------------------

    private static int hub(CommandContext<CommandSourceStack> c) {
        // Takes the server's overworld rather than the source's own level, so the lookup always
        // runs against the overworld seed.
        ServerLevel level = c.getSource().m_81372_().m_7654_().m_129783_();
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // City sites are derived from terrain, which needs the active continent biome source;
        // without it there is nothing to search.
        if (bs == null) {
            c.getSource().m_81352_(Component.m_237113_("не мир континентов"));
            return 0;
        }
        // A fresh density function built from the biome source's seed offset and island scale,
        // which CitySites.named uses to place the named cities for this seed.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        CitySites.City hub = null;
        CitySites.City stack = null;
        // If several sites share a name, the last one in iteration order wins.
        for (CitySites.City city : CitySites.named(level.m_7328_(), tdf)) {
            if ("The Hub".equals(city.name())) hub = city;
            if ("Stack".equals(city.name())) stack = city;
        }
        if (hub == null || stack == null) {
            c.getSource().m_81352_(Component.m_237113_("нет Хаба или Stack"));
            return 0;
        }
        // Launched only after both cities are found; the result carries either the new campaign or
        // a reason key.
        Muster.Result r = HubOpening.launch(level, CampaignData.get(level), hub, stack);
        // The reply shows only the first 8 characters of the campaign UUID string.
        c.getSource().m_288197_(() -> Component.m_237113_(r.ok()
                ? "осада Хаба отправлена: колонна в 220 блоках от Хаба, "
                        + r.campaign().id.toString().substring(0, 8)
                : "отказ: " + r.reasonKey()), true);
        return r.ok() ? 1 : 0;
    }

    // --- фракция --------------------------------------------------------

    private static RequiredArgumentBuilder<CommandSourceStack, String> faction() {
        // Suggestions leave out NONE and PLAYER, but any single word is still accepted and parsed
        // later by fid().
        return Commands.m_82129_("faction", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                        Arrays.stream(FactionId.values())
                                .filter(f -> f != FactionId.NONE && f != FactionId.PLAYER)
                                .map(Enum::name), b));
    }

    private static FactionId fid(CommandContext<CommandSourceStack> c) {
        // Upper-cased with Locale.ROOT so the enum lookup does not depend on the server locale
        // (for example the Turkish dotless i).
        return FactionId.fromString(StringArgumentType.getString(c,
                "faction").toUpperCase(Locale.ROOT));
    }

    // --- intercept: поход фракции на маяк игрока -------------------------

    private static int intercept(CommandContext<CommandSourceStack> ctx,
                                 FactionId fid, int size, int distance) {
        CommandSourceStack src = ctx.getSource();
        // An invalid source or a NONE faction ends the command with 0 and no message here;
        // player() reports its own dimension error.
        ServerPlayer sp = player(src);
        if (sp == null || fid == FactionId.NONE) return 0;
        ServerLevel level = sp.m_284548_();

        // Reuses the player's beacon or places one; on failure beacon() has already sent the
        // error.
        BlockPos beacon = beacon(src, sp);
        if (beacon == null) return 0;

        UUID owner = sp.m_20148_();
        CampaignData cd = CampaignData.get(level);
        // Backdates the owner's recorded login by 6000 ticks (five minutes at 20 ticks per second)
        // before dispatching against their beacon; here does the same for a beacon owner.
        cd.noteLogin(owner, level.m_46467_() - 6000L);

        Random rng = new Random();

        // Отряды игрока у маяка: два по пять бойцов и разведчик.
        int stood = squad(level, owner, beacon, SQUAD_PREFIX + "первый отряд",
                5, 0, rng, false);
        // Rows 0, 1 and 2 put the three squads at z offsets 4, 7 and 10 from the beacon; stood
        // adds up only soldiers that actually spawned.
        stood += squad(level, owner, beacon, SQUAD_PREFIX + "второй отряд",
                5, 1, rng, false);
        stood += squad(level, owner, beacon, SQUAD_PREFIX + "разведка", 1, 2, rng, true);
        // Sync once, after all three squads have been added to PlayerSquadData.
        SquadSyncHelper.syncToPlayer(sp);

        // Колонна выходит на заданном расстоянии от маяка в случайном направлении.
        double yaw = rng.nextDouble() * Math.PI * 2;
        // Example: distance 500 and yaw π/2 give (beacon.x, beacon.z + 500), due south since +z is
        // south; the origin keeps the beacon's Y.
        int ox = beacon.m_123341_() + (int) Math.round(Math.cos(yaw) * distance);
        int oz = beacon.m_123343_() + (int) Math.round(Math.sin(yaw) * distance);
        // Resolved after the squads are placed, so if no beacon target can be built the squads
        // stay and only the campaign is skipped.
        Campaign.Target target = Targets.ofBeacon(level, owner,
                "маяк " + sp.m_36316_().getName());
        if (target == null) {
            src.m_81352_(Component.m_237113_("§cмаяка нет"));
            return 0;
        }

        // The army is levied from the city nearest the origin, and the showcase cargo is empty
        // unless the faction's doctrine is SIEGE.
        Muster.Result r = Muster.dispatchNpc(level, fid, Campaign.Kind.RAID,
                new Campaign.Origin(TAG, ox, beacon.m_123342_(), oz),
                target, Campaign.Intent.LOOT, Campaign.Stance.RESOLUTE,
                army(level, fid, size, ox, oz, rng), showcase(fid, size));
        // Refusals carry a translation key plus arguments and are shown as a translatable
        // component.
        if (!r.ok()) {
            src.m_81352_(Component.m_237110_(r.reasonKey(), r.args()));
            return 0;
        }
        // Pace is set on the returned campaign after dispatch; dispatchNpc takes no pace.
        r.campaign().pace = PACE;
        // Copied into a final local because the message supplier lambda cannot capture the
        // reassigned stood.
        final int n = stood;
        src.m_288197_(() -> Component.m_237113_("§6[war-сцена]§r у маяка " + n
                + " бойцов (2 отряда и разведчик). На маяк идёт "
                + fid.displayName() + " (" + r.campaign().alive()
                + " бойцов) из " + distance + " блоков, " + compass(yaw)
                + ". Маяк → «Война»: карточка входящего похода → «Разведать»,"
                + " потом «Перехватить». Быстрее: §e/kenshi debug war scene next§r,"
                + " снять всё: §e/kenshi debug war scene clear§r."), false);
        return 1;
    }

    // --- маяк игрока ----------------------------------------------------

    private static BlockPos beacon(CommandSourceStack src, ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        // Свой маяк, если есть; иначе ставим новый на ближайшем месте не над жидкостью,
        // обходя кольца до 480 блоков.
        BlockPos own = TerritoryData.get(level).beaconOf(sp.m_20148_());
        // An existing beacon is returned as is, with no placement and no teleport.
        if (own != null) return own;
        // Rings r = 0, 48, ..., 480 make eleven rings. Radius 0 is tried once; each later ring
        // tries max(8, r / 12) evenly spaced points, so 8 points at 48 and 96, 12 at 144 and 40 at
        // 480.
        for (int r = 0; r <= 480; r += 48) {
            int steps = r == 0 ? 1 : Math.max(8, r / 12);
            for (int k = 0; k < steps; k++) {
                double a = Math.PI * 2 * k / steps;
                int x = sp.m_146903_() + (int) Math.round(Math.cos(a) * r);
                int z = sp.m_146907_() + (int) Math.round(Math.sin(a) * r);
                // Forces the chunk holding (x, z) to load before ground() inspects it.
                level.m_6325_(x >> 4, z >> 4);
                BlockPos p = DebugCampaignCommands.ground(level, x, z);
                // Only spots whose block below is free of any fluid are tried; the beacon goes at
                // p itself.
                if (level.m_6425_(p.m_7495_()).m_76178_()) {
                    // Flag 3 is 1 | 2: update neighbours and send the change to clients.
                    level.m_7731_(p, KenshiBlocks.CITY_BEACON.get().m_49966_(), 3);
                    // Territories decides whether the placed block becomes an active beacon, so
                    // the block must be in the world before asking.
                    if (Territories.tryActivateBeacon(level, sp.m_20148_(), p) == Territories.BeaconResult.OK) {
                        // At radius 0 the beacon is at the player's own column, so only a beacon
                        // farther away moves the player. The player lands 2 blocks east of it,
                        // keeping the current yaw with pitch 0.
                        if (r > 0) sp.m_8999_(level, p.m_123341_() + 2.5, p.m_123342_(),
                                p.m_123343_() + 0.5, sp.m_146908_(), 0.0F);
                        return p;
                    }
                    // A rejected spot is cleared again, so failed attempts leave no beacon blocks
                    // behind.
                    level.m_7471_(p, false);
                }
            }
        }
        src.m_81352_(Component.m_237113_("§cСвободного места под маяк в 480 блоках нет."));
        return null;
    }

    // --- отряд у маяка ----------------------------------------------------

    /** @return сколько бойцов встало у маяка */
    private static int squad(ServerLevel level, UUID owner, BlockPos beacon, String name,
                             int size, int row, Random rng, boolean scout) {
        // The squad is registered before any mob spawns, so its id already exists when each member
        // gets setSquadId.
        com.alvidor.squad.PlayerSquadData psd = com.alvidor.squad.PlayerSquadData.get(level);
        Squad squad = new Squad(UUID.randomUUID(), name);
        squad.setCategory(Squad.Category.CITY);
        squad.setCityRole(Squad.CityRole.GUARD);
        psd.addSquad(owner, squad);

        int n = 0;
        for (int i = 0; i < size; i++) {
            KenshiMobBase mob = MobTypes.createForFactionRole(
                    level, FactionId.PLAYER, BehaviorRole.SOLDIER, rng);
            // A failed creation is skipped without retrying, so the squad can end up smaller than
            // size, and n reports the real count.
            if (mob == null) continue;
            // Каждый отряд - свой ряд перед маяком, бойцы через два блока.
            BlockPos p = DebugCampaignCommands.ground(level,
                    beacon.m_123341_() - 6 + i * 2, beacon.m_123343_() + 4 + row * 3);
            // Example: i = 0..4 in row 1 puts soldiers at x offsets -6, -4, -2, 0, 2 and z offset
            // 7 from the beacon, centred on each block.
            mob.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5,
                    rng.nextFloat() * 360f, 0);
            MobTypes.name(mob, rng, null);
            mob.setFactionId(FactionId.PLAYER);
            MobTypes.equipSiegeSoldier(mob, rng);
            // m_21530_ marks the mob persistent so it stays in the level instead of despawning.
            mob.m_21530_();
            level.m_7967_(mob);
            mob.setOwnerUUID(owner);
            mob.setSquadId(squad.getId());
            // A scout differs only by athletics and stealth set to 70; it gets the same
            // siege-soldier kit.
            if (scout) {
                mob.setSkillLevel(KenshiSkill.ATHLETICS, 70);
                mob.setSkillLevel(KenshiSkill.STEALTH, 70);
            }
            squad.getMembers().add(mob.m_20148_());
            n++;
        }
        // Marks the squad data dirty once, after every member has been added.
        psd.m_77762_();
        return n;
    }

    // --- осада ближайшего города -------------------------------------------

    private static int siege(CommandContext<CommandSourceStack> ctx, FactionId fid,
                             int size, boolean capture) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp = player(src);
        if (sp == null || fid == FactionId.NONE) return 0;
        ServerLevel level = sp.m_284548_();

        // Targets.nearest gets fid here, whereas army() passes null when looking up the home city.
        CitySites.City city = Targets.nearest(level, sp.m_20185_(), sp.m_20189_(), fid);
        if (city == null) {
            src.m_81352_(Component.m_237113_("§cгорода рядом нет (или карта не готова)"));
            return 0;
        }

        // Точка выхода - на линии от города через игрока, в 140 блоках за краем города.
        double dx = sp.m_20185_() - city.cx();
        double dz = sp.m_20189_() - city.cz();
        // Clamped to at least 1 so a player at the exact city centre causes no division by zero;
        // dx and dz are then 0 and the origin lands on the centre.
        double d = Math.max(1, Math.hypot(dx, dz));
        // Example: radius 60 and the player 100 blocks east of centre give out = 200 and origin
        // (cx + 200, cz).
        int out = city.radius() + 140;
        int ox = city.cx() + (int) Math.round(dx / d * out);
        int oz = city.cz() + (int) Math.round(dz / d * out);
        // The chunk is loaded before the heightmap query so the surface height comes from real
        // terrain.
        level.m_6325_(ox >> 4, oz >> 4);
        int oy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ox, oz);

        Random rng = new Random();
        // CAPTURE is used only when asked and the city is a town; otherwise LOOT.
        Muster.Result r = Muster.dispatchNpc(level, fid, Campaign.Kind.RAID,
                new Campaign.Origin(TAG, ox, oy, oz),
                Targets.ofCity(level, city),
                capture && city.town() ? Campaign.Intent.CAPTURE : Campaign.Intent.LOOT,
                Campaign.Stance.RESOLUTE, army(level, fid, size, ox, oz, rng),
                showcase(fid, size));
        if (!r.ok()) {
            src.m_81352_(Component.m_237110_(r.reasonKey(), r.args()));
            return 0;
        }
        r.campaign().pace = PACE;

        // Игрок - в 8 блоках сбоку от точки выхода.
        double tx = ox + dz / d * 8;
        double tz = oz - dx / d * 8;
        level.m_6325_((int) tx >> 4, (int) tz >> 4);
        int ty = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(tx), (int) Math.floor(tz));
        // Лицом к городу.
        float yaw = (float) Math.toDegrees(Math.atan2(-(city.cx() - tx), city.cz() - tz));
        sp.m_8999_(level, tx + 0.5, ty, tz + 0.5, yaw, 0.0F);

        // Computed before the message lambda so the supplier reads only final locals.
        final boolean siegeStyle = WarDoctrine.of(fid).style() == WarDoctrine.Style.SIEGE;
        final Campaign c = r.campaign();
        src.m_288197_(() -> Component.m_237113_("§6[war-сцена]§r "
                + fid.displayName() + " (" + c.alive() + " бойцов"
                + (siegeStyle ? ", в обозе все осадные машины (онагр, скорпион, требушет и их марки)"
                        + " и все ручные турели" : ", налёт без машин") + ") идёт на "
                + city.name() + (capture ? " (захват)" : " (грабёж)") + "."
                + " Иди рядом с колонной: у города "
                + (siegeStyle ? "подход, лагерь, обстрел до пролома"
                        + " (город без стен - около минуты по людям и постройкам),"
                        + " штурм, развязка, отход"
                        : "сразу штурм, развязка, отход")
                + ". Пропустить ожидание этапа:"
                + " §e/kenshi debug war scene next§r, снять: §e/kenshi debug war scene clear§r."), false);
        return 1;
    }

    // --- обоз и войско ------------------------------------------------------

    /** Для осадной доктрины - по одной каждой осадной машины, боезапас и все ручные турели. */
    static Cargo showcase(FactionId fid, int size) {
        // Doctrines other than SIEGE get an empty Cargo, which siege's message describes as a raid
        // without engines.
        Cargo c = new Cargo();
        if (WarDoctrine.of(fid).style() != WarDoctrine.Style.SIEGE) return c;
        // Three separate lists because the registry objects hold different item types (BlockItem,
        // SiegeEngineItem, Item); each engine is a single item.
        for (var e : List.<RegistryObject<BlockItem>>of(
                KenshiItems.CATAPULT, KenshiItems.CATAPULT_MEDIUM,
                KenshiItems.CATAPULT_HEAVY))
            c.train().add(new ItemStack(e.get()));
        for (var e : List.<RegistryObject<SiegeEngineItem>>of(
                KenshiItems.CATAPULT_MK2, KenshiItems.CATAPULT_MEDIUM_MK2,
                KenshiItems.CATAPULT_HEAVY_MK2))
            c.train().add(new ItemStack(e.get()));
        for (var e : List.<RegistryObject<Item>>of(
                KenshiItems.ONAGER_SHOT, KenshiItems.SIEGE_BOLT,
                KenshiItems.TREBUCHET_SHRAPNEL))
            c.train().add(new ItemStack(e.get(), 64));
        // Every turret type whose control is MANNED adds one item, looked up in
        // KenshiItems.TURRETS.
        for (TurretType t : TurretType.values())
            if (t.control == TurretType.Control.MANNED)
                c.train().add(new ItemStack(KenshiItems.TURRETS.get(t).get()));
        // Six 64-stacks of one vanilla item close the train.
        for (int i = 0; i < 6; i++) c.train().add(new ItemStack(Items.f_42594_, 64));
        return c;
    }

    /** Бойцы фракции из ближайшего к точке (x, z) города. */
    private static List<Fighter> army(ServerLevel level, FactionId fid, int size,
                                      int x, int z, Random rng) {
        // Delegates with skill 0, which leaves the levied mobs' skills untouched.
        return army(level, fid, size, x, z, rng, 0);
    }

    /**
     * Levies size bodies from the city nearest (x, z) whoever holds it, sets each body to fid and
     * wraps it as a Fighter; with no city found the list is empty.
     */
    private static List<Fighter> army(ServerLevel level, FactionId fid, int size,
                                      int x, int z, Random rng, int skill) {
        List<Fighter> out = new ArrayList<>();
        // null means no faction filter here.
        CitySites.City home = Targets.nearest(level, x, z, null);
        if (home == null) return out;
        for (KenshiMobBase m : Levy.bodies(level, home, fid, size, rng, true)) {
            m.setFactionId(fid);
            // Any skill above 0 overwrites all 18 COMBAT_SKILLS with the same level.
            if (skill > 0)
                for (KenshiSkill s : COMBAT_SKILLS) m.setSkillLevel(s, skill);
            out.add(Levy.fighter(m));
        }
        return out;
    }

    /** Навыки, которые выставляет аргумент skill команды here. */
    private static final KenshiSkill[] COMBAT_SKILLS = {
            KenshiSkill.TOUGHNESS, KenshiSkill.STRENGTH,
            KenshiSkill.MELEE_ATTACK, KenshiSkill.MELEE_DEFENCE,
            KenshiSkill.ATHLETICS, KenshiSkill.AGILITY, KenshiSkill.PERCEPTION,
            KenshiSkill.MARTIAL_ARTS, KenshiSkill.KATANAS, KenshiSkill.SABRES,
            KenshiSkill.HACKERS, KenshiSkill.POLEARMS, KenshiSkill.BLUNT_WEAPONS,
            KenshiSkill.HEAVY_WEAPONS, KenshiSkill.CROSSBOWS,
            KenshiSkill.PRECISION_SHOOTING, KenshiSkill.TURRETS,
            KenshiSkill.FIELD_MEDIC };

    // --- here: поход на землю под ногами ------------------------------------

    private static int here(CommandContext<CommandSourceStack> ctx, int skill, boolean capture) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp = player(src);
        FactionId fid = fid(ctx);
        // Unlike intercept and siege, here also rejects PLAYER and names the given argument in the
        // error.
        if (sp == null || fid == FactionId.NONE || fid == FactionId.PLAYER) {
            src.m_81352_(Component.m_237113_("§cфракция не годится: "
                    + StringArgumentType.getString(ctx, "faction")));
            return 0;
        }
        int size = IntegerArgumentType.getInteger(ctx, "size");
        int engines = IntegerArgumentType.getInteger(ctx, "engines");
        ServerLevel level = sp.m_284548_();

        // Цель - маяк под ногами, иначе город под ногами.
        BlockPos at = sp.m_20183_();
        // A beacon claim under the player's x and z takes priority; the city lookup runs only when
        // there is none.
        UUID beaconOwner = Territories.beaconOwnerAt(level, at.m_123341_(), at.m_123343_());
        CitySites.City city = beaconOwner == null
                ? CrimeHandler.cityAt(level, at) : null;

        String what;
        Campaign.Target target;
        if (beaconOwner != null) {
            // Beacon targets need their owner online, so the owner is looked up in the server's
            // player list.
            net.minecraft.server.level.ServerPlayer owner = level.m_7654_()
                    .m_6846_().m_11259_(beaconOwner);
            if (owner == null) {
                src.m_81352_(Component.m_237113_("§cхозяин этого маяка не в сети"
                        + " - поход фракции на него не выйдет (правило"
                        + " «не в сети - не трогаем»)"));
                return 0;
            }
            CampaignData.get(level).noteLogin(beaconOwner, level.m_46467_() - 6000L);
            what = "маяк " + owner.m_36316_().getName();
            target = Targets.ofBeacon(level, beaconOwner, what);
        } else if (city != null) {
            // Attacking a city that the chosen faction already holds is refused.
            if (CityOwnership.currentFaction(level, city).toFactionId() == fid) {
                src.m_81352_(Component.m_237113_("§c" + city.name()
                        + " и так держит " + fid.displayName() + " - выбери другую фракцию"));
                return 0;
            }
            what = city.name();
            target = Targets.ofCity(level, city);
        } else {
            src.m_81352_(Component.m_237113_("§cпод ногами нет ни маяка, ни города -"
                    + " встань на их землю"));
            return 0;
        }
        // Either branch can still get a null target from Targets.
        if (target == null) {
            src.m_81352_(Component.m_237113_("§cцель не нашлась"));
            return 0;
        }

        // Колонна выходит по направлению взгляда, в 20 + WALK блоках за радиусом цели.
        double yaw = Math.toRadians(sp.m_146908_());
        // Look direction from Minecraft yaw: yaw 0 gives (0, 1), south, and yaw 90 gives (-1, 0),
        // west.
        double dx = -Math.sin(yaw), dz = Math.cos(yaw);
        // Example: target radius 50 gives out = 130, so a player looking south puts the origin 130
        // blocks south of the target's centre.
        double out = target.radius() + 20 + WALK;
        int ox = (int) Math.round(target.x() + dx * out);
        int oz = (int) Math.round(target.z() + dz * out);
        level.m_6325_(ox >> 4, oz >> 4);
        int oy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ox, oz);

        Random rng = new Random();
        // The army is levied from the city nearest the origin, which can be the target city
        // itself.
        List<Fighter> army = army(level, fid, size, ox, oz, rng, skill);
        // Захват возможен только для города.
        boolean takeCity = capture && city != null && city.town();
        // Without a city, or with a city that is not a town, capture falls back to LOOT with no
        // message.
        Muster.Result r = Muster.dispatchNpc(level, fid, Campaign.Kind.RAID,
                new Campaign.Origin(TAG, ox, oy, oz), target,
                takeCity ? Campaign.Intent.CAPTURE : Campaign.Intent.LOOT,
                Campaign.Stance.RESOLUTE, army, engines(engines));
        if (!r.ok()) {
            src.m_81352_(Component.m_237110_(r.reasonKey(), r.args()));
            return 0;
        }
        // Pace 1.0 here instead of PACE, and forceSiege follows the engines argument rather than
        // the faction's doctrine.
        r.campaign().pace = 1.0;
        r.campaign().forceSiege = engines > 0;

        final Campaign c = r.campaign();
        // A fixed figure used only in the message; nothing in the campaign is set from it.
        final int eta = 25;
        // Compass point of the origin as seen from the target: yaw 0 gives atan2(1, -0.0) = π/2,
        // "from the south".
        final String side = compass(Math.atan2(dz, dx));
        src.m_288197_(() -> Component.m_237113_("§6[war-сцена]§r "
                + fid.displayName() + ": " + c.alive() + " бойцов"
                + (skill > 0 ? " (боевые навыки " + skill + ")" : " (навыки как в игре)")
                + ", машин " + engines + " -> " + what
                + (takeCity ? " (захват)" : " (грабёж)") + "."
                + " Выходят " + side + ", до цели ~" + eta + " с"
                + (engines > 0 ? "; у цели лагерь и обстрел, потом штурм"
                        : "; без машин - сразу штурм") + "."
                + " Пропустить этап: §e/kenshi debug war scene next§r,"
                + " снять: §e/kenshi debug war scene clear§r."), false);
        return 1;
    }

    /** Обоз для here: n осадных машин поровну трёх видов, боезапас и припасы. */
    static Cargo engines(int n) {
        Cargo c = new Cargo();
        // Zero engines means an empty train, which here reports as an immediate assault.
        if (n <= 0) return c;
        List<RegistryObject<BlockItem>> kinds = List.of(
                KenshiItems.CATAPULT, KenshiItems.CATAPULT_MEDIUM,
                KenshiItems.CATAPULT_HEAVY);
        int[] per = new int[kinds.size()];
        // Round-robin over the three kinds: n = 7 gives 3, 2, 2, and n = 1 gives only the first
        // kind.
        for (int i = 0; i < n; i++) per[i % per.length]++;
        for (int k = 0; k < per.length; k++)
            if (per[k] > 0) c.train().add(new ItemStack(kinds.get(k).get(), per[k]));
        // Боезапас: стак на машину, не меньше трёх и не больше 15 стаков.
        List<RegistryObject<Item>> ammo = List.of(KenshiItems.ONAGER_SHOT,
                KenshiItems.SIEGE_BOLT, KenshiItems.TREBUCHET_SHRAPNEL);
        // Example: n = 1 gives 3 stacks (one of each ammo), n = 7 gives 7 (shot, bolt and shrapnel
        // repeating), and n = 30 stops at 15.
        for (int i = 0; i < Math.min(15, Math.max(ammo.size(), n)); i++)
            c.train().add(new ItemStack(ammo.get(i % ammo.size()).get(), 64));
        // Four 64-stacks of the same vanilla item that showcase adds six of.
        for (int i = 0; i < 4; i++) c.train().add(new ItemStack(Items.f_42594_, 64));
        return c;
    }

    // --- ход времени и уборка --------------------------------------------

    /** Походы, вышедшие из сцены, и походы самого игрока. */
    private static List<Campaign> scene(ServerLevel level, UUID player) {
        // A separate list, so callers can dismiss campaigns while iterating it without walking
        // CampaignData's own collection.
        List<Campaign> out = new ArrayList<>();
        // Matches the origin name TAG passed by intercept, siege and here. The player's own
        // campaigns are included whatever their origin.
        for (Campaign c : CampaignData.get(level).all())
            if (TAG.equals(c.origin.name()) || player.equals(c.owner)) out.add(c);
        return out;
    }

    private static int next(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp = player(src);
        if (sp == null) return 0;
        // Uses the overworld directly; player() has already refused players in other dimensions.
        ServerLevel level = src.m_81377_().m_129783_();
        List<Campaign> cs = scene(level, sp.m_20148_());
        if (cs.isEmpty()) {
            src.m_81352_(Component.m_237113_("§cсценовых походов нет"));
            return 0;
        }
        for (Campaign c : cs) {
            // The stage is read before skip, which moves the campaign on and returns the new
            // stage.
            Stage was = c.stage();
            Stage now = Campaigns.skip(level, c);
            src.m_288197_(() -> Component.m_237113_("§6[war-сцена]§r "
                    + WarLog.shortId(c) + ": " + was + " → " + now), false);
        }
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp = player(src);
        if (sp == null) return 0;
        ServerLevel level = src.m_81377_().m_129783_();

        // Походы снимаются сразу, отряды сцены - только те, что не в походе.
        List<Campaign> cs = scene(level, sp.m_20148_());
        // Campaigns are dismissed first; squads still flagged onCampaign afterwards are kept for a
        // later clear.
        for (Campaign c : cs) Campaigns.dismiss(level, c);

        com.alvidor.squad.PlayerSquadData psd = com.alvidor.squad.PlayerSquadData.get(level);
        int bodies = 0, squads = 0;
        // Iterates a copy so removeSquad can change the owner's squad list during the loop.
        for (Squad s : new ArrayList<>(psd.getSquads(sp.m_20148_()))) {
            if (!s.getName().startsWith(SQUAD_PREFIX) || s.onCampaign()) continue;
            for (UUID id : s.getMembers())
                if (level.m_8791_(id) instanceof KenshiMobBase m) {
                    m.m_146870_();
                    bodies++;
                }
            psd.removeSquad(sp.m_20148_(), s.getId());
            squads++;
        }
        // The dirty mark and the client sync run even when nothing was removed.
        psd.m_77762_();
        SquadSyncHelper.syncToPlayer(sp);
        // Final copies for the message lambda; n counts dismissed campaigns, including the
        // player's own.
        final int n = cs.size(), b = bodies, q = squads;
        src.m_288197_(() -> Component.m_237113_("§6[war-сцена]§r снято походов "
                + n + " (свои - домой и сдаются), отрядов сцены "
                + q + ", тел " + b
                + ". Отряды сцены в походе уберутся следующим clear,"
                + " когда сдадутся дома. Маяк остался."), false);
        return 1;
    }

    // --- мелочи ------------------------------------------------------------

    private static ServerPlayer player(CommandSourceStack src) {
        // m_81375_ throws for sources that are not players, such as the console; the catch turns
        // that into null with no message.
        try {
            ServerPlayer p = src.m_81375_();
            // Players in other dimensions get an explicit error, since every scene works in the
            // server's overworld.
            if (p.m_284548_() != src.m_81377_().m_129783_()) {
                src.m_81352_(Component.m_237113_(
                        "§cТолько в обычном мире."));
                return null;
            }
            return p;
        } catch (Exception e) { return null; }
    }

    /**
     * The angle a is in radians from +x toward +z. Rounding to eighths of a turn and masking with
     * 7 wraps negatives and full turns: -π/2 gives -2 & 7 = 6, "from the north", and 2π gives 8 &
     * 7 = 0, "from the east".
     */
    private static String compass(double a) {
        String[] dirs = {"с востока", "с юго-востока", "с юга", "с юго-запада",
                "с запада", "с северо-запада", "с севера", "с северо-востока"};
        int i = (int) Math.round(a / (Math.PI / 4)) & 7;
        return dirs[i];
    }
}
