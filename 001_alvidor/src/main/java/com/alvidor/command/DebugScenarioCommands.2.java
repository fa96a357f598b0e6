package com.alvidor.command;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.machine.AbstractMachineBlockEntity;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.mojang.brigadier.context.CommandContext;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Debug stands that build a scene next to the calling player, schedule checks in ticks and print
 * verdicts to chat. Each returns 0 when setup fails and 1 once the scene is running.
 */
final class DebugScenarioCommands {

    // ─────────────────────────────────────────────────────────────────────
    //  СЦЕНАРИЙ 1. Кабинка пленения
    // ─────────────────────────────────────────────────────────────────────

    private static int scenarioCage(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try {
            // If the source yields no player, the command ends with 0 and builds nothing.
            sp = src.m_81375_();
        } catch (Exception e) {
            return 0;
        }
        ServerLevel level = sp.m_284548_();

        BlockPos base = buildPlatform(level, sp, 6);

        // Две кабинки бок о бок: в обеих ровно один пленник,
        // единственное отличие — владелец.
        BlockPos cageWild = base.m_7918_(-2, 1, 0);
        BlockPos cageOwned = base.m_7918_(2, 1, 0);

        CageBlockEntity beWild = placeCage(level, cageWild);
        CageBlockEntity beOwned = placeCage(level, cageOwned);
        if (beWild == null || beOwned == null) {
            src.m_81352_(Component.m_237113_("§cне удалось поставить клетки"));
            return 0;
        }

        KenshiMobBase wild = spawnHuman(level, cageWild, FactionId.DUST_BANDITS, "ДИКИЙ");
        KenshiMobBase owned = spawnHuman(level, cageOwned, FactionId.DUST_BANDITS, "МОЙ");
        if (wild == null || owned == null) {
            src.m_81352_(Component.m_237113_("§cне удалось создать участников"));
            return 0;
        }
        owned.setOwnerUUID(sp.m_20148_());

        // Both captives are knocked out before imprisoning, so they enter their cages in the same
        // state and the owner stays the only difference.
        knockOut(wild);
        knockOut(owned);

        beWild.imprison(wild);
        beOwned.imprison(owned);

        head(src, "СТЕНД «КЛЕТКА»  —  два одинаковых пленника, отличие только во владельце");
        say(src, "§7клетки на " + cageWild.m_123344_() + " и " + cageOwned.m_123344_());

        report(src, "t=0", beWild, wild, beOwned, owned);

        // The scheduled reports capture the source, both cages and both mobs, and print at ticks
        // 25, 60 and 120 after the t=0 report.
        KenshiCommand.scheduleTask(25, () -> report(src, "t=25", beWild, wild, beOwned, owned));
        KenshiCommand.scheduleTask(60, () -> report(src, "t=60", beWild, wild, beOwned, owned));

        KenshiCommand.scheduleTask(120, () -> {
            report(src, "t=120", beWild, wild, beOwned, owned);

            boolean wildHeld = beWild.isOccupied() && wild.isImprisoned();
            boolean ownedHeld = beOwned.isOccupied() && owned.isImprisoned();
            head(src, "ВЕРДИКТ 1 — своего НПС можно посадить в клетку");
            verdict(src, wildHeld, "дикий сидит в клетке",
                    wildHeld ? "сидит" : "клетка его потеряла");
            verdict(src, ownedHeld, "свой сидит в клетке ровно так же",
                    ownedHeld ? "сидит" : "запись снята — тело в решётке, но пленником не считается");
        });

        // Проверяем, что дикого держат обе причины, затем выпускаем его из клетки.
        KenshiCommand.scheduleTask(130, () -> {
            head(src, "ВЕРДИКТ 2 — кто держит ИИ выключенным");
            say(src, "  ДИКИЙ: " + wild.aiSuspension() + "   МОЙ: " + owned.aiSuspension());
            boolean bothHold = wild.aiSuspension().has(AiSuspension.Reason.CAGED)
                    && wild.aiSuspension().has(AiSuspension.Reason.KNOCKED_OUT);
            verdict(src, bothHold, "держат ОБЕ причины сразу — и отключка, и клетка",
                    bothHold ? "обе на месте" : "держателей меньше двух: " + wild.aiSuspension());
            beWild.release(null);
        });

        // This runs 10 ticks after the release at 130. The knock-out reason must still hold here
        // because the cage removed only its own reason.
        KenshiCommand.scheduleTask(140, () -> {
            boolean stillOut = wild.m_21525_()
                    && wild.aiSuspension().has(AiSuspension.Reason.KNOCKED_OUT)
                    && !wild.aiSuspension().has(AiSuspension.Reason.CAGED);
            say(src, "  после выпуска из клетки ДИКИЙ: " + wild.aiSuspension()
                    + ", NoAi " + yn(wild.m_21525_()));
            verdict(src, stillOut, "клетка сняла СВОЮ причину, отключка держит дальше",
                    stillOut ? "держит отключка, ИИ не включён"
                            : "ИИ вернули бессознательному — причины затирают друг друга");

            // Восстанавливаем кровь, чтобы снять отключку.
            LimbHealthData limbs = wild.getLimbs();
            limbs.setBlood(limbs.getMaxBlood());
            wild.setLimbs(limbs);
        });

        // Fifty ticks after the blood refill, the mob counts as awake only if both the printed
        // NoAi value is off and no suspension reason remains.
        KenshiCommand.scheduleTask(190, () -> {
            boolean awake = !wild.m_21525_() && !wild.aiSuspension().isSuspended();
            say(src, "  после лечения ДИКИЙ: " + wild.aiSuspension()
                    + ", NoAi " + yn(wild.m_21525_()) + ", лежит " + yn(wild.isDown()));
            head(src, "ВЕРДИКТ 3 — ИИ возвращается по снятии ПОСЛЕДНЕЙ причины");
            verdict(src, awake, "держателей не осталось — боец снова управляем",
                    awake ? "ИИ вернулся" : "боец остался с выключенным ИИ: " + wild.aiSuspension());
        });

        return 1;
    }

    /**
     * The lower half goes at pos and the upper half one block above it. The block entity is read
     * at the lower position, and null is returned when no cage entity is there.
     */
    private static CageBlockEntity placeCage(ServerLevel level, BlockPos pos) {
        level.m_7731_(pos, KenshiBlocks.CAGE.get().m_49966_()
                .m_61124_(CageBlock.HALF, DoubleBlockHalf.LOWER), 3);
        level.m_7731_(pos.m_7494_(), KenshiBlocks.CAGE.get().m_49966_()
                .m_61124_(CageBlock.HALF, DoubleBlockHalf.UPPER), 3);
        return level.m_7702_(pos) instanceof CageBlockEntity be ? be : null;
    }

    private static void report(CommandSourceStack src, String t,
                               CageBlockEntity bw, KenshiMobBase w,
                               CageBlockEntity bo, KenshiMobBase o) {
        say(src, "§e" + t + "§r  ДИКИЙ: клетка " + yn(bw.isOccupied())
                + ", пленник " + yn(w.isImprisoned())
                + ", лежит " + yn(w.isDown())
                + ", NoAi " + yn(w.m_21525_())
                + ", держат " + w.aiSuspension());
        say(src, "     МОЙ:   клетка " + yn(bo.isOccupied())
                + ", пленник " + yn(o.isImprisoned())
                + ", лежит " + yn(o.isDown())
                + ", NoAi " + yn(o.m_21525_())
                + ", держат " + o.aiSuspension());
    }
    // ─────────────────────────────────────────────────────────────────────
    //  СЦЕНАРИЙ 2. Аренда бурильного станка
    // ─────────────────────────────────────────────────────────────────────

    private static int scenarioClaim(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try {
            sp = src.m_81375_();
        } catch (Exception e) {
            return 0;
        }
        ServerLevel level = sp.m_284548_();

        BlockPos base = buildPlatform(level, sp, 5);
        BlockPos drill = base.m_7918_(0, 1, -2);
        // The drill sits two blocks back from the middle, one block up. The two workers stand two
        // blocks to either side.
        level.m_7731_(drill, KenshiBlocks.ORE_DRILL.get().m_49966_(), 3);
        if (!(level.m_7702_(drill) instanceof AbstractMachineBlockEntity be)) {
            src.m_81352_(Component.m_237113_("§cне удалось поставить бур"));
            return 0;
        }

        KenshiMobBase first = spawnHuman(level, base.m_7918_(-2, 0, 0),
                FactionId.PLAYER, "ПЕРВЫЙ");
        KenshiMobBase second = spawnHuman(level, base.m_7918_(2, 0, 0),
                FactionId.PLAYER, "ВТОРОЙ");
        if (first == null || second == null) {
            return 0;
        }
        first.setOwnerUUID(sp.m_20148_());
        second.setOwnerUUID(sp.m_20148_());

        head(src, "СТЕНД «АРЕНДА БУРА»  —  один бур, два работяги");
        // The claim's result is printed as is. The second worker's check shows whether the claim
        // blocks a different UUID.
        boolean took = be.claim(first.m_20148_());
        say(src, "ПЕРВЫЙ занял бур: " + yn(took));
        say(src, "ВТОРОЙ видит бур занятым: " + yn(be.isClaimedByOther(second.m_20148_())));
        say(src, "§7— вырубаем ПЕРВОГО (как в рейде: КО, клетка, лазарет, расчёт оружия) —");

        // This takes the first worker out without calling release on the drill. The tick 60 check
        // shows whether the claim clears by itself.
        first.m_21557_(true);

        // Через 60 тиков проверяем, снялась ли аренда выбывшего.
        KenshiCommand.scheduleTask(60, () -> {
            boolean stillLocked = be.isClaimedByOther(second.m_20148_());
            say(src, "§eчерез 3 с§r  бур всё ещё занят выбывшим: " + yn(stillLocked));
            head(src, "ВЕРДИКТ");
            verdict(src, !stillLocked, "аренда снимается сама, когда работяга выбыл",
                    stillLocked ? "бур заперт навсегда — release() живёт только в stop(), "
                            + "а NoAi останавливает goalSelector, и stop() недостижим" : "снялась");
            if (stillLocked) {
                say(src, "§7образец правильной аренды — work/StationClaims: TTL 400 тиков,");
                say(src, "§7в javadoc там описан ровно этот случай («работник может умереть»).");
            }
        });
        return 1;
    }

    // ─────────────────────────────────────────────────────────────────────
    //  СЕССИЯ 3 — раненый
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Сравнивает у мобов рядом две оценки ранения: по крови и конечностям
     * и по ванильному HP.
     */
    private static int scenarioWounded(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try {
            sp = src.m_81375_();
        } catch (Exception e) {
            return 0;
        }
        ServerLevel level = sp.m_284548_();

        // This looks for mobs within 32 blocks of the player's bounding box that pass the
        // candidate filter.
        List<KenshiMobBase> near = level.m_6443_(KenshiMobBase.class,
                sp.m_20191_().m_82400_(32), candidate -> candidate.m_6084_());

        head(src, "РАНЕН ЛИ БОЕЦ  —  две оценки одного и того же, рядом");
        // Having no mobs nearby is not a failure. The command prints a hint and still returns 1.
        if (near.isEmpty()) {
            say(src, "§7рядом никого; поставь стенд боем: /kenshi debug battle");
            return 1;
        }
        int divergent = 0;
        for (KenshiMobBase mob : near) {
            LimbHealthData limbs = mob.getLimbs();
            // A zero max blood is read as full blood, so the mob is not wounded by this test. For
            // example, 30 of 100 blood gives 0.30, which is under 0.35 and counts as wounded.
            float bloodFrac = limbs.getMaxBlood() > 0 ? limbs.getBlood() / limbs.getMaxBlood() : 1f;
            boolean reallyWounded = mob.isCrawling() || bloodFrac < 0.35f || limbs.isDead();

            // The same zero guard applies to HP. The HP threshold is 0.45, so 10 of 20 HP gives
            // 0.50 and does not count as wounded.
            float hpFrac = mob.m_21233_() > 0 ? mob.m_21223_() / mob.m_21233_() : 1f;
            boolean hpThinksWounded = hpFrac < 0.45f;

            // A mismatch in either direction counts as divergent.
            if (reallyWounded != hpThinksWounded) {
                divergent++;
            }
            say(src, String.format(Locale.ROOT,
                    "%-18s конечности: кровь %5.1f%% ползёт %s §7|§r ванильное HP: %5.1f%% «ранен» %s",
                    mob.m_7755_().getString(),
                    bloodFrac * 100, yn(mob.isCrawling()),
                    hpFrac * 100, yn(hpThinksWounded)));
        }
        head(src, "ВЕРДИКТ");

        int count = divergent;
        verdict(src, count == 0, "обе оценки совпадают у всех",
                count == 0 ? "совпадают" : "расходятся у " + count + " из " + near.size()
                        + " — читатели getHealth() принимают решения по константе");
        return 1;
    }
}
