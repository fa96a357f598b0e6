/*
 * Registers the debug "war" subcommands and runs each one against the server's main level. Squad,
 * territory, faction and campaign state all come from per-level data objects: PlayerSquadData,
 * TerritoryData, PlayerFactionData and CampaignData. The camp command builds an army around the
 * player's beacon, which beaconAt finds or creates. That army is what start and the beacon's raid
 * dialogue can later send out. The arrive variants then push marching or homeward campaigns to the
 * end of their path through Campaigns.forceArrive.
 */
package com.alvidor.command;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.item.KenshiItems;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Campaigns;
import com.alvidor.war.Muster;
import com.alvidor.war.Stage;
import com.alvidor.war.Targets;
import com.alvidor.war.WarGuard;
import com.alvidor.war.WarLog;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * /kenshi debug war - ...: состояние войны (status/guard), тест-рычаги (start/arrive),
 * готовое войско (camp), сцены из DebugWarScenes и назначение офицеров (officer).
 */
final class DebugCampaignCommands {
    private DebugCampaignCommands() {}

    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        // Layout of the tree: bare "arrive" acts on the caller's own campaigns, "arrive all" acts
        // on every campaign, and "arrive <id>" acts on campaigns whose id starts with the given
        // word. The city name uses a greedy string, so names containing spaces are accepted.
        debug.then(Commands.m_82127_("war")
                .then(Commands.m_82127_("status").executes(DebugCampaignCommands::status))
                .then(Commands.m_82127_("guard").executes(DebugCampaignCommands::guard))
                .then(Commands.m_82127_("start")
                        .then(Commands.m_82129_("city", StringArgumentType.greedyString())
                                .executes(DebugCampaignCommands::start)))
                .then(Commands.m_82127_("arrive")
                        .executes(DebugCampaignCommands::arrive)
                        .then(Commands.m_82127_("all").executes(c -> arriveAny(c, null)))
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(c -> arriveAny(c, StringArgumentType.getString(c, "id")))))
                .then(Commands.m_82127_("camp").executes(DebugCampaignCommands::camp))
                .then(DebugWarScenes.node())
                .then(Commands.m_82127_("officer")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("on").executes(c -> officer(c, true)))
                                .then(Commands.m_82127_("off").executes(c -> officer(c, false))))));
    }

    /**
     * Prints each line from Campaigns.status as a separate feedback message, and always reports
     * success.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81377_().m_129783_();
        for (String line : Campaigns.status(level)) {
            src.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    /**
     * A single green line is shown only when WarGuard.check returns an empty list; otherwise each
     * finding is printed in red on its own line.
     */
    private static int guard(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        List<String> found = WarGuard.check(src.m_81377_().m_129783_());
        if (found.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("§a[war-guard]§r нарушений нет"), false);
        }
        for (String s : found) {
            src.m_288197_(() -> Component.m_237113_("§c[war-guard]§r " + s), false);
        }
        return 1;
    }

    /**
     * /kenshi debug war camp - войско из 4 городских отрядов у маяка игрока:
     * «Копейщики» (4), «Вторая линия» (3), «Раненые» (3, у одного левая нога на половине здоровья),
     * «Сторожа ворот» (2, один в плену). В инвентарь кладутся аптечки, шины, хлеб,
     * булыжник и катапульта.
     */
    private static int camp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        // The player lookup throws for non-player sources such as the console; the command then
        // returns 0 without any message.
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        // The command refuses to run when the player stands in any level other than the one the
        // squad and territory data are read from.
        if (level != src.m_81377_().m_129783_()) {
            src.m_81352_(Component.m_237113_("§cТолько в обычном мире."));
            return 0;
        }
        UUID owner = sp.m_20148_();
        // A null result means beaconAt has already reported the failure, so returning 0 here adds
        // no second message.
        BlockPos beacon = beaconAt(src, sp);
        if (beacon == null) return 0;
        // два сундука по бокам от маяка, если место свободно
        for (int i = 0; i < 2; i++) {
            // The two chests go 3 blocks east and west of the beacon, 2 blocks south of it. For a
            // beacon at x=100, z=50 they land at (103, 52) and (97, 52). A chest is placed only
            // where the ground-level block is empty, so existing blocks are never overwritten.
            BlockPos p = ground(level, beacon.m_123341_() + (i == 0 ? 3 : -3), beacon.m_123343_() + 2);
            if (level.m_8055_(p).m_60795_()) level.m_7731_(p, Blocks.f_50087_.m_49966_(), 3);
        }

        PlayerSquadData psd = PlayerSquadData.get(level);
        Random rng = new Random();
        String[] names = {"Копейщики", "Вторая линия", "Раненые", "Сторожа ворот"};
        int[] sizes = {4, 3, 3, 2};
        int spawned = 0;
        for (int k = 0; k < names.length; k++) {
            Squad squad = new Squad(UUID.randomUUID(), names[k]);
            squad.setCategory(Squad.Category.CITY);
            squad.setCityRole(Squad.CityRole.GUARD);
            // The squad is added to the owner's data before any members exist, and the loop below
            // fills its member list in place.
            psd.addSquad(owner, squad);
            for (int i = 0; i < sizes[k]; i++) {
                KenshiMobBase mob = MobTypes.createForFactionRole(level, FactionId.PLAYER, BehaviorRole.SOLDIER, rng);
                // A failed mob creation is skipped, not retried, so the squad can end up smaller
                // than sizes[k] and spawned can be less than 12.
                if (mob == null) continue;
                // Squads form columns 4 blocks apart and members form rows 2 blocks apart.
                // Relative to the beacon, x is -6, -2, +2 and +6 for k = 0..3, and z is -4, -2, 0
                // and +2 for i = 0..3. Each spot is lifted to ground height.
                BlockPos p = ground(level, beacon.m_123341_() - 6 + k * 4, beacon.m_123343_() - 4 + i * 2);
                mob.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, rng.nextFloat() * 360f, 0f);
                MobTypes.name(mob, rng, null);
                mob.setFactionId(FactionId.PLAYER);
                MobTypes.equipSiegeSoldier(mob, rng);
                mob.m_21530_();
                level.m_7967_(mob);
                // Owner and squad id are set only after the mob is added to the level, and the
                // squad stores the mob's UUID as its link back.
                mob.setOwnerUUID(owner);
                mob.setSquadId(squad.getId());
                squad.getMembers().add(mob.m_20148_());
                spawned++;
                if (k == 2 && i == 0) { // раненый: левая нога на половине здоровья
                    LimbHealthData limbs = mob.getLimbs();
                    LimbType leg = LimbType.LEFT_LEG;
                    // Only the first member of the third squad (k=2, i=0) is wounded, with the leg
                    // set to half its maximum. For example, a maximum of 40 becomes 20.
                    limbs.setHp(leg, limbs.getMaxHp(leg) * 0.5f);
                }
                // Only the second member of the fourth squad (k=3, i=1) is a prisoner. If that
                // squad spawned just one mob, nobody in it is imprisoned.
                if (k == 3 && i == 1) mob.setImprisoned(true); // пленник
            }
        }
        psd.m_77762_();
        // The sync runs once, after every squad has its full member list, so the client receives
        // the finished army.
        SquadSyncHelper.syncToPlayer(sp);
        // аптечки, шины, хлеб, булыжник, катапульта
        ItemStack[] gifts = {
                new ItemStack(KenshiItems.BASIC_FIRST_AID_KIT.get(), 2),
                new ItemStack(KenshiItems.SPLINT_KIT.get(), 2),
                new ItemStack(Items.f_42406_, 16),
                new ItemStack(Items.f_42594_, 64),
                new ItemStack(KenshiItems.CATAPULT.get(), 1)};
        for (ItemStack g : gifts) sp.m_150109_().m_150079_(g);

        // The count is copied into an effectively final local because the feedback lambda cannot
        // capture the mutable counter.
        int n = spawned;
        src.m_288197_(() -> Component.m_237113_("§6[war]§r у маяка " + n + " бойцов в 4 отрядах: "
                + "«Раненые» - годен с раненым, «Сторожа ворот» - не годен (пленник). "
                + "В инвентаре - аптечки, шины, хлеб, булыжник, катапульта для обоза. "
                + "Маяк → «Рейд» → цель → «Собрать поход на ...»."), false);
        return 1;
    }

    /**
     * Returns the owner's existing beacon if one is recorded. Otherwise it places a city beacon at
     * the player's feet and tries to activate it. If activation does not return OK, the placed
     * block is removed, the result is reported, and null is returned.
     */
    static BlockPos beaconAt(CommandSourceStack src, ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        UUID owner = sp.m_20148_();
        TerritoryData territory = TerritoryData.get(level);
        BlockPos beacon = territory.beaconOf(owner);
        if (beacon != null) return beacon;
        beacon = sp.m_20183_();
        level.m_7731_(beacon, KenshiBlocks.CITY_BEACON.get().m_49966_(), 3);
        Territories.BeaconResult res = Territories.tryActivateBeacon(level, owner, beacon);
        if (res == Territories.BeaconResult.OK) return beacon;
        level.m_7471_(beacon, false);
        src.m_81352_(Component.m_237113_("§cМаяк здесь не встал: " + res
                + ". Отойди от чужой территории и повтори."));
        return null;
    }

    /**
     * Finds the surface position at (x, z) from the motion-blocking heightmap that ignores leaves,
     * so spawned mobs and chests stand on top of the terrain.
     */
    static BlockPos ground(ServerLevel level, int x, int z) {
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
    }

    /** Отправить все свободные отряды игрока в рейд на город. */
    private static int start(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = src.m_81377_().m_129783_();
        // Targets.city resolves the typed name, and a null result stops the command before any
        // squads are collected.
        CitySites.City city = Targets.city(level, StringArgumentType.getString(ctx, "city"));
        if (city == null) {
            src.m_81352_(Component.m_237113_("нет такого города"));
            return 0;
        }
        List<UUID> squads = new ArrayList<>();
        for (Squad s : PlayerSquadData.get(level).getSquads(sp.m_20148_())) {
            // Squads already on a campaign, folded squads and squads with no members are left out.
            // The list may still be empty, and Muster.dispatch decides whether that is acceptable.
            if (!s.onCampaign() && !s.isFolded() && !s.getMembers().isEmpty()) squads.add(s.getId());
        }
        // The raid is fixed to loot intent with a resolute stance and an empty final list. Muster
        // returns either a campaign or a reason key with arguments.
        Muster.Result r = Muster.dispatch(level, sp.m_20148_(), new Muster.Request(Campaign.Kind.RAID,
                squads, Targets.ofCity(level, city), Campaign.Intent.LOOT,
                Campaign.Stance.RESOLUTE, List.of()));
        if (!r.ok()) {
            // The failure text is built from a translation key, so the message wording lives in
            // the language files.
            src.m_81352_(Component.m_237110_(r.reasonKey(), r.args()));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_("§6[war]§r поход " + WarLog.shortId(r.campaign())
                + " вышел на " + city.name() + ": бойцов " + r.campaign().alive()), false);
        return 1;
    }

    /**
     * Unlike the other handlers, a non-player source or a bad player argument surfaces as a
     * command syntax error instead of returning 0. A false result from setOfficer covers both
     * "caller is not the leader" and "target is not in the faction".
     */
    private static int officer(CommandContext<CommandSourceStack> ctx, boolean on)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer leader = src.m_81375_();
        ServerPlayer who = EntityArgument.m_91474_(ctx, "player");
        PlayerFactionData pf = PlayerFactionData.get(src.m_81377_().m_129783_());
        if (!pf.setOfficer(leader.m_20148_(), who.m_20148_(), on)) {
            src.m_81352_(Component.m_237113_("ты не лидер фракции или игрок не из неё"));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_("§6[war]§r " + who.m_36316_().getName()
                + (on ? " - офицер" : " - больше не офицер")), false);
        return 1;
    }

    /** Довести идущие/возвращающиеся походы игрока до конца пути. */
    private static int arrive(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        int n = 0;
        for (Campaign c : CampaignData.get(src.m_81377_().m_129783_()).ofOwner(sp.m_20148_())) {
            // Only MARCH and HOMEWARD stages are moved; campaigns in any other stage are left
            // untouched.
            if (c.stage() != Stage.MARCH && c.stage() != Stage.HOMEWARD) continue;
            Campaigns.forceArrive(c);
            n++;
        }
        int moved = n;
        src.m_288197_(() -> Component.m_237113_("§6[war]§r походов перенесено в конец пути: " + moved),
                false);
        return 1;
    }

    private static int arriveAny(CommandContext<CommandSourceStack> ctx, @Nullable String idPrefix) {
        CommandSourceStack src = ctx.getSource();
        int n = 0;
        // The loop walks a copy of all campaigns, so forceArrive cannot disturb the iteration even
        // if it changes the stored collection.
        for (Campaign c : new ArrayList<>(CampaignData.get(src.m_81377_().m_129783_()).all())) {
            if ((c.stage() == Stage.MARCH || c.stage() == Stage.HOMEWARD)
                    && (idPrefix == null || c.id.toString().startsWith(idPrefix.toLowerCase(Locale.ROOT)))) {
                Campaigns.forceArrive(c);
                n++;
            }
        }
        int moved = n;
        src.m_288197_(() -> Component.m_237113_("§6[war]§r походов перенесено в конец пути: " + moved),
                false);
        return 1;
    }
}
