package com.alvidor.client.event;

import com.alvidor.client.gui.SquadRadialMenuScreen;
import com.alvidor.client.gui.SquadState;
import com.alvidor.client.gui.WorkOrdersTargetPick;
import com.alvidor.client.gui.tabs.KenshiTabbedScreen;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.client.limbo.LocalRaceCache;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.CarryActionPacket;
import com.alvidor.network.WorkGraphPickEntityPacket;
import com.alvidor.network.WorkGraphPickPacket;
import com.alvidor.race.KenshiRace;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Клиентские хоткеи и перехват кликов для выбора цели work orders.
 *
 * <p>Хоткеи работают ТОЛЬКО когда нет открытого GUI.
 *
 * <ul>
 *   <li><b>Alt+1..9</b>     — быстрый выбор NPC (Alt+1 = все)</li>
 *   <li>Движение во время pretend-dead — отмена pretend</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE,
    value = Dist.CLIENT)
public final class ClientInputEvents {

    private ClientInputEvents() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Forge fires the client tick in both the START and END phases. Handling only END consumes
        // each queued key press once and advances the fade counter by exactly one step per tick.
        if (event.phase != TickEvent.Phase.END) return;
        var mc  = Minecraft.m_91087_();
        // Without a local player nothing below applies, including the Alt toggle.
        if (mc.f_91074_ == null) return;

        // Alt-переключатель для выбора отряда.
        KenshiKeyBindings.tickAltToggle();

        // Все остальные hotkey-обработчики требуют отсутствия GUI.
        if (mc.f_91080_ != null) return;

        // Тикаем squad-fade анимацию (до 54 тиков).
        if (SquadState.fadeTick < 54) SquadState.fadeTick++;

        // Радиальное меню отряда.
        while (KenshiKeyBindings.SQUAD_WHEEL.m_90859_()) {
            // The loop drains every queued press so none is left over for a later tick. Several
            // presses in one tick just replace the screen with an identical one.
            mc.m_91152_(new SquadRadialMenuScreen());
        }
        // Squads-таб — открывает KenshiTabbedScreen с SQUADS-табом.
        while (KenshiKeyBindings.SQUAD_MANAGEMENT.m_90859_()) {
            mc.m_91152_(new com.alvidor.client.gui.tabs.KenshiTabbedScreen(
                com.alvidor.client.gui.tabs.KenshiTabbedScreen.Tab.SQUADS));
        }

        // ── Циклически переключить выбранного NPC в своём отряде ──
        while (KenshiKeyBindings.SQUAD_NEXT.m_90859_()) {
            com.alvidor.client.gui.SquadState.selectNext();
        }

        // Kenshi-style GUI — табы (SETTINGS / SKILLS / MAP / AI).
        while (KenshiKeyBindings.OPEN_SETTINGS.m_90859_()) {
            mc.m_91152_(new KenshiTabbedScreen(KenshiTabbedScreen.Tab.SETTINGS));
        }
        while (KenshiKeyBindings.OPEN_SKILLS.m_90859_()) {
            mc.m_91152_(new KenshiTabbedScreen(KenshiTabbedScreen.Tab.SKILLS));
        }
        while (KenshiKeyBindings.OPEN_MAP.m_90859_()) {
            mc.m_91152_(new KenshiTabbedScreen(KenshiTabbedScreen.Tab.MAP));
        }
        while (KenshiKeyBindings.OPEN_AI.m_90859_()) {
            mc.m_91152_(new KenshiTabbedScreen(KenshiTabbedScreen.Tab.AI));
        }
    }

    /**
     * ПКМ по блоку, когда work orders ждёт цель → шлём {@link WorkGraphPickPacket}
     * серверу с выбранным BlockPos. Событие отменяется, чтобы vanilla не
     * обработала клик.
     */
    @SubscribeEvent
    public static void onWorkOrdersPickClick(
            net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        if (!com.alvidor.client.gui.WorkOrdersTargetPick.active()) return;
        // Forge fires this event once per hand. Without this check the off-hand pass would send a
        // second pick packet.
        if (event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;

        event.setCanceled(true);
        event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);

        com.alvidor.network.KenshiPackets.CHANNEL.sendToServer(
            new com.alvidor.network.WorkGraphPickPacket(
                com.alvidor.client.gui.WorkOrdersTargetPick.graphNodeId,
                event.getPos()));

        // graphNodeId is read into the packet above before cancel() runs, so the pending node is
        // sent. Pick mode ends after a single pick.
        com.alvidor.client.gui.WorkOrdersTargetPick.cancel();

        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(
                Component.m_237115_("alvidor.msg.workorders.picked"),
                true);
            mc.f_91074_.m_5496_(SoundEvents.f_12216_.m_203334_(), 0.7f, 1.6f);
        }
    }

    /**
     * ПКМ по entity, когда {@link WorkOrdersTargetPick#active()}. Событие
     * отменяется всегда, чтобы vanilla не взаимодействовала с этим entity.
     * Если {@link WorkOrdersTargetPick#pickingAnimal} = true → шлём
     * {@link WorkGraphPickEntityPacket} с id выбранного entity.
     */
    @SubscribeEvent
    public static void onWorkOrdersPickEntity(
            net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        if (!com.alvidor.client.gui.WorkOrdersTargetPick.active()) return;
        // This is the same main-hand filter as for blocks, so one click sends at most one packet.
        if (event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;

        // В pick-режиме клик по entity поглощается целиком.
        event.setCanceled(true);
        event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);

        // Выбирается не животное — клик просто игнорируется.
        if (!com.alvidor.client.gui.WorkOrdersTargetPick.pickingAnimal) return;

        com.alvidor.network.KenshiPackets.CHANNEL.sendToServer(
            new com.alvidor.network.WorkGraphPickEntityPacket(
                com.alvidor.client.gui.WorkOrdersTargetPick.graphNodeId,
                event.getTarget().m_19879_()));

        // As with blocks, the node id is captured before pick mode is cleared.
        com.alvidor.client.gui.WorkOrdersTargetPick.cancel();

        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5496_(SoundEvents.f_12216_.m_203334_(), 0.7f, 1.6f);
        }
    }

    /**
     * ЛКМ по блоку — отмена pick-режима. Событие отменяется, чтобы vanilla
     * не начала ломать блок.
     */
    @SubscribeEvent
    public static void onWorkOrdersPickCancel(
            net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock event) {
        if (!com.alvidor.client.gui.WorkOrdersTargetPick.active()) return;
        // There is no hand check here, so any left click on a block while picking leaves pick
        // mode.
        event.setCanceled(true);
        com.alvidor.client.gui.WorkOrdersTargetPick.cancel();

        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(
                Component.m_237115_("alvidor.msg.workorders.pick_cancel"),
                true);
            mc.f_91074_.m_5496_(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.8f);
        }
    }

    /**
     * Средняя кнопка мыши по {@link KenshiMobBase} под прицелом → шлём
     * {@link CarryActionPacket} на сервер. Только когда нет открытого экрана.
     */
    @SubscribeEvent
    public static void onMiddleClickCarry(
            net.minecraftforge.client.event.InputEvent.MouseButton.Pre event) {
        // Only the press counts, not release or repeat, so one click sends one carry request.
        if (event.getAction() != org.lwjgl.glfw.GLFW.GLFW_PRESS) return;
        if (event.getButton() != org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_MIDDLE) return;

        var mc = Minecraft.m_91087_();
        // Только в свободном геймплее (нет экрана).
        if (mc.f_91080_ != null) return;
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (!(mc.f_91077_ instanceof net.minecraft.world.phys.EntityHitResult ehr)) return;
        if (!(ehr.m_82443_() instanceof com.alvidor.entity.KenshiMobBase)) return;

        com.alvidor.network.KenshiPackets.CHANNEL.sendToServer(
            new com.alvidor.network.CarryActionPacket(
                1,
                ehr.m_82443_().m_19879_()));
        // Потребляем событие, чтобы pick-block не сработал.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onKeyInput(net.minecraftforge.client.event.InputEvent.Key event) {
        if (event.getAction() != org.lwjgl.glfw.GLFW.GLFW_PRESS) return;
        var mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91080_ != null) return;

        // ── Движение отменяет pretend-dead ──
        if (mc.f_91074_ != null) {
            // Keys are compared against the current keys of the movement bindings, so remapped
            // controls still cancel the pretend. Only presses reach this point, so holding a key
            // sends the packet once.
            int key = event.getKey();
            boolean move =
                key == mc.f_91066_.f_92085_.getKey().m_84873_()
                || key == mc.f_91066_.f_92087_.getKey().m_84873_()
                || key == mc.f_91066_.f_92086_.getKey().m_84873_()
                || key == mc.f_91066_.f_92088_.getKey().m_84873_();
            // The packet is sent only while the local player is playing dead, so ordinary walking
            // sends nothing.
            if (move && com.alvidor.client.ClientKoPoseTracker.isPlayingDead(
                mc.f_91074_.m_20148_())) {
                com.alvidor.network.KenshiPackets.CHANNEL.sendToServer(
                    new com.alvidor.network.CancelPretendPacket());
            }
        }

        // ── Alt+1..9 — быстрый выбор NPC отряда (Alt+1 = все) ──
        boolean alt   = (event.getModifiers() & org.lwjgl.glfw.GLFW.GLFW_MOD_ALT) != 0;
        boolean shift = (event.getModifiers() & org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT) != 0;
        if (!alt) return;
        int key = event.getKey();
        if (key < org.lwjgl.glfw.GLFW.GLFW_KEY_1 || key > org.lwjgl.glfw.GLFW.GLFW_KEY_9) return;
        // For example, Alt+1 gives idx 0 and selects all. Alt+3 gives idx 2 and calls
        // selectByIndex(1, shift), so the second NPC is index 1.
        int idx = key - org.lwjgl.glfw.GLFW.GLFW_KEY_1; // 0..8
        if (idx == 0) {
            com.alvidor.client.gui.SquadState.selectAll();
        } else {
            com.alvidor.client.gui.SquadState.selectByIndex(idx - 1, shift);
        }
        // Поглощаем нажатие, чтобы не сменился слот хотбара.
        if (idx < mc.f_91066_.f_92056_.length) {
            mc.f_91066_.f_92056_[idx].m_90859_();
        }
    }

    /** Прошлый тик был keyJump?  Нужно для edge-detect (срабатывание один раз
     *  при нажатии, не каждый тик). */
    private static boolean wasJumping = false;
    /** Сколько ещё тиков силу jump-а задавать нельзя (защита от ударного спама). */
    private static int jumpCooldownTicks = 0;
    /** Вертикальная скорость jump-а в воде у роботов. */
    private static final double JUMP_VY_UNDERWATER = 0.6;
    /** ~1 сек между прыжками. */
    private static final int JUMP_COOLDOWN_TICKS = 20;

    /**
     * Роботы в воде: спринт выключается, ванильный прыжок подавляется, а по
     * фронту нажатия прыжка вертикальная скорость задаётся напрямую
     * (= JUMP_VY_UNDERWATER) с кулдауном JUMP_COOLDOWN_TICKS.
     */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        Player player = event.getEntity();
        if (player.m_7578_() && player.m_20069_()) {
            KenshiRace race = LocalRaceCache.current();
            // A null race leaves the input untouched and falls through to the reset below.
            if (race != null && race.profile().isRobot()) {
                player.m_6858_(false);

                // The cooldown counts down only while a robot is in water. Leaving the water
                // clears it at the bottom of the method.
                if (jumpCooldownTicks > 0) {
                    jumpCooldownTicks--;
                }

                boolean keyJumpNow = event.getInput().f_108572_;

                // Edge-detect: keyJump set THIS tick AND not last tick AND no cooldown.
                if (keyJumpNow && !wasJumping && jumpCooldownTicks <= 0) {
                    Vec3 dm = player.m_20184_();
                    player.m_20334_(dm.f_82479_, JUMP_VY_UNDERWATER, dm.f_82481_);
                    jumpCooldownTicks = JUMP_COOLDOWN_TICKS;
                }
                // This is updated even during cooldown, so a key held through the whole cooldown
                // does not fire the moment it expires.
                wasJumping = keyJumpNow;

                // Ванильный прыжок не применяется.
                event.getInput().f_108572_ = false;
                // The return skips the reset below, which would otherwise wipe the edge state
                // every tick.
                return;
            }
        }
        // In any other state both fields reset, so a robot that re-enters water can jump at once.
        wasJumping = false;
        jumpCooldownTicks = 0;
    }
}
