package com.alvidor.command;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.SpawnDirector;
import com.alvidor.factions.FactionId;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.FactionTerritory;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.brigadier.context.CommandContext;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class DebugScenarioCommands {

    // ── «ПАЧКА ИЗ ПЯТИ» ───────────────────────────────────────────────────────

    private static int scenarioBatch(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try {
            // A source that is not a player, such as the console, throws here; the command then
            // returns 0 and does nothing, because every check needs a player position.
            sp = src.m_81375_();
        } catch (Exception e) {
            return 0;
        }
        ServerLevel level = sp.m_284548_();
        BlockPos base = buildPlatform(level, sp, 8);

        head(src, "СТЕНД «ПАЧКА ИЗ ПЯТИ»");
        checkWildFaction(src, level, sp);
        checkGateCarve(src, level, sp);
        // The checks spawn at different offsets from the platform base (2,0,0 / -3,0,0 / 0,0,-1 /
        // 0,0,4) so their mobs and items do not interfere with each other.
        checkProneHitbox(src, level, base);
        checkLitter(src, level, sp, base);
        checkStarvingFetch(src, level, base);
        return 1;
    }

    // 1. Фракция дикой группы должна совпадать с владельцем земли в точке.
    private static void checkWildFaction(CommandSourceStack src, ServerLevel level, ServerPlayer sp) {
        head(src, "1. ФРАКЦИЯ ДИКОЙ ГРУППЫ");
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) {
            say(src, "§7биом-сорс не активен — пропуск");
            return;
        }
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        int holy = 0;
        int matched = 0;
        int checked = 0;
        // This samples a 6 by 4 grid at a 600-block step around the player, so x runs from -1500
        // to +1500 and z from -1500 to +300.
        for (int i = 0; i < 24; i++) {
            int x = sp.m_20183_().m_123341_() + (i % 6) * 600 - 1500;
            int z = sp.m_20183_().m_123343_() + (i / 6) * 600 - 1500;
            WorldFaction owner = FactionTerritory.ownerAt(level, tdf, x, z);
            FactionId got = SpawnDirector.wildFactionAt(level, tdf, x, z);
            checked++;
            if (got == FactionId.HOLY_NATION) holy++;
            // A point counts as matched only when the wild faction equals the land owner's
            // faction; a missing owner or an owner mapped to NONE falls back to the wilderness
            // faction.
            FactionId expect = (owner != null && owner.toFactionId() != FactionId.NONE)
                    ? owner.toFactionId() : WorldFaction.WILDERNESS.toFactionId();
            if (got == expect) matched++;
        }
        say(src, "точек " + checked + ", Святой Нации досталось " + holy);
        verdict(src, matched == checked,
                "фракция берётся у ЗЕМЛИ, а не у расы",
                matched + " из " + checked + " совпало с владельцем территории");
        verdict(src, holy < checked,
                "Святая Нация больше не разлита по всей карте",
                holy == checked ? "все точки — Святая Нация, как и было"
                        : "её доля " + (holy * 100 / Math.max(1, checked)) + "%");
    }

    // 2. Колонки створа ворот в прогруженных чанках не должны быть перекрыты блоками.
    private static void checkGateCarve(CommandSourceStack src, ServerLevel level, ServerPlayer sp) {
        head(src, "2. ВОРОТА НЕ ЗАМУРОВАНЫ");
        // проверяем тот город, в котором стоишь
        CitySites.City city = Territories.cityAt(level, sp.m_20183_().m_123341_(), sp.m_20183_().m_123343_());
        if (city == null) {
            say(src, "§7встань в городе — проверка смотрит его ворота");
            return;
        }
        CityPlan plan = CityPlan.of(city, level.m_7328_());
        int baseY = city.flatY();
        int gateCols = 0;
        int blockedCols = 0;
        int loadedCols = 0;
        // The scan square reaches two blocks past the radius so gate cells on the edge are not
        // missed.
        int rr = city.radius() + 2;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int x = city.cx() - rr; x <= city.cx() + rr; x++) {
            for (int z = city.cz() - rr; z <= city.cz() + rr; z++) {
                if (plan.zoneAt(x, z) != CityPlan.Zone.GATE) continue;
                gateCols++;
                // смотрим только прогруженные колонки
                if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
                loadedCols++;
                // Only the five blocks above the flattened city level are tested, and the break
                // counts each column at most once.
                for (int y = baseY + 1; y <= baseY + 5; y++) {
                    mp.m_122178_(x, y, z);
                    BlockState st = level.m_8055_(mp);
                    if (!st.m_60795_() && st.m_60838_(level, mp)) {
                        blockedCols++;
                        break;
                    }
                }
            }
        }
        say(src, "город " + city.name() + ": колонок створа " + gateCols
                + ", прогружено " + loadedCols + ", перекрыто блоками " + blockedCols);
        // без прогруженных колонок «0 перекрытых» ничего не значит
        verdict(src, loadedCols > 0,
                "ПРЕДУСЛОВИЕ: створ ворот прогружен — есть что смотреть",
                loadedCols > 0 ? loadedCols + " колонок" : "ворота вне прогрузки, подойди к ним");
        verdict(src, blockedCols == 0,
                "проезд ворот свободен",
                blockedCols == 0
                        ? "свободен"
                        : blockedCols + " колонок перекрыто — бригада разберёт их за проход структурной сверки, подожди у ворот и повтори");
    }

    // 3. Сбитого у стены не должно оставить внутри блока.
    private static void checkProneHitbox(CommandSourceStack src, ServerLevel level, BlockPos base) {
        head(src, "3. ЛЕЖАЧИЙ НЕ В СТЕНЕ");
        // The wall is 3 wide in z and 2 high, standing one block east of the spawn point; flag 3
        // sends the block update and notifies clients.
        BlockPos wall = base.m_7918_(3, 1, 0);
        for (int dy = 1; dy <= 2; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.m_7731_(wall.m_7918_(0, dy - 1, dz), Blocks.f_50470_.m_49966_(), 3);
            }
        }
        KenshiMobBase m = spawnHuman(level, base.m_7918_(2, 0, 0), FactionId.DUST_BANDITS, "У стены");
        if (m == null) {
            say(src, "§cне заспавнился");
            return;
        }
        // With every goal removed, the mob cannot walk off before the knockout, so any overlap
        // comes only from the prone box.
        m.f_21345_.m_262460_(g -> true);
        knockOut(m);
        // A collision between the prone bounding box and a block means the knockout left the mob
        // inside the wall.
        boolean stuck = !level.m_45756_(m, m.m_20191_());
        say(src, "ширина лежачей коробки " + String.format(Locale.ROOT, "%.2f",
                (double) m.m_20191_().m_82362_()) + ", в блоке: " + yn(stuck));
        verdict(src, !stuck,
                "сбитого вытолкнуло из стены",
                stuck
                        ? "лежит внутри блока — удушья у лежачих нет, он там и останется"
                        : "лежит свободно");
    }

    // 4. Что житель считает мусором.
    private static void checkLitter(CommandSourceStack src, ServerLevel level, ServerPlayer sp, BlockPos base) {
        head(src, "4. ПОНЯТИЕ МУСОРА");
        KenshiMobBase citizen = spawnHuman(level, base.m_7918_(-3, 0, 0), FactionId.TRADERS_GUILD, "Житель");
        if (citizen == null) {
            say(src, "§cне заспавнился");
            return;
        }
        // свежее — из-под руки игрока
        ItemEntity fresh = new ItemEntity(level, base.m_123341_(), base.m_123342_() + 1, base.m_123343_(),
                new ItemStack(Items.f_42416_));
        // Setting the player as thrower is the only difference between the two items, so the two
        // verdicts isolate that rule.
        fresh.m_32052_(sp.m_20148_());
        level.m_7967_(fresh);
        // без бросившего — настоящий хлам
        ItemEntity dropped = new ItemEntity(level, base.m_123341_() + 1, base.m_123342_() + 1, base.m_123343_(),
                new ItemStack(Items.f_42416_));
        level.m_7967_(dropped);

        boolean freshIsLitter = citizen.isLitter(fresh);
        boolean loneIsLitter = citizen.isLitter(dropped);
        verdict(src, !freshIsLitter,
                "только что брошенное игроком — НЕ мусор",
                freshIsLitter
                        ? "житель заберёт вещь, которую ты положил секунду назад"
                        : "не тронет");
        verdict(src, loneIsLitter,
                "выпавшее само — мусор, его убирают",
                loneIsLitter ? "уберёт" : "не уберёт даже настоящий хлам");
        // Both items are discarded so repeated runs do not pile items onto the platform.
        fresh.m_146870_();
        dropped.m_146870_();
    }

    // 5. Истощённый ест, даже имея цель.
    private static void checkStarvingFetch(CommandSourceStack src, ServerLevel level, BlockPos base) {
        head(src, "5. ИСТОЩЁННЫЙ С ЦЕЛЬЮ ЕСТ");
        KenshiMobBase m = spawnHuman(level, base.m_7918_(0, 0, -1), FactionId.TRADERS_GUILD, "Голодный");
        if (m == null) {
            say(src, "§cне заспавнился");
            return;
        }
        // The inventory is cleared first so the bread is the only food the mob can eat.
        m.getPersonalInventory().m_6211_();
        m.getPersonalInventory().m_6836_(0, new ItemStack(Items.f_42406_, 4)); // хлеб в кармане
        m.hunger.decay(100f); // довести до истощения
        KenshiMobBase enemy = spawnHuman(level, base.m_7918_(0, 0, 4), FactionId.DUST_BANDITS, "Цель");
        if (enemy != null) m.m_6710_(enemy);
        float before = m.hunger.value();
        say(src, "голод " + String.format(Locale.ROOT, "%.0f", before) + ", хлеб в кармане, цель есть: " + yn(m.m_5448_() != null));
        // The result is read 100 ticks later so the AI has time to eat; a higher hunger value
        // means the mob ate.
        KenshiCommand.scheduleTask(100, () -> {
            float after = m.hunger.value();
            verdict(src, after > before,
                    "истощённый поел, несмотря на цель",
                    after > before
                            ? "голод "
                            + String.format(Locale.ROOT, "%.0f", before) + " → "
                            + String.format(Locale.ROOT, "%.0f", after)
                            : "не притронулся к еде — гейт цели всё ещё держит");
        });
    }

}
