/*
 * Builds the choice lists and labels for the law editor's pickers. category maps a condition kind
 * to a translated group. values picks a list by the kind's argument family. polity turns a stored
 * faction key back into a readable name. Faction lists join NPC factions and known player
 * factions, sorted by name, with two generic choices placed first. Item lists merge registry items
 * and item tags, and items that fit the condition's equipment slot are sorted ahead of the rest.
 */
package com.alvidor.client.ui.law;

import com.alvidor.client.gui.PlayerFactionNamesState;
import com.alvidor.client.gui.UiSearch;
import com.alvidor.client.ui.Names;
import com.alvidor.factions.FactionId;
import com.alvidor.law.Cond;
import com.alvidor.skills.KenshiSkill;

import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;

/** Catalogue et libelles des choix de chaque condition. */
final class LawOptions {

    private LawOptions() {
    }

    /** Categorie de la famille de condition choisie. */
    static Component category(Cond.Kind kind) {
        // The deed test runs first, so a kind tied to a deed goes to "deed" even when the switch
        // also lists it.
        String group;
        // Une condition liée à un acte forme sa propre catégorie.
        if (kind.deed != null) group = "deed";
        else group = switch (kind) {
            // The group ends the key, so HOLD_WEAPON reads "pick.category.items".
            case WORN_HEAD, WORN_BODY, WORN_LEGS, WORN_FEET, HOLD_WEAPON, HOLD_ITEM, HAS_ITEM,
                 CARRY_BODY -> "items";
            case NIGHT, OUTSIDE -> "place";
            default -> "person";
        };
        return LawScreen.tr("pick.category." + group);
    }

    /** Choix possibles de la famille d'argument de la condition. */
    static List<LawPicker.Option<String>> values(Cond block) {
        // Any argument family other than RACE, SKILL, POLITY, ITEM and ITEM_ANY gets an empty
        // list.
        return switch (block.kind.arg) {
            // The stored value is the race string itself, and its label comes from "read.race."
            // plus that string.
            case RACE -> java.util.Arrays.stream(Cond.RACES)
                    .map(race -> new LawPicker.Option<>(race, LawScreen.tr("read.race." + race))).toList();
            // The stored value is the enum constant's name, and its label is translated from the
            // skill's nameKey.
            case SKILL -> java.util.Arrays.stream(KenshiSkill.values())
                    .map(skill -> new LawPicker.Option<>(skill.name(),
                            Component.m_237115_(skill.nameKey()))).toList();
            case POLITY -> polities();
            case ITEM, ITEM_ANY -> items(block.kind);
            default -> List.of();
        };
    }

    /** Libelle d'une clef de faction. Une clef non reconnue est rendue telle quelle. */
    static Component polity(String key) {
        // NPC keys take the NPC display name, player keys take the known faction name, and any
        // other key is shown as it is.
        com.alvidor.polity.PolityRef ref = com.alvidor.polity.PolityRef.parse(key);
        if (ref.isNpc()) return Component.m_237113_(Names.of(ref.npc().displayName()));
        if (ref.isPlayer()) {
            String name = PlayerFactionNamesState.nameOf(ref.player(), "");
            if (!name.isBlank()) return Component.m_237113_(name);
            // A player faction whose name is blank or unknown gets a generic label instead of an
            // empty string.
            return LawScreen.tr("pick.unknown_faction");
        }
        return Component.m_237113_(key);
    }

    /** Les choix de faction: factions PNJ, factions de joueurs connues, et en tête les choix génériques. */
    private static List<LawPicker.Option<String>> polities() {
        java.util.ArrayList<LawPicker.Option<String>> out = new java.util.ArrayList<>();
        for (FactionId id : FactionId.values()) {
            com.alvidor.polity.PolityRef ref = com.alvidor.polity.PolityRef.npc(id);
            // The label comes from polity(ref.key()), so the list and the readback show the same
            // name.
            if (ref.isNpc()) out.add(new LawPicker.Option<>(ref.key(), polity(ref.key()),
                    LawScreen.tr("pick.npc_faction"), null));
        }
        PlayerFactionNamesState.factionLeaders().forEach((id, name) -> out.add(new LawPicker.Option<>(
                com.alvidor.polity.PolityRef.player(id).key(), Component.m_237113_(name),
                LawScreen.tr("read.player_faction"), null)));
        // Sorting happens before the generic choices are inserted, so those stay on top and are
        // not sorted.
        out.sort(com.alvidor.client.gui.UiSearch.byName(opt -> opt.label().getString()));
        // Les deux choix génériques en tête de liste.
        out.add(0, new LawPicker.Option<>("player", LawScreen.tr("read.player_faction")));
        // Inserted at index 0 after "player", so the final order is enemy, player, then the sorted
        // factions.
        out.add(0, new LawPicker.Option<>("enemy", LawScreen.tr("read.enemy")));
        return out;
    }

    /** Option candidate assortie d'un indice d'emplacement, pour le tri vers le haut. */
    private record ItemChoice(LawPicker.Option<String> option, boolean equipmentMatch) {}

    private static List<LawPicker.Option<String>> items(Cond.Kind kind) {
        // Only the four WORN kinds map to a slot; other kinds get no "any item" entry and no
        // slot-first ordering.
        EquipmentSlot slot = switch (kind) {
            case WORN_HEAD -> EquipmentSlot.HEAD;
            case WORN_BODY -> EquipmentSlot.CHEST;
            case WORN_LEGS -> EquipmentSlot.LEGS;
            case WORN_FEET -> EquipmentSlot.FEET;
            default -> null;
        };
        java.util.ArrayList<LawPicker.Option<String>> out = new java.util.ArrayList<>();
        if (slot != null) {
            out.add(new LawPicker.Option<>("", LawScreen.tr("read.any_item")));
        }
        // Les clefs de plus de 64 caractères sont écartées.
        var tagOptions = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_203613_()
                .map(tag -> "#" + tag.f_203868_()).filter(id -> id.length() <= 64)
                .map(id -> new LawPicker.Option<>(id, LawRead.item(id),
                        LawScreen.tr("pick.tag", id), null))
                .sorted(UiSearch.byName(opt -> opt.label().getString())).toList();
        // For the head slot, the #alvidor:hat tag is placed right after the "any item" choice.
        if (slot == EquipmentSlot.HEAD) {
            tagOptions.stream().filter(option -> option.value().equals("#alvidor:hat")).findFirst()
                    .ifPresent(out::add);
        }
        List<LawPicker.Option<String>> itemOptions = net.minecraft.core.registries.BuiltInRegistries.f_257033_
                .m_6579_().stream()
                .filter(entry -> entry.getValue() != net.minecraft.world.item.Items.f_41852_)
                .filter(entry -> entry.getKey().m_135782_().toString().length() <= 64)
                .map(entry -> {
                    net.minecraft.world.item.Item item = entry.getValue();
                    String id = entry.getKey().m_135782_().toString();
                    // equipmentMatch is true only when a slot is known and Mob.m_147233_ reports
                    // that same slot for the item's default stack.
                    return new ItemChoice(new LawPicker.Option<>(id, item.m_41466_(), Component.m_237113_(id), item),
                            slot != null && net.minecraft.world.entity.Mob.m_147233_(item.m_7968_()) == slot);
                })
                // Les objets de l'emplacement de la condition remontent en tête, puis chaque bloc
                // est trié par nom.
                .sorted(Comparator.comparing(ItemChoice::equipmentMatch).reversed().thenComparing(
                        UiSearch.byName(entry -> entry.option().label().getString())))
                .map(ItemChoice::option).toList();
        out.addAll(itemOptions);
        // The remaining tags go last; the hat tag already added is skipped because it is the same
        // record.
        for (LawPicker.Option<String> tag : tagOptions) {
            if (!out.contains(tag)) out.add(tag);
        }
        // For WORN_HEAD the order is: any item, #alvidor:hat, head items by name, other items by
        // name, then the other tags by name.
        return out;
    }
}
