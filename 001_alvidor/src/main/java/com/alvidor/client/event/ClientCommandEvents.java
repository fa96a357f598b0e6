/*
 * Registers a client-side command tree rooted at the literal "kenshi" on the Forge event bus, with
 * one permission gate, allowsClient, applied at the root. The branches are debug (align screen,
 * billboard baking), anim (engine summary, arm logging, pose dump, global step tempo and blend
 * time, per-gait settings, resource reload) and perf (frame profiler switch). Handlers mostly
 * write static fields on the animation engine, pose and config classes, persist them through the
 * matching save call, then reply to the source. Each handler returns 1 on success and 0 when it
 * refuses.
 */
package com.alvidor.client.event;

import com.alvidor.client.anim.Gaits;
import com.alvidor.client.gui.AlignScreen;
import com.alvidor.client.lod.RaceBillboardBaker;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientCommandEvents {

    /**
     * Everything here is static and reached through the event subscription, so the class is never
     * instantiated.
     */
    private ClientCommandEvents() {}

    /** Клиентские команды /kenshi: нужен уровень прав 2. В выживании в своём
     *  одиночном мире — только если в мире разрешены команды. */
    private static boolean allowsClient(CommandSourceStack src) {
        if (!src.m_6761_(2)) return false;             // минимум уровень 2
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91072_ == null) return true;  // нет мира — не ограничиваем
        if (mc.f_91072_.m_105295_() != GameType.SURVIVAL) return true;  // не выживание — можно
        var integrated = mc.m_91092_();         // свой встроенный сервер
        if (integrated == null) return true;                 // чужой сервер — ему решать
        return integrated.m_129910_().m_5468_();
    }

    @SubscribeEvent
    public static void onRegister(RegisterClientCommandsEvent event) {
        // Because requires is attached to the root literal, a source that fails allowsClient
        // cannot run any kenshi subcommand.
        event.getDispatcher().register(
            LiteralArgumentBuilder.<CommandSourceStack>literal("kenshi")
                .requires(ClientCommandEvents::allowsClient)
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("debug")
                    .then(LiteralArgumentBuilder.<CommandSourceStack>literal("align")
                        .executes(ctx -> {
                            // The AlignScreen is built inside the runnable handed to m_6937_, so
                            // it is created when that runnable runs rather than while the command
                            // is being parsed.
                            Minecraft.m_91087_().m_6937_(() ->
                                Minecraft.m_91087_().m_91152_(new AlignScreen()));
                            return 1;
                        }))
                    // фотобудка биллбордов
                    .then(LiteralArgumentBuilder.<CommandSourceStack>literal("bakebillboards")
                        .executes(ClientCommandEvents::cmdBakeBillboards)))
                // ── диагностика и настройка анимаций
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("anim")
                    .executes(ClientCommandEvents::cmdAnimInfo)
                    // ── 20 секунд пишем замеры правой руки в .minecraft/kenshi_armlog.txt
                    .then(LiteralArgumentBuilder.<CommandSourceStack>literal("armlog")
                        .executes(ctx -> {
                            // Stores an absolute deadline rather than a duration. For example, run
                            // at 1,000,000 ms it stores 1,020,000. Running the command again
                            // restarts the 20-second window from the new time.
                            com.alvidor.client.anim.AnimPose.armLogUntil =
                                System.currentTimeMillis() + 20_000L;
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                "§a[Анимации]§r пишу замеры правой руки 20 секунд — иди "
                                + "и беги. §7Файл: .minecraft/kenshi_armlog.txt"), false);
                            return 1;
                        }))
                    .then(LiteralArgumentBuilder.<CommandSourceStack>literal("pose")
                        .executes(ClientCommandEvents::cmdPoseInfo))
                    // ── темп шага и длительность перехода; оба значения сохраняются в конфиг
                    .then(LiteralArgumentBuilder.<CommandSourceStack>literal("speed")
                        .then(RequiredArgumentBuilder.<CommandSourceStack, Float>argument(
                                "множитель", FloatArgumentType.floatArg(0.1f, 10f))
                            .executes(ctx -> {
                                // Brigadier rejects values outside 0.1–10 before this lambda runs.
                                // The engine field is what takes effect, and the config field plus
                                // save() keep the value for later sessions. Both must be written
                                // or the two will disagree.
                                float v = FloatArgumentType.getFloat(ctx, "множитель");
                                com.alvidor.client.anim.KenshiAnimEngine.stepSpeed = v;
                                com.alvidor.config.KenshiClientConfig.animStepSpeed = v;
                                com.alvidor.config.KenshiClientConfig.save();
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "§a[Анимации]§r темп шага x" + v + " §7(1.0 — как в ванили; больше = чаще шаги)"), false);
                                return 1;
                            })))
                    .then(LiteralArgumentBuilder.<CommandSourceStack>literal("blend")
                        .then(RequiredArgumentBuilder.<CommandSourceStack, Float>argument(
                                "секунды", FloatArgumentType.floatArg(0.01f, 2f))
                            .executes(ctx -> {
                                // Same pattern as speed, but bounded to 0.01–2 seconds by the
                                // argument type.
                                float v = FloatArgumentType.getFloat(ctx, "секунды");
                                com.alvidor.client.anim.KenshiAnimEngine.blendSeconds = v;
                                com.alvidor.config.KenshiClientConfig.animBlendSeconds = v;
                                com.alvidor.config.KenshiClientConfig.save();
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "§a[Анимации]§r переход между состояниями " + v + "с"), false);
                                return 1;
                            })))
                    // ── ступени походки: порог скорости (from) и темп (speed)
                    .then(LiteralArgumentBuilder.<CommandSourceStack>literal("gait")
                        .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument(
                                "ступень", StringArgumentType.word())
                            .suggests((c, b) -> {
                                // These are only suggestions. Any single word is accepted here and
                                // checked against Gaits in cmdGait.
                                for (var g : Gaits.ALL) b.suggest(g.name);
                                return b.buildFuture();
                            })
                            .then(LiteralArgumentBuilder.<CommandSourceStack>literal("from")
                                .then(RequiredArgumentBuilder.<CommandSourceStack, Float>argument(
                                        "скорость", FloatArgumentType.floatArg(0f, 40f))
                                    .executes(ctx -> cmdGait(ctx, true))))
                            .then(LiteralArgumentBuilder.<CommandSourceStack>literal("speed")
                                .then(RequiredArgumentBuilder.<CommandSourceStack, Float>argument(
                                        "темп", FloatArgumentType.floatArg(0.1f, 10f))
                                    .executes(ctx -> cmdGait(ctx, false))))))
                    // ── перезагрузка ресурсов, чтобы подхватить новые клипы
                    .then(LiteralArgumentBuilder.<CommandSourceStack>literal("reload")
                        .executes(ctx -> {
                            // The reply below is sent as soon as m_91391_ returns, not after any
                            // later work it may start.
                            net.minecraft.client.Minecraft.m_91087_().m_91391_();
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                "§a[Анимации]§r перезагружаю ресурсы — новые клипы подхватятся"), false);
                            return 1;
                        })))
                // ── замер кадра: без аргумента переключает, on/off задают явно
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("perf")
                    .executes(ctx -> cmdPerf(ctx, !com.alvidor.client.diag.FrameProfiler.isOn()))
                    .then(LiteralArgumentBuilder.<CommandSourceStack>literal("on")
                        .executes(ctx -> cmdPerf(ctx, true)))
                    .then(LiteralArgumentBuilder.<CommandSourceStack>literal("off")
                        .executes(ctx -> cmdPerf(ctx, false))))
        );
    }

    private static int cmdPerf(CommandContext<CommandSourceStack> ctx, boolean on) {
        // The reply text is chosen from the requested value, not by reading the state back after
        // setOn.
        com.alvidor.client.diag.FrameProfiler.setOn(on);
        String msg = on
            ? "§a[Кадр]§r замер включён — панель в левом верхнем углу (прячется под F3). "
              + "§7Провалы кадра пишутся в latest.log строкой SLOW FRAME."
            : "§a[Кадр]§r замер выключен.";
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /**
     * Shared by both gait branches; isFrom picks which argument to read and which gait field to
     * change.
     */
    private static int cmdGait(CommandContext<CommandSourceStack> ctx, boolean isFrom) {
        String name = StringArgumentType.getString(ctx, "ступень");
        var g = Gaits.byName(name);
        // When the name matches no gait, it replies with an error listing every name, each
        // preceded by a space, and returns 0 without saving. For example, gaits a and b give
        // "Есть: a b".
        if (g == null) {
            StringBuilder all = new StringBuilder();
            for (var x : Gaits.ALL) all.append(' ').append(x.name);
            ctx.getSource().m_81352_(Component.m_237113_("§c[Анимации]§r нет такой ступени. Есть:" + all));
            return 0;
        }
        // The argument name must match the branch that matched. Asking Brigadier for the other
        // name fails, because that argument is not present in this context.
        float v = FloatArgumentType.getFloat(ctx, isFrom ? "скорость" : "темп");
        // from — порог скорости включения ступени, speed — темп шага
        if (isFrom) g.from = v; else g.speed = v;
        com.alvidor.client.anim.KenshiAnimEngine.saveGaits();

        // подсказка, если у игрока сейчас играет другая ступень
        var mc = net.minecraft.client.Minecraft.m_91087_();
        // With no player, active stays null and no hint is added to the reply.
        String active = mc.f_91074_ == null ? null
            : com.alvidor.client.anim.KenshiAnimEngine.activeGaitOf(mc.f_91074_);
        String hint = "";
        // Compares the edited gait's name with the gait the engine reports for the player, to say
        // whether the change is visible right now.
        if (active != null) hint = g.name.equals(active)
            ? " §7(она сейчас и играет)"
            : " §e(сейчас у тебя играет " + active + " — эта настройка не видна)";
        // hint is reassigned above, so a final copy is needed for the lambda to capture it.
        final String fhint = hint;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "§a[Анимации]§r " + g.name
            + (isFrom ? ": включается от " : ": темп x") + v + fhint), false);
        return 1;
    }

    /**
     * Prints the debug fields left by the last rendered pose, one message per value. Each supplier
     * reads the static field when it is evaluated.
     */
    private static int cmdPoseInfo(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.m_288197_(() -> Component.m_237113_("§6[поза]§r последняя отрисованная: §e"
                + com.alvidor.client.anim.AnimPose.dbgEntity), false);
        src.m_288197_(() -> Component.m_237113_("§6[клип]§r §e"
                + com.alvidor.client.anim.KenshiAnimEngine.dbgClip), false);
        src.m_288197_(() -> Component.m_237113_("§6[правая рука]§r клип задал её: "
                + (com.alvidor.client.anim.AnimPose.dbgArmSet ? "§aДА" : "§cНЕТ")), false);
        // угол руки из клипа и итоговый на модели
        src.m_288197_(() -> Component.m_237113_("§6  из клипа:§r §e" + com.alvidor.client.anim.AnimPose.dbgArmRotClip), false);
        src.m_288197_(() -> Component.m_237113_("§6  на модели:§r §e" + com.alvidor.client.anim.AnimPose.dbgArmRotFinal), false);
        // dbgBodyPitch is passed through Math.toDegrees, so it is held in radians, while
        // dbgHeadPitch is printed unchanged. For example, a body pitch of 0.5 prints as 28.6°.
        src.m_288197_(() -> Component.m_237113_(String.format("  взгляд (headPitch) = §e%.1f°§r → наклон корпуса = §e%.1f°",
                com.alvidor.client.anim.AnimPose.dbgHeadPitch,
                Math.toDegrees(com.alvidor.client.anim.AnimPose.dbgBodyPitch))), false);
        // body.xRot до и после наложения наклона
        src.m_288197_(() -> Component.m_237113_(String.format("  body.xRot: было §e%.3f§r → стало §e%.3f",
                com.alvidor.client.anim.AnimPose.dbgBodyBefore,
                com.alvidor.client.anim.AnimPose.dbgBodyAfter)), false);
        src.m_288197_(() -> Component.m_237113_("  пояс (пивот ноги) = §e"
                + com.alvidor.client.anim.AnimPose.dbgWaist), false);
        src.m_288197_(() -> Component.m_237113_("  body  §e" + com.alvidor.client.anim.AnimPose.dbgBodyPos), false);
        src.m_288197_(() -> Component.m_237113_("  arm   §e" + com.alvidor.client.anim.AnimPose.dbgArmPos), false);
        src.m_288197_(() -> Component.m_237113_("  head  §e" + com.alvidor.client.anim.AnimPose.dbgHeadPos), false);
        return 1;
    }

    /** /kenshi anim — сводка движка анимаций по существу под прицелом (или по себе)
     *  и число загруженных клипов. */
    private static int cmdAnimInfo(CommandContext<CommandSourceStack> ctx) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player it returns 0 and sends no message.
        if (mc.f_91074_ == null) return 0;
        // цель — существо под прицелом, иначе сам игрок
        net.minecraft.world.entity.LivingEntity target = mc.f_91074_;
        // If f_91076_ is null or not a LivingEntity, the target stays the player.
        if (mc.f_91076_ instanceof net.minecraft.world.entity.LivingEntity le) target = le;
        String name = target.m_7755_().getString();
        String info = com.alvidor.client.anim.KenshiAnimEngine.debugInfo(target);
        int loaded = com.alvidor.client.anim.AnimLibrary.INSTANCE.size();
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("§a[Анимации]§r " + name);
        // Splits the engine text on any line break (\R), drops blank lines and greys each
        // remaining one.
        for (String l : info.split("\\R")) if (!l.isBlank()) lines.add("§7" + l);
        lines.add("§7всего клипов загружено: " + loaded);
        lines.add("§8/kenshi anim gait <ступень> from <скорость> · speed <темп>");
        // Each loop variable is effectively final, so every supplier captures its own line.
        for (String l : lines) ctx.getSource().m_288197_(() -> Component.m_237113_(l), false);
        return 1;
    }

    /** /kenshi debug bakebillboards — запускает фотобудку биллбордов, если она ещё не идёт. */
    private static int cmdBakeBillboards(CommandContext<CommandSourceStack> ctx) {
        // start() returns false when a bake is already running. In that case nothing new starts
        // and the command returns 0.
        if (!RaceBillboardBaker.start()) {
            ctx.getSource().m_81352_(Component.m_237113_(
                "§c[AlviDor]§r Процесс печи уже идёт, подожди."));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "§a[AlviDor]§r Запускаю фотобудку — камера переключится на неё "
            + "(твой персонаж останется на месте), жди 'Готово'."), false);
        return 1;
    }
}
