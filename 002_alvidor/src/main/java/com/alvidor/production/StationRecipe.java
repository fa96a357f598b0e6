package com.alvidor.production;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Une recette de station : N entrees, une sortie (id + nombre), une duree en ticks
 * et un drapeau de qualite.
 */
public record StationRecipe(List<In> in, String out, int count, int ticks, boolean quality) {

    /** Entree : liste d'ids equivalents et quantite demandee. */
    public record In(List<String> ids, int count) {
        public boolean matches(ItemStack s) {
            if (s.m_41619_()) return false;
            // Compares full namespaced ids, so ids must carry a namespace. The Builder adds
            // alvidor: when it is missing; a record built directly does not.
            String id = BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).toString();
            return ids.contains(id);
        }

        public Item first() {
            // Throws if ids is empty.
            return item(ids.get(0));
        }
    }

    public Item output() {
        return item(out);
    }

    /** Id sans namespace -> alvidor ; inconnu -> air. */
    static Item item(String id) {
        Item it = BuiltInRegistries.f_257033_.m_7745_(
                new ResourceLocation(id.contains(":") ? id : "alvidor:" + id));
        // Unknown ids fall back to air, never null.
        return it == null ? Items.f_41852_ : it;
    }

    // --- builder fluide pour les recettes en code ---
    public static Builder make(String out) {
        return new Builder(out);
    }

    public static final class Builder {
        private final List<In> in = new ArrayList<>();
        private final String out;
        private int count = 1;
        /**
         * Defaults are 1 item and 200 ticks, which is 10 s at 20 ticks per second.
         */
        private int ticks = 200;
        private boolean quality;

        Builder(String out) {
            this.out = out.contains(":") ? out : "alvidor:" + out;
        }

        /** Entree : N de l'un des ids equivalents. */
        public Builder in(int count, String... ids) {
            List<String> l = new ArrayList<>();
            for (String id : ids) l.add(id.contains(":") ? id : "alvidor:" + id);
            in.add(new In(List.copyOf(l), count));
            return this;
        }

        public Builder count(int c) { this.count = c; return this; }

        public Builder ticks(int t) { this.ticks = t; return this; }

        /** Active le drapeau qualite. */
        public Builder quality() { this.quality = true; return this; }

        public StationRecipe build() {
            // Lists are copied, so later builder calls don't change a built recipe.
            return new StationRecipe(List.copyOf(in), out, count, ticks, quality);
        }
    }
}
