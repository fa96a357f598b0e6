package com.alvidor.entity;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.dialog.IDialogable;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.NpcBrain;
import com.alvidor.entity.siege.SiegeComponent;
import com.alvidor.factions.FactionId;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.squad.SquadOrder;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class KenshiMobBase extends Monster implements CombatMobEntity, IDialogable, LimbCarrier {

    /**
     * On load the server sets this from the brain's role name.
     */
    private static final EntityDataAccessor<String> DATA_ROLE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135030_);
    /**
     * Limb HP (CompoundTag of {@link LimbHealthData}). {@link #limbsCache} mirrors it; on load both
     * are updated.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_LIMBS =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135042_);
    /** Squad leader tier; a negative value means none and is not saved. */
    private static final EntityDataAccessor<Byte> DATA_LEADER_TIER =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);

    /** NPC flavour line index (synced; the client resolves the phrase). */
    private static final EntityDataAccessor<Byte> DATA_FLAVOR_PHRASE =
            SynchedEntityData.m_135353_(KenshiMobBase.class, EntityDataSerializers.f_135027_);
    /** Game day the current line was drawn ({@code -1} = none). */
    private long flavorPhraseDay = -1L;

    /** Local copy of the limb data. */
    protected LimbHealthData limbsCache;

    /** Skill XP, saved and loaded with the entity. */
    protected final MobSkills skills;

    /** The NPC's own bag. */
    private SimpleContainer personalInventory;
    /** Items fitted as prostheses, saved per slot. */
    private ItemStack[] prostheticItems;

    /** Daily-life state (see {@link CitizenComponent}). */
    protected final CitizenComponent citizen = new CitizenComponent();

    /** Hunger and food-seeking state (see {@link HungerComponent}). */
    public final HungerComponent hunger = new HungerComponent();

    /** This NPC's AI role state ({@link NpcBrain}), saved with the entity. */
    protected final NpcBrain brain = new NpcBrain();

    /** Siege personality and assignment ({@link SiegeComponent}). */
    protected final SiegeComponent siege = new SiegeComponent();
    /** True while the NPC walks on a wall; the siege leash is then not applied. */
    private transient boolean onWallWalk;
    /** One-shot guard so the bag is filled with loot only once (NBT flag). */
    private boolean lootSeeded;
    /** One-shot guard for the spare blade (NBT flag). */
    private boolean spareBladeIssued;
    /** One-shot guard: armament is decided only once (NBT flag). */
    private boolean armedOnce;
    /** Captivity flag; saved as "KenshiImprisoned" and suspends the AI as CAGED on load. */
    private transient boolean imprisoned;
    /** Game time when this NPC was caged ({@code -1} = not caged). */
    public long captiveSince;

    @Nullable
    private UUID homeSquadId;
    /** Set once the wings roll has been made. */
    public boolean wingsDecided;
    /** One-shot guard for the rocket supply roll. */
    public boolean rocketsIssued;
    /** True while the NPC is marching; it is then saved with AI enabled. */
    public transient boolean marching;
    /** Where to rest as a patient; suspends the AI as MED_REST on load. */
    public BlockPos medRestBed;
    /** Anti-stuck memory (never saved): the entity we last failed to reach and the tick until
     * which we do not chase it again from far away. */
    public transient int unreachableId;
    /**
     * Compared with the tick counter in the targeting code; the value is lost on reload.
     */
    public transient int unreachableUntil;

    /** Reasons for which this NPC's AI is currently suspended. */
    private final transient AiSuspension aiSuspension;

    /** True while this NPC is a simulated wanderer; it is then saved with AI enabled. */
    public transient boolean simWander;

    @Override
    public void m_6710_(@Nullable LivingEntity t) {
        // A mob with an owner never targets that player.
        if (t instanceof Player p && getOwnerUUID().isPresent() && getOwnerUUID().get().equals(p.m_20148_())) {
            // The owner check runs first, so the owner is cleared even when some later rule would
            // have let the target through.
            super.m_6710_(null);
            return;
        }
        // Targets that are out of play are ignored.
        if (t != null && targetOutOfPlay(t)) {
            // The target is ignored without being cleared, so any current target stays.
            return;
        }
        // Traders refuse a new engagement unless the target hit them recently.
        if (t != null && t != m_5448_() && brain().role() == com.alvidor.entity.npc.BehaviorRole.TRADER
                && (m_21188_() != t || f_19797_ - m_21213_() >= 200)) return;
        // Stealth: a hidden target is dropped unless it hit us recently.
        if (t != null && com.alvidor.stealth.StealthHandler.hidden(this, t)
                && (m_21188_() != t || f_19797_ - m_21213_() >= 200)) {
            super.m_6710_(null);
            return;
        }
        // Siege assignment: a noFight NPC never picks a fight.
        if (siege.noFight() && t != null) {
            super.m_6710_(null);
            return;
        }
        // Siege loot stance: looters ignore fights unless they were attacked recently.
        boolean recentlyAttacked = m_21188_() != null
                && f_19797_ - m_21213_() <= 40; // retaliating within the last 2s
        if (siege.lootFocus() && t != null && !recentlyAttacked) {
            super.m_6710_(null);
            return;
        }
        // Anti-stuck: do not chase an entity we failed to reach, unless it is within 8 blocks.
        if (t != null && t.m_19879_() == unreachableId && f_19797_ < unreachableUntil
                && m_20280_(t) > 64.0D) return;
        // Siege defence leash: only engage targets within the attack range of the guard center,
        // measured on the horizontal plane.
        if (t != null && siege.guardCenter() != null && !onWallWalk) {
            // A negative attack range falls back to the guard radius plus 4. For example, a radius
            // of 12 gives 16 and a squared limit of 256.
            int attackR = siege.attackRange() >= 0 ? siege.attackRange() : siege.guardRadius() + 4;
            // The square is taken in long so that a large range cannot overflow int.
            long r2out = (long) attackR * attackR;
            if (horizDistSqr(t.m_146903_(), t.m_146907_(), siege.guardCenter()) > r2out) return;
        }
        // Arming: when a new fight starts, draw the best weapon we're carrying.
        if (t != null && m_5448_() == null) {
            equipBestWeapon();
        }
        super.m_6710_(t);
    }

    /** How good a weapon is for drawing. Attack damage dominates; quality breaks ties. */
    public static float weaponScore(ItemStack s) {
        // Empty stacks and non-weapons score negative infinity. Any weapon beats an empty hand,
        // and a non-weapon is never chosen.
        if (s.m_41619_() || !com.alvidor.crime.WeaponWarn.isWeapon(s)) return Float.NEGATIVE_INFINITY;
        float dmg = 0;
        for (net.minecraft.world.entity.ai.attributes.AttributeModifier m : s.m_41720_().m_7167_(net.minecraft.world.entity.EquipmentSlot.MAINHAND)
                .get(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_)) dmg += (float) m.m_22218_();
        // For example, 6 damage at quality 2 scores 6.2, which loses to 7 damage at quality 0 with
        // a score of 7.0.
        return dmg + com.alvidor.item.WeaponQuality.get(s) * 0.1f;
    }

    /** Defense and toughness score for an armor piece (non-armor → -inf). */
    public static float armorScore(ItemStack s) {
        if (s.m_41619_() || !(s.m_41720_() instanceof net.minecraft.world.item.ArmorItem a))
            return Float.NEGATIVE_INFINITY;
        // Toughness weighs 1.5 times as much as defense. Defense 6 with toughness 2 scores 9.
        return a.m_40404_() + a.m_40405_() * 1.5f;
    }

    /** Slots the NPC fills from its own inventory. */
    private static final net.minecraft.world.entity.EquipmentSlot[] SELF_EQUIP_SLOTS = {
            net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.entity.EquipmentSlot.HEAD,
            net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.entity.EquipmentSlot.LEGS,
            net.minecraft.world.entity.EquipmentSlot.FEET };

    /**
     * Equips the best piece from the personal inventory in each of {@link #SELF_EQUIP_SLOTS}, putting
     * the replaced piece back into the bag.
     */
    public void equipBestFromInventory() {
        net.minecraft.world.SimpleContainer inv = getPersonalInventory();
        for (net.minecraft.world.entity.EquipmentSlot slot : SELF_EQUIP_SLOTS) {
            // A borrowed hand is left alone.
            if (slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND && isHandBorrowed()) continue;
            if (!isEquipmentSlotAllowed(slot)) continue;
            // An elytra in the chest slot is never replaced.
            if (slot == net.minecraft.world.entity.EquipmentSlot.CHEST
                    && com.alvidor.entity.ai.flight.ElytraGear.isElytra(m_6844_(slot))) continue;
            ItemStack current = m_6844_(slot);
            float best = slotScore(slot, current);
            int bestSlot = -1;
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack cand = inv.m_8020_(i);
                if (!fitsEquipSlot(cand, slot)) continue;
                float sc = slotScore(slot, cand);
                // The comparison is strict, so on a tie the piece already worn is kept.
                if (sc > best) { best = sc; bestSlot = i; }
            }
            if (bestSlot < 0) continue;
            // Take a single piece; the old piece goes back into the bag.
            ItemStack better = inv.m_8020_(bestSlot).m_41777_();
            if (better.m_41613_() > 1) {
                inv.m_8020_(bestSlot).m_41774_(1);
                better.m_41764_(1);
                // If the bag has no free slot, the old piece is dropped in the world by
                // putInFreeSlot.
                if (!current.m_41619_()) putInFreeSlot(inv, current.m_41777_());
            } else {
                // A single-item stack is swapped in place, so the old piece takes the freed slot
                // and never needs a free one.
                inv.m_6836_(bestSlot, current.m_41619_() ? ItemStack.f_41583_ : current.m_41777_());
            }
            m_8061_(slot, better);
            // The bag is marked changed after each slot.
            inv.m_6596_();
        }
    }

    /** Stores an item into the first free bag slot. */
    private void putInFreeSlot(net.minecraft.world.SimpleContainer inv, ItemStack stack) {
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41619_()) { inv.m_6836_(i, stack); return; }
        }
        m_19983_(stack); // bag full — the piece drops
    }

    private static float slotScore(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        return slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND
                ? weaponScore(stack) : armorScore(stack);
    }

    /** Whether this stack may go into {@code slot}: any weapon for the main hand, armor of the
     * matching slot otherwise. */
    private static boolean fitsEquipSlot(ItemStack stack, net.minecraft.world.entity.EquipmentSlot slot) {
        if (stack.m_41619_()) return false;
        if (slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND)
            return com.alvidor.crime.WeaponWarn.isWeapon(stack);
        return stack.m_41720_() instanceof net.minecraft.world.item.ArmorItem a && a.m_40402_() == slot;
    }

    /** Combat arming: puts the best weapon from the bag in the hand, unless the hand is borrowed. */
    private void equipBestWeapon() {
        if (isHandBorrowed()) return;
        ItemStack current = m_6844_(net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        float bestScore = weaponScore(current);
        net.minecraft.world.SimpleContainer inv = getPersonalInventory();
        int bestSlot = -1;
        for (int i = 0; i < inv.m_6643_(); i++) {
            float sc = weaponScore(inv.m_8020_(i));
            // The comparison is strict, so the current weapon stays on a tie.
            if (sc > bestScore) { bestScore = sc; bestSlot = i; }
        }
        if (bestSlot < 0) return;
        ItemStack better = inv.m_8020_(bestSlot).m_41777_();
        // The whole bag stack goes to the hand, and the old weapon takes its slot.
        inv.m_6836_(bestSlot, current.m_41619_() ? ItemStack.f_41583_ : current.m_41777_());
        m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, better);
    }

    /** Squared distance on the XZ plane (long math). */
    private static long horizDistSqr(int x, int z, BlockPos center) {
        long dx = x - center.m_123341_(), dz = z - center.m_123343_();
        return dx * dx + dz * dz;
    }

    // --- Alarm state ---
    private long alarmUntil;
    public static final int ALARM_SECONDS = 30;
    /** True while a tool occupies the MAINHAND. */
    public transient boolean toolInHand;
    @Nullable private ItemStack handStash; // the real weapon held aside while the hand is borrowed

    public boolean isAlarmed() { return m_9236_().m_46467_() < alarmUntil; }
    /**
     * Math.max keeps a new alarm from shortening one already running. Thirty seconds is 600 ticks
     * of game time.
     */
    public void raiseAlarm() { alarmUntil = Math.max(alarmUntil, m_9236_().m_46467_() + ALARM_SECONDS * 20L); }

    /** True while the MAINHAND holds a borrowed prop or a tool. */
    public boolean isHandBorrowed() { return handStash != null || toolInHand; }

    /** Put a prop in hand, keeping the real weapon safe. */
    public void borrowHand(ItemStack prop) {
        // Only the first borrow stores the hand. A second borrow replaces the prop but keeps the
        // real weapon stashed.
        if (handStash == null) handStash = m_6844_(net.minecraft.world.entity.EquipmentSlot.MAINHAND).m_41777_();
        m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, prop);
    }

    /** Give the real weapon back (no-op if nothing was borrowed). */
    public void returnHand() {
        if (handStash == null) return;
        m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, handStash);
        handStash = null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Never persist a prop in hand: swap the real weapon back before saving the item list.
        ItemStack prop = null;
        // The real weapon is swapped back in before the parent writes the item list, and the prop
        // is put back in hand afterwards. The saved hand holds the weapon, while the live entity
        // keeps the prop.
        if (handStash != null) {
            prop = m_6844_(net.minecraft.world.entity.EquipmentSlot.MAINHAND);
            m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, handStash);
        }
        super.m_7380_(tag);
        if (prop != null) m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, prop);
        // A negative tier means no leader, and no key is written. On load, a missing key leaves
        // the synced tier untouched.
        if (f_19804_.m_135370_(DATA_LEADER_TIER) >= 0)
            tag.m_128344_("KenshiLeaderTier", f_19804_.m_135370_(DATA_LEADER_TIER));
        // Sim-wander and marching bodies are saved with AI enabled.
        if (simWander || marching) tag.m_128379_("NoAI", false);
        // Only suspension reasons that survive a reload are saved.
        net.minecraft.nbt.ListTag aiHold = new net.minecraft.nbt.ListTag();
        for (AiSuspension.Reason r : aiSuspension.reasons()) {
            if (r.survivesReload()) aiHold.add(net.minecraft.nbt.StringTag.m_129297_(r.name()));
        }
        if (!aiHold.isEmpty()) tag.m_128365_("KenshiAiHold", aiHold);
        tag.m_128365_("KenshiLimbs", limbsCache.toNbt());
        skills.save(tag);
        tag.m_128405_("KenshiTeamId", getTeamId());
        siege.save(tag);
        if (medRestBed != null) tag.m_128356_("KenshiMedBed", medRestBed.m_121878_());
        tag.m_128359_("KenshiFactionId", getFactionId().name());
        if (wingsDecided) tag.m_128379_("KenshiWingsDecided", true);
        if (rocketsIssued) tag.m_128379_("KenshiRocketsIssued", true);
        if (!getUniqueRecruitId().isEmpty()) tag.m_128359_("KenshiUniqueRecruitId", getUniqueRecruitId());
        citizen.save(tag); // daily-life state
        hunger.save(tag);  // hunger + food-seeking state
        if (imprisoned) tag.m_128379_("KenshiImprisoned", true);
        if (captiveSince != -1L) tag.m_128356_("KenshiCaptiveSince", captiveSince);
        if (flavorPhraseDay >= 0L) {
            tag.m_128356_("KenshiFlavorDay", flavorPhraseDay);
            // The phrase index is saved only together with a drawn day, and on load it is restored
            // only when the day key is present.
            tag.m_128344_("KenshiFlavorPhrase", (byte) clientFlavorPhrase());
        }
        brain.save(tag);
        getSquadId().ifPresent(id -> tag.m_128362_("KenshiSquadId", id));
        getOwnerUUID().ifPresent(id -> tag.m_128362_("KenshiOwnerUUID", id)); // recruited-NPC marker
        if (homeSquadId != null) tag.m_128362_("KenshiHomeSquadId", homeSquadId);
        // Personal inventory: per-slot list with a byte slot index; empty slots are skipped.
        if (personalInventory != null) {
            net.minecraft.nbt.ListTag invList = new net.minecraft.nbt.ListTag();
            for (int i = 0; i < personalInventory.m_6643_(); i++) {
                ItemStack stack = personalInventory.m_8020_(i);
                if (!stack.m_41619_()) {
                    CompoundTag slot = stack.m_41739_(new CompoundTag());
                    slot.m_128344_("Slot", (byte) i);
                    invList.add(slot);
                }
            }
            if (!invList.isEmpty()) tag.m_128365_("KenshiPersonalInv", invList);
        }
        if (prostheticItems != null) {
            net.minecraft.nbt.ListTag prosList = new net.minecraft.nbt.ListTag();
            // Same per-slot pattern as the personal inventory.
            for (int i = 0; i < prostheticItems.length; i++) {
                ItemStack stack = prostheticItems[i];
                if (!stack.m_41619_()) {
                    CompoundTag slot = stack.m_41739_(new CompoundTag());
                    slot.m_128344_("Slot", (byte) i);
                    prosList.add(slot);
                }
            }
            if (!prosList.isEmpty()) tag.m_128365_("KenshiProsthetics", prosList);
        }
        if (lootSeeded) tag.m_128379_("KenshiLootSeeded", true);
        if (spareBladeIssued) tag.m_128379_("KenshiSpareBlade", true);
        if (armedOnce) tag.m_128379_("KenshiArmedOnce", true);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // The parent state is read first; the fields below build on it.
        super.m_7378_(tag);
        if (tag.m_128441_("KenshiLeaderTier"))
            f_19804_.m_135381_(DATA_LEADER_TIER, tag.m_128445_("KenshiLeaderTier"));
        siege.load(tag);
        medRestBed = tag.m_128441_("KenshiMedBed") ? net.minecraft.core.BlockPos.m_122022_(tag.m_128454_("KenshiMedBed")) : null;
        // The saved limb values are rescaled to this body's default limbs. They are then pushed
        // into the synced data so the client sees the same limbs as the cache.
        if (tag.m_128441_("KenshiLimbs")) {
            limbsCache = LimbHealthData.fromNbt(tag.m_128469_("KenshiLimbs"));
            limbsCache.rescaleMaxHp(defaultLimbs());
            f_19804_.m_135381_(DATA_LIMBS, limbsCache.toNbt());
            warnIfBodyMismatch();
        }
        skills.load(tag);
        syncSkillsToClient();
        hunger.load(tag);
        imprisoned = tag.m_128471_("KenshiImprisoned");
        captiveSince = tag.m_128441_("KenshiCaptiveSince") ? tag.m_128454_("KenshiCaptiveSince") : -1L;
        if (tag.m_128441_("KenshiFlavorDay")) {
            flavorPhraseDay = tag.m_128454_("KenshiFlavorDay");
            f_19804_.m_135381_(DATA_FLAVOR_PHRASE, tag.m_128445_("KenshiFlavorPhrase"));
        }
        if (tag.m_128441_("KenshiTeamId")) {
            setTeamId(tag.m_128451_("KenshiTeamId"));
        }
        wingsDecided = tag.m_128471_("KenshiWingsDecided");
        rocketsIssued = tag.m_128471_("KenshiRocketsIssued");

        if (tag.m_128441_("KenshiFactionId")) {
            setFactionId(FactionId.fromString(tag.m_128461_("KenshiFactionId")));
        }
        // Unowned NPCs that force their race's faction take its default faction on every load.
        if (forceRaceFactionOnLoad() && !tag.m_128403_("KenshiOwnerUUID")) {
            FactionId want = raceProfile().defaultFaction();
            if (want != FactionId.NONE && getFactionId() != want) setFactionId(want);
        }
        if (tag.m_128441_("KenshiUniqueRecruitId")) {
            setUniqueRecruitId(tag.m_128461_("KenshiUniqueRecruitId"));
        }
        citizen.load(tag);
        // Brain before the goal rebuild, so the role-gated goals below read the right role.
        brain.load(tag);
        // An owned NPC without a role becomes a RECRUIT.
        if (brain.role() == BehaviorRole.NONE && tag.m_128403_("KenshiOwnerUUID"))
            brain.setRole(BehaviorRole.RECRUIT);
        // Only the server writes the synced role; clients receive it.
        if (!m_9236_().m_5776_()) f_19804_.m_135381_(DATA_ROLE, brain.role().name());

        // With a role set, rebuild the goals on the server.
        if (brain.role() != BehaviorRole.NONE && !m_9236_().m_5776_()) {
            // Rebuilding clears both goal selectors completely and registers the goals again, so
            // that goals gated by the loaded role are added. Without the clear, goals from the
            // role set at spawn would stay next to the new ones.
            f_21345_.m_262460_(g -> true);
            f_21346_.m_262460_(g -> true);
            m_8099_();
        }
        if (tag.m_128403_("KenshiSquadId")) {
            setSquadId(tag.m_128342_("KenshiSquadId"));
        }
        if (tag.m_128403_("KenshiOwnerUUID")) {
            setOwnerUUID(tag.m_128342_("KenshiOwnerUUID"));
        }
        homeSquadId = tag.m_128403_("KenshiHomeSquadId") ? tag.m_128342_("KenshiHomeSquadId") : null;
        // Restore the personal inventory slot by slot; out-of-range slots are skipped.
        if (tag.m_128425_("KenshiPersonalInv", 9)) {
            net.minecraft.nbt.ListTag invList = tag.m_128437_("KenshiPersonalInv", 10);
            net.minecraft.world.SimpleContainer inv = getPersonalInventory();
            for (int i = 0; i < invList.size(); i++) {
                CompoundTag slot = invList.m_128728_(i);
                // The slot index was written as a signed byte, and masking with 0xFF turns it back
                // into 0..255. For example, slot 200 is stored as -56 and reads back as 200.
                int idx = slot.m_128445_("Slot") & 0xFF;
                if (idx < inv.m_6643_()) {
                    inv.m_6836_(idx, ItemStack.m_41712_(slot));
                }
            }
        }
        if (tag.m_128425_("KenshiProsthetics", 9)) {
            net.minecraft.nbt.ListTag prosList = tag.m_128437_("KenshiProsthetics", 10);
            net.minecraft.world.item.ItemStack[] arr = prostheticBacking();
            for (int i = 0; i < prosList.size(); i++) {
                CompoundTag slot = prosList.m_128728_(i);
                int idx = slot.m_128445_("Slot") & 0xFF;
                if (idx < arr.length) {
                    arr[idx] = net.minecraft.world.item.ItemStack.m_41712_(slot);
                }
            }
        }
        lootSeeded = tag.m_128471_("KenshiLootSeeded");
        spareBladeIssued = tag.m_128471_("KenshiSpareBlade");
        armedOnce = tag.m_128471_("KenshiArmedOnce");

        // Re-derive the AI suspension from the loaded state, on the server only.
        if (!m_9236_().m_5776_()) {
            // The suspension is rebuilt from scratch on every load. Reasons that do not survive a
            // reload are dropped, and only saved names plus reasons derived from the loaded state
            // come back.
            aiSuspension.resumeAll();
            if (tag.m_128441_("KenshiAiHold")) {
                net.minecraft.nbt.ListTag aiHold = tag.m_128437_("KenshiAiHold", 8);
                for (int i = 0; i < aiHold.size(); i++) {
                    try {
                        suspendAi(AiSuspension.Reason.valueOf(aiHold.m_128778_(i)));
                    } catch (IllegalArgumentException ignored) { /* unknown reason name: skipped */ }
                }
            }
            // These reasons come from the loaded state itself, not from the saved list, so they
            // apply even when no KenshiAiHold list was written.
            if (BodyRules.isDown(this)) suspendAi(AiSuspension.Reason.KNOCKED_OUT);
            if (imprisoned) suspendAi(AiSuspension.Reason.CAGED);
            if (medRestBed != null) suspendAi(AiSuspension.Reason.MED_REST);
            // Without any suspension reason, a body saved with NoAI gets its AI back.
            if (!aiSuspension.isSuspended() && m_21525_()) m_21557_(false);
        }
    }

    /**
     * Returns true when {@code e} is a {@link KenshiMobBase} in the same squad as this NPC.
     */
    public final boolean isSquadMate(LivingEntity e) {
        if (!(e instanceof KenshiMobBase kmb)) return false;
        java.util.Optional<java.util.UUID> mySquad = getSquadId();
        // Two NPCs with no squad are never squad mates, because an empty id is rejected before the
        // comparison.
        return mySquad.isPresent() && mySquad.equals(kmb.getSquadId());
    }

    /**
     * True for an unowned NPC with a team towards an owned {@link KenshiMobBase}.
     */
    public final boolean isNeutralNpcTowards(LivingEntity e) {
        if (getOwnerUUID().isPresent()) return false;
        // A team id of 0 makes the NPC non-neutral.
        if (getTeamId() == 0) return false;
        return e instanceof KenshiMobBase kmb && kmb.getOwnerUUID().isPresent();
    }

    /**
     * Whether the squad orders let this NPC fight: no attack mode, or a mode other than
     * {@code NONE} and {@code RETREAT}.
     */
    public final boolean ordersAllowFighting() {
        SquadOrder.AttackMode mode = getSquadAttackMode();
        // Unlike proactive targeting, a missing attack mode allows fighting here.
        return mode == null || (mode != SquadOrder.AttackMode.NONE && mode != SquadOrder.AttackMode.RETREAT);
    }

    /**
     * Whether this NPC looks for enemies on its own: the owner's HUNT_ENEMIES toggle is on and the
     * squad attack mode is set to something other than {@code NONE} and {@code RETREAT}.
     */
    protected final boolean isProactiveTargetingEnabled() {
        if (!ownerAiEnabled(SquadAiConfig.Toggle.HUNT_ENEMIES)) return false;
        SquadOrder.AttackMode mode = getSquadAttackMode();
        // A missing attack mode disables proactive targeting.
        return mode != null && mode != SquadOrder.AttackMode.NONE && mode != SquadOrder.AttackMode.RETREAT;
    }

    /** Owned NPCs join faction wars when they target proactively; unowned ones when they have a faction. */
    protected final boolean fightsFactionWars() {
        // For owned NPCs the faction is ignored; only the owner's toggles and the squad orders
        // count.
        if (getOwnerUUID().isPresent()) return isProactiveTargetingEnabled();
        return getFactionId() != FactionId.NONE;
    }
}
