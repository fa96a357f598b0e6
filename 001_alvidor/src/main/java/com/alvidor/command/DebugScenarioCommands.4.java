package com.alvidor.command;
import com.alvidor.city.CityData;
import com.alvidor.city.PendingDamage;
import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.brigadier.context.CommandContext;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

final class DebugScenarioCommands {

    /** СЦЕНАРИЙ НАВИГАЦИИ: доказывает, что боец знает границу своей изведанной земли
     *  и не фантазирует маршруты сквозь неизвестность.
     */
    private static int scenarioNav(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        // Any exception from the lookup ends the command with 0 before anything is built.
        try { sp = src.m_81375_(); }
        catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        BlockPos base = buildPlatform(level, sp, 5, false);
        head(src, "СТЕНД «ГРАНИЦА ЗНАНИЯ НАВИГАЦИИ»");

        KenshiMobBase walker = spawnHuman(level, base,
                FactionId.DUST_BANDITS, "Ходок");
        if (walker == null) { src.m_81352_(Component.m_237113_("§cне удалось заспавнить")); return 0; }
        // The scenario only makes sense for KenshiGroundNavigation, so any other navigation ends
        // the command with 0.
        if (!(walker.m_21573_() instanceof KenshiGroundNavigation nav)) {
            src.m_81352_(Component.m_237113_("§cу бойца не наша навигация — стенд не про него"));
            return 0;
        }
        // Снимаем все цели и задачи, чтобы живые поведения не трогали маршрут.
        walker.f_21345_.m_262460_(g -> true);
        walker.f_21346_.m_262460_(g -> true);

        float ceiling = 160f; // потолок поиска
        // Offset on both axes, so the actual distance is about 2828 blocks.
        BlockPos wilderness = base.m_7918_(2000, 0, 2000);
        float here = nav.debugLoadedRadius(base, ceiling);
        float there = nav.debugLoadedRadius(wilderness, ceiling);
        say(src, "потолок поиска: " + (int) ceiling + " блоков");
        say(src, "видно вокруг бойца: " + (int) here + " | вокруг точки в 2000 блоках: " + (int) there);
        verdict(src, here >= 16f, "рядом с игроком планировщику есть по чему считать",
                (int) here + " блоков");
        // The far radius must come out below the search ceiling for the check to pass.
        verdict(src, there < ceiling,
                "ВДАЛИ регион обрезается — там планировщик видел бы воображаемый воздух без пола",
                there < ceiling
                        ? "обрезан до " + (int) there + " вместо " + (int) ceiling
                        : "не обрезан (" + (int) there + ") — обрезка не работает");

        // ── далёкая цель: подрезается ли она до края прогруженного ──
        BlockPos far = base.m_7918_(1200, 0, 1200);
        boolean farLoaded = LoadedChunks.block(level, far);
        BlockPos clipped = nav.loadedTargetToward(far);
        say(src, "цель в " + (int) Math.sqrt(base.m_123331_(far)) + " блоках, её чанк прогружен: "
                + yn(farLoaded));
        // Passes only when a target came back and it differs from the far point; null or an
        // unchanged target both fail.
        verdict(src, clipped != null && !clipped.equals(far),
                "далёкая цель подрезана до края известного, а не отвергнута",
                clipped == null ? "подрезать не во что — идти некуда"
                        : clipped.equals(far) ? "не подрезана"
                        : "подрезана до " + clipped.m_123344_() + " ("
                                + (int) Math.sqrt(base.m_123331_(clipped)) + " блоков от старта)");

        // Checks run after delays, so the command returns 1 before any of these verdicts are
        // printed.
        KenshiCommand.scheduleTask(20, () -> {
            // Запрашиваем маршрут к далёкой цели и отправляем бойца идти к ней.
            walker.m_21573_().m_7864_(far, 0);
            Vec3 startAt = walker.m_20182_();
            walker.m_21573_().m_26519_(far.m_123341_() + 0.5D, far.m_123342_(), far.m_123343_() + 0.5D, 1.0D);
            // The message below reports this 60 delay as 3 seconds.
            KenshiCommand.scheduleTask(60, () -> {
                // ФАКТ: какой маршрут выдан и сдвинулся ли боец вообще.
                Path path = walker.m_21573_().m_7864_(far, 0);
                boolean hasPath = path != null && path.m_77398_() > 0;
                head(src, "ВЕРДИКТ");
                verdict(src, hasPath,
                        "на далёкую цель планировщик выдал маршрут (до края известного)",
                        hasPath ? path.m_77398_() + " узлов" : "маршрута нет — раньше здесь стоял голый отказ");
                double moved = walker.m_20182_().m_82554_(startAt);
                // Movement of up to one block counts as standing still.
                verdict(src, moved > 1.0, "боец пошёл в сторону цели, а не встал",
                        String.format(Locale.ROOT, "прошёл %.1f блока за 3 секунды", moved));
            });
        });
        return 1;
    }

    /** СЦЕНАРИЙ ПЛАНИРОВКИ: проверяет, что при чужом отпечатке плана жители не заводят
     *  заявок на перекладку города, а уборка продолжает работать.
     *
     *  Сохранённый отпечаток плана по очереди подменяется своим и чужим, после каждой
     *  подмены город сканируется заново; в конце возвращается настоящий отпечаток.
     */
    private static int scenarioCityPlan(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); }
        catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        head(src, "СТЕНД «ГЕНПЛАН ПРОТИВ ЗЕМЛИ»");

        CitySites.City city = Territories.cityAt(level, sp.m_20183_().m_123341_(),
                sp.m_20183_().m_123343_());
        if (city == null) {
            src.m_81352_(Component.m_237113_("§cстенд надо запускать НА территории города "
                    + "— встань в городе или у его стен"));
            return 0;
        }
        CityData cd = CityData.get(level);

        // Ключ города в хранилище — угол его квадрата.
        BlockPos origin = new BlockPos(city.cx() - city.radius(), city.flatY(), city.cz() - city.radius());
        long cityLong = origin.m_121878_();
        // План строится заново по сиду мира.
        CityPlan plan = CityPlan.of(city, level.m_7328_());
        long print = plan.fingerprint();
        say(src, "город: " + PatrolSim.key(city) + ", радиус " + city.radius());
        say(src, "отпечаток текущего плана: " + Long.toHexString(print));
        // The current print is written first so the native scan compares against this freshly
        // built plan.
        cd.setPlanPrint(cityLong, print);

        // Перед каждым замером чистим накопленные заявки.
        for (PendingDamage d : cd.getDamagesCopy(cityLong)) cd.removeDamage(cityLong, d.pos);

        boolean structuralNative = CityCitizenDirector.debugScanOnce(level, city, cd, cityLong);
        int rebuildNative = countRebuild(cd, cityLong), tidyNative = countTidy(cd, cityLong);
        say(src, "со своим планом: заявок на ПЕРЕКЛАДКУ " + rebuildNative
                + ", на уборку " + tidyNative);
        verdict(src, structuralNative, "ПРЕДУСЛОВИЕ: со СВОИМ отпечатком структурная сверка включена",
                structuralNative ? "включена" : "выключена — стенду нечего сравнивать");

        // Cleared again so the foreign-plan counts hold only what this scan added, not what the
        // native scan left behind.
        for (PendingDamage d : cd.getDamagesCopy(cityLong)) cd.removeDamage(cityLong, d.pos);
        // XOR with the nonzero constant always yields a value different from the real print, so
        // the scan is guaranteed to see a foreign fingerprint.
        cd.setPlanPrint(cityLong, print ^ 0x5EEDL);
        boolean structuralAlien = CityCitizenDirector.debugScanOnce(level, city, cd, cityLong);
        int rebuildAlien = countRebuild(cd, cityLong), tidyAlien = countTidy(cd, cityLong);
        say(src, "с чужим планом: заявок на ПЕРЕКЛАДКУ " + rebuildAlien
                + ", на уборку " + tidyAlien);
        head(src, "ВЕРДИКТ");
        verdict(src, !structuralAlien,
                "с ЧУЖИМ отпечатком структурная сверка отключается",
                structuralAlien ? "всё ещё сверяет — город будут перестраивать под чужой план"
                        : "отключена");
        verdict(src, rebuildAlien == 0,
                "по чужому плану не заведено ни одной заявки на перекладку города",
                rebuildAlien == 0 ? "ноль" : rebuildAlien + " выдуманных перекладок");
        // If the native scan produced no tidy tasks there is nothing to compare, so this check
        // passes regardless.
        verdict(src, tidyAlien > 0 || tidyNative == 0,
                "уборка мусора и деревьев продолжает работать — она от плана не зависит",
                tidyAlien + " задач уборки (со своим планом было " + tidyNative + ")");

        // Cleared so the restored scan's rebuild count starts from zero.
        for (PendingDamage d : cd.getDamagesCopy(cityLong)) cd.removeDamage(cityLong, d.pos);
        // Without restoring the real print the city keeps the foreign one and its structural check
        // stays off after the command ends.
        cd.setPlanPrint(cityLong, print);
        boolean restored = CityCitizenDirector.debugScanOnce(level, city, cd, cityLong);
        verdict(src, restored, "отпечаток возвращён, город снова под присмотром",
                restored ? "сверка снова работает, перекладок " + countRebuild(cd, cityLong)
                        : "сверка осталась выключенной");
        return 1;
    }

    // Заявки, где исходный блок не воздух, — перекладка.
    private static int countRebuild(CityData cd, long cityLong) {
        int n = 0;
        for (PendingDamage d : cd.getDamagesCopy(cityLong)) if (!d.original.m_60795_()) n++;
        return n;
    }

    // Заявки, где исходный блок воздух, — уборка.
    private static int countTidy(CityData cd, long cityLong) {
        int n = 0;
        for (PendingDamage d : cd.getDamagesCopy(cityLong)) if (d.original.m_60795_()) n++;
        return n;
    }

}
