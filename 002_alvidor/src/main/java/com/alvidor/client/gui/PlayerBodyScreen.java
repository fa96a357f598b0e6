package com.alvidor.client.gui;

import com.alvidor.client.ClientPlayerCards;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.body.BodyView;
import com.alvidor.client.ui.screens.OtherCharacterScreen;
import com.alvidor.inventory.PlayerBodyMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;

/**
 * Another player's body: a single inventory tab, race info and limb state taken
 * from the client-side player card.
 */
public class PlayerBodyScreen extends OtherCharacterScreen<PlayerBodyMenu> {

    public PlayerBodyScreen(PlayerBodyMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    // Ask for a fresh player card when the screen opens.
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // No body to look up means no card request.
        if (f_97732_.body != null) ClientPlayerCards.requestIfStale(f_97732_.body.m_20148_());
    }

    @Override protected LivingEntity who() { return f_97732_.body; }

    @Override protected int otherEnd() { return 41; }

    /**
     * A single tab whose content is this screen itself.
     */
    @Override
    protected List<KWindow.Tab> tabs() { return List.of(new KWindow.Tab(Component.m_237115_("alvidor.group.inventory"), () -> this)); }

    /** The body's race, when its player card knows it. */
    @Override
    protected List<Component> info() {
        List<Component> info = new ArrayList<>();
        if (f_97732_.body == null) return info;
        ClientPlayerCards.Card card = ClientPlayerCards.get(f_97732_.body.m_20148_());
        // The race key is used as a translation key; a missing or empty key adds no line.
        if (card != null && card.raceKey() != null && !card.raceKey().isEmpty())
            info.add(Component.m_237115_(card.raceKey()));
        return info;
    }

    /** Body state built from the player card; null until the card with limbs has arrived. */
    @Override
    protected BodyView body() {
        // Null until a body is present; callers get no body view before that.
        if (f_97732_.body == null) return null;
        ClientPlayerCards.Card card = ClientPlayerCards.get(f_97732_.body.m_20148_());
        if (card == null || card.limbs() == null) return null;
        BodyView v = new BodyView();
        v.limbs = card.limbs();
        v.name = f_97732_.body.m_7755_().getString();
        v.hunger = card.hunger();
        // Bleed level is derived from the total bleed rate over all limbs on the card.
        v.bleedLevel = PlayerLimbHud.bleedLevel(v.limbs.getTotalBleedRate());
        NpcInfoHud.fillBodyState(v, v.limbs, true, false, false);
        return v;
    }
}
