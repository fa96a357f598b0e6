package com.alvidor.carry;

import com.alvidor.AlviDor;
import com.alvidor.animal.AnimalCarry;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.block.MedBedBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.captivity.Captivity;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.inventory.RecruitEquipMenu;
import com.alvidor.law.Deed;
import com.alvidor.law.LawWitnesses;
import com.alvidor.pvp.PvpRules;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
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

    /** The living body {@code carrier} holds, a mob's body or an animal, or null. */
    public static @Nullable LivingEntity carriedBody(Entity carrier) {
        KenshiMobBase m = carried(carrier);
        if (m != null) return m;
        // Animals are found through the carrier index, which checks the animal's own link.
        return carrier instanceof LivingEntity le ? CarryIndex.body(le) : null;
    }

    /**
     * Whether {@code body} is being carried right now: a mob or animal with a live carrier, or a
     * player held by a mob or riding another player's shoulders. A rider in a saddle is not.
     */
    public static boolean carriedNow(LivingEntity body) {
        if (body instanceof KenshiMobBase km) return km.carrier() != null;
        if (body instanceof KenshiAnimalEntity a && body instanceof Mob m) return AnimalCarry.carrier(m, a.body()) != null;
        if (body instanceof Player p && p.m_20202_() != null) {
            Entity v = p.m_20202_();
            return v instanceof KenshiMobBase c ? p.m_20148_().equals(c.getCarriedPlayerId()) : v instanceof Player;
        }
        return false;
    }

    /** Whether {@code carrier} holds anyone: a body, an animal or a player. */
    public static boolean carryingAnyone(LivingEntity carrier) {
        if (carrier instanceof KenshiMobBase m && m.getCarriedPlayerId() != null) return true;
        return carried(carrier) != null || CarryIndex.carrying(carrier);
    }

    /** Whether {@code carrier} is the one holding {@code body}. */
    public static boolean isCarrying(Entity carrier, LivingEntity body) {
        if (body instanceof KenshiMobBase km) return km.m_6084_() && km.getCarrierId() == carrier.m_19879_();
        if (body instanceof KenshiAnimalEntity a) return a.body().carrierId() == carrier.m_19879_();
        if (body instanceof ServerPlayer sp) {
            // A mob holds a player by its link (mounted on its next tick); a player holds one as a
            // passenger.
            if (carrier instanceof KenshiMobBase m) return carriedPlayer(m) == sp;
            return sp.m_20202_() == carrier;
        }
        return false;
    }

    /**
     * Whether {@code e} lies where anyone may take it: alive, down, not caged and carried by no
     * one. A downed player must also be off any mount.
     */
    public static boolean lyingFree(LivingEntity e) {
        if (!e.m_6084_() || CageBlockEntity.isImprisoned(e) || carriedNow(e)) return false;
        if (e instanceof ServerPlayer sp) return sp.m_20202_() == null && isPlayerDown(sp);
        return BodyRules.isDown(e);
    }

    /** A mob lifts a free body onto its shoulders: a downed player or a downed mob. */
    public static boolean lift(KenshiMobBase carrier, LivingEntity body) {
        if (!lyingFree(body)) return false;
        if (body instanceof ServerPlayer sp) return pickUpPlayer(carrier, sp);
        return body instanceof KenshiMobBase km && pickUp(carrier, km);
    }

    /** {@code carrier} sets {@code body} down where it stands; a body held by someone else is left alone. */
    public static void putDown(Entity carrier, LivingEntity body) {
        if (body instanceof ServerPlayer sp) {
            if (carrier instanceof KenshiMobBase m) {
                if (sp.m_20148_().equals(m.getCarriedPlayerId())) releasePlayer(m);
            } else if (carrier instanceof ServerPlayer cp && sp.m_20202_() == cp) {
                dropCarriedPlayer(cp);
            }
        } else if (body instanceof KenshiMobBase km) {
            if (km.getCarrierId() != carrier.m_19879_()) return;
            // release() drops it in front of the carrier; one out of its reach is only unlinked.
            if (carried(carrier) == km) release(carrier);
            else clear(km);
        } else if (body instanceof KenshiAnimalEntity a && body instanceof Mob m
                && carrier instanceof LivingEntity c && a.body().carrierId() == carrier.m_19879_()) {
            AnimalCarry.putDown(c, m, a.body());
        }
    }

    /** The bed block {@code player} looks at within reach, or null. */
    public static @Nullable BlockPos bedInSight(Player player) {
        HitResult hit = player.m_19907_(REACH, 0.0F, false);
        if (!(hit instanceof BlockHitResult bhr)) return null;
        Block b = player.m_9236_().m_8055_(bhr.m_82425_()).m_60734_();
        return b instanceof BedBlock || b instanceof MedBedBlock ? bhr.m_82425_() : null;
    }

    /**
     * A player lays the body they carry (a mob, an animal or a player) on the bed at {@code pos}.
     * Returns false when they carry nothing, so the bed's own use goes ahead.
     */
    public static boolean layOnBed(Player player, BlockPos pos) {
        LivingEntity body = player instanceof ServerPlayer sp ? carriedByPlayer(sp) : null;
        if (body == null) body = carriedBody(player);
        if (body == null) return false;
        // The body is released from the carry before it is moved, so it is not pulled back to the
        // carrier.
        putDown(player, body);
        // Set the body down just over the frame, centred on the clicked block.
        body.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_() + (body instanceof ServerPlayer ? 0.3 : 0.35), pos.m_123343_() + 0.5);
        player.m_5661_(Component.m_237110_("alvidor.msg.bed.laid", body.m_7755_()), true);
        return true;
    }

    /** Whether {@code carrier} may pick up {@code body} — it must be down (or theirs) and within reach. */
    public static boolean canPickUp(Entity carrier, KenshiMobBase body) {
        // A carrierId of 0 or more means some entity already holds the body; clear() resets it to
        // -1.
        if (!body.m_6084_() || body.getCarrierId() >= 0) return false;
        // A carrier holds at most one load at a time: a body, an animal or a player.
        if (carrier instanceof LivingEntity le ? carryingAnyone(le) : carried(carrier) != null) return false;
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
        Captivity.onLift(carrier, body);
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
        Captivity.onLift(carrier, body);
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
        if (carryingAnyone(carrier)) return false;             // already carrying someone or a body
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
        if (!body.m_7998_(carrier, true)) return false;
        // Send the new passenger list to the carrier's own client.
        syncPassengersToSelf(carrier);
        Captivity.onLift(carrier, body);
        // Lifting a player who did not consent is a kidnap, for any witness whose law holds it.
        if (!PvpRules.consentsToCarry(body, carrier)) LawWitnesses.report(carrier.m_284548_(), carrier, body.m_20183_(), Deed.KIDNAP);
        return true;
    }

    /**
     * True on this thread while a carrier lets a held player go, so the mount guard lets that
     * dismount through.
     */
    public static final ThreadLocal<Boolean> LETTING_GO = ThreadLocal.withInitial(() -> false);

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
        LETTING_GO.set(true);
        try { p.m_8127_(); } finally { LETTING_GO.set(false); }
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
                    if (pickUp(player, mob)) {
                        player.m_5661_(Component.m_237110_("alvidor.msg.carrying", mob.m_7755_().getString()), true);
                        // Lifting a body that is not the player's own is a kidnap, as a mob kidnapper's is.
                        if (!isOwnedBy(player, mob)) LawWitnesses.report(player.m_284548_(), player, mob.m_20183_(), Deed.KIDNAP);
                    }
                } else if (target instanceof ServerPlayer body && body != player) {
                    if (carryPlayer(player, body)) {
                        player.m_5661_(Component.m_237110_("alvidor.msg.carrying", body.m_7755_().getString()), true);
                    } else {
                        player.m_5661_(Component.m_237110_("alvidor.msg.carry.cant_lift", body.m_7755_().getString()), true);
                        AlviDor.LOGGER.debug("[Carry] {} \u043d\u0435 \u043f\u043e\u0434\u043d\u044f\u043b {}: {}",
                                player.m_7755_().getString(), body.m_7755_().getString(),
                                diagnoseCarryFailure(player, body));
                    }
                } else if (target instanceof KenshiAnimalEntity a && target instanceof Mob m
                        && canLiftAnimal(player, a, m)) {
                    a.body().setCarrierId(player.m_19879_());
                }
            }
            // Both drops run, and each does nothing if there is nothing of its kind to drop. With a
            // bed in sight the load is laid on it instead.
            case 2 -> {
                BlockPos bed = bedInSight(player);
                if (bed != null && layOnBed(player, bed)) return;
                LivingEntity held = carriedBody(player);
                if (held instanceof KenshiAnimalEntity) putDown(player, held);
                release(player);
                dropCarriedPlayer(player);
            }
            case 3 -> {
                if (carriedBody(player) instanceof KenshiAnimalEntity a && a instanceof Mob m) AnimalCarry.toss(player, m, a.body());
                throwCarried(player);
            }
            default -> {}
        }
    }

    /** The server's side of the client's animal pick: a settled corpse, a downed animal, a small
     *  one taken with both hands empty, or the player's own tame one that is light enough. */
    private static boolean canLiftAnimal(ServerPlayer player, KenshiAnimalEntity a, Mob m) {
        if (a.body().carrierId() >= 0 || carriedBody(player) != null || carriedByPlayer(player) != null) return false;
        if (player.m_20270_(m) > REACH + m.m_20205_() * 0.5F) return false;
        boolean corpse = !m.m_6084_() && a.body().corpseSettled();
        boolean down = m.m_6084_() && a instanceof com.alvidor.entity.CombatMobEntity cm && cm.isDown();
        boolean small = m.m_6084_() && CarryLoad.small(m)
                && player.m_21205_().m_41619_() && player.m_21206_().m_41619_();
        boolean own = m.m_6084_() && a.keep() != null && a.keep().ownedBy(player.m_20148_())
                && CarryLoad.weight(m) <= CarryLoad.OWN_ANIMAL_MAX;
        return corpse || down || small || own;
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
