package com.alvidor.command;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.factions.FactionId;
import com.mojang.brigadier.context.CommandContext;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/**
 * КОМАНДЫ-СЦЕНАРИИ. Короткий сюжет на стенде с ВЕРДИКТОМ прямо в чате:
 * что должно было сработать и что получилось на деле.
 */
final class DebugScenarioCommands {

    private static float bodyHp(KenshiMobBase m) {
        float sum = 0;
        for (LimbType lt : LimbType.values()) sum += m.getLimbs().getNaturalHp(lt);
        return sum;
    }

    /**
     * Две осады подряд по ОДНОЙ точке: первая раздаёт бойцам задачи, вторая
     * разворачивается поверх. Вердикт — отпущены ли бойцы первой осады и
     * вернулся ли у них ИИ.
     */
    private static int scenarioRedeploy(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        BlockPos center = sp.m_20183_();
        head(src, "СТЕНД «ПОВТОРНЫЙ РЕЙД ПО ТОМУ ЖЕ ГОРОДУ»");

        var first = SiegeDirector.deploy(level, center, 40,
                FactionId.HOLY_NATION, 6, 1);
        if (first == null) { src.m_81352_(Component.m_237113_("§cпервая осада не развернулась")); return 0; }
        // Snapshot of the troop ids, so every later check looks at the same mobs whatever happens
        // to first.troops after the second deploy.
        List<UUID> troops = new ArrayList<>(first.troops);
        say(src, "первая осада развернулась, бойцов: " + troops.size());
        if (troops.isEmpty()) {
            src.m_81352_(Component.m_237113_("§cбойцы не заспавнились — стенду нечего смотреть"));
            return 0;
        }

        // The wait counter is in ticks and starts at 0. Checking runs through the scheduler, so
        // the command returns 1 before any verdict appears in chat.
        waitForSiegeTask(src, level, troops, center, 0);
        return 1;
    }

    /**
     * Ждём, пока директор раздаст бойцам задачи осады, проверяя раз в секунду.
     * С ТАЙМАУТОМ в 10 с: после него поля осады выставляет сам стенд.
     */
    private static void waitForSiegeTask(CommandSourceStack src, ServerLevel level,
                                         List<UUID> troops, BlockPos center, int waited) {
        int tasked = countWithSiegeTask(level, troops);
        if (tasked > 0) {
            verdict(src, true, "ПРЕДУСЛОВИЕ: директор раздал задачи бойцам",
                    tasked + " из " + troops.size() + " с полями осады (ждали "
                    + (waited / 20) + " c)");
            secondDeploy(src, level, troops, center);
            return;
        }
        // Checks happen at 0, 20, … 200 ticks, which is 11 checks. Only after the one at 200 does
        // the stand set the fields itself.
        if (waited < 200) {
            // Each call schedules the next one instead of looping, so the server thread is never
            // blocked while waiting.
            KenshiCommand.scheduleTask(20, () ->
                    waitForSiegeTask(src, level, troops, center, waited + 20));
            return;
        }
        // Здесь стенд НЕ обрывается: поля осады выставляются вручную,
        // и вторая осада запускается всё равно.
        int set = 0;
        for (UUID id : troops) {
            Entity found = level.m_8791_(id);
            // Dead or unloaded troops are skipped, so set can be smaller than troops.size().
            if (found instanceof KenshiMobBase m && m.m_6084_()) {
                m.siege().holdPos(center);
                m.siege().guardCenter(center);
                set++;
            }
        }
        say(src, "§eдиректор за 10 c задач не раздал — поля выставлены стендом на "
                + set + " бойцах");
        // The count is taken again after setting. If no troop is alive it stays 0 and the
        // precondition fails even though the second siege still runs.
        verdict(src, countWithSiegeTask(level, troops) > 0,
                "ПРЕДУСЛОВИЕ: у бойцов стоят поля осады",
                countWithSiegeTask(level, troops) + " из " + troops.size());

        secondDeploy(src, level, troops, center);
    }

    /** Вторая осада по той же точке; через 2 с проверяем, что бойцы первой
     *  отпущены без задач осады и снова при ИИ. */
    private static void secondDeploy(CommandSourceStack src, ServerLevel level,
                                     List<UUID> troops, BlockPos center) {
        say(src, "§7— разворачиваем ВТОРУЮ осаду по той же точке —");
        SiegeDirector.deploy(level, center, 40,
                FactionId.HOLY_NATION, 6, 1);
        // 40 ticks is 2 s after the second deploy.
        KenshiCommand.scheduleTask(40, () -> {
            int stranded = countWithSiegeTask(level, troops);
            int alive = 0;
            int noAi = 0;
            for (UUID id : troops) {
                Entity found = level.m_8791_(id);
                if (found instanceof KenshiMobBase m && m.m_6084_()) {
                    alive++;
                    // Downed mobs are left out, so only standing mobs with this flag count as
                    // frozen.
                    if (m.m_21525_() && !m.isDown()) noAi++;
                }
            }
            say(src, "первая армия: живых " + alive
                    + ", с задачей от снятой осады " + stranded
                    + ", без ИИ и не сбитых " + noAi);
            head(src, "ВЕРДИКТ");
            verdict(src, stranded == 0,
                    "бойцы снятой осады отпущены — задач от мёртвого директора не осталось",
                    stranded == 0 ? "отпущены все"
                            : stranded + " брошены с флагами: невидимы для сторожа затупов, гола тревоги, отступления и троттлинга");
            verdict(src, noAi == 0,
                    "у отпущенных вернулся ИИ",
                    noAi == 0 ? "все на ногах с ИИ" : noAi + " стоят истуканами");
        });
    }

    /**
     * A mob counts if any one of the four siege fields is set. A negative moveToId means no
     * target. Dead or missing mobs never count, so a killed troop is not reported as stranded.
     */
    private static int countWithSiegeTask(ServerLevel level, List<UUID> ids) {
        int n = 0;
        for (UUID id : ids) {
            Entity found = level.m_8791_(id);
            if (found instanceof KenshiMobBase m && m.m_6084_() && (
                    m.siege().holdPos() != null || m.siege().moveToId() >= 0
                    || m.siege().guardCenter() != null || m.siege().gunner())) n++;
        }
        return n;
    }

    /**
     * Клинок, отобранный осадой: первый боец гибнет с клинком в записи и должен
     * уронить его в мир; второму выбивают арбалет, и он должен взять клинок
     * из записи обратно в руку.
     */
    private static int scenarioWeapon(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        BlockPos base = buildPlatform(level, sp, 20);

        head(src, "СТЕНД «КЛИНОК, ОТОБРАННЫЙ ОСАДОЙ»");

        // 1) Первый боец: клинок в записи, арбалет в руке, затем гибель.
        KenshiMobBase dead = spawnHuman(level, base, FactionId.HOLY_NATION, "Защитник-1");
        if (dead == null) {
            src.m_81352_(Component.m_237113_("§cне удалось заспавнить бойца"));
            return 0;
        }
        stowWeapon(dead, new ItemStack(Items.f_42388_)); // в руке арбалет

        verdict(src, !dead.siege().preSiegeWeapon().m_41619_()
                        && dead.m_21205_().m_41720_() instanceof CrossbowItem,
                "ПРЕДУСЛОВИЕ: клинок в записи, арбалет в руке",
                "в записи " + dead.siege().preSiegeWeapon().m_41786_().getString()
                + ", в руке " + dead.m_21205_().m_41786_().getString());

        // The position is saved before the kill, because the drop search later centres on it.
        BlockPos deathAt = dead.m_20183_();
        // The damage is far above any body HP, so the mob dies from this one hit.
        dead.m_6469_(level.m_269111_().m_287172_(), 10000f);

        // 2) Второй: арбалет выбит из руки, клинок остаётся только в записи.
        KenshiMobBase disarmed = spawnHuman(level, base.m_7918_(0, 0, 16),
                FactionId.HOLY_NATION, "Защитник-2");
        if (disarmed == null) {
            src.m_81352_(Component.m_237113_("§cне удалось заспавнить второго"));
            return 0;
        }
        disarmed.m_21553_(false);
        stowWeapon(disarmed, new ItemStack(Items.f_42383_)); // был с мечом
        // After stowWeapon the hand holds the replacement item. Emptying it leaves the melee
        // weapon only in the siege record.
        disarmed.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        say(src, "у второго выбили арбалет — клинок остался только в записи");

        // 3) Через 4 с: выпал ли клинок погибшего и вернулся ли он в руку второму.
        KenshiCommand.scheduleTask(80, () -> {
            head(src, "ВЕРДИКТ");

            int swords = 0;
            for (ItemEntity it : level.m_45976_(ItemEntity.class,
                    new AABB(deathAt).m_82377_(24, 64, 24))) {
                if (it.m_32055_().m_41720_() == Items.f_42388_) swords += it.m_32055_().m_41613_();
            }
            verdict(src, swords > 0,
                    "погибший роняет отобранный клинок в мир",
                    swords > 0 ? "лежит на земле, " + swords + " шт."
                            : "клинка нет нигде — город обеднел на один меч и никто не заметил");

            // A dead fighter never passes, even if the item is still in its hand.
            boolean back = disarmed.m_6084_() && disarmed.m_21205_().m_41720_() == Items.f_42383_;
            boolean recordCleared = disarmed.siege().preSiegeWeapon().m_41619_();
            verdict(src, back,
                    "обезоруженный забирает клинок обратно в руку",
                    !disarmed.m_6084_() ? "боец не дожил"
                            : back ? "меч в руке"
                            : "в руке " + (disarmed.m_21205_().m_41619_() ? "пусто" : disarmed.m_21205_().m_41786_().getString())
                                    + " — дерётся кулаками с мечом «в кармане»");
            verdict(src, recordCleared,
                    "запись осады очищена",
                    recordCleared ? "пуста"
                            : "клинок всё ещё заперт в ней");
        });
        return 1;
    }

    /**
     * The melee goes into the hand first, then a copy goes into the record, then the hand is
     * overwritten. Copies keep the hand, the record and the caller's stack from sharing one
     * instance.
     */
    private static void stowWeapon(KenshiMobBase m, ItemStack melee) {
        m.m_8061_(EquipmentSlot.MAINHAND, melee.m_41777_());
        m.siege().preSiegeWeapon(melee.m_41777_());
        m.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
    }
}
