package com.alvidor.pvp;

import com.alvidor.AlviDor;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.util.Pace;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * PvP-правила сервера: отмена ударов и снарядов, запрещённых правилами, боевой значок в имени
 * и таб-листе, замок лута погибшего игрока. Вне режима OPEN; на не-dedicated сервере
 * {@code PvpConfig.mode()} читается как OPEN.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PvpEvents {
    /** PersistentData-теги выпавшего из игрока лута: фракция и момент окончания замка. */
    private static final String LOOT_FACTION = "alvidor_loot_faction";
    private static final String LOOT_UNTIL = "alvidor_loot_until";
    /** Был ли погибший в PvP: такой лут свободно подбирают боевые игроки. */
    private static final String LOOT_PVP = "alvidor_loot_pvp";

    private PvpEvents() {}

    /** Красный значок меча перед ником игрока из PvP-списка. */
    public static MutableComponent badge() {
        // Builds a new component on every call, so each caller gets its own instance.
        return Component.m_237113_("⚔ ").m_130940_(ChatFormatting.RED);
    }

    @SubscribeEvent
    public static void onStarting(ServerAboutToStartEvent e) {
        // The flag is set before logging, so the log shows the effective mode, which is OPEN when
        // the flag is false.
        PvpConfig.setDedicated(e.getServer().m_6982_());
        AlviDor.LOGGER.warn("[Pvp] режим PvP: {}", PvpConfig.mode().name().toLowerCase(Locale.ROOT));
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        PvpSync.clear();
        // Resets the flag, so a later server in the same process reads as OPEN until its own start
        // event sets it again.
        PvpConfig.setDedicated(false);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) PvpSync.onLogin(sp);
    }

    /** Отменяет удар, запрещённый PvP-правилами, и сообщает об отказе атакующему игроку. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // HIGHEST priority lets the cancel happen before other handlers see the attack. In OPEN
        // mode no rule is checked at all.
        if (event.getEntity().m_9236_().m_5776_() || PvpConfig.mode() == PvpConfig.Mode.OPEN) return;
        Entity src = event.getSource().m_7639_();
        if (!PvpRules.blocks(src, event.getEntity())) return;
        event.setCanceled(true);
        // Only a player attacker gets the refusal message, and only when Pace.ready allows it for
        // this key.
        if (src instanceof ServerPlayer sp && Pace.ready(sp, "pvp.no_harm", 10)) {
            sp.m_5661_(PvpRules.refusal(sp.m_284548_(), sp, event.getEntity()), true);
        }
    }

    /** Отменяет попадание снаряда в сущность, если владелец снаряда не может её задеть по правилам. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onProjectile(ProjectileImpactEvent event) {
        // Only entity hits can be cancelled. Block hits always pass.
        if (PvpConfig.mode() == PvpConfig.Mode.OPEN || event.getProjectile().m_9236_().m_5776_()) return;
        if (event.getRayTraceResult() instanceof EntityHitResult eh
                && PvpRules.blocks(event.getProjectile().m_19749_(), eh.m_82443_())) {
            event.setCanceled(true);
        }
    }

    /** Передаёт прошедший урон в PvP-правила. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        // LOWEST priority sees the amount after other handlers have changed it. Zero or negative
        // damage is not passed to the rules.
        if (event.getEntity().m_9236_().m_5776_() || event.getAmount() <= 0f) return;
        PvpRules.onDamage(event.getSource().m_7639_(), event.getEntity());
    }

    /** Red badge before the name: nametag + tab list. */
    @SubscribeEvent
    public static void onName(PlayerEvent.NameFormat e) {
        if (e.getEntity() instanceof ServerPlayer sp && PvpSync.inRoster(sp.m_20148_())) {
            e.setDisplayname(badge().m_7220_(e.getDisplayname()));
        }
    }

    @SubscribeEvent
    public static void onTabName(PlayerEvent.TabListNameFormat e) {
        if (e.getEntity() instanceof ServerPlayer sp && PvpSync.inRoster(sp.m_20148_())) {
            // The tab name may be null when no handler set one, so the player's own name from
            // sp.m_7755_() is used instead.
            e.setDisplayName(badge().m_7220_(e.getDisplayName() != null ? e.getDisplayName() : sp.m_7755_()));
        }
    }

    /** Замок лута погибшего игрока: выпавший из него инвентарь подбирает только его фракция. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent event) {
        // The lock applies only to dead server players, outside OPEN mode, and when the lock
        // length is above 0.
        if (!(event.getEntity() instanceof ServerPlayer sp)
                || PvpConfig.mode() == PvpConfig.Mode.OPEN || PvpConfig.lootLockMs() <= 0) return;
        ServerLevel level = sp.f_8924_.m_129783_();
        // PvP status is captured at death, so leaving PvP later does not change how this loot is
        // treated.
        boolean pvp = PvpStatus.isPvp(level, sp.m_20148_());
        int faction = PlayerFactionData.get(level)
                .idOf(PlayerFactionData.get(level).leaderOf(sp.m_20148_()));
        // With the default 5 minutes the lock ends 300,000 ms after now().
        long until = PvpStatus.now() + PvpConfig.lootLockMs();
        // LOWEST priority tags the final drop list, after other handlers have added or removed
        // items.
        for (ItemEntity it : event.getDrops()) {
            CompoundTag t = it.getPersistentData();
            t.m_128405_(LOOT_FACTION, faction);
            t.m_128356_(LOOT_UNTIL, until);
            t.m_128379_(LOOT_PVP, pvp);
        }
    }

    /** Подбор замкнутого лута: чужая фракция отводится сообщением с таймером, креатив проходит. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPickup(EntityItemPickupEvent event) {
        CompoundTag t = event.getItem().getPersistentData();
        // Untagged items, non-server-player pickers, expired locks and players passing
        // sp.m_7500_() are let through.
        if (!t.m_128441_(LOOT_UNTIL)
                || !(event.getEntity() instanceof ServerPlayer sp)
                || PvpStatus.now() > t.m_128454_(LOOT_UNTIL) || sp.m_7500_()) return;
        PlayerFactionData pf = PlayerFactionData.get(sp.f_8924_.m_129783_());
        // A picker whose leader resolves to the same faction id as the dead player's takes the
        // loot.
        if (pf.idOf(pf.leaderOf(sp.m_20148_())) == t.m_128451_(LOOT_FACTION)) return;
        // Лут погибшего боевого игрока свободно подбирают боевые игроки.
        boolean pvpLoot = t.m_128471_(LOOT_PVP);
        // PvP loot passes only to a picker who is in PvP now.
        if (pvpLoot && PvpStatus.isPvp(sp.f_8924_.m_129783_(), sp.m_20148_())) return;
        event.setCanceled(true);
        if (Pace.ready(sp, "pvp.loot", 40)) {
            // The message shows the time left on the lock.
            sp.m_5661_(Component.m_237110_(pvpLoot ? "alvidor.pvp.loot_locked_pvp" : "alvidor.pvp.loot_locked",
                    PvpStatus.duration(t.m_128454_(LOOT_UNTIL) - PvpStatus.now())), true);
        }
    }

}
