package com.alvidor.entity;

import com.alvidor.block.peeler.PeelerBlock;
import com.alvidor.character.MobCharacter;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.WeaponArm;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.ai.HarvestClaim;
import com.alvidor.entity.ai.flight.ElytraGear;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionOutfit;
import com.alvidor.item.KatPouchItem;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.WeaponQuality;
import com.alvidor.item.Weapons;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.skills.KenshiSkill;

import java.util.Collection;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

final class MobGear {

    private final KenshiMobBase mob;

    MobGear(KenshiMobBase mob) { this.mob = mob; }

    // ------------------------------------------------------------------
    // EQUIPMENT / LOOT
    // ------------------------------------------------------------------

    /** Replicates the first nine inventory slots into the synced belt data. */
    void syncBelt() {
        // Synced entity data is written only on the server. The client reads the belt, so writing
        // there would be a local change that never gets sent back.
        if (mob.m_9236_().f_46443_) {
            return;
        }
        SimpleContainer inv = mob.getPersonalInventory();
        SynchedEntityData data = mob.m_20088_();
        for (int i = 0; i < KenshiMobBase.BELT_SIZE; i++) {
            ItemStack s = inv.m_8020_(i);
            // A slot is rewritten only when it differs from the synced copy, so matching slots
            // cause no resend.
            if (!ItemStack.m_41656_(data.m_135370_(KenshiMobBase.DATA_BELT[i]), s)) {
                // The belt copy holds only the item type with a count of one and no tag data, not
                // the full stack.
                data.m_135381_(KenshiMobBase.DATA_BELT[i],
                        s.m_41619_() ? ItemStack.f_41583_ : new ItemStack(s.m_41720_()));
            }
        }
    }

    /**
     * Equips the item only if the slot is allowed and the item fits the
     * mob's race.
     */
    public boolean equipIfAllowed(EquipmentSlot slot, ItemStack stack) {
        if (!mob.isEquipmentSlotAllowed(slot)) {
            return false;
        }
        if (!com.alvidor.item.armor.KenshiArmorItem.fits(stack,
                new MobCharacter(mob).raceKind())) {
            return false;
        }
        mob.m_8061_(slot, stack);
        return true;
    }

    /**
     * Natural spawns roll their skills around a common base value and get a
     * faction melee weapon in the main hand.
     */
    void equipForNaturalSpawn() {
        // One base value is shared by all skills. Each skill is the base times a factor in
        // 0.65..1.35, rounded and kept at 1 or more. A base of 10 gives 7..13, and a base of 5
        // gives 3..7.
        int stat = 5 + mob.m_217043_().m_188503_(11); // 5..15 across the board
        for (KenshiSkill sk : KenshiSkill.values()) {
            mob.setSkillLevel(sk,
                    Math.max(1, Math.round(stat * (0.65F + mob.m_217043_().m_188501_() * 0.7F))));
        }
        mob.m_8061_(EquipmentSlot.MAINHAND,
                com.alvidor.command.KenshiCommand.factionMeleeWeapon(mob.getFactionId(), mob.m_217043_()));
    }

    /**
     * Strips gear the race may not carry, then gives a bare main hand a
     * cheap civilian weapon once; hands that already carry something are
     * left alone.
     */
    void enforceRaceEquipment() {
        // Forbidden gear is removed first, so a weapon stripped here leaves an empty hand for the
        // checks below.
        new MobCharacter(mob).stripForbiddenGear();

        if (!mob.isEquipmentSlotAllowed(EquipmentSlot.MAINHAND)) {
            return;
        }
        if (!mob.mayConjureItems()) {
            return;
        }
        // This check runs before the armed flag is set, so a borrowed prop never counts as the mob
        // having been armed.
        if (mob.isHandBorrowed()) {
            return; // the hand holds a borrowed prop
        }
        if (!mob.m_6844_(EquipmentSlot.MAINHAND).m_41619_()) {
            // Any real item in the hand marks the mob as armed. From then on, an emptied hand
            // stays empty instead of getting another conjured weapon.
            mob.armedOnce = true;
            return;
        }
        if (mob.armedOnce) {
            return; // once armed, an empty hand is not re-armed
        }
        // No usable main hand: nothing to arm.
        if (!WeaponArm.canHoldMain(mob)) {
            return;
        }
        mob.m_8061_(EquipmentSlot.MAINHAND,
                KenshiCommand.civilianMeleeWeapon(mob.getFactionId(), mob.m_217043_()));
    }

    /** Puts the stashed main-hand item back into the hand. */
    public void returnHand() {
        // Null means nothing is borrowed. An empty stash still counts as a borrow and gets
        // restored.
        if (mob.handStash == null) {
            return;
        }
        mob.m_8061_(EquipmentSlot.MAINHAND, mob.handStash);
        mob.handStash = null;
    }

    /** Stashes the main-hand item (only once) and puts the prop in the hand. */
    public void borrowHand(ItemStack prop) {
        // The stash is filled only on the first borrow. A second borrow would otherwise stash the
        // first prop and lose the real item. An empty hand is stashed as an empty copy, not null,
        // so returnHand restores it as empty.
        if (mob.handStash == null) {
            mob.handStash = mob.m_6844_(EquipmentSlot.MAINHAND).m_41777_();
        }
        mob.m_8061_(EquipmentSlot.MAINHAND, prop);
    }

    /**
     * Swaps the best-scoring weapon from the inventory into the main hand.
     * Borrowed hands are not touched.
     */
    void equipBestWeapon() {
        if (mob.isHandBorrowed()) {
            return;
        }
        ItemStack current = mob.m_6844_(EquipmentSlot.MAINHAND);
        // The current weapon's score is the starting bar, so only a strictly better weapon causes
        // a swap. On a tie, the current weapon stays; among equal candidates, the earliest slot
        // wins.
        float bestScore = weaponScore(current);
        SimpleContainer inv = mob.getPersonalInventory();
        int bestSlot = -1;
        for (int i = 0; i < inv.m_6643_(); i++) {
            float sc = weaponScore(inv.m_8020_(i));
            if (sc > bestScore) {
                bestScore = sc;
                bestSlot = i;
            }
        }
        if (bestSlot < 0) {
            return;
        }
        ItemStack better = inv.m_8020_(bestSlot).m_41777_();
        // The whole stack is swapped, unlike equipBestFromInventory, which splits off one item.
        inv.m_6836_(bestSlot, current.m_41619_() ? ItemStack.f_41583_ : current.m_41777_());
        mob.m_8061_(EquipmentSlot.MAINHAND, better);
    }

    // ------------------------------------------------------------------
    // BEST IN SLOT
    // ------------------------------------------------------------------

    /** Does this item belong in this slot? Weapons for the main hand, armor for its own slot. */
    static boolean fitsEquipSlot(ItemStack s, EquipmentSlot slot) {
        if (s.m_41619_()) {
            return false;
        }
        if (slot == EquipmentSlot.MAINHAND) {
            return Weapons.isWeapon(s);
        }
        return s.m_41720_() instanceof ArmorItem a && a.m_40402_() == slot;
    }

    /** A candidate's score in the slot's own currency. */
    static float slotScore(EquipmentSlot slot, ItemStack s) {
        return slot == EquipmentSlot.MAINHAND ? weaponScore(s) : KenshiMobBase.armorScore(s);
    }

    /**
     * Every self-equippable slot swaps to a better-scoring inventory item
     * that fits the slot and the race. The displaced item goes back into
     * the inventory.
     */
    public void equipBestFromInventory() {
        SimpleContainer inv = mob.getPersonalInventory();
        for (EquipmentSlot slot : KenshiMobBase.SELF_EQUIP_SLOTS) {
            // A borrowed hand is not an empty hand: no takeover.
            if (slot == EquipmentSlot.MAINHAND && mob.isHandBorrowed()) {
                continue;
            }
            // Arms-gated: a weapon the mob cannot hold is no improvement.
            if (slot == EquipmentSlot.MAINHAND && !WeaponArm.canHoldMain(mob)) {
                continue;
            }
            if (slot == EquipmentSlot.OFFHAND && !WeaponArm.canHoldOff(mob)) {
                continue;
            }
            // Nothing goes into a slot the race does not allow.
            if (!mob.isEquipmentSlotAllowed(slot)) {
                continue;
            }
            ItemStack current = mob.m_6844_(slot);
            // An equipped elytra is never swapped out here.
            if (slot == EquipmentSlot.CHEST
                    && ElytraGear.isElytra(current)) {
                continue;
            }
            // A non-weapon in the main hand scores negative infinity, so any fitting weapon beats
            // it. An empty slot with no fitting candidates stays empty.
            float best = slotScore(slot, current);
            int bestSlot = -1;
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack cand = inv.m_8020_(i);
                if (fitsEquipSlot(cand, slot)
                        && KenshiArmorItem.fits(cand,
                                new MobCharacter(mob).raceKind())) {
                    float sc = slotScore(slot, cand);
                    if (sc > best) {
                        best = sc;
                        bestSlot = i;
                    }
                }
            }
            if (bestSlot >= 0) {
                ItemStack better = inv.m_8020_(bestSlot).m_41777_();
                // Equipment holds a single item. The rest of the stack stays in its slot, so the
                // displaced item cannot go there and needs its own free slot.
                if (better.m_41613_() > 1) {
                    // Take one off the stack; the old item needs a free slot of its own.
                    inv.m_8020_(bestSlot).m_41774_(1);
                    better.m_41764_(1);
                    if (!current.m_41619_()) {
                        mob.putInFreeSlot(inv, current.m_41777_());
                    }
                } else {
                    inv.m_6836_(bestSlot, current.m_41619_() ? ItemStack.f_41583_ : current.m_41777_());
                }
                mob.m_8061_(slot, better);
                // The inventory is marked changed after each swap so the modified slots are saved.
                inv.m_6596_();
            }
        }
    }

    /** Main-hand attack damage of the weapon plus a bonus or malus for its quality around 50. */
    public static float weaponScore(ItemStack s) {
        if (s.m_41619_() || !Weapons.isWeapon(s)) {
            // Negative infinity never beats another score, not even another negative infinity.
            // Empty items and non-weapons are therefore never chosen.
            return Float.NEGATIVE_INFINITY;
        }
        float dmg = 0.0F;
        Collection<AttributeModifier> mods = s.m_41720_().m_7167_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_);
        for (AttributeModifier m : mods) {
            dmg += (float) m.m_22218_();
        }
        // Quality 50 is neutral, and each point adds or removes 0.1. A weapon with damage 6 and
        // quality 80 scores 9.0; with quality 30 it scores 4.0.
        return dmg + (WeaponQuality.get(s) - 50) * 0.1F;
    }

    // ------------------------------------------------------------------
    // GROUND ITEMS
    // ------------------------------------------------------------------

    /**
     * Items with a drop timestamp are litter after 2400 ticks; others once
     * they are that old or have no owner.
     */
    public boolean isLitter(ItemEntity item) {
        CompoundTag tag = item.getPersistentData();
        if (tag.m_128441_("KenshiDroppedAt")) {
            // The age is measured in world game time. 2400 ticks is two minutes at 20 ticks per
            // second.
            long since = item.m_9236_().m_46467_() - tag.m_128454_("KenshiDroppedAt");
            return since >= 2400L;
        }
        return item.m_32059_() >= 2400 || item.m_19749_() == null;
    }

    /**
     * The picked-up item goes into the personal inventory. Whatever does
     * not fit stays on the ground: only the amount that fits is actually
     * taken.
     */
    void pickUpItem(ItemEntity itemEntity) {
        if (!mayTakeFromGround(itemEntity)) {
            return;
        }
        ItemStack stack = itemEntity.m_32055_();
        if (stack.m_41619_()) {
            return;
        }
        // A copy is inserted, so the ground stack stays unchanged until the amount taken is known.
        // What comes back is the part that did not fit.
        ItemStack rest = mob.getPersonalInventory().m_19173_(stack.m_41777_());
        int taken = stack.m_41613_() - rest.m_41613_();
        if (taken <= 0) {
            return; // nothing fits: the item stays on the ground
        }
        mob.m_21053_(itemEntity);
        mob.m_7938_(itemEntity, taken); // visual only
        if (rest.m_41619_()) {
            // The entity is removed only when everything was taken. Otherwise it keeps exactly the
            // remainder, so no items are duplicated or lost.
            itemEntity.m_146870_();
        } else {
            itemEntity.m_32045_(rest);
        }
    }

    /**
     * May the mob take this ground item? Own harvest is always OK, foreign
     * harvest never, otherwise only if it is litter.
     */
    public boolean mayTakeFromGround(ItemEntity e) {
        // The foreign check comes first, so an item that counts as both foreign and mine is
        // refused.
        if (HarvestClaim.isForeign(e, mob.m_20148_())) {
            return false;
        }
        if (HarvestClaim.isMine(e, mob.m_20148_())) {
            return true;
        }
        return isLitter(e);
    }

    /** Personal baggage: only if it fits in the personal inventory. */
    public boolean wantsToPickUp(ItemStack stack) {
        if (mob.isDown()) {
            return false; // does not take loot while lying.
        }
        if (mob.isImprisoned()
                || mob.m_9236_().m_8055_(mob.m_20183_()).m_60734_() instanceof PeelerBlock) {
            // prisoners and mobs standing in a peeler take nothing
            return false;
        }
        // No armor for a slot the race may not use.
        if (stack.m_41720_() instanceof ArmorItem ai
                && !mob.isEquipmentSlotAllowed(ai.m_40402_())) {
            return false;
        }
        SimpleContainer inv = mob.getPersonalInventory();
        return inv.m_19183_(stack);
    }

    /** Does the whole stack fit, counting empty slots and matching stacks? */
    static boolean fits(SimpleContainer inv, ItemStack stack) {
        // A stack with a count of zero or less fits at once.
        int need = stack.m_41613_();
        for (int i = 0; i < inv.m_6643_() && need > 0; i++) {
            ItemStack in = inv.m_8020_(i);
            if (in.m_41619_()) {
                // An empty slot takes a full stack of the incoming item. A matching stack takes
                // only its remaining room. For 20 items, a slot holding 50 of 64 absorbs 14 and an
                // empty slot absorbs the rest.
                need -= stack.m_41741_();
            } else if (ItemStack.m_150942_(in, stack)) {
                need -= in.m_41741_() - in.m_41613_();
            }
        }
        return need <= 0;
    }

    // ------------------------------------------------------------------
    // OUTFITS
    // ------------------------------------------------------------------

    /** Dresses the mob in its faction's civilian outfit. */
    public void ensureMinimalArmor() {
        FactionOutfit.civilian(mob, mob.getFactionId(),
                new Random(mob.m_217043_().m_188505_()));
    }

    /**
     * Replaces vanilla armor worn by an unowned mob with a faction outfit
     * whose tier matches the best vanilla piece: leather, diamond or
     * netherite, everything else in between.
     */
    public void replaceVanillaArmor() {
        if (mob.getOwnerUUID().isPresent()) {
            return;
        }
        // -1 means no vanilla piece was found, and the mob keeps what it wears.
        int best = -1;
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            ItemStack st = mob.m_6844_(slot);
            if (st.m_41720_() instanceof ArmorItem ai
                    && KenshiArmorItem.drawsVanilla(st)) {
                ArmorMaterial m = ai.m_40401_();
                int tier = m == ArmorMaterials.LEATHER ? 0
                        : m == ArmorMaterials.DIAMOND
                              || m == ArmorMaterials.NETHERITE ? 2 : 1;
                best = Math.max(best, tier);
            }
        }
        if (best < 0) {
            return;
        }
        FactionOutfit.dress(mob, mob.getFactionId(),
                FactionOutfit.Tier.values()[best],
                new Random(mob.m_217043_().m_188505_()));
    }

    /**
     * Putting the loot in: only if EVERYTHING fits in the inventory.
     */
    public boolean stashLoot(ItemStack stack) {
        SimpleContainer inv = mob.getPersonalInventory();
        // This is all or nothing: either the whole stack goes in or nothing does. pickUpItem, by
        // contrast, takes partial amounts.
        if (!fits(inv, stack)) {
            return false;
        }
        inv.m_19173_(stack);
        return true;
    }

    /** Adds the stack only if it fits whole; otherwise it is discarded. */
    static void addLoot(SimpleContainer inv, ItemStack stack) {
        if (fits(inv, stack)) {
            inv.m_19173_(stack);
        }
    }

    // ------------------------------------------------------------------
    // SIEGE / LOOT
    // ------------------------------------------------------------------

    /**
     * Takes back the weapon stowed before the siege: straight into an empty
     * hand, otherwise into the inventory (dropping what does not fit) before
     * re-picking the best gear.
     */
    public boolean reclaimStowedWeapon() {
        ItemStack stowed = mob.siege().preSiegeWeapon();
        if (stowed == null || stowed.m_41619_()) {
            return false;
        }
        // A crossbow in hand keeps the weapon stowed.
        if (mob.m_21205_().m_41720_() instanceof CrossbowItem) {
            return false;
        }
        // No usable main hand: the weapon stays stowed.
        if (!WeaponArm.canHoldMain(mob)) {
            return false;
        }
        // The stowed slot is cleared before the weapon is placed, so it cannot be reclaimed twice.
        mob.siege().preSiegeWeapon(ItemStack.f_41583_);
        if (mob.m_21205_().m_41619_()) {
            mob.m_8061_(EquipmentSlot.MAINHAND, stowed);
        } else {
            // the hand is already occupied: stow in the inventory
            ItemStack left = mob.getPersonalInventory().m_19173_(stowed);
            if (!left.m_41619_()) {
                // Whatever the inventory cannot take is dropped into the world rather than lost.
                mob.m_19983_(left);
            }
            // After stowing, the best weapon is picked again, since the reclaimed one may beat
            // what is in hand.
            equipBestFromInventory();
        }
        return true;
    }

    /**
     * Starting goods on spawn: a kat pouch sized by role, usually a first
     * aid or repair kit, then the role's survival kit.
     */
    public void seedLootIfNeeded() {
        if (mob.lootSeeded || mob.m_9236_().f_46443_) {
            return;
        }
        // The flag is set before the conjure check, so seeding is tried at most once per mob even
        // when nothing is given.
        mob.lootSeeded = true; // set even if conjuring is not allowed
        if (!mob.mayConjureItems()) {
            return;
        }
        RandomSource rng = mob.m_217043_();
        SimpleContainer inv = mob.getPersonalInventory();
        int kats = switch (mob.brain().role()) {
            // Traders get 40..159 kats, citizens and wanderers 5..34, and all other roles 10..59.
            case TRADER -> 40 + rng.m_188503_(120);
            case CITIZEN, WANDERER -> 5 + rng.m_188503_(30);
            default -> 10 + rng.m_188503_(50);
        };
        addLoot(inv, KatPouchItem.of(
                KenshiItems.KAT_POUCH, kats));
        if (rng.m_188501_() < 0.85F) {
            // Robots get a repair kit, everyone else a first aid kit, partly used.
            ItemStack kit = mob.raceProfile().isRobot()
                    ? new ItemStack(
                            (ItemLike)
                                    KenshiItems.REPAIR_KIT.get())
                    : new ItemStack(
                            (ItemLike)
                                    KenshiItems.BASIC_FIRST_AID_KIT.get());
            // The kit starts with 0 up to just under three quarters of its durability used. Its
            // max damage must be at least 2, because a bound of 0 makes nextInt throw.
            kit.m_41721_(rng.m_188503_(
                    kit.m_41776_() * 3 / 4));
            addLoot(inv, kit);
            // Non-robots with mechanical parts also get a repair kit.
            if (!mob.raceProfile().isRobot()
                    && FirstAid.hasMechanicalParts(mob)) {
                ItemStack rk = new ItemStack(
                        (ItemLike)
                                KenshiItems.REPAIR_KIT.get());
                rk.m_41721_(rng.m_188503_(rk.m_41776_() * 3 / 4));
                addLoot(inv, rk);
            }
        }
        survivalKit(inv, rng);
    }

    /**
     * The supply by role, category by category, each with its own item
     * bank and chance. Ferals only get rotten flesh and bones.
     */
    private void survivalKit(SimpleContainer inv, RandomSource rng) {
        // Mobs that may not use the main hand get no survival kit at all.
        if (!mob.isEquipmentSlotAllowed(EquipmentSlot.MAINHAND)) {
            return;
        }
        BehaviorRole role = mob.brain().role();
        if (mob.raceProfile().isFeral() || role == BehaviorRole.FERAL) {
            if (rng.m_188501_() < 0.6f) {
                // The amount is 1..3 here and 1..2 in the next roll.
                addLoot(inv, new ItemStack(Items.f_42583_, 1 + rng.m_188503_(3)));
            }
            if (rng.m_188501_() < 0.4f) {
                addLoot(inv, new ItemStack(Items.f_42500_, 1 + rng.m_188503_(2)));
            }
            return;
        }
        // robots get no food and their own scrap
        boolean robot = mob.raceProfile().isRobot();
        Kit kit = Kit.of(role);
        if (!robot && rng.m_188501_() < kit.foodChance) {
            addLoot(inv, new ItemStack(ForgeRegistries.ITEMS.getValue(
                    new ResourceLocation(
                            kit.food[rng.m_188503_(kit.food.length)])),
                    1 + rng.m_188503_(3)));
        }
        // An empty tool list is skipped, because pick would call nextInt(0) on it.
        if (kit.tools.length > 0 && rng.m_188501_() < kit.toolChance) {
            ItemStack tool = new ItemStack(pick(rng, kit.tools));
            if (tool.m_41763_()) {
                // random wear of 30..84 percent
                tool.m_41721_(tool.m_41776_() * (30 + rng.m_188503_(55)) / 100);
            }
            addLoot(inv, tool);
        }
        if (rng.m_188501_() < kit.torchChance) {
            addLoot(inv, new ItemStack(Items.f_42000_, 1 + rng.m_188503_(4)));
        }
        // There are zero, one or two scrap rolls, each giving 1..4 of one item.
        int scraps = rng.m_188501_() < kit.scrapChance ? 1 + rng.m_188503_(2) : 0;
        for (int i = 0; i < scraps; i++) {
            addLoot(inv, new ItemStack(pick(rng, robot ? ROBOT_SCRAP : SCRAP),
                    1 + rng.m_188503_(4)));
        }
        if (rng.m_188501_() < kit.blockChance) {
            addLoot(inv, new ItemStack(pick(rng, BLOCKS), 2 + rng.m_188503_(5)));
        }
        // the splint belongs to the healing arts: robots get none
        if (!robot && rng.m_188501_() < kit.splintChance) {
            addLoot(inv,
                    new ItemStack(KenshiItems.SPLINT_KIT.get()));
        }
        if (role == BehaviorRole.BANDIT && rng.m_188501_() < 0.15f) {
            addLoot(inv, new ItemStack(Items.f_42655_));
        }
    }

    /**
     * Each entry is equally likely, so a repeated entry doubles that item's chance.
     */
    private static Item pick(RandomSource rng, Item[] from) {
        return from[rng.m_188503_(from.length)];
    }

    private static final Item[] SCRAP = { Items.f_42401_, Items.f_42454_,
            Items.f_42500_, Items.f_42484_, Items.f_42749_, Items.f_42398_ };

    /**
     * The first entry appears twice and is drawn half of the time.
     */
    private static final Item[] ROBOT_SCRAP = { Items.f_42749_, Items.f_42749_,
            Items.f_151052_, Items.f_42451_ };
    /**
     * The first entry appears twice and is drawn two times in three.
     */
    private static final Item[] BLOCKS = { Items.f_42594_, Items.f_42594_,
            Items.f_220186_ };

    /** The survival kit per role: food ids, tools and the chance of each category. */
    private enum Kit {
        // food chance, food, tool chance, tools, torch, scrap, block, splint
        TOWN(0.75f,
                new String[]{"alvidor:baked_bread", "alvidor:gohan", "alvidor:rice_bowl",
                        "alvidor:cooked_vegetables", "minecraft:baked_potato"},
                0.55f,
                new Item[]{Items.f_42427_, Items.f_42427_, Items.f_42385_, Items.f_42429_, Items.f_42426_,
                        Items.f_42574_, Items.f_42523_},
                0.10f, 0.15f, 0.25f, 0.00f),
        TRADE(0.75f,
                new String[]{"alvidor:dustwich", "alvidor:ration_pack", "alvidor:chewsticks"},
                0.15f,
                new Item[]{Items.f_42574_},
                0.35f, 0.50f, 0.00f, 0.00f),
        ARMS(0.60f,
                new String[]{"alvidor:ration_pack", "alvidor:meatwrap", "alvidor:chewsticks"},
                0.00f,
                new Item[]{},
                0.30f, 0.10f, 0.00f, 0.25f),
        ROAD(0.45f,
                new String[]{"alvidor:chewsticks", "alvidor:greenfruit", "minecraft:potato",
                        "minecraft:rotten_flesh"},
                0.40f,
                new Item[]{Items.f_42427_, Items.f_42426_, Items.f_42523_},
                0.40f, 0.45f, 0.10f, 0.05f),
        OUTLAW(0.40f,
                new String[]{"alvidor:chewsticks", "minecraft:potato", "minecraft:rotten_flesh"},
                0.15f,
                new Item[]{Items.f_42426_},
                0.35f, 0.40f, 0.00f, 0.10f);

        /**
         * A chance of 0 disables its category, because nextFloat is always below 1 and never below
         * 0.
         */
        final float foodChance, toolChance, torchChance, scrapChance, blockChance,
                splintChance;
        /**
         * Every food id must exist in the item registry. The array must not be empty, because it
         * is indexed without a length check.
         */
        final String[] food;
        final Item[] tools;

        Kit(float foodChance, String[] food, float toolChance, Item[] tools,
            float torchChance, float scrapChance, float blockChance,
            float splintChance) {
            this.foodChance = foodChance;
            this.food = food;
            this.toolChance = toolChance;
            this.tools = tools;
            this.torchChance = torchChance;
            this.scrapChance = scrapChance;
            this.blockChance = blockChance;
            this.splintChance = splintChance;
        }

        static Kit of(BehaviorRole role) {
            return switch (role) {
                case CITIZEN -> TOWN;
                case TRADER -> TRADE;
                case WANDERER, SLAVE -> ROAD;
                case BANDIT -> OUTLAW;
                // Every role not listed, including any added later, gets the ARMS kit.
                default -> ARMS;
            };
        }
    }
}
