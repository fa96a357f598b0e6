package com.alvidor.carry;

import com.alvidor.AlviDor;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.inventory.RecruitEquipMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Body carrying. A downed mob (or one the player owns) can be picked up, dropped in front
 * of the carrier or thrown; the link is stored as the body's
 * {@linkplain KenshiMobBase#getCarrierId() carrierId}. Downed players can be carried by
 * mobs or by other players as passengers.
 */
public final class CarrySystem {
    /** Maximum pickup distance in blocks. */
    public static final double REACH = 4.0;

    private CarrySystem() {}

    /** The body currently carried by {@code carrier}, or null. */
    public static KenshiMobBase carried(Entity carrier) {
        // The search box is the carrier's box grown by REACH, so a body linked to this carrier but
        // farther away than that is not found here and counts as not carried.
        for (KenshiMobBase m : carrier.m_9236_().m_6443_(KenshiMobBase.class,
                carrier.m_20191_().m_82400_(REACH),
                mm -> mm.getCarrierId() == carrier.m_19879_() && mm.m_6084_())) {
            // The first match wins. canPickUp refuses a second body while one is found, so
            // normally there is only one.
            return m;
        }
        return null;
    }

    /** Whether {@code carrier} may pick up {@code body} — it must be down (or theirs) and within reach. */
    public static boolean canPickUp(Entity carrier, KenshiMobBase body) {
        // A carrierId of 0 or more means some entity already holds the body; clear() resets it to
        // -1.
        if (!body.m_6084_() || body.getCarrierId() >= 0) return false;
        // A carrier holds at most one body at a time.
        if (carried(carrier) != null) return false;
        if (carrier.m_20270_(body) > REACH) return false;
        // Owned bodies can be lifted even when they are not down.
        return body.isDown() || isOwnedBy(carrier, body);
    }

    private static boolean isOwnedBy(Entity carrier, KenshiMobBase body) {
        if (!(carrier instanceof Player)) return false;
        return body.getOwnerUUID().map(u -> u.equals(carrier.m_20148_())).orElse(false);
    }

    /**
     * Whether this mob is doing anything that precludes carrying: it has a passenger, is
     * carrying a player or a body, is on a carrying goal, or is arresting someone.
     */
    public static boolean isBusy(KenshiMobBase m) {
        // A passenger, a carried player, a carrying goal, an arrest or a carried body each makes
        // the mob busy on its own.
        return !m.m_20197_().isEmpty()
                || m.getCarriedPlayerId() != null
                || m.isGoalCarrying()
                || m.arrestTargetId >= 0
                || carried(m) != null;
    }

    /** {@code carrier} picks {@code body} up. Returns false if not allowed. */
    public static boolean pickUp(Entity carrier, KenshiMobBase body) {
        if (!canPickUp(carrier, body)) return false;
        body.setCarrierId(carrier.m_19879_());
        return true;
    }

    /** Release without side effects. */
    public static void clear(KenshiMobBase body) {
        body.setCarrierId(-1);
    }

    /** Hand this body's carrier link to another entity. */
    public static void transferCarrier(KenshiMobBase body, Entity to) {
        // This skips every canPickUp check, including reach and whether the new carrier already
        // holds a body.
        body.setCarrierId(to.m_19879_());
    }

    /** The player this mob is carrying, or null; drops the link if the player is gone or too far away. */
    public static ServerPlayer carriedPlayer(KenshiMobBase carrier) {
        java.util.UUID id = carrier.getCarriedPlayerId();
        if (id == null) return null;
        // Player lookup needs the server level; on any other level the link is kept and null is
        // returned.
        if (!(carrier.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return null;
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
        // A missing, dead or other-dimension player, or one past the 100.0 limit, has the link
        // dropped here so later ticks stop trying.
        if (p == null || !p.m_6084_() || p.m_284548_() != level
                || carrier.m_20280_(p) > 100.0) {
            carrier.setCarriedPlayerId(null);
            return null;
        }
        return p;
    }

    /** True if the player is in the down state — they can be picked up. */
    public static boolean isPlayerDown(ServerPlayer body) {
        return PlayerLimbState.get(body).isDown(com.alvidor.skills.Skills.get(body,
                com.alvidor.skills.KenshiSkill.TOUGHNESS));
    }

    /**
     * A mob picks a knocked-out player up off the ground. This only records the carry;
     * the player is mounted in {@link #tickCarriedPlayer}.
     */
    public static boolean pickUpPlayer(KenshiMobBase carrier, ServerPlayer body) {
        // A mob carries either one player or one body, never both.
        if (carrier.getCarriedPlayerId() != null || carried(carrier) != null) return false;
        // A player who is already mounted on anything is refused.
        if (body.m_20202_() != null) return false;
        if (!isPlayerDown(body)) return false;
        carrier.setCarriedPlayerId(body.m_20148_());
        // Outside a settlement, patch the player up before the haul.
        if (!com.alvidor.AlviDor.insideSettlement(body.m_284548_().m_7328_(), carrier.m_146903_(), carrier.m_146907_())) {
            // At most 400 heal calls are made, stopping early once FirstAid.heal returns false.
            for (int i = 0; i < 400 && com.alvidor.combat.FirstAid.heal(body, 1.0f); i++) {}
        }
        return true;
    }

    public static void releasePlayer(KenshiMobBase carrier) {
        // carriedPlayer may already have cleared a stale link; the link is cleared again so the
        // release is unconditional.
        ServerPlayer p = carriedPlayer(carrier);
        carrier.setCarriedPlayerId(null);
        // The player is only dismounted if they are riding this carrier, not some other vehicle.
        if (p != null && p.m_20202_() == carrier) p.m_8127_();
    }

    /**
     * Keep a carried (downed) player mounted on the carrier: re-mount them if they got off,
     * drop the link if they ride something else, and release them once the carrier goes
     * down or dies.
     */
    public static void tickCarriedPlayer(KenshiMobBase carrier) {
        ServerPlayer p = carriedPlayer(carrier);
        if (p == null) return;
        // A carrier that is down or dead lets go, which also unmounts the player.
        if (carrier.isDown() || !carrier.m_6084_()) { releasePlayer(carrier); return; }
        if (p.m_20202_() != carrier) {
            // Once the player is on another vehicle the link is dropped instead of being forced
            // back.
            if (p.m_20202_() != null) { carrier.setCarriedPlayerId(null); return; } // riding something else
            p.m_7998_(carrier, true);
        }
        p.f_19789_ = 0;
    }

    /** The player this one is carrying, or null. */
    public static ServerPlayer carriedByPlayer(ServerPlayer carrier) {
        for (net.minecraft.world.entity.Entity p : carrier.m_20197_()) {
            if (p instanceof ServerPlayer sp) return sp;
        }
        return null;
    }

    /** True if a player can carry {@code body} — alive, unmounted, still down, within reach. */
    public static boolean canCarryPlayer(ServerPlayer carrier, ServerPlayer body) {
        if (body == carrier || !body.m_6084_()) return false;
        if (body.m_20202_() != null) return false;
        // This stops the body from being mounted onto its own passenger.
        if (carrier.m_20202_() == body) return false;          // carrier is riding the body, not carrying it
        if (carriedByPlayer(carrier) != null) return false;    // already carrying someone
        if (!isPlayerDown(body)) return false;                 // only carry the knocked-out
        return carrier.m_20270_(body) <= REACH;
    }

    /**
     * Pull a downed player up onto the carrier — they ride as a passenger and move with
     * the carrier. Returns false if not allowed or if mounting fails.
     */
    public static boolean carryPlayer(ServerPlayer carrier, ServerPlayer body) {
        if (!canCarryPlayer(carrier, body)) return false;
        // Mounting can still fail after all checks pass; diagnoseCarryFailure reports that case.
        boolean ok = body.m_7998_(carrier, true);
        if (!ok) return false;
        // Send the new passenger list to the carrier's own client.
        syncPassengersToSelf(carrier);
        return true;
    }

    /** Counts calls to {@link #syncPassengersToSelf}. */
    public static final java.util.concurrent.atomic.AtomicInteger SYNC_COUNT = new java.util.concurrent.atomic.AtomicInteger();

    /** Push a {@code ClientboundSetPassengersPacket} for {@code vehicle} directly to its own
     *  player so the client's passenger list reflects the current one. */
    public static void syncPassengersToSelf(ServerPlayer vehicle) {
        SYNC_COUNT.incrementAndGet();
        // The counter counts calls, so it still rises when no connection exists and nothing is
        // sent.
        if (vehicle.f_8906_ == null) return;
        vehicle.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetPassengersPacket(vehicle));
    }

    /** Schedule a {@link #syncPassengersToSelf} on the next server tick, if the player is
     *  then still alive and connected. */
    public static void syncPassengersNextTick(ServerPlayer vehicle) {
        net.minecraft.server.MinecraftServer srv = vehicle.m_20194_();
        if (srv == null) return;
        // The task is queued for the current tick count plus one and does nothing if the player
        // has died or disconnected by then.
        srv.m_6937_(new net.minecraft.server.TickTask(srv.m_129921_() + 1, () -> {
            if (vehicle.m_6084_() && !vehicle.m_9232_()) syncPassengersToSelf(vehicle);
        }));
    }

    /** Why a {@link #carryPlayer} attempt failed, for diagnostic logs. */
    public static String diagnoseCarryFailure(ServerPlayer carrier, ServerPlayer body) {
        // The checks follow canCarryPlayer in the same order, so the first failing reason is
        // reported; keep the two methods in step.
        if (body == carrier) return "target is self";
        if (!body.m_6084_()) return "target not alive";
        if (body.m_20202_() != null) return "target already mounted on " + body.m_20202_();
        if (carrier.m_20202_() == body) return "carrier already riding target";
        if (carriedByPlayer(carrier) != null) return "carrier already carrying someone";
        if (!isPlayerDown(body)) return "target not down (isDown=false, koTimer/shock/coma all cleared)";
        double d = carrier.m_20270_(body);
        if (d > REACH) return "too far: " + String.format("%.1f", d) + " > " + REACH;
        return "all checks passed but body.startRiding(carrier, true) returned false (vanilla "
                + "mount rejected \u2014 cycle detection or vehicle already set)";
    }

    /** Put a player you were carrying down on the ground. */
    public static void dropCarriedPlayer(ServerPlayer carrier) {
        ServerPlayer p = carriedByPlayer(carrier);
        if (p == null) return;
        // The carrier's client passenger list is refreshed after the dismount so it drops the
        // body.
        p.m_8127_();
        // Resync the passenger list to the carrier's client.
        syncPassengersToSelf(carrier);
    }

    /** Drop whatever this carrier is carrying, in front of them (without throwing). */
    public static void release(Entity carrier) {
        KenshiMobBase body = carried(carrier);
        if (body == null) return;
        clear(body);
        // The body lands 0.8 along the look vector at the carrier's feet, raised by 0.1. It is
        // placed without a throw.
        Vec3 fwd = carrier.m_20154_().m_82490_(0.8);
        body.m_6021_(carrier.m_20185_() + fwd.f_82479_, carrier.m_20186_() + 0.1, carrier.m_20189_() + fwd.f_82481_);
    }

    /** Throw whatever this carrier is carrying in their look direction. */
    public static void throwCarried(Entity carrier) {
        KenshiMobBase body = carried(carrier);
        if (body == null) return;
        // The look vector becomes the throw direction.
        throwCarried(carrier, body, carrier.m_20154_());
    }

    /** Throw an already-resolved body along {@code dir}. */
    private static void throwCarried(Entity carrier, KenshiMobBase body, Vec3 dir) {
        // A thrown body is no longer carried.
        clear(body);
        // Put the body at chest height (just below eye level) a little in front of the carrier.
        body.m_6021_(carrier.m_20185_() + dir.f_82479_ * 0.6, carrier.m_20188_() - 0.4, carrier.m_20189_() + dir.f_82481_ * 0.6);
        // Mostly horizontal, a low arc.
        body.m_20334_(dir.f_82479_ * 1.1, 0.42, dir.f_82481_ * 1.1);
        body.m_6853_(false);
        body.f_19812_ = true;
        body.markThrown();
    }

    // ---- message handling ----

    /** Actions: 0 = open body-equip screen, 1 = pick up, 2 = drop, 3 = throw. */
    public static void handle(ServerPlayer player, int action, int entityId) {
        // The action codes come from a client message; unknown codes are ignored.
        switch (action) {
            case 0 -> {
                Entity t = player.m_284548_().m_6815_(entityId);
                // A mob qualifies by the same reach and down-or-owned rule as canPickUp, but it
                // need not be free of a carrier.
                if (t instanceof KenshiMobBase mob && mob.m_6084_()
                        && player.m_20270_(mob) <= REACH
                        && (mob.isDown() || mob.getOwnerUUID().map(player.m_20148_()::equals).orElse(false))) {
                    openBodyScreen(player, mob);
                } else if (t instanceof net.minecraft.server.level.ServerPlayer body
                        && body != player && body.m_6084_()
                        && player.m_20270_(body) <= REACH
                        && isPlayerDown(body)) {
                    openPlayerBodyScreen(player, body);
                }
            }
            case 1 -> {
                Entity target = player.m_284548_().m_6815_(entityId);
                if (target instanceof KenshiMobBase mob) {
                    // If pickUp refuses, the player gets no message.
                    if (pickUp(player, mob))
                        player.m_5661_(Component.m_237110_("alvidor.msg.carrying", mob.m_7755_().getString()), true);
                } else if (target instanceof ServerPlayer body && body != player) {
                    if (carryPlayer(player, body)) {
                        player.m_5661_(Component.m_237110_("alvidor.msg.carrying", body.m_7755_().getString()), true);
                    } else {
                        player.m_5661_(Component.m_237110_("alvidor.msg.carry.cant_lift", body.m_7755_().getString()), true);
                        AlviDor.LOGGER.debug("[Carry] {} \u043d\u0435 \u043f\u043e\u0434\u043d\u044f\u043b {}: {}",
                                player.m_7755_().getString(), body.m_7755_().getString(),
                                diagnoseCarryFailure(player, body));
                    }
                }
            }
            // Both drops run, and each does nothing if there is nothing of its kind to drop.
            case 2 -> { release(player); dropCarriedPlayer(player); }
            case 3 -> throwCarried(player);
            default -> {}
        }
    }

    /** Opens the equip screen over a mob's body. */
    public static void openBodyScreen(ServerPlayer player, KenshiMobBase mob) {
        // Fill the body's loot once, if needed.
        mob.seedLootIfNeeded();
        // Computed once, the faction name goes both into the server menu and into the buffer sent
        // to the client.
        String info = mob.getFactionId().displayName();
        NetworkHooks.openScreen(player, new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237113_(mob.getDialogDisplayName());
            }

            @Override
            public AbstractContainerMenu m_7208_(int windowId, Inventory inv, Player p) {
                return new RecruitEquipMenu(windowId, inv, mob, info);
            }
        }, buf -> {
            // The client reads the entity id first and then the string, so this write order must
            // match the reading side.
            buf.writeInt(mob.m_19879_());
            buf.m_130072_(info, 64);
        });
    }

    /** Open a 4-row chest menu over a downed player's inventory, so the looter can take items
     *  straight from it. */
    private static void openPlayerBodyScreen(ServerPlayer looter, ServerPlayer body) {
        NetworkHooks.openScreen(looter, new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237113_(body.m_7755_().getString());
            }

            @Override
            public AbstractContainerMenu m_7208_(int windowId, Inventory inv, Player p) {
                // Four rows of nine give 36 slots backed directly by the body's inventory, so
                // items taken here leave the body.
                return new net.minecraft.world.inventory.ChestMenu(
                        net.minecraft.world.inventory.MenuType.f_39960_,
                        windowId, inv, body.m_150109_(), 4);
            }
        });
    }

    /** Body-slam impact: the body takes damage and nearby living entities are pushed away from it. */
    public static void landImpact(KenshiMobBase body) {
        // The body takes 3.0 damage before neighbours within 1.6 blocks are pushed.
        body.m_6469_(body.m_269291_().m_268989_(), 3.0f);
        for (LivingEntity le : body.m_9236_().m_6443_(LivingEntity.class,
                body.m_20191_().m_82400_(1.6), e -> e != body && e.m_6084_())) {
            Vec3 away = le.m_20182_().m_82546_(body.m_20182_());
            // The length is floored at 0.2 to avoid dividing by zero. For example, a neighbour 0.1
            // away is pushed 0.6 × 0.1 / 0.2 = 0.3, where one at 0.2 or more gets the full 0.6.
            double len = Math.max(0.2, away.m_165924_());
            le.m_5997_(away.f_82479_ / len * 0.6, 0.25, away.f_82481_ / len * 0.6);
            le.f_19864_ = true;
        }
    }
}
