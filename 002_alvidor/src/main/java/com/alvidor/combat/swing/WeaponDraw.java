package com.alvidor.combat.swing;

import com.alvidor.entity.CombatMobEntity;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.WeaponDrawPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * The weapon draw played on every main-hand change. The draw time is scaled by
 * {@link AttackMoves#swingSpeed}, and the entity cannot swing until it has finished.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WeaponDraw {
    private WeaponDraw() {}

    /** Server-side readiness: entity UUID -> the game tick the draw completes. */
    private static final Map<UUID, Long> READY_AT = new HashMap<>();

    /** Clip name and its length in seconds at swing speed 1.0. */
    public record Draw(String clip, float seconds) {}

    @Nullable
    public static Draw drawOf(ItemStack stack) {
        AttackMoves.WeaponClass c = AttackMoves.classOf(stack);
        // Fists and unclassified items play no draw.
        if (c == null || c == AttackMoves.WeaponClass.FIST) return null;
        boolean axe = stack.m_41720_() instanceof AxeItem;
        return switch (c) {
            case TWO_HAND -> axe ? new Draw("equip_axe_back", 1.0f)
                                  : new Draw("equip_greatsword", 1.2f);
            case POLEARM -> new Draw("equip_spear", 0.8f);
            default -> axe ? new Draw("equip_axe_left_hip", 0.8f)
                            : new Draw("equip_sword", 0.8f);
        };
    }

    /** Starts the draw: sets the ready tick, cancels any running swing and tells tracking clients. */
    public static void start(LivingEntity entity) {
        // Only server levels start draws, so the map is written only on the server side.
        if (!(entity.m_9236_() instanceof ServerLevel)) return;
        ItemStack stack = entity.m_21205_();
        Draw d = drawOf(stack);
        // When the new item has no draw, any pending one is cleared so the entity can swing at
        // once.
        if (d == null) {
            READY_AT.remove(entity.m_20148_());
            return;
        }
        // Seconds become ticks at 20 per second, divided by swing speed, with a minimum of 4. 0.8
        // s gives 16 ticks at speed 1 and 8 at speed 2; 1.2 s at speed 8 gives 3, raised to 4.
        int ticks = Math.max(4, Math.round(d.seconds() * 20 / AttackMoves.swingSpeed(entity, stack)));
        // Stored as an absolute game tick, not a countdown.
        READY_AT.put(entity.m_20148_(), entity.m_9236_().m_46467_() + ticks);
        // A swing under way is cancelled so it cannot land during the draw.
        SwingRegistry.get(entity.m_9236_()).cancel(entity);
        KenshiPackets.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new WeaponDrawPacket(entity.m_19879_(), d.clip(), ticks));
    }

    public static boolean ready(LivingEntity entity) {
        Long until = READY_AT.get(entity.m_20148_());
        // An entity with no entry was never drawing or has already finished.
        if (until == null) return true;
        if (entity.m_9236_().m_46467_() < until) return false;
        // An expired entry is dropped on the first check after the draw ends.
        READY_AT.remove(entity.m_20148_());
        return true;
    }

    @SubscribeEvent
    public static void onEquip(LivingEquipmentChangeEvent e) {
        if (e.getSlot() != EquipmentSlot.MAINHAND) return;
        LivingEntity mob = e.getEntity();
        if (mob.m_9236_().m_5776_()) return;
        // Swapping for a matching stack plays no draw.
        if (ItemStack.m_41656_(e.getFrom(), e.getTo())) return; // same item, not a change
        // Combat mobs outside combat mode play no draw.
        if (mob instanceof CombatMobEntity cme && !cme.isCombatMode()) return;
        start(mob);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent e) {
        // Drop the entry when the entity leaves the level.
        if (!e.getLevel().m_5776_()) {
            // Entries are keyed by UUID, so dropping one here also resets the draw when an entity
            // leaves for another level.
            READY_AT.remove(e.getEntity().m_20148_());
        }
    }
}
