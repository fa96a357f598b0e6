package com.alvidor.event;

import com.alvidor.combat.DamageNumbers;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Отправляет клиентам Kenshi-like {@link DamageNumbers} (летящий текст поверх
 * entity) при получении урона от 0.5 и выше.
 *
 * <p>Гейт "relevant entity": числа генерируются только если в ударе участвует
 * сторона, знакомая моду (attacker = KenshiMobBase или Player, либо
 * target = KenshiMobBase/Player). Над самими игроками и KenshiMobBase числа
 * не показываются.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CombatVisualHandler {

    private CombatVisualHandler() {}

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // Only the server sends numbers; client-side hurt events stop here.
        if (!(victim.m_9236_() instanceof ServerLevel sl)) return;
        // Amounts below 0.5 send nothing, so 0.4 is skipped and 0.5 is sent. The amount is the one
        // carried by LivingHurtEvent, before armour reduces it.
        if (event.getAmount() < 0.5f) return;

        // Гейт "relevant entity" — знакомый нашему моду
        // attacker (KenshiMobBase / Player) либо victim
        // (KenshiMobBase / Player). Если ни одна сторона не относится к нашей
        // системе — vanilla mob-vs-mob, fall damage и т.п. — числа не шлём.
        Entity attacker = event.getSource().m_7639_();
        boolean relevant = (attacker instanceof KenshiMobBase)
            || (attacker instanceof Player)
            || (victim instanceof KenshiMobBase)
            || (victim instanceof Player);
        if (!relevant) return;

        // Над игроками и KenshiMobBase floating-numbers не показываем.
        if (victim instanceof Player || victim instanceof KenshiMobBase) {
            return;
        }
        // Combined with the gate above, numbers go out only when the attacker is a Player or
        // KenshiMobBase and the victim is neither. Environmental damage has a null attacker and
        // never reaches here.
        DamageNumbers.send(sl, victim, event.getAmount(), attacker);
    }
}
