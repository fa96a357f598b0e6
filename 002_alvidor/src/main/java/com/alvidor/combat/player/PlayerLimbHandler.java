package com.alvidor.combat.player;

import com.alvidor.block.MedBedBlock;
import com.alvidor.block.RepairBedBlock;
import com.alvidor.carry.CarryRestrictions;
import com.alvidor.character.PlayerCharacter;
import com.alvidor.character.PlayerHunger;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.CombatLog;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.KnockOut;
import com.alvidor.combat.limb.BodyHit;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbTick;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.limb.WeaponArm;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.RepairKitItem;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerKoStatePacket;
import com.alvidor.network.PlayerLimbSyncPacket;
import com.alvidor.network.PlayerLimbVisibilityPacket;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.skills.Skills;
import com.alvidor.util.Pace;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.SleepingTimeCheckEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side player body, driven by the per-player limb table (see {@link BodyRules}):
 *
 * <ul>
 *   <li>incoming hits are routed onto the limbs through {@link BodyHit}; the
 *       vanilla health bar is kept full and the limb model decides death;
 *   <li>knock-outs, shock, crawling, limping and "playing dead" are tracked
 *       per player and broadcast as a pose state to the client;
 *   <li>missing or unusable arms block the matching hand actions, and downed
 *       players cannot act;
 *   <li>{@link #canBloodRegenNow} only allows blood regen after a pause
 *       without hits.
 * </ul>
 *
 * It also handles hunger, bed rest, death and login/respawn sync.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerLimbHandler {

    private static final int KO_SLOWNESS_AMP = 9;   // Slowness X — effectively immobile
    private static final int KO_WEAKNESS_AMP = 4;   // Weakness V

    /** Living toughness, from {@link BodyRules#toughness}. */
    private static int toughness(Player player) {
        return BodyRules.toughness(player);
    }
    private static final float DEFAULT_STEP_HEIGHT = 0.6F;  // vanilla player step-up height
    private static final float BASE_STEP_HEIGHT = 1.0F;     // base step height for the Agility scaling
    private static final float CRAWL_STEP_HEIGHT = 1.0F;    // step-up height while crawling

    /** Sets the Forge step-height bonus from Agility (a fixed base while
        crawling), relative to the vanilla step height. Skips the write when
        the value is unchanged. */
    private static void applyAgilityStep(Player player) {
        AttributeInstance attr = player.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
        if (attr == null) {
            return;
        }
        boolean crawling = CRAWL_PLAYERS.contains(player.m_20148_());
        // The bonus is an addition to the vanilla 0.6 step. While crawling it is 1.0 - 0.6 = 0.4;
        // otherwise it is whatever SkillConfig returns for the Agility level, minus 0.6.
        double bonus = (crawling ? BASE_STEP_HEIGHT
                : SkillConfig.agilityStepHeight(Skills.get(player, KenshiSkill.AGILITY), BASE_STEP_HEIGHT))
                - DEFAULT_STEP_HEIGHT;
        // The exact comparison skips writing the attribute when nothing has changed, since this
        // runs every 40 ticks.
        if (attr.m_22115_() != bonus) {
            attr.m_22100_(bonus);
        }
    }

    /** Huge max-health bonus so vanilla health never runs out; the limb model decides death. */
    private static final UUID HP_SHIELD_UUID = UUID.fromString("a7f3c2e1-b8d4-4f5a-9c6e-2d1b0a3f4e5c");
    private static final UUID CRIPPLED_SPEED_UUID = UUID.fromString("5e2c9a71-3f46-4c88-9b0d-7a1e64c2d905");
    private static final String HP_SHIELD_NAME = "alvidor.limb_hp_shield";
    /**
     * Added to the max-health attribute. On top of the vanilla player base of 20 this gives a bar
     * of 1,000,000, which ordinary hits cannot empty before onLivingDamage heals them back.
     */
    private static final double HP_SHIELD_ADD = 999980.0;

    /** Re-entrancy guard for damage and kills issued by this handler. */
    private static final ThreadLocal<Boolean> INSIDE = ThreadLocal.withInitial(() -> false);

    /** Game tick of each player's last limb hit; gates blood regen. */
    private static final Map<UUID, Long> LAST_HIT_TICK = new ConcurrentHashMap<>();
    /** Ticks without a hit before blood may regenerate. */
    private static final long COMBAT_REGEN_SUPPRESS_TICKS = 600L;

    /** Players currently knocked out or in shock. */
    private static final Set<UUID> KO_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Players currently crawling (sprint is disabled every tick while set). */
    private static final Set<UUID> CRAWL_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Players "playing dead": lying still after waking from a KO or while
        resting in a bed. Moving, jumping or acting clears it
        (see {@link #clearPlayingDead}). */
    private static final Set<UUID> PLAYING_DEAD_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Players currently limping; sprinting is blocked every tick while set. */
    private static final Set<UUID> LIMP_PLAYERS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Position where each player started playing dead; moving away from it ends the stance. */
    private static final Map<UUID, Vec3> PLAY_DEAD_ANCHOR = new ConcurrentHashMap<>();
    /** Cached reflective handle to the vanilla sleep counter. */
    @Nullable
    private static Field SLEEP_COUNTER_FIELD;

    /** Removes gear the player's race cannot wear and tells them so. */
    private static void enforceRaceEquipSlots(ServerPlayer sp) {
        if (new PlayerCharacter(sp).stripForbiddenGear() > 0) {
            sp.m_5661_(Component.m_237115_("alvidor.msg.race.slot_blocked"), true);
        }
    }

    /** Players resting on a med bed or repair bed may sleep at any time of day. */
    @SubscribeEvent
    public static void onSleepingTimeCheck(SleepingTimeCheckEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp && (MedBedBlock.restingOn(sp) || RepairBedBlock.restingOn(sp))) {
            event.setResult(Event.Result.ALLOW);
        }
    }

    /** The vanilla sleep counter would wake a player resting in a bed; keep
        it at zero while they rest. */
    private static void zeroSleepCounter(ServerPlayer sp) {
        // The field is looked up once and cached. If neither name resolves, the field stays null,
        // so the lookup is tried again on every call and the failure is ignored.
        try {
            if (SLEEP_COUNTER_FIELD == null) {
                Class<?> c = Player.class;
                Field f;
                try {
                    f = c.getDeclaredField("f_36110_");        // SRG (prod)
                } catch (NoSuchFieldException e) {
                    f = c.getDeclaredField("sleepCounter");    // mapped (dev)
                }
                f.setAccessible(true);
                SLEEP_COUNTER_FIELD = f;
            }
            SLEEP_COUNTER_FIELD.setInt(sp, 0);
        } catch (Throwable t) {
            // field not reachable: the vanilla sleep timer stays in effect
        }
    }

    /** Starts resting in a bed: the player plays dead, anchored at the given
        position, so moving away ends the rest. */
    public static void startBedRest(ServerPlayer sp, Vec3 anchor) {
        LimbHealthData l = PlayerLimbState.get(sp);
        l.setPlayingDead(true);
        PlayerLimbState.set(sp, l);
        syncToPlayer(sp, l);
        // The player is added to the set before the dimensions are refreshed, so onEntitySize
        // already sees them as prone.
        PLAYING_DEAD_PLAYERS.add(sp.m_20148_());
        PLAY_DEAD_ANCHOR.put(sp.m_20148_(), anchor);
        // Any current motion is cleared so the player does not drift off the anchor at once.
        sp.m_20256_(Vec3.f_82478_);
        sp.m_6210_();
        broadcastKoState(sp, PlayerKoStatePacket.STATE_PLAYING_DEAD);
    }

    /** Repair kits and medical kits used on oneself do not end playing dead. */
    private static boolean isSelfTreatment(ItemStack st) {
        return st.m_41720_() instanceof RepairKitItem
                || st.m_41720_() instanceof MedicalKitItem;
    }

    public static void clearPlayingDead(ServerPlayer sp) {
        LimbHealthData l = PlayerLimbState.get(sp);
        // The early return makes this cheap to call from every attack, break and use. When the
        // player is not playing dead, nothing is saved or broadcast.
        if (!l.isPlayingDead()) return;
        l.setPlayingDead(false);
        PlayerLimbState.set(sp, l);
        syncToPlayer(sp, l);
        PLAYING_DEAD_PLAYERS.remove(sp.m_20148_());
        PLAY_DEAD_ANCHOR.remove(sp.m_20148_());
        // The sets are cleared before the refresh, so the size event goes back to the standing or
        // crawling size.
        sp.m_6210_();
        broadcastKoState(sp, l.isCrawling(toughness(sp)) ? PlayerKoStatePacket.STATE_CRAWL : standingState(l, toughness(sp)));
    }

    private PlayerLimbHandler() {}

    /** Pose state for a player who is not prone: limping (5) or upright (0). */
    private static byte standingState(LimbHealthData l, int tgh) {
        return l.isLimping(tgh) ? PlayerKoStatePacket.STATE_LIMP : PlayerKoStatePacket.STATE_NORMAL;
    }

    /**
     * Apply a player hit to the limb table and convert it into a health change.
     * Creative and spectator players are left untouched.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Robots are immune to these damage types.
        if (FirstAid.isRobot(event.getEntity()) && event.getSource().m_276093_(DamageTypes.f_268722_)) {
            // The robot immunity checks run before the re-entrancy and player checks. They
            // therefore apply to any robot entity and to damage this handler issues itself.
            event.setCanceled(true);
            return;
        }
        if (FirstAid.isRobot(event.getEntity())
                && (event.getSource().m_276093_(DamageTypes.f_268631_)
                || event.getSource().m_276093_(DamageTypes.f_268468_)
                || event.getSource().m_276093_(DamageTypes.f_268546_))) {
            event.setCanceled(true);
            return;
        }

        if (INSIDE.get()) {
            return;
        }
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (player.m_9236_().m_5776_()) {
            return;
        }
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }
        // Damage with this tag is not routed through the limb model.
        net.minecraft.world.damagesource.DamageSource incomingSrc = event.getSource();
        if (incomingSrc.m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        // Huge amounts are not spread across limbs; they stay on the vanilla path.
        if (event.getAmount() >= 500.0F) {
            return;
        }

        // While INSIDE is set, any hurt event raised by this thread skips limb routing at the top
        // of this handler. It must be cleared in the finally block, or every later hit on this
        // thread would bypass the limb model.
        INSIDE.set(true);
        try {
            float damage = event.getAmount();
            // A hit of zero or less is cancelled outright and never reaches BodyHit.
            if (damage <= 0.0F) {
                event.setCanceled(true);
                return;
            }

            LimbHealthData limbs = PlayerLimbState.get(player);
            // This is recorded before BodyHit runs, so it counts even when BodyHit then cancels
            // the hit.
            SkillXpHandler.recordRecoveryDamage(player, event.getSource());
            BodyHit.Outcome o = BodyHit.apply((ServerLevel) player.m_9236_(),
                    player, limbs, event.getSource(), damage, toughness(player), false);
            if (o.cancelled()) {
                event.setCanceled(true);
                return;
            }
            // Only a tenth of the limb damage reaches vanilla, never less than 0.5. A total of 3
            // gives 0.5, and 40 gives 4.0. onLivingDamage heals this amount back unless the limb
            // model is already dead.
            event.setAmount(Math.max(0.5F, o.total() * 0.1F));
            // Only hits that got through BodyHit restart the blood-regen pause.
            LAST_HIT_TICK.put(player.m_20148_(), player.m_9236_().m_46467_());
            // -1 means no particular limb, the same value the two-argument syncToPlayer sends.
            int hitOrdinal = o.hit() == null ? -1 : o.hit().ordinal();
            if (o.died()) {
                PlayerLimbState.set(player, limbs);
                // On death no sync is sent. Setting health to zero hands over to vanilla death,
                // and onLivingDamage skips players whose limbs are dead.
                player.m_21153_(0.0F);
            } else {
                PlayerLimbState.set(player, limbs);
                syncToPlayer((ServerPlayer) player, limbs, hitOrdinal);
                broadcastLimbVisibility((ServerPlayer) player, limbs);
            }
        } finally {
            INSIDE.set(false);
        }
    }

    /**
     * The vanilla health bar must not change for damage the limb model
     * handles: whatever health the damage takes is healed right back.
     * Tagged or huge damage, and players already dying, are left alone.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;
        if (player.m_7500_() || player.m_5833_()) return;
        // Without these checks the heal below could pull a dying player back from zero health.
        if (player.m_21224_()) return;                      // vanilla death already in progress
        if (PlayerLimbState.get(player).isDead()) return;   // limb death takes over
        net.minecraft.world.damagesource.DamageSource incomingSrc = event.getSource();
        if (incomingSrc.m_269533_(DamageTypeTags.f_268738_)) return;
        if (event.getAmount() >= 500.0F) return;
        player.m_5634_(event.getAmount());                  // undo the health loss
    }

    /**
     * Whole-body player tick: death, KO/shock, crawling, limping, playing
     * dead, pose sync, hunger, limb tick and bed rest.
     */
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The tick runs once, at the END phase, and only on the server.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().m_5776_()) return;
        if (player.m_7500_() || player.m_5833_()) {
            // Creative / spectator: drop a leg slowdown left from survival.
            if (Pace.due(player, "creative.debuffs", 20)) {
                AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
                if (speed != null && speed.m_22111_(CRIPPLED_SPEED_UUID) != null) {
                    speed.m_22120_(CRIPPLED_SPEED_UUID);
                }
            }
            return;
        }

        LimbHealthData limbs = PlayerLimbState.get(player);
        int playerTgh = toughness(player);

        if (player instanceof ServerPlayer racedStripSp) {
            // This runs every tick, so forbidden gear never stays equipped for longer than one
            // tick.
            enforceRaceEquipSlots(racedStripSp);
        }

        // This catches limb death that happened outside a hurt event. The guard is held around the
        // kill so any hurt raised by it skips limb routing.
        if (limbs.isDead() && player instanceof ServerPlayer deadSp && !deadSp.m_21224_()) {
            CombatLog.log(deadSp.m_7755_().getString(), "DEATH  (tick) "
                    + (limbs.isBloodExsanguinated() ? "blood drained out" : "vital destroyed"));
            INSIDE.set(true);
            try {
                deadSp.m_21153_(0.0F);
                deadSp.m_6667_(deadSp.m_9236_().m_269111_().m_287172_());
            } finally {
                INSIDE.set(false);
            }
            return;
        }

        UUID uid = player.m_20148_();

        // Shock counts as down just like a knock-out.
        boolean down = limbs.isKnockedOut(playerTgh) || limbs.isShocked();
        // A missing off-hand arm cannot hold anything: move the item to the inventory.
        if (!down && limbs.isAmputated(BodyRules.armOf(player, InteractionHand.OFF_HAND))
                && player instanceof ServerPlayer spOff) {
            ItemStack off = spOff.m_6844_(EquipmentSlot.OFFHAND);
            if (!off.m_41619_()) {
                // A copy is passed on before the slot is emptied, so clearing the slot does not
                // touch the stack that was passed on.
                spOff.m_36176_(off.m_41777_(), true);
                spOff.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            }
        }

        if (down) {
            // justDown is read before the add, so it is true only on the first tick down.
            boolean justDown = !KO_PLAYERS.contains(uid);
            KO_PLAYERS.add(uid);
            PLAYING_DEAD_PLAYERS.remove(uid);
            PLAY_DEAD_ANCHOR.remove(uid);
            // A KO always ends playing dead.
            if (limbs.isPlayingDead()) {
                limbs.setPlayingDead(false);
                PlayerLimbState.set(player, limbs);
            }

            if (Pace.due(player, "ko.wake_log", 100)) {
                CombatLog.logKo(player.m_7755_().getString(), "DOWN  " + limbs.wakeDebug());
            }
            // These effects last 25 ticks and are reapplied every tick. They wear off about 1.25
            // seconds after the player is no longer down.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, KO_SLOWNESS_AMP, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 25, KO_WEAKNESS_AMP, false, false));
            // Hold a downed player in place; falling still works.
            Vec3 mov = player.m_20184_();
            // Horizontal motion is zeroed, and of the vertical motion only falling is kept.
            player.m_20334_(0.0, Math.min(mov.f_82480_, 0.0), 0.0);
            if (justDown) {
                boolean shocked = limbs.isShocked();
                CombatLog.logKo(player.m_7755_().getString(), (shocked ? "SHOCK" : "KO")
                        + " start  blood=" + String.format("%.1f", limbs.getBlood())
                        + " shockSec=" + limbs.getShockTimer() + " koSec=" + limbs.getKoTimerSec()
                        + " tgh=" + playerTgh);
                // KO_PLAYERS already holds the player, so the refresh picks up the downed size.
                player.m_6210_();
                ((ServerPlayer) player).m_6915_(); // close any open menu
                // Dismount, unless the player is being carried.
                if (player.m_20159_() && !CarryRestrictions.isCarried(player)) {
                    player.m_8127_();
                }
                KnockOut.onDown(player);
                // KO ranks above shock in the pose sent, as in the 40-tick resend below.
                broadcastKoState((ServerPlayer) player,
                        shocked && !limbs.isKnockedOut(playerTgh) ? PlayerKoStatePacket.STATE_SHOCK : PlayerKoStatePacket.STATE_KO);
            }
        } else {
            // The removal returns true only on the first tick after waking.
            boolean justUp = KO_PLAYERS.remove(uid);
            if (justUp) {
                // onWake may change the limbs, so they are saved and synced right after it.
                KnockOut.onWake(player, limbs);
                PlayerLimbState.set(player, limbs);
                syncToPlayer((ServerPlayer) player, limbs);
                CombatLog.logKo(player.m_7755_().getString(), "WAKE -> playing dead");
                player.m_6210_();
                broadcastKoState((ServerPlayer) player, PlayerKoStatePacket.STATE_PLAYING_DEAD);
            }
            if (limbs.isPlayingDead()) {
                PLAYING_DEAD_PLAYERS.add(uid);
                if (CRAWL_PLAYERS.remove(uid)) player.m_274367_(DEFAULT_STEP_HEIGHT);
                // The first tick of playing dead records the anchor, and later ticks measure from
                // it.
                Vec3 anchor = PLAY_DEAD_ANCHOR.get(uid);
                if (anchor == null) {
                    PLAY_DEAD_ANCHOR.put(uid, player.m_20182_());
                } else {
                    double dx = player.m_20185_() - anchor.f_82479_;
                    double dz = player.m_20189_() - anchor.f_82481_;
                    // 0.04 is 0.2 blocks squared, measured horizontally from the anchor. 0.008 is
                    // about 0.09 blocks per tick of horizontal speed, squared.
                    boolean movedFar = dx * dx + dz * dz > 0.04D;
                    boolean movingNow = player.m_20184_().m_165925_() > 0.008D;
                    if (movedFar || movingNow) {
                        clearPlayingDead((ServerPlayer) player);
                    }
                }
            } else if (limbs.isCrawling(playerTgh)) {
                boolean justCrawled = !CRAWL_PLAYERS.contains(uid);
                CRAWL_PLAYERS.add(uid);
                // Sprinting is switched off every tick while crawling.
                player.m_6858_(false);
                Vec3 mov = player.m_20184_();
                // Upward motion is removed, so a crawling player cannot rise by jumping.
                if (mov.f_82480_ > 0.0) player.m_20334_(mov.f_82479_, 0.0, mov.f_82481_);
                player.m_274367_(CRAWL_STEP_HEIGHT);
                if (justCrawled) {
                    player.m_6210_();
                    broadcastKoState((ServerPlayer) player, PlayerKoStatePacket.STATE_CRAWL);
                }
            } else {
                boolean justStoppedCrawling = CRAWL_PLAYERS.remove(uid);
                // Set add and remove return true only when membership changes. So limpChanged is
                // true on the tick limping starts or stops.
                boolean limpChanged = limbs.isLimping(playerTgh) ? LIMP_PLAYERS.add(uid) : LIMP_PLAYERS.remove(uid);
                // No sprinting while limping.
                if (LIMP_PLAYERS.contains(uid)) player.m_6858_(false);
                // Leaving the crawl: back to the vanilla step height.
                if (justStoppedCrawling) {
                    player.m_274367_(DEFAULT_STEP_HEIGHT);
                    player.m_6210_();
                }
                if (justStoppedCrawling || limpChanged) {
                    broadcastKoState((ServerPlayer) player, standingState(limbs, playerTgh));
                }
            }
        }
        if (player instanceof ServerPlayer pulseSp) {
            // The pulse game is active only while down with a fightable KO and not playing dead.
            PulseGame.tick(pulseSp, limbs, down && limbs.koFightable() && !limbs.isPlayingDead());
        }

        // Leg injuries slow the player down.
        if (player instanceof ServerPlayer speedSp) {
            BodyRules.applyLegSpeed(speedSp, CRIPPLED_SPEED_UUID);
        }

        // Every 40 ticks resend the full pose state and re-pin the step height.
        if (player.f_19797_ % 40 == 7 && player instanceof ServerPlayer spSync) {
            // The offset of 7 keeps this off the ticks of the once-per-second work below. A
            // tracker that missed a transition gets the current pose within 40 ticks.
            byte cur = down
                    ? (limbs.isShocked() && !limbs.isKnockedOut(playerTgh) ? PlayerKoStatePacket.STATE_SHOCK : PlayerKoStatePacket.STATE_KO)
                    : limbs.isPlayingDead() ? PlayerKoStatePacket.STATE_PLAYING_DEAD
                    : limbs.isCrawling(playerTgh) ? PlayerKoStatePacket.STATE_CRAWL : standingState(limbs, playerTgh);
            broadcastKoState(spSync, cur);
            applyAgilityStep(spSync);
        }

        // Rebroadcast limb visibility as soon as the arms-down state changes.
        if (player instanceof ServerPlayer armSp
                && WeaponArm.armsDown(armSp) != ARMS_DOWN_SENT.getOrDefault(uid, (byte) 0)) {
            // A player with no entry counts as 0. Any nonzero arms-down state therefore triggers a
            // broadcast on the first tick.
            broadcastLimbVisibility(armSp, PlayerLimbState.get(armSp));
        }

        // Once per second: limb tick, visibility, hunger and bed rest.
        if (player.f_19797_ % 20 == 0 && player instanceof ServerPlayer sp) {
            // LimbTick persists through the carrier, so the limbs read at the start of this tick
            // may be stale. Everything below reads the state again.
            LimbTick.tick(new PlayerLimbCarrier(sp));
            broadcastLimbVisibility(sp, PlayerLimbState.get(sp));
            // This is read after the visibility broadcast, so bed rest works on the state LimbTick
            // left.
            LimbHealthData l = PlayerLimbState.get(sp);
            boolean isRobot = FirstAid.isRobot(sp);
            PlayerHunger.tick(sp);
            // Playing dead and being down count as lying for bed rest.
            boolean lying = sp.m_5803_() || l.isPlayingDead() || BodyRules.isDown(sp);
            // Robots never rest on a med bed. A repair bed needs mechanical parts.
            boolean onMedBed = lying && !isRobot && MedBedBlock.restingOn(sp);
            boolean restingHere = onMedBed
                    || (lying && FirstAid.hasMechanicalParts(sp) && RepairBedBlock.restingOn(sp));
            // The sleep counter is only held at zero while the player is actually in the sleep
            // pose.
            if (sp.m_5803_() && restingHere) {
                zeroSleepCounter(sp);
            }
            // Only the med bed has an exit check here. When keepResting fails, the player leaves
            // the sleep pose and stops playing dead.
            if (onMedBed && (!MedBedBlock.keepResting(sp))) {
                if (sp.m_5803_()) sp.m_5796_(); // leave the sleep pose
                clearPlayingDead(sp);
            } else if (restingHere && FirstAid.bedRestTick(sp, l)) {
                PlayerLimbState.set(sp, l);
                syncToPlayer(sp, l);
            }

        }
    }

    private record PlayerLimbCarrier(ServerPlayer player) implements LimbCarrier {
        @Override public LimbHealthData getLimbHealth() { return PlayerLimbState.get(player); }
        @Override public void persistLimbHealth(LimbHealthData limbs) {
            PlayerLimbState.set(player, limbs);
            syncToPlayer(player, limbs);
        }
        @Override public int limbToughness() { return PlayerLimbHandler.toughness(player); }
        @Override public LivingEntity limbEntity() { return player; }
        @Override public int limbStrength() { return Skills.get(player, KenshiSkill.STRENGTH); }
        @Override public boolean canBloodRegen() { return PlayerLimbHandler.canBloodRegenNow(player); }
        @Override public void onLimbDeath() {
            // If vanilla death is already under way, it is not triggered a second time.
            if (player.m_21224_()) return;
            LimbHealthData l = PlayerLimbState.get(player);
            CombatLog.log(player.m_7755_().getString(), "DEATH  "
                    + (l.getBlood() <= 0.0F ? "blood loss (tick)" : "vital destroyed (tick)"));
            INSIDE.set(true);
            try {
                player.m_6074_();
            } finally {
                INSIDE.set(false);
            }
        }
    }

    /** A joining player starts from a clean tracked state and gets their own
        limb table re-synced. */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // The anchor and last-hit maps are not cleared here.
            KO_PLAYERS.remove(sp.m_20148_());
            CRAWL_PLAYERS.remove(sp.m_20148_());
            PLAYING_DEAD_PLAYERS.remove(sp.m_20148_());
            LIMP_PLAYERS.remove(sp.m_20148_());
            ARMS_DOWN_SENT.remove(sp.m_20148_());
            // The step height goes back to the vanilla 0.6. The Agility bonus is reapplied by the
            // 40-tick pass.
            sp.m_274367_(DEFAULT_STEP_HEIGHT); // vanilla step-up
            // The shield is applied again on every login, and health is filled to the new maximum.
            applyHpShield(sp);
            syncToPlayer(sp, PlayerLimbState.get(sp));
        }
    }

    /** On logout, persist the limb table so a rejoin restores it, then drop
        the per-player tracking and caches. */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            KO_PLAYERS.remove(sp.m_20148_());
            CRAWL_PLAYERS.remove(sp.m_20148_());
            PLAYING_DEAD_PLAYERS.remove(sp.m_20148_());
            LIMP_PLAYERS.remove(sp.m_20148_());
            ARMS_DOWN_SENT.remove(sp.m_20148_());
            LAST_HIT_TICK.remove(sp.m_20148_());

            LimbHealthData data = PlayerLimbState.get(sp);
            // The table is written through before eviction. Otherwise the cached state would be
            // lost with the cache.
            PlayerLimbState.set(sp, data); // write through to saved data
            // Clear the per-player caches so a later join reads fresh saved data.
            PlayerLimbState.evict(sp.m_20148_());
            PlayerProstheticState.evict(sp.m_20148_());
            PlayerHunger.evict(sp.m_20148_());
        }
    }

    /** After a respawn, reset limbs, prosthetics and hunger and sync them.
        Returning from the End keeps the current state. */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Leaving the End after the credits counts as a respawn but is not a death, so limbs,
            // prosthetics and hunger are kept.
            if (event.isEndConquered()) {
                syncToPlayer(sp, PlayerLimbState.get(sp));
                return;
            }
            KO_PLAYERS.remove(sp.m_20148_());
            CRAWL_PLAYERS.remove(sp.m_20148_());
            PLAYING_DEAD_PLAYERS.remove(sp.m_20148_());
            LIMP_PLAYERS.remove(sp.m_20148_());
            ARMS_DOWN_SENT.remove(sp.m_20148_());
            sp.m_274367_(DEFAULT_STEP_HEIGHT); // back to vanilla step-up
            // The shield is applied before the reset, so the respawned player starts with a full
            // bar.
            applyHpShield(sp);
            PlayerLimbState.reset(sp);
            PlayerProstheticState.clear(sp);
            PlayerHunger.reset(sp);
            syncToPlayer(sp, PlayerLimbState.get(sp));
            broadcastKoState(sp, PlayerKoStatePacket.STATE_NORMAL);
        }
    }

    /**
     * {@code true} when the player's blood may regenerate: more than
     * {@link #COMBAT_REGEN_SUPPRESS_TICKS} ticks have passed since the last hit.
     */
    public static boolean canBloodRegenNow(ServerPlayer sp) {
        long lastHit = LAST_HIT_TICK.getOrDefault(sp.m_20148_(), 0L);
        // The pause is strictly longer than 600 ticks, about 30 seconds. A hit at tick 1000 allows
        // regen from tick 1601 on. A player never hit defaults to tick 0.
        return sp.m_9236_().m_46467_() - lastHit > COMBAT_REGEN_SUPPRESS_TICKS;
    }

    private static void applyHpShield(ServerPlayer sp) {
        AttributeInstance attr = sp.m_21051_(Attributes.f_22276_);
        if (attr == null) return;
        // The old modifier is removed first, so applying the shield again on each login or respawn
        // never stacks it.
        attr.m_22120_(HP_SHIELD_UUID);
        attr.m_22118_(new AttributeModifier(HP_SHIELD_UUID, HP_SHIELD_NAME, HP_SHIELD_ADD,
                AttributeModifier.Operation.ADDITION));
        // Health is filled to the new maximum, roughly 1,000,000.
        sp.m_21153_(sp.m_21233_());
    }

    /**
     * Downed or prone players get the hitbox and eye height from
     * {@link DownedPose}; otherwise the vanilla size stays.
     */
    @SubscribeEvent
    public static void onEntitySize(EntityEvent.Size event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // The level check guards against size events that fire before the entity has a level.
        // Client-side entities keep the vanilla size.
        if (player.m_9236_() == null || player.m_9236_().m_5776_()) return;
        UUID id = player.m_20148_();
        // KO outranks prone when the size is picked, and a null size means the vanilla size.
        boolean down = KO_PLAYERS.contains(id);
        boolean prone = CRAWL_PLAYERS.contains(id) || PLAYING_DEAD_PLAYERS.contains(id);
        EntityDimensions size = DownedPose.sizeFor(down, prone);
        if (size == null) return;                     // no special size → vanilla
        event.setNewSize(size);
        event.setNewEyeHeight(DownedPose.eyeFor(down));
    }

    /** Downed, crawling or limping players cannot jump; jumping ends playing dead. */
    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_7500_() || sp.m_5833_()) return;
        LimbHealthData limbs = PlayerLimbState.get(sp);
        int t = toughness(sp);
        // The jump itself still happens, but its upward motion is zeroed.
        if (limbs.isDown(t) || limbs.isCrawling(t) || limbs.isLimping(t)) {
            Vec3 mov = sp.m_20184_();
            sp.m_20334_(mov.f_82479_, 0.0, mov.f_82481_);
        }
        // Even a jump that was cancelled ends playing dead.
        if (limbs.isPlayingDead()) clearPlayingDead(sp);
    }

    /** Mobs do not target players who are down or playing dead. */
    @SubscribeEvent
    public static void onMobTarget(LivingChangeTargetEvent event) {
        if (!(event.getNewTarget() instanceof ServerPlayer sp)) return;
        LimbHealthData l = PlayerLimbState.get(sp);
        // The target change is cancelled only when a mob picks this player as its new target.
        if (l.isDown(toughness(sp)) || l.isPlayingDead()) {
            event.setCanceled(true);
        }
    }

    /** Breaking a block needs a usable main-hand arm and ends playing dead. */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer sp) || sp.m_7500_()) return;
        PlayerLimbState.get(sp);
        // The arm check comes first, so a denied break does not end playing dead.
        if (!BodyRules.canUseArm(sp, BodyRules.armOf(sp, InteractionHand.MAIN_HAND))) {
            event.setCanceled(true);
            return;
        }
        clearPlayingDead(sp);
    }

    /** Downed players cannot mine (creative excepted). */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player p = event.getEntity();
        if (p.m_7500_()) return;
        // This runs on both logical sides and stops all mining progress while down.
        if (BodyRules.isDown(p)) {
            event.setCanceled(true);
        }
    }

    /** Downed players cannot drop items. */
    @SubscribeEvent
    public static void onDropItem(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer sp) || sp.m_7500_()) return;
        if (PlayerLimbState.get(sp).isDown(toughness(sp))) {
            event.setCanceled(true);
        }
    }

    /** An item cannot be used with an unusable arm. */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.m_7500_()) return;
        if (!BodyRules.canUseArm(sp, handToArm(sp, event.getHand()))) {
            event.setCanceled(true);
        }
    }

    /** Downed players cannot use blocks; any use other than self-treatment
        ends playing dead, and an unusable arm denies the held item. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.m_7500_()) return;
        LimbHealthData limbs = PlayerLimbState.get(sp);
        // A downed player is refused before playing dead is touched.
        if (limbs.isDown(toughness(sp))) {
            event.setCanceled(true);
            return;
        }
        // Any use other than a repair kit or medical kit in the used hand ends playing dead.
        if (!isSelfTreatment(sp.m_21120_(event.getHand()))) clearPlayingDead(sp);

        if (!BodyRules.canUseArm(sp, handToArm(sp, event.getHand()))) {
            // Only the held item is denied, and the block's own use still happens.
            event.setUseItem(Event.Result.DENY);
            // The open container is resent, so the client's view of the held stack matches the
            // server after the denial.
            sp.f_36096_.m_150429_();
        }
    }

    /** Downed players cannot interact with entities. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.m_7500_()) return;
        // At highest priority the cancel comes first, and listeners that skip cancelled events
        // never see the interaction.
        if (BodyRules.isDown(sp)) event.setCanceled(true);
    }

    /** Same gate for the position-specific entity interaction. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.m_7500_()) return;
        if (BodyRules.isDown(sp)) event.setCanceled(true);
    }

    /** Right-clicking into the air needs a usable arm for that hand. */
    @SubscribeEvent
    public static void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.m_7500_()) return;
        if (!BodyRules.canUseArm(sp, handToArm(sp, event.getHand()))) {
            event.setCanceled(true);
        }
    }

    /** Attacking needs a possible swing; an attack ends playing dead. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.m_7500_()) return;
        // canSwing decides this, not the arm of a particular hand.
        if (!BodyRules.canSwing(sp)) {
            event.setCanceled(true);
            return;
        }
        clearPlayingDead(sp);
    }

    /** The arm that serves the given hand, per {@link BodyRules#armOf}. */
    private static LimbType handToArm(ServerPlayer sp, InteractionHand hand) {
        return BodyRules.armOf(sp, hand);
    }

    /** Broadcast the pose state to the player and those tracking them. */
    private static void broadcastKoState(ServerPlayer sp, byte state) {
        KenshiPackets.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                new PlayerKoStatePacket(sp.m_20148_(), state));
    }

    public static void syncToPlayer(ServerPlayer sp, LimbHealthData limbs, int hitLimb) {
        // The limb table goes only to its owner, while trackers get just the visibility flags.
        KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new PlayerLimbSyncPacket(limbs.toNbt(), hitLimb));
    }

    public static void syncToPlayer(ServerPlayer sp, LimbHealthData limbs) {
        syncToPlayer(sp, limbs, -1);
    }

    /** Last arms-down state broadcast per player; the tick compares against it. */
    private static final Map<UUID, Byte> ARMS_DOWN_SENT = new ConcurrentHashMap<>();

    /**
     * Broadcast which limbs are amputated or prosthetic, the arms-down state
     * and the prosthetic series to the player and everyone tracking them.
     */
    public static void broadcastLimbVisibility(ServerPlayer sp, LimbHealthData limbs) {
        // The low byte holds one bit per limb: bits 0 to 3 for amputated, bits 4 to 7 for
        // prosthetic, in the order right arm, left arm, right leg, left leg.
        short flags = 0;
        if (limbs.isAmputated(LimbType.RIGHT_ARM)) flags |= 0x1;
        if (limbs.isAmputated(LimbType.LEFT_ARM))  flags |= 0x2;
        if (limbs.isAmputated(LimbType.RIGHT_LEG)) flags |= 0x4;
        if (limbs.isAmputated(LimbType.LEFT_LEG))  flags |= 0x8;
        if (limbs.isProsthetic(LimbType.RIGHT_ARM)) flags |= 0x10;
        if (limbs.isProsthetic(LimbType.LEFT_ARM))  flags |= 0x20;
        if (limbs.isProsthetic(LimbType.RIGHT_LEG)) flags |= 0x40;
        if (limbs.isProsthetic(LimbType.LEFT_LEG))  flags |= 0x80;
        // Arms-down state rides in the high byte.
        byte armsDown = WeaponArm.armsDown(sp);
        // Example: right arm amputated, left leg prosthetic and arms-down 2 give 0x1 | 0x80 |
        // 0x200 = 0x0281.
        flags |= armsDown << PlayerLimbVisibilityPacket.ARMS_DOWN_SHIFT;
        // The sent value is recorded here, so the per-tick compare only fires on a real change.
        ARMS_DOWN_SENT.put(sp.m_20148_(), armsDown);
        KenshiPackets.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                new PlayerLimbVisibilityPacket(sp.m_20148_(), flags, seriesBits(limbs)));
    }

    /** One nibble per limb (RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG): the
        prosthetic series ordinal, or 15 for no prosthetic. */
    private static short seriesBits(LimbHealthData limbs) {
        int v = 0, k = 0;
        for (LimbType lt : new LimbType[] {
                LimbType.RIGHT_ARM, LimbType.LEFT_ARM, LimbType.RIGHT_LEG, LimbType.LEFT_LEG }) {
            // Example: only the left leg is prosthetic, with series ordinal 2, giving 0x2FFF. If
            // no limb is prosthetic the result is 0xFFFF, which is -1 as a short. A series ordinal
            // of 15 or more would read as no prosthetic or spill into the next nibble.
            v |= (limbs.isProsthetic(lt)
                    ? limbs.prostheticSeries(lt).ordinal() : 15) << (4 * k++);
        }
        return (short) v;
    }
}
