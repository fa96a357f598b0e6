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
 * Удар по планирующему сбивает крылья: элитры теряют прочность и на время
 * перестают держать в воздухе.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class WingHit {
    /** Сколько тиков крылья остаются сбитыми. */
    public static final int GROUNDED_TICKS = 100;

    /** Доля максимальной прочности, снимаемая одним сбивающим ударом. */
    static final int WEAR_DIVISOR = 6;

    private static final String TAG = "KenshiWingsDownUntil";

    private WingHit() {}

    /** Самый низкий приоритет: смотрим на урон после остальных обработчиков. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // Durability and the tag change only on the server side.
        if (victim.m_9236_().m_5776_()) return;
        // Zero damage and hits on a victim that is not gliding never knock it down.
        if (event.getAmount() <= 0f || !victim.m_21255_()) return;

        DamageSource src = event.getSource();
        // The causing entity, such as a shooter, takes precedence over the direct one, such as a
        // projectile. Self-inflicted hits are skipped.
        Entity by = src.m_7639_() != null ? src.m_7639_() : src.m_7640_();
        if (by == null || by == victim) return;

        ItemStack wings = victim.m_6844_(EquipmentSlot.CHEST);
        if (ElytraGear.isElytra(wings)) knockDown(victim, wings);
    }

    /**
     * Снимает с элитр часть прочности (не ниже «сломанного» значения), помечает их
     * сбитыми на {@link #GROUNDED_TICKS} тиков и прекращает планирование.
     */
    public static void knockDown(LivingEntity victim, ItemStack wings) {
        // Damage is capped one below max, so wear alone never destroys the stack. Example: max 432
        // wears 72 per hit; at 400 it ends at 431.
        int broken = wings.m_41776_() - 1;
        int was = wings.m_41773_();
        // Max(1, ...) still wears items whose max durability is below 6.
        wings.m_41721_(Math.min(broken, was + Math.max(1, wings.m_41776_() / WEAR_DIVISOR)));
        // Сообщаем о поломке, только если её вызвал именно этот удар.
        if (was < broken && wings.m_41773_() >= broken)
            victim.m_21166_(EquipmentSlot.CHEST);

        // Expiry game time is stored on the stack's own tag, so the state stays with the item.
        wings.m_41784_().m_128356_(TAG, victim.m_9236_().m_46467_() + GROUNDED_TICKS);

        if (victim instanceof Player p) p.m_36321_();
        else if (victim instanceof KenshiMobBase m) m.stopGliding();
    }

    /** Сбиты ли эти крылья сейчас. */
    public static boolean grounded(ItemStack wings, LivingEntity wearer) {
        CompoundTag t = wings.m_41783_();
        // Strict less-than means the wings hold again on the expiry tick itself.
        return t != null && t.m_128441_(TAG)
                && wearer.m_9236_().m_46467_() < t.m_128454_(TAG);
    }

    /**
     * Как {@link #grounded(ItemStack, LivingEntity)}, для того, что надето на грудь.
     */
    public static boolean grounded(LivingEntity wearer) {
        return grounded(wearer.m_6844_(EquipmentSlot.CHEST), wearer);
    }
}
