package com.alvidor.client.gui;

import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.hud.HudArt;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.RepairKitItem;
import com.alvidor.mount.Mounts;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillXpHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Бирка активного навыка — короткое имя и уровень рядом с кольцом выносливости.
 *
 * Навык определяется по предмету в руке и состоянию игрока (верхом, крадётся),
 * уровень берётся из SkillXpHud.getLevel.
 */
public final class SkillTagHud {

    private SkillTagHud() {}

    public static void render(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        boolean preview = HudEditContext.active();
        // No player hides the tag even in edit mode; the other conditions apply only outside it.
        if (mc.f_91074_ == null || (!preview && (mc.f_91066_.f_92063_ || mc.f_91066_.f_92062_
                || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()))) return;
        // The config switch is ignored in edit mode, so the tag can still be placed.
        if (!preview && !KenshiClientConfig.hudSkill) return;

        // Edit mode shows a fixed sample skill, so there is always a tag to place.
        KenshiSkill sk = preview ? KenshiSkill.KATANAS : keySkill(mc);
        if (sk == null) return;

        // Правее полосы выносливости, у нижнего края кольца
        String text = I18n.m_118938_(sk.shortKey()) + " " + SkillXpHud.getLevel(sk);
        int tw = Ui.font().m_92895_(text);
        // The text starts 7 px in, after the accent bars, and the right side keeps a matching
        // margin: 40 px of text gives a 54 px plate.
        int w = tw + 14;
        int x = StaminaHud.barRight() + 8;
        // The plate is 10 px high, so its bottom edge sits at ringTop + 48.
        int y = StaminaHud.ringTop(sh) + 48 - 10;
        // The rectangle reported here is exactly the one drawn below.
        HudPos.reportRect("skill_tag", x, y, w, 10);
        HudArt.scrim(g, x, y, w, 10, false);
        // A two-pixel accent bar and a one-pixel dark line, each inset one pixel from the top and
        // bottom.
        g.m_280509_(x, y + 1, x + 2, y + 9, 0xFFB8923E);
        g.m_280509_(x + 2, y + 1, x + 3, y + 9, 0xFF3E240C);
        Ui.textLit(g, text, x + 7, y + 1, 0xFFF0E4D4);
    }

    /** Навык по предмету в основной руке и состоянию игрока, либо null. */
    static KenshiSkill keySkill(Minecraft mc) {
        LocalPlayer p = mc.f_91074_;
        ItemStack main = p.m_21205_();
        // Checks run in order, and the first match wins: riding beats anything held, and held
        // items beat sneaking.
        if (Mounts.mounted(p)) return KenshiSkill.RIDING;
        // Класс оружия — тот же, что и для опыта (SkillXpHandler.weaponClassOf)
        if (main.m_41720_() instanceof CrossbowItem) return KenshiSkill.CROSSBOWS;
        if (main.m_41720_() instanceof BowItem) return KenshiSkill.PRECISION_SHOOTING;
        KenshiSkill w = SkillXpHandler.weaponClassOf(main);
        if (w != null) return w;
        if (main.m_41720_() instanceof MedicalKitItem) return KenshiSkill.FIELD_MEDIC;
        if (main.m_41720_() instanceof RepairKitItem) return KenshiSkill.ROBOTICS;
        if (main.m_41720_() instanceof DiggerItem) return KenshiSkill.LABOURING;
        if (p.m_6047_()) return KenshiSkill.STEALTH;
        // Если ничего из выше — навык ближнего боя для оружия ближнего боя
        if (AttackMoves.isMeleeWeapon(main)) return KenshiSkill.MELEE_ATTACK;

        // A null result makes render draw nothing.
        return null;
    }

}
