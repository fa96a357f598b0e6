package com.alvidor.entity.ai.flight;

import com.alvidor.entity.KenshiMobBase;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Удар по летящему на элитрах сбивает его: крылья изнашиваются
 * и на время перестают держать.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class WingHit {

    private WingHit() {
    }

    /** На сколько тиков сбитые крылья не летают (5 с). */
    public static final int GROUNDED_TICKS = 100;
    private static final String TAG = "KenshiWingsDownUntil";

    /** Один удар снимает 1/6 прочности крыльев. */
    static final int WEAR_DIVISOR = 6;

    /**
     * LOWEST - после всех остальных обработчиков урона.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent ev) {
        LivingEntity victim = ev.getEntity();
        // Client-side calls and damage of zero or less are ignored.
        if (victim.m_9236_().m_5776_() || ev.getAmount() <= 0) {
            return;
        }
        if (!victim.m_21255_()) {
            return;
        }

        // Сбивает только удар от кого-то другого.
        DamageSource src = ev.getSource();
        // The causing entity is preferred over the direct one, so a projectile counts for its
        // shooter. Self-inflicted hits never knock a mob down.
        Entity attacker = src.m_7639_() != null ? src.m_7639_() : src.m_7640_();
        if (attacker == null || attacker == victim) {
            return;
        }

        ItemStack wings = victim.m_6844_(EquipmentSlot.CHEST);
        if (ElytraGear.isElytra(wings)) {
            knockDown(victim, wings);
        }
    }

    /**
     * Изнашивает крылья (не дальше последней единицы прочности), помечает их сбитыми
     * и прекращает полёт.
     */
    public static void knockDown(LivingEntity victim, ItemStack wings) {
        // Each hit adds a sixth of max damage, but at least 1. Damage is capped one below max, so
        // these hits alone never use the wings up. For example, a max of 432 gives 72 per hit,
        // capped at 431.
        int broken = wings.m_41776_() - 1;
        int was = wings.m_41773_();
        wings.m_41721_(Math.min(broken, was + Math.max(1, wings.m_41776_() / WEAR_DIVISOR)));

        // The slot call fires only on the hit that first reaches the cap, not on later hits
        // already at it.
        if (was < broken && wings.m_41773_() >= broken) {
            victim.m_21166_(EquipmentSlot.CHEST);
        }

        CompoundTag tag = wings.m_41784_();
        // The deadline is stored on the item, so the grounding moves with the wings rather than
        // staying with the wearer.
        tag.m_128356_(TAG, victim.m_9236_().m_46467_() + GROUNDED_TICKS);

        if (victim instanceof Player p) {
            p.m_36321_();
        } else if (victim instanceof KenshiMobBase mob) {
            mob.stopGliding();
        }
    }

    /** Сбиты ли ещё эти крылья. */
    public static boolean grounded(ItemStack wings, LivingEntity wearer) {
        CompoundTag tag = wings.m_41783_();
        // A missing tag or key means the wings are not grounded. Grounding ends once game time
        // reaches the stored tick.
        return tag != null
                && tag.m_128441_(TAG)
                && wearer.m_9236_().m_46467_() < tag.m_128454_(TAG);
    }

    /** Сбиты ли крылья в нагрудном слоте. */
    public static boolean grounded(LivingEntity wearer) {
        return grounded(wearer.m_6844_(EquipmentSlot.CHEST), wearer);
    }
}
