package com.alvidor.command;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.MedBedBlock;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.mojang.brigadier.context.CommandContext;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

final class DebugScenarioCommands {

    /**
     * «Возврат ИИ» — стенд на настоящих бойцах: ИИ гасят несколько причин сразу, и снятие
     * одной из них не должно включать ИИ, пока держит другая.
     * <ol>
     *   <li>наводчик за орудием в нокауте;</li>
     *   <li>боец в марш-колонне в нокауте;</li>
     *   <li>раненый на койке лазарета, потом удар;</li>
     *   <li>сим-слой поверх лазарета.</li>
     * </ol>
     */
    private static int scenarioNoAi(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        // Throws when the command is not run by a player, and 0 then reports the command as
        // failed.
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        BlockPos base = buildPlatform(level, sp, 7);

        KenshiMobBase gun = spawnHuman(level, base.m_7918_(-4, 0, -2), FactionId.DUST_BANDITS, "НАВОДЧИК");
        KenshiMobBase mar = spawnHuman(level, base.m_7918_(0, 0, -2), FactionId.DUST_BANDITS, "КОЛОННА");
        KenshiMobBase med = spawnHuman(level, base.m_7918_(4, 0, -2), FactionId.DUST_BANDITS, "РАНЕНЫЙ");
        // Any missing fighter would break the later stages, so nothing is scheduled unless all
        // three spawned.
        if (gun == null || mar == null || med == null) {
            src.m_81352_(Component.m_237113_("§cне удалось создать участников"));
            return 0;
        }

        head(src, "СТЕНД «ВОЗВРАТ ИИ»  —  ИИ гасит один механизм, включает другой");
        say(src, "§7мерим МИР: isNoAi() — тот самый флаг, что останавливает голы;");
        say(src, "§7набор причин печатаем рядом, чтобы видеть, кто именно держит");

        // Each stage is a delayed task, and the delays fix the order; every check runs in a later
        // task than the change it measures.
        KenshiCommand.scheduleTask(5, () -> {
            head(src, "1) НАВОДЧИК ЗА ОРУДИЕМ, которого вырубили");
            gun.suspendAi(AiSuspension.Reason.SIEGE_GUNNER);
            knockOut(gun);
        });

        KenshiCommand.scheduleTask(30, () -> {
            // If both reasons are not held here, the later checks for this fighter prove nothing.
            boolean both = gun.aiSuspension().has(AiSuspension.Reason.SIEGE_GUNNER)
                    && gun.aiSuspension().has(AiSuspension.Reason.KNOCKED_OUT);
            say(src, "  держат: " + gun.aiSuspension() + ", NoAi " + yn(gun.m_21525_()));
            verdict(src, both && gun.m_21525_(), "ПРЕДУСЛОВИЕ: держат обе причины, ИИ выключен",
                    both ? "обе на месте" : "держателей меньше двух — дальше мерить нечего");
            // теперь убираем орудие, а нокаут оставляем
            gun.resumeAi(AiSuspension.Reason.SIEGE_GUNNER);
        });

        KenshiCommand.scheduleTask(45, () -> {
            boolean stillOut = gun.m_21525_()
                    && !gun.aiSuspension().has(AiSuspension.Reason.SIEGE_GUNNER)
                    && gun.aiSuspension().has(AiSuspension.Reason.KNOCKED_OUT);
            say(src, "  орудие разбито → " + gun.aiSuspension() + ", NoAi " + yn(gun.m_21525_()));
            verdict(src, stillOut, "осада сняла свою причину, отключка держит дальше",
                    stillOut ? "ИИ не включён, держит отключка"
                            : "ИИ вернули бессознательному — причины затирают друг друга");

            // возвращаем бойцу кровь
            healUp(gun);
        });

        KenshiCommand.scheduleTask(200, () -> {
            // Only an empty reason set counts as free, so the knock-out must end on its own in the
            // gap after the heal at 45.
            boolean free = !gun.m_21525_() && gun.aiSuspension().count() == 0;
            say(src, "  очнулся → " + gun.aiSuspension() + ", NoAi " + yn(gun.m_21525_()));
            verdict(src, free, "снята последняя причина — ИИ вернулся",
                    free ? "боец снова управляем" : "истукан: держит " + gun.aiSuspension()
                            + " (причина осады не снялась)");
        });

        KenshiCommand.scheduleTask(210, () -> {
            head(src, "2) МАРШ-КОЛОННА, бойца в ней вырубили");
            mar.suspendAi(AiSuspension.Reason.MARCHING);
            knockOut(mar);
        });

        KenshiCommand.scheduleTask(235, () -> {
            say(src, "  держат: " + mar.aiSuspension() + ", NoAi " + yn(mar.m_21525_()));
            // теперь роспуск колонны, а отключка держится
            mar.resumeAi(AiSuspension.Reason.MARCHING);
        });

        KenshiCommand.scheduleTask(250, () -> {
            // The knock-out is not tested by name; a mob that still has no AI after the march
            // reason is dropped counts as held.
            boolean stillOut = mar.m_21525_() && !mar.aiSuspension().has(AiSuspension.Reason.MARCHING);
            say(src, "  колонна распущена → " + mar.aiSuspension() + ", NoAi " + yn(mar.m_21525_()));
            verdict(src, stillOut, "марш отпустил, отключка держит дальше",
                    stillOut ? "ИИ не включён" : "распад колонны поднял бессознательного на ноги");
            healUp(mar);
        });

        KenshiCommand.scheduleTask(420, () -> {
            boolean free = !mar.m_21525_() && mar.aiSuspension().count() == 0;
            say(src, "  очнулся → " + mar.aiSuspension() + ", NoAi " + yn(mar.m_21525_()));
            verdict(src, free, "после марша и отключки ИИ вернулся",
                    free ? "боец снова управляем" : "истукан: держит " + mar.aiSuspension());
        });

        BlockPos bed = base.m_7918_(4, 1, 2);
        KenshiCommand.scheduleTask(430, () -> {
            head(src, "3) ЛАЗАРЕТ: уложили на койку, потом ударили");
            placeMedBed(level, bed);
            LimbHealthData l = med.getLimbs();
            // Blood is set to half the maximum, e.g. 100 becomes 50, so the fighter is wounded
            // when laid on the bed.
            l.setBlood(l.getMaxBlood() * 0.5F);
            med.setLimbs(l);
            // Centred on the foot block and 0.55 above its base, so the mob lies on the bed.
            med.m_6021_(bed.m_123341_() + 0.5, bed.m_123342_() + 0.55, bed.m_123343_() + 0.5);
            // причину MED_REST не ставим руками: её должна поставить сама койка
            med.medRestBed = bed;
        });

        KenshiCommand.scheduleTask(480, () -> {
            boolean held = med.aiSuspension().has(AiSuspension.Reason.MED_REST) && med.m_21525_();
            say(src, "  на койке → " + med.aiSuspension() + ", NoAi " + yn(med.m_21525_()));
            verdict(src, held, "ПРЕДУСЛОВИЕ: койка сама поставила причину и выключила ИИ",
                    held ? "лежит смирно" : "койка не удержала — лазарет мимо общей бухгалтерии");
            // A hit of 2.0 generic damage should make the bed let go; the result is checked at
            // 495.
            med.m_6469_(med.m_269291_().m_269264_(), 2.0F);
        });

        KenshiCommand.scheduleTask(495, () -> {
            boolean up = !med.m_21525_() && med.medRestBed == null
                    && !med.aiSuspension().has(AiSuspension.Reason.MED_REST);
            say(src, "  ударили → " + med.aiSuspension() + ", NoAi " + yn(med.m_21525_())
                    + ", койка " + (med.medRestBed == null ? "§aотпустила§r" : "§cдержит§r"));
            verdict(src, up, "встал с койки и получил ИИ обратно",
                    up ? "поднялся и управляем" : "остался лежать: держит " + med.aiSuspension());
        });

        // 4) сим-слой поверх лазарета: выход из сим-режима должен оставить раненого на койке
        KenshiCommand.scheduleTask(505, () -> {
            head(src, "4) СИМ-СЛОЙ ПОВЕРХ ЛАЗАРЕТА — выход из сим-режима не будит с койки");
            // Here MED_REST is set by hand, not by the bed, so two reasons are held at once.
            med.suspendAi(AiSuspension.Reason.MED_REST);
            med.suspendAi(AiSuspension.Reason.SIM_WANDER);
        });
        KenshiCommand.scheduleTask(520, () -> {
            // Sim mode is lifted in the same task as the check, so nothing can act on the mob in
            // between.
            med.resumeAi(AiSuspension.Reason.SIM_WANDER);
            boolean stillOut = med.m_21525_()
                    && med.aiSuspension().has(AiSuspension.Reason.MED_REST);
            say(src, "  сим-режим снят → " + med.aiSuspension() + ", NoAi " + yn(med.m_21525_()));
            verdict(src, stillOut, "лазарет продолжает держать, ИИ не включён",
                    stillOut ? "остался лежать, как и должен" : "сим-слой поднял раненого с койки");
            // Lifted only after the check, so the final stage sees the last holder removed.
            med.resumeAi(AiSuspension.Reason.MED_REST);
        });

        KenshiCommand.scheduleTask(535, () -> {
            boolean free = !med.m_21525_() && med.aiSuspension().count() == 0;
            say(src, "  койка отпустила → " + med.aiSuspension() + ", NoAi " + yn(med.m_21525_()));
            verdict(src, free, "снят последний держатель — ИИ вернулся",
                    free ? "боец снова управляем" : "истукан: держит " + med.aiSuspension());
            head(src, "СТЕНД ЗАВЕРШЁН");
        });

        // Returns at once; results arrive later from the tasks, and the spawned fighters stay in
        // the world.
        return 1;
    }

    /** Вернуть бойцу полную кровь. */
    private static void healUp(KenshiMobBase mob) {
        LimbHealthData l = mob.getLimbs();
        l.setBlood(l.getMaxBlood());
        mob.setLimbs(l);
    }

    /** Поставить настоящую медкойку: ногами в {@code foot}, изголовьем на север. */
    private static void placeMedBed(ServerLevel level, BlockPos foot) {
        // The foot sits at the given position and the head one block north, both facing north, as
        // a two-block bed needs.
        MedBedBlock block = (MedBedBlock) KenshiBlocks.MED_BED.get();
        BlockPos head = foot.m_121945_(Direction.NORTH);
        // Flag 3 updates neighbours and sends the change to clients.
        level.m_7731_(foot, (BlockState) ((BlockState) block.m_49966_()
                .m_61124_(MedBedBlock.f_54117_, Direction.NORTH))
                .m_61124_(MedBedBlock.PART, BedPart.FOOT), 3);
        level.m_7731_(head, (BlockState) ((BlockState) block.m_49966_()
                .m_61124_(MedBedBlock.f_54117_, Direction.NORTH))
                .m_61124_(MedBedBlock.PART, BedPart.HEAD), 3);
    }

    /**
     * Each unordered pair is checked once, with i before j; four factions give six checks, and a
     * faction listed twice is paired with itself.
     */
    private static int countHostilePairs(FactionManager fm, List<FactionId> fs) {
        int n = 0;
        for (int i = 0; i < fs.size(); i++)
            for (int j = i + 1; j < fs.size(); j++)
                if (fm.areHostile(fs.get(i), fs.get(j))) n++;
        return n;
    }

    /**
     * The number of unordered pairs, n(n-1)/2: 4 gives 6, and 0 or 1 give 0.
     */
    private static int pairCount(int n) { return n * (n - 1) / 2; }

}
