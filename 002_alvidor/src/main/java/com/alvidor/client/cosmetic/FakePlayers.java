/*
 * Spawns client-side test players in front of the local player and keeps them turned toward that
 * player. The Brigadier tree built by command() routes into spawn, clear and the static crown,
 * lasers and look switches. Every spawned player sits in one static list that the commands, the
 * tick handler and clear all share. spawn records the race, adds the entity to the level, stores
 * it, pushes halo settings under its UUID and turns it at once. After that, each client tick drops
 * entries from other levels and, while look is on, re-aims the rest.
 */
package com.alvidor.client.cosmetic;

import com.alvidor.client.HaloState;
import com.alvidor.client.limbo.PlayerModelRaceRegistry;
import com.alvidor.cosmetic.Emotes;
import com.alvidor.race.KenshiRace;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Debug test subject: a mannequin placed 3 blocks in front of you that <b>always faces you</b>.
 *  It carries a genuine RemotePlayer UUID, so everything that is keyed by UUID treats it as a real
 *  player: the halo ({@link HaloState}), the crown ({@link CrownLayer}), the dance ({@link ClientEmotes}),
 *  and the "eyes" ({@link LaserLayer}).
 *
 *  This is a real {@link RemotePlayer} entity, added directly with {@code level.addPlayer()}.
 *  Every client tick (while "look" is on) we forcibly keep its yaw/pitch toward the local player.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FakePlayers {

    private FakePlayers() {}

    /** Spawned mannequins. */
    private static final List<RemotePlayer> FAKES = new ArrayList<>();
    /**
     * Counts downward, so each spawn passes a distinct id to the level: -9000, then -9001, and so
     * on.
     */
    private static int nextId = -9000;
    /**
     * Shared by all fakes. crown and lasers are read only inside applySettings, so a change
     * reaches existing fakes only when the toggle re-applies it. look is read on every tick.
     */
    private static boolean crown = true, lasers = true, look = true;

    private static void spawn(CommandSourceStack src, String race) {
        Minecraft mc = Minecraft.m_91087_();
        // Without both a level and a local player there is nowhere to place the fake, so nothing
        // is spawned and no message is sent.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        UUID id = UUID.randomUUID();
        RemotePlayer fake = new RemotePlayer(mc.f_91073_, new GameProfile(id, "TestDummy"));

        // 3 blocks in front of you, at the height of your feet.
        Vec3 look = mc.f_91074_.m_20154_();
        // Only the horizontal components are scaled by 3, so the fake stays at foot height.
        // Looking steeply down shortens the distance: components (0.6, -0.8, 0) give an offset of
        // just 1.8 blocks.
        Vec3 at = mc.f_91074_.m_20182_().m_82520_(look.f_82479_ * 3.0, 0, look.f_82481_ * 3.0);
        fake.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);

        fake.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        fake.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
        // A null race, as from the bare command, leaves the registry untouched for this UUID.
        if (race != null) PlayerModelRaceRegistry.set(id, race);

        mc.f_91073_.m_104630_(nextId--, fake);
        FAKES.add(fake);
        // Settings are pushed and the fake is turned right away, so it appears already facing the
        // player instead of waiting for the next tick.
        applySettings(fake);
        faceOwner(fake);

        src.m_288197_(() -> Component.m_237113_(
                "Фейковый игрок TestDummy" + (race != null ? " (" + race + ")" : "")
                        + " перед вами: смотрит на вас, лазеры "
                        + (lasers ? "вкл" : "выкл") + ", корона " + (crown ? "вкл" : "выкл")),
                false);
    }

    /** Registers the fake's halo settings (crown/lasers toggles) in {@link HaloState} under its UUID. */
    private static void applySettings(RemotePlayer p) {
        // The crown and lasers values are copied at call time, which is why toggle calls this
        // again for every fake.
        HaloState.acceptSettings(p.m_20148_(),
                new HaloState.Settings(true, 1f, crown, lasers, 0xFFFFFFFF));
    }

    /** Turns the fake so its face points at the local player's eyes: yaw, head yaw, body yaw and pitch,
     *  together with the previous-tick values, so nothing lags behind by a tick. */
    private static void faceOwner(RemotePlayer p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        Vec3 d = mc.f_91074_.m_146892_().m_82546_(p.m_146892_());
        // The atan2 angle is measured from +X, and 90 is subtracted. A target straight along +Z (d
        // = 0,0,1) gives 90 - 90 = 0, and one along +X gives -90.
        float yaw = (float)(Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90.0);
        // Pitch is the negated elevation, so a target one block up and one block away horizontally
        // gives -45.
        float pitch = (float)-Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));

        p.m_146922_(yaw);
        p.f_19859_ = yaw;
        p.m_5616_(yaw);
        p.f_20886_ = yaw;
        p.f_20883_ = yaw;
        p.f_20884_ = yaw;
        p.m_146926_(pitch);
        p.f_19860_ = pitch;
    }

    /**
     * Each fake is removed from the level and also sent emote -1, the same value the dance command
     * uses to stop a dance. The list is emptied even when there is no level.
     */
    private static void clear() {
        Minecraft mc = Minecraft.m_91087_();
        for (RemotePlayer p : FAKES) {
            if (mc.f_91073_ != null) mc.f_91073_.m_171642_(p.m_19879_(), Entity.RemovalReason.DISCARDED);
            ClientEmotes.accept(p.m_20148_(), -1);
        }
        FAKES.clear();
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, at the END phase, and returns at once when there are no fakes.
        if (e.phase != TickEvent.Phase.END || FAKES.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            FAKES.clear();
            return;
        }
        // Fakes whose level is not the current one are dropped, so a level swap leaves no stale
        // entries being turned.
        FAKES.removeIf(f -> f.m_9236_() != mc.f_91073_);
        // With look off, fakes keep whatever orientation they last had.
        if (look) for (RemotePlayer p : FAKES) faceOwner(p);
    }

    /** Command subtree: {@code fakeplayer | race <раса> | dance <номер> | crown|lasers|look on|off | clear}. */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        LiteralArgumentBuilder<CommandSourceStack> root = LiteralArgumentBuilder
                .<CommandSourceStack>literal("fakeplayer")
                .executes(c -> { spawn(c.getSource(), null); return 1; });

        root.then(LiteralArgumentBuilder.<CommandSourceStack>literal("race")
                .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("раса", StringArgumentType.word())
                        .suggests((c, b) -> {
                            for (KenshiRace r : KenshiRace.values()) b.suggest(r.name());
                            return b.buildFuture();
                        })
                        .executes(c -> {
                            // Upper-casing with Locale.ROOT lets lowercase input match the enum
                            // constant names. valueOf serves only as a check, and on failure the
                            // command returns 0 without spawning.
                            String name = StringArgumentType.getString(c, "раса").toUpperCase(Locale.ROOT);
                            try {
                                KenshiRace.valueOf(name);
                            } catch (IllegalArgumentException e) {
                                c.getSource().m_81352_(Component.m_237113_("Нет такой расы: " + name));
                                return 0;
                            }
                            spawn(c.getSource(), name);
                            return 1;
                        })));

        root.then(LiteralArgumentBuilder.<CommandSourceStack>literal("dance")
                .then(RequiredArgumentBuilder.<CommandSourceStack, Integer>argument("номер", IntegerArgumentType.integer(-1, Emotes.COUNT - 1))
                        .executes(c -> {
                            int n = IntegerArgumentType.getInteger(c, "номер");
                            // Applies to every fake. With none spawned, the confirmation is still
                            // sent.
                            for (RemotePlayer p : FAKES) ClientEmotes.accept(p.m_20148_(), n);
                            c.getSource().m_288197_(() -> Component.m_237113_(
                                    n < 0 ? "Танец остановлен"
                                            : "Танец " + n + " (" + Emotes.KEYS[n] + ")"), false);
                            return 1;
                        })));

        root.then(toggle("crown", v -> crown = v));
        root.then(toggle("lasers", v -> lasers = v));
        root.then(toggle("look", v -> look = v));

        root.then(LiteralArgumentBuilder.<CommandSourceStack>literal("clear").executes(c -> {
            clear();
            c.getSource().m_288197_(() -> Component.m_237113_("Фейковые игроки убраны"), false);
            return 1;
        }));
        return root;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> toggle(String name, Consumer<Boolean> set) {
        LiteralArgumentBuilder<CommandSourceStack> b = LiteralArgumentBuilder.literal(name);
        // Builds an "on" and an "off" child. Each lambda captures its own copy of the loop value.
        for (boolean on : new boolean[] {true, false}) {
            b.then(LiteralArgumentBuilder.<CommandSourceStack>literal(on ? "on" : "off").executes(c -> {
                set.accept(on);
                // Re-applies settings so existing fakes pick up the new crown or lasers state. For
                // look this is redundant, since onTick reads the flag directly.
                for (RemotePlayer p : FAKES) applySettings(p);
                c.getSource().m_288197_(() -> Component.m_237113_(name + (on ? ": вкл" : ": выкл")), false);
                return 1;
            }));
        }
        return b;
    }
}
