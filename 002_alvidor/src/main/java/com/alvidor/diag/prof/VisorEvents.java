/*
 * Turns Forge bus events into per-player counters on the active session's PlayerVisor, and also
 * writes a few single records (join, leave, dimension change, player death) through the session
 * recorder. Each handler first fetches the visor through v() and returns when there is no session.
 * Most handlers then narrow the entity to a ServerPlayer, build an integer key with v.key and add
 * to it with v.count. All handlers run at LOWEST priority, never cancel, and send any Throwable to
 * Prof.fail, so profiler errors stay out of event dispatch. Login attaches PacketTap and logout
 * detaches it, and logout calls v.forget only after the leave record has read the player's state.
 */
package com.alvidor.diag.prof;

import com.alvidor.diag.PacketTap;
import com.alvidor.entity.KenshiMobBase;
import com.mojang.brigadier.context.CommandContextBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * События из Forge-шины -> счётчики PlayerVisor.
 *
 * ВАЖНО: всё в LOWEST-приоритете. Профилировщик — наблюдатель, он не должен
 * влиять на геймплей; в т.ч. не ставит cancel(), даже если шина это позволяет.
 *
 * Ошибки не влияют на геймплей: каждый хендлер в try/catch. Текст чата не пишем
 * никогда; урон — только счётчики, без сырых событий.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VisorEvents {

    /**
     * Only the static handlers are used, so the class is never created.
     */
    private VisorEvents() {}

    /**
     * The visor is looked up from the current session on every call and never cached, so a handler
     * sees null whenever no session is running and treats that as "do nothing".
     */
    private static PlayerVisor v() {
        Session s = Prof.session();
        return s == null ? null : s.visor;
    }

    /** Тип энтити для группировки: игрок обобщаем, моб — id из реестра. */
    private static String type(Entity e) {
        // All players fall into one "player" bucket, so counters group by kind and not by person.
        // Other entities use their registry key, and when the registry returns null the simple
        // class name stands in for it.
        if (e instanceof Player) return "player";
        ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return k == null ? e.getClass().getSimpleName() : k.toString();
    }

    // ── Сессия ────────────────────────────────────────────────────────────
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        try {
            PlayerVisor v = v();
            // The visor check comes first, so nothing is touched without a session, and the
            // pattern match binds p only for server players.
            if (v == null || !(e.getEntity() instanceof ServerPlayer p)) return;
            // PacketTap is attached here only when a session is active, but logout detaches it
            // either way.
            PacketTap.attach(p);
            Session s = Prof.session();
            // Every string goes through s.key before it enters the record. The join record holds
            // the player pid from v.state(p), the dimension key, two coordinates labelled x and z,
            // and the server's online count.
            s.rec.emit(s.ev("join").d(s.key("player"), v.state(p).pid)
                    .d(s.key("dim"), s.key(p.m_9236_().m_46472_().m_135782_().toString()))
                    .i(s.key("x"), p.m_146903_()).i(s.key("z"), p.m_146907_())
                    .i(s.key("online"), s.server.m_7416_()));
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        try {
            PlayerVisor v = v();
            if (!(e.getEntity() instanceof ServerPlayer p)) return;
            PacketTap.detach(p.m_20148_()); // PacketTap живёт и без визора — чистим всегда
            // Returning only after detach keeps packet cleanup independent of whether a session
            // exists.
            if (v == null) return;
            Session s = Prof.session();
            // The online field stores the server count minus one, so the leaving player counts as
            // already gone, e.g. 5 reported by the server is written as 4.
            s.rec.emit(s.ev("leave").d(s.key("player"), v.state(p).pid)
                    .i(s.key("session_s"), v.sessionSeconds(p))
                    .i(s.key("x"), p.m_146903_()).i(s.key("z"), p.m_146907_())
                    .i(s.key("online"), s.server.m_7416_() - 1));
            // forget must run after emit, because the record above still reads v.state(p) and
            // v.sessionSeconds(p) for this player.
            v.forget(p);
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDim(PlayerEvent.PlayerChangedDimensionEvent e) {
        try {
            PlayerVisor v = v();
            if (v == null || !(e.getEntity() instanceof ServerPlayer p)) return;
            Session s = Prof.session();
            s.rec.emit(s.ev("dim_change").d(s.key("player"), v.state(p).pid)
                    .d(s.key("from"), s.key(e.getFrom().m_135782_().toString()))
                    .d(s.key("to"), s.key(e.getTo().m_135782_().toString())));
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    // ── Мир и ресурсы ─────────────────────────────────────────────────────
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent e) {
        try {
            PlayerVisor v = v();
            if (v == null || !(e.getPlayer() instanceof ServerPlayer p)) return;
            // The prefix, the block and its registry give one key per block kind. The third
            // argument of count is the number of events and the fourth an extra amount, zero here.
            v.count(p, v.key("break", e.getState().m_60734_(), ForgeRegistries.BLOCKS), 1, 0);
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        try {
            PlayerVisor v = v();
            if (v == null || !(e.getEntity() instanceof ServerPlayer p)) return;
            // The key comes from the placed block state, so each placed block kind gets its own
            // counter.
            v.count(p, v.key("place", e.getPlacedBlock().m_60734_(), ForgeRegistries.BLOCKS), 1, 0);
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCraft(PlayerEvent.ItemCraftedEvent e) {
        try {
            PlayerVisor v = v();
            // Crafted stacks that pass the m_41619_ check are skipped. The count added is the
            // stack's m_41613_ value, so one craft yielding four items adds 4 in a single call.
            if (v == null || !(e.getEntity() instanceof ServerPlayer p) || e.getCrafting().m_41619_()) return;
            v.count(p, v.key("craft", e.getCrafting().m_41720_(), ForgeRegistries.ITEMS), e.getCrafting().m_41613_(), 0);
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSmelt(PlayerEvent.ItemSmeltedEvent e) {
        try {
            PlayerVisor v = v();
            // Uses the same scheme as crafting, under the "smelt" prefix.
            if (v == null || !(e.getEntity() instanceof ServerPlayer p) || e.getSmelting().m_41619_()) return;
            v.count(p, v.key("smelt", e.getSmelting().m_41720_(), ForgeRegistries.ITEMS), e.getSmelting().m_41613_(), 0);
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPickup(PlayerEvent.ItemPickupEvent e) {
        try {
            PlayerVisor v = v();
            // Pickups add the stack's m_41613_ value, not one per event.
            if (v == null || !(e.getEntity() instanceof ServerPlayer p) || e.getStack().m_41619_()) return;
            v.count(p, v.key("pickup", e.getStack().m_41720_(), ForgeRegistries.ITEMS), e.getStack().m_41613_(), 0);
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    // ── Взаимодействие ────────────────────────────────────────────────────
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        try {
            PlayerVisor v = v();
            // Adds one per right-click, whatever the stack size.
            if (v == null || !(e.getEntity() instanceof ServerPlayer p) || e.getItemStack().m_41619_()) return;
            v.count(p, v.key("use", e.getItemStack().m_41720_(), ForgeRegistries.ITEMS), 1, 0);
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        try {
            PlayerVisor v = v();
            // Only MAIN_HAND events pass. The event can fire once per hand, and this filter keeps
            // it to one count per click.
            if (v == null || e.getHand() != InteractionHand.MAIN_HAND
                    || !(e.getEntity() instanceof ServerPlayer p)) return;
            // The block is read from the player's level at the clicked position, not taken from
            // the event.
            v.count(p, v.key("useblock",
                    p.m_9236_().m_8055_(e.getPos()).m_60734_(), ForgeRegistries.BLOCKS), 1, 0);
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract e) {
        try {
            PlayerVisor v = v();
            if (v == null || e.getHand() != InteractionHand.MAIN_HAND
                    || !(e.getEntity() instanceof ServerPlayer p)) return;
            // The key is "interact:" plus type(target), e.g. interact:player when the target is
            // another player.
            v.count(p, v.key("interact:" + type(e.getTarget())), 1, 0);
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMenu(PlayerContainerEvent.Open e) {
        try {
            PlayerVisor v = v();
            if (!(e.getEntity() instanceof ServerPlayer p)) return;
            if (v == null) return;
            int k;
            try {
                // Looking up the menu type through the registry can throw
                // UnsupportedOperationException. In that case the key falls back to "menu:" plus
                // the container's simple class name.
                k = v.key("menu", e.getContainer().m_6772_(), ForgeRegistries.MENU_TYPES);
            } catch (UnsupportedOperationException u) {
                k = v.key("menu:" + e.getContainer().getClass().getSimpleName());
            }
            v.count(p, k, 1, 0);
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    // ── Бой — только счётчики: игрок×тип энтити×оружие ────────────────────
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent e) {
        try {
            PlayerVisor v = v();
            // Events whose entity level passes the m_5776_ check are skipped before anything is
            // counted.
            if (v == null || e.getEntity().m_9236_().m_5776_()) return;
            // The source entity may be null, and both branches below handle that case.
            Entity src = e.getSource().m_7639_();
            // 1) игрок ударил: кого и чем
            if (src instanceof ServerPlayer p && e.getEntity() != p) {
                // Each hit adds one event plus the damage amount, once under hit:<type> and once
                // under the weapon key, so 6 damage to a mob adds 6 to both counters.
                v.count(p, v.key("hit:" + type(e.getEntity())), 1, e.getAmount());
                ItemStack weapon = p.m_21205_();
                v.count(p, weapon.m_41619_()
                        ? v.key("weapon:кулаки")
                        : v.key("weapon", weapon.m_41720_(), ForgeRegistries.ITEMS), 1, e.getAmount());
                // In PvP both this branch and the next run for the same event, so the attacker
                // gets hit/weapon counters and the victim a hurt counter, and both are marked by
                // combat().
                v.combat(p);
            }
            // 2) по игроку ударили: кто или что
            if (e.getEntity() instanceof ServerPlayer hurt) {
                // With no source entity the key uses the source's m_19385_ value, so damage
                // without an entity gets its own hurt bucket.
                v.count(hurt, v.key("hurt:" + (src == null ? e.getSource().m_19385_() : type(src))), 1, e.getAmount());
                v.combat(hurt);
            }
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent e) {
        try {
            PlayerVisor v = v();
            if (v == null || e.getEntity().m_9236_().m_5776_()) return;
            Entity src = e.getSource().m_7639_();
            // "by" is worked out once and shared by the death counter, the death record and the
            // NPC key.
            String by = src == null ? e.getSource().m_19385_() : type(src);
            if (src instanceof ServerPlayer p && e.getEntity() != p)
                v.count(p, v.key("kill:" + type(e.getEntity())), 1, 0);
            // Because of the else-if, a ServerPlayer is never also counted as an NPC death.
            if (e.getEntity() instanceof ServerPlayer victim) {
                v.count(victim, v.key("death:" + by), 1, 0);
                Session s = Prof.session();
                s.rec.emit(s.ev("death").d(s.key("player"), v.state(victim).pid)
                        .d(s.key("by"), s.key(by))
                        .i(s.key("x"), victim.m_146903_()).i(s.key("z"), victim.m_146907_()));
            } else if (e.getEntity() instanceof KenshiMobBase) {
                // This is a world-level counter tied to no player. Its key is
                // npc_death:<type><-<by>, e.g. an NPC killed by a player ends in "<-player".
                v.world(v.key("npc_death:" + type(e.getEntity()) + "<-" + by), 1);
                v.noteNpcDeath();
            }
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    /** Полученные ачивки, кроме рецептов. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAdvancement(AdvancementEvent.AdvancementEarnEvent e) {
        try {
            PlayerVisor v = v();
            if (v == null || !(e.getEntity() instanceof ServerPlayer p)) return;
            String id = e.getAdvancement().m_138327_().toString();
            // Advancement ids that contain ":recipes/" are dropped, so only non-recipe
            // advancements are counted.
            if (id.contains(":recipes/")) return;
            v.count(p, v.key("adv:" + id), 1, 0);
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onConsume(LivingEntityUseItemEvent.Finish e) {
        try {
            PlayerVisor v = v();
            if (v == null || !(e.getEntity() instanceof ServerPlayer p) || e.getItem().m_41619_()) return;
            v.count(p, v.key("consume", e.getItem().m_41720_(), ForgeRegistries.ITEMS), 1, 0);
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLevel(PlayerXpEvent.LevelChange e) {
        try {
            PlayerVisor v = v();
            // Only positive level changes are counted. The levels go into the amount, so gaining 3
            // levels at once adds one event and an amount of 3.
            if (v == null || !(e.getEntity() instanceof ServerPlayer p) || e.getLevels() <= 0) return;
            v.count(p, v.key("xp_levels"), 1, e.getLevels());
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSleep(PlayerSleepInBedEvent e) {
        try {
            PlayerVisor v = v();
            if (v == null || !(e.getEntity() instanceof ServerPlayer p)) return;
            v.count(p, v.key("sleep"), 1, 0);
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    /** Считаем только корень команды; аргументы не берём. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCommand(CommandEvent e) {
        try {
            CommandContextBuilder<CommandSourceStack> ctx = e.getParseResults().getContext();
            // A parse with no nodes has no root, so it returns here before get(0) could fail.
            if (ctx.getNodes().isEmpty()) return;
            String root = ctx.getNodes().get(0).getNode().getName();
            // /stop отмечаем для профилировщика
            if ("stop".equals(root)) Prof.noteStopCommand();
            // The stop note above is taken before this visor check, so it is recorded with no
            // session and from sources that are not players.
            PlayerVisor v = v();
            if (v == null || !(ctx.getSource().m_81373_() instanceof ServerPlayer p)) return;
            // Only the root name goes into the key, e.g. "/tp a b" counts as cmd:tp.
            v.count(p, v.key("cmd:" + root), 1, 0);
        } catch (Throwable t) { Prof.fail("визор", t); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChat(ServerChatEvent e) {
        try {
            // There is no ServerPlayer pattern check here: getPlayer() goes straight to count.
            PlayerVisor v = v();
            if (v == null) return;
            // Считаем факт сообщения, текст не берём.
            v.count(e.getPlayer(), v.key("chat"), 1, 0);
        } catch (Throwable t) { Prof.fail("визор", t); }
    }
}
