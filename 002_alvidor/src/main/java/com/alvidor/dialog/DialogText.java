package com.alvidor.dialog;

import com.alvidor.client.gui.SquadState;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.recruit.Recruits;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/** Резолвер текста фраз диалога. */
public final class DialogText {

  private DialogText() {}

  public static Component of(LivingEntity speaker, String key) {
    // alvidor.dialog.trader.recipes_<суффикс> — текст собирает TraderRecipeText по суффиксу.
    if (key.startsWith(TraderRecipeText.PREFIX)) {
      return TraderRecipeText.build(speaker.m_9236_(),
          key.substring(TraderRecipeText.PREFIX.length()));
    }
    // Нанимаемому мобу в фразу подставляется цена найма с учётом уже нанятых бойцов.
    if (speaker instanceof KenshiMobBase mob && Recruits.canHire(mob)) {
      // The price is passed as a format argument to the translated phrase.
      return Component.m_237110_(key, Recruits.priceFor(mob, ownedOnClient()));
    }
    return Component.m_237115_(key);
  }

  /** Число бойцов во всех отрядах игрока по клиентскому SquadState; 0 вне клиента. */
  private static int ownedOnClient() {
    // Off the client this returns null, so SquadState is read only on the client side.
    Integer n = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () -> {
      int c = 0;
      for (SquadState.SquadEntry s : SquadState.squads) c += s.headcount;
      return c;
    });
    // null means not running on the client, which counts as no owned fighters.
    return n == null ? 0 : n;
  }

  /** Текст фразы строкой. */
  public static String string(LivingEntity speaker, String key) {
    return of(speaker, key).getString();
  }
}
