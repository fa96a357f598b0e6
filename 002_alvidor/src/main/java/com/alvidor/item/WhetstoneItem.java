package com.alvidor.item;

import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;

/**
 * Whetstone: use with a sword in the other hand to sharpen — restores a slice of durability
 * (growing with weapon smithing skill), up to MAX_CONDITION and at most MAX_HONES times per
 * weapon, with a short cooldown between uses.
 */
public class WhetstoneItem extends Item {

    private static final int COOLDOWN_TICKS = 40; // 2 sec

    /** Maximale conditie (fractie van de max-duurzaamheid) die met een steen te halen is. */
    public static final float MAX_CONDITION = 0.70f;

    /** Hoe vaak een wapen met een steen opgescherpt kan worden. */
    public static final int MAX_HONES = 3;

    /** Aantal keer geslepen, in de NBT van het wapen. */
    private static final String HONES = "KenshiHones";

    public WhetstoneItem(int maxDurability) {
        super(new Properties().m_41503_(maxDurability));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stone = player.m_21120_(hand);
        // The weapon is always the stack in the other hand from the stone.
        ItemStack weapon = player.m_21120_(hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);

        if (weapon.m_41619_()) return InteractionResultHolder.m_19098_(stone);
        if (!(weapon.m_41720_() instanceof SwordItem)) {
            // Alleen bladen (SwordItem).
            if (!level.m_5776_() && weapon.m_41763_()) {
                player.m_5661_(Component.m_237115_("alvidor.whetstone.not_blade"), true);
            }
            return InteractionResultHolder.m_19098_(stone);
        }
        if (!weapon.m_41763_() || !weapon.m_41768_()) {
            return InteractionResultHolder.m_19098_(stone); // unbreakable or already sharp
        }
        if (player.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(stone);
        }
        // The client stops here after the cheap checks; the server does the work and sends the
        // messages.
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(stone);
        }

        int max = weapon.m_41776_();
        // floor is the lowest damage the stone can reach. Example: max 250 gives floor round(250 ×
        // 0.3) = 75, which is 70% condition.
        int floor = Math.round(max * (1f - MAX_CONDITION));
        if (weapon.m_41773_() <= floor) {
            // Al boven MAX_CONDITION — daar helpt de steen niet meer.
            player.m_5661_(Component.m_237115_("alvidor.whetstone.too_good"), true);
            return InteractionResultHolder.m_19100_(stone);
        }
        int hones = weapon.m_41784_().m_128451_(HONES);
        if (hones >= MAX_HONES) {
            // Dit wapen is al MAX_HONES keer geslepen.
            player.m_5661_(Component.m_237115_("alvidor.whetstone.worn_out"), true);
            return InteractionResultHolder.m_19100_(stone);
        }

        // Herstelaandeel groeit met wapensmeden-skill: 10% tot 20% van de max-duurzaamheid.
        int skill = Skills.get(player, KenshiSkill.WEAPON_SMITHING);
        // Skill 0 gives 10%, 50 gives 15%, and 100 or more gives 20%.
        float share = 0.1f + 0.1f * Math.min(100, skill) / 100f;
        // At least 5 points. Example: max 250 at skill 50 gives round(37.5) = 38.
        int restore = Math.max(5, Math.round(max * share));

        // Never goes below floor, so a hone cannot lift condition past MAX_CONDITION. A capped
        // gain still counts as a full hone.
        int newDamage = Math.max(floor, weapon.m_41773_() - restore);
        weapon.m_41721_(newDamage);
        weapon.m_41784_().m_128405_(HONES, hones + 1);
        stone.m_41622_(1, player, p -> p.m_21190_(hand));
        // The cooldown starts only after a successful hone; refusals above leave it unset.
        player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11998_,
                SoundSource.PLAYERS, 0.8f, 1.3f);
        player.m_5661_(Component.m_237110_("alvidor.whetstone.done",
                weapon.m_41776_() - weapon.m_41773_(), weapon.m_41776_()), true);
        return InteractionResultHolder.m_19096_(stone);
    }
}
