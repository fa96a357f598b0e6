package com.alvidor.command;
import com.alvidor.city.CityData;
import com.alvidor.city.PendingDamage;
import com.alvidor.city.ShopTrade;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.item.KenshiItems;
import com.alvidor.network.FactionBribePacket;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.feature.CityBuildingsFeature;
import com.mojang.brigadier.context.CommandContext;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;

/**
 * Отладочные стенды: каждый воспроизводит поведение на месте и печатает вердикт.
 *
 * <p>Каждый стенд начинается с ПРЕДУСЛОВИЯ: если сценарий не поставился,
 * дальнейший вердикт ничего не значит.</p>
 */
final class DebugScenarioCommands {


    /** Стенд «завоз товара в лавку»: повторный завоз не должен затирать сданный
     *  игроком товар и кассу, а бродячий торговец должен торговать из своей сумки. */
    private static int scenarioShop(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Anything but a player as the command source ends the scenario with 0, because the test
        // bench is built around the player's position.
        ServerPlayer sp; try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        BlockPos base = buildPlatform(level, sp, 5);

        BlockPos chestPos = base.m_7494_();
        head(src, "СТЕНД «ЗАВОЗ ТОВАРА В ЛАВКУ»");
        level.m_7731_(chestPos, Blocks.f_50087_.m_49966_(), 3);
        if (!(level.m_7702_(chestPos) instanceof Container box)) {
            src.m_81352_(Component.m_237113_("§cне удалось поставить сундук")); return 0;
        }
        CityPlan.ShopType shopType = CityPlan.ShopType.MIXED;
        CityBuildingsFeature.stockChest(box, shopType, 4242L);
        int stocked = 0;
        // Only the first 10 slots count as the shop display.
        for (int i = 0; i < 10; i++) if (!box.m_8020_(i).m_41619_()) stocked++;
        verdict(src, stocked > 0, "ПРЕДУСЛОВИЕ: лавка открылась с товаром", stocked + " слотов витрины");
        // With an empty display the later verdicts would mean nothing, so the scenario stops here.
        if (stocked == 0) return 0;

        // SOLD falls inside the 10 display slots, so restocking could overwrite it; PURSE lies
        // outside them.
        final int PURSE = 12, SOLD = 3;
        box.m_6836_(SOLD,  new ItemStack(Items.f_42388_));   // сданный игроком меч
        box.m_6836_(PURSE, new ItemStack(KenshiItems.KAT.get(), 64));
        say(src, "игрок сдал меч в слот " + SOLD + " и вложил в кассу 64 ката");

        // Повторный завоз не должен забрать сданное и сбросить кассу.
        CityBuildingsFeature.stockChest(box, shopType, 2654431531L, false, false);

        // The second stocking used a different seed and both false flags. A sword still in SOLD
        // therefore means restocking skipped that slot.
        boolean swordKept = box.m_8020_(SOLD).m_41720_() == Items.f_42388_;
        ItemStack purse = box.m_8020_(PURSE);
        // The check is >= 64 rather than == 64, so restocking may add coins to the purse but must
        // not shrink or replace it.
        boolean purseKept = !purse.m_41619_() && purse.m_41720_() == KenshiItems.KAT.get() && purse.m_41613_() >= 64;

        head(src, "ВЕРДИКТ — ЛАВОЧНИК (товар в сундуках)");
        verdict(src, swordKept,
                "сданный игроком товар пережил завоз",
                swordKept ? "меч на месте"
                          : "меч затёрт — торговля не обмен, а появление и исчезновение");
        verdict(src, purseKept,
                "касса лавки пережила завоз",
                purseKept ? "в кассе " + purse.m_41613_() + " катов"
                          : "касса сброшена — дорогие сделки снова невозможны");

        // Бродячий торговец: товар должен находиться в его собственной сумке.
        KenshiMobBase pedlar = spawnHuman(level, base.m_7918_(4,0,0), FactionId.TRADERS_GUILD, "Караванщик");
        // If spawning fails, the pedlar checks are skipped without printing any verdict.
        if (pedlar != null) {
            pedlar.brain().setRole(BehaviorRole.TRADER);
            pedlar.getPersonalInventory().m_6836_(0, new ItemStack(Items.f_42406_, 8));
            pedlar.getPersonalInventory().m_6836_(1, new ItemStack(KenshiItems.KAT.get(), 50));
            List<ShopTrade.ShopChest> goods = ShopTrade.chestsOf(level, pedlar);
            int onHand = 0;
            for (ShopTrade.ShopChest g : goods)
                for (int i = 0; i < 27; i++) if (!g.container().m_8020_(i).m_41619_()) onHand++;

            head(src, "ВЕРДИКТ — КАРАВАНЩИК (товар при себе)");
            verdict(src, !goods.isEmpty(), "у бродячего торговца вообще есть что показать",
                    goods.isEmpty() ? "источник товара не найден — торговать не сможет"
                                    : "источник найден, занятых слотов " + onHand);
            // Two slots were filled just above, so fewer than 2 means goods do not come from the
            // pedlar's own inventory.
            verdict(src, onHand >= 2, "товар берётся из его собственной сумки",
                    onHand + " слотов (клал хлеб и каты)");
        }

        // Only the chest position is cleared; the platform and the pedlar stay.
        level.m_7471_(chestPos, false);
        return 1;
    }

    /** Стенд «что уборщик считает мусором»: на улице ставятся два одинаковых блока,
     *  обломком помечен только один — в очередь на уборку должен попасть только он. */
    private static int scenarioCleaner(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp; try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();

        head(src, "СТЕНД «ЧТО УБОРЩИК СЧИТАЕТ МУСОРОМ»");
        CitySites.City city = Territories.cityAt(level,
                sp.m_20183_().m_123341_(), sp.m_20183_().m_123343_());
        if (city == null) {
            src.m_81352_(Component.m_237113_("§cстенд надо запускать НА территории города"));
            return 0;
        }
        CityData cd = CityData.get(level);
        // The city key is the packed position of the corner of the city's bounding square. For
        // example, cx=100 and radius=40 give x=60. The bribe scenario derives the same key.
        BlockPos origin = new BlockPos(city.cx() - city.radius(), city.flatY(), city.cz() - city.radius());
        long cityLong = origin.m_121878_();
        CityPlan plan = CityPlan.of(city, level.m_7328_());

        // Ищем по расширяющимся кольцам вокруг игрока клетку улицы или площади вне участков.
        BlockPos street = null;
        // This scans square rings at r=1..24 around the player, so the nearest street cell wins.
        for (int r = 1; r <= 24 && street == null; r++)
            for (int dx = -r; dx <= r && street == null; dx++)
            for (int dz = -r; dz <= r; dz++) {
                // Interior cells were already visited by smaller rings, so only the ring's
                // perimeter is checked.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                int x = sp.m_20183_().m_123341_() + dx, z = sp.m_20183_().m_123343_() + dz;
                CityPlan.Zone zone = plan.zoneAt(x, z);
                if ((zone == CityPlan.Zone.STREET || zone == CityPlan.Zone.PLAZA)
                        && plan.lotAt(x, z) == null) {
                    // Height comes from the city's flat level plus the plan relief at that column.
                    street = new BlockPos(x, city.flatY() + plan.relief(x, z), z);
                    // break only leaves the dz loop; the street==null conditions stop the outer
                    // loops.
                    break;
                }
            }
        verdict(src, street != null,
                "ПРЕДУСЛОВИЕ: рядом нашлась колонка улицы — её уборщик действительно обходит",
                street == null ? "улицы рядом нет, отойди ближе к дороге и повтори"
                               : "улица в " + street.m_123344_());
        if (street == null) return 0;

        BlockPos innocent = street.m_7494_();
        BlockPos rubbish  = street.m_7918_(1, 1, 0);
        // If the cell at +1 x belongs to a lot, the -1 x cell is used instead; that cell is not
        // checked.
        if (plan.lotAt(rubbish.m_123341_(), rubbish.m_123343_()) != null)
            rubbish = street.m_7918_(-1, 1, 0);
        level.m_7731_(innocent, Blocks.f_50470_.m_49966_(), 3);
        level.m_7731_(rubbish,  Blocks.f_50470_.m_49966_(), 3);
        SiegeDamageData.get(level).debugMarkRubble(rubbish);
        say(src, "поставлены два одинаковых блока; обломком помечен только " + rubbish.m_123344_());

        // Очищаем очередь города и проводим один проход сканирования.
        for (PendingDamage d : cd.getDamagesCopy(cityLong)) cd.removeDamage(cityLong, d.pos);
        // Exactly one scan pass runs, so the queue shows what a single pass flags.
        CityCitizenDirector.debugScanOnce(level, city, cd, cityLong);
        boolean innocentQueued = false, rubbishQueued = false;
        for (PendingDamage d : cd.getDamagesCopy(cityLong)) {
            if (d.pos.equals(innocent)) innocentQueued = true;
            if (d.pos.equals(rubbish))  rubbishQueued  = true;
        }

        head(src, "ВЕРДИКТ");
        verdict(src, !innocentQueued,
                "незнакомый блок НЕ считается мусором",
                innocentQueued ? "поставлен в очередь на снос — правило всё ещё перевёрнуто"
                               : "оставлен в покое");
        verdict(src, rubbishQueued,
                "настоящий обломок в очередь на уборку попал",
                rubbishQueued ? "попал" : "не попал — бригада не уберёт даже реальный завал");

        level.m_7471_(innocent, false);
        level.m_7471_(rubbish,  false);
        return 1;
    }

    /** Стенд «работает ли откуп»: подкуп должен поднять и репутацию у фракции,
     *  и терпимость её городов. */
    private static int scenarioBribe(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp; try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();

        head(src, "СТЕНД «РАБОТАЕТ ЛИ ОТКУП»");
        FactionId fid = FactionId.HOLY_NATION;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // The city list needs the active biome source's seed offset and island scale, so nothing
        // can be measured without it.
        if (bs == null) { src.m_81352_(Component.m_237113_("§cбиом-сорс не активен")); return 0; }
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        // Первый город, которым сейчас владеет фракция.
        CitySites.City probe = null;
        // This takes the first named city the faction owns right now, not the nearest one.
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf))
            if (CityOwnership.currentFaction(level, c).toFactionId() == fid) { probe = c; break; }
        verdict(src, probe != null, "ПРЕДУСЛОВИЕ: у фракции есть хотя бы один город",
                probe == null ? "городов фракции не найдено — мерить нечего" : probe.name());
        if (probe == null) return 0;

        CityData cd = CityData.get(level);
        FactionManager fm = FactionManager.get(level);
        // This must match the key derivation in the cleaner scenario, or tolerance would be read
        // for a different entry.
        long cityLong = new BlockPos(
                probe.cx() - probe.radius(), probe.flatY(), probe.cz() - probe.radius()).m_121878_();
        // Исходное состояние: враждебная репутация и пониженная терпимость города.
        fm.setPlayerReputation(sp.m_20148_(), fid, -40);
        // The amount passed is the current tolerance minus 10; at 60 that is 50.
        cd.decreaseTolerance(cityLong, sp.m_20148_(),
                cd.getTolerance(cityLong, sp.m_20148_()) - 10);
        int repBefore = fm.getPlayerReputation(sp.m_20148_(), fid);
        int tolBefore = cd.getTolerance(cityLong, sp.m_20148_());
        say(src, "до подкупа: репутация " + repBefore + ", терпимость " + probe.name() + " = " + tolBefore);

        final int POINTS = 10;
        // Reputation and city tolerance are raised by two separate calls with the same POINTS, so
        // either one can fail alone.
        fm.changePlayerReputation(sp.m_20148_(), fid, POINTS);
        int cities = FactionBribePacket.liftCityTolerance(sp, fid, POINTS);
        int repAfter = fm.getPlayerReputation(sp.m_20148_(), fid);
        int tolAfter = cd.getTolerance(cityLong, sp.m_20148_());
        say(src, "после: репутация " + repAfter + ", терпимость " + tolAfter
                + ", городов затронуто " + cities);

        head(src, "ВЕРДИКТ");
        verdict(src, repAfter > repBefore, "репутация выросла", repBefore + " → " + repAfter);
        verdict(src, cities > 0, "подкуп дошёл до городов фракции",
                cities > 0 ? cities + " городов" : "НОЛЬ — деньги не доходят до тех, кто бьёт");
        // Tolerance is measured only for the probe city, even when several cities were lifted.
        verdict(src, tolAfter > tolBefore,
                "терпимость города выросла — именно по ней жители решают, бить или нет",
                tolBefore + " → " + tolAfter);
        return 1;
    }

}
