/*
 * Edits a ServerData in place through an address field and, except in DIRECT mode, a name field
 * and a button that cycles the resource-pack status. m_7856_ first works out the card height from
 * the rows the mode needs, then lays out widgets top to bottom and records the label and field
 * positions that the render method reuses. Confirm is enabled only while the trimmed address is
 * accepted by ServerAddress. Confirming writes the fields back into data and then calls the
 * callback with true; cancelling or closing calls it with false. What happens next, including
 * leaving this screen, is up to the caller.
 */
package com.alvidor.client.menu;

import com.alvidor.client.gui.UiFx;
import com.alvidor.client.gui.UiLayout;
import com.alvidor.client.gui.tabs.TabStyle;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * Add, edit or direct-connect form for a server entry, drawn as a card over
 * a scrim (and the panorama when no world is loaded).
 */
@OnlyIn(Dist.CLIENT)
public class KenshiServerEditScreen extends Screen {

    /**
     * hasName is false only for DIRECT, which hides the name field and pack button. key()
     * lowercases the constant, e.g. EDIT gives edit, to build the title and confirm translation
     * keys.
     */
    public enum Mode {
        ADD, EDIT, DIRECT;
        boolean hasName() { return this != DIRECT; }
        String key() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Pixel sizes: field height, gap between rows, gap between a label and its field, and gap
     * between buttons.
     */
    private static final int FIELD_H = 16, GAP = 6, LABEL_GAP = 2, BTN_GAP = 4;

    private final ServerData data;
    private final Mode mode;
    private final Consumer<Boolean> callback;
    private EditBox nameBox, addressBox;
    private MenuButton confirmBtn, packBtn;
    /**
     * A working copy of the pack status, written to data only on confirm, so cycling and then
     * cancelling leaves the entry unchanged.
     */
    private ServerData.ServerPackStatus packStatus;

    /**
     * Start time of the header fade; init resets it, so the fade replays whenever the layout is
     * rebuilt.
     */
    private long born = MenuStyle.now();
    private int panelX, panelY, panelW, panelH;
    private int nameLabelY, nameFieldY, addrLabelY, addrFieldY;

    public KenshiServerEditScreen(ServerData data, Mode mode, Consumer<Boolean> callback) {
        super(Component.m_237115_("alvidor.menu.servers.edit." + mode.key()));
        this.data = data;
        this.mode = mode;
        this.callback = callback;
        this.packStatus = data.m_105387_();
    }

    @Override
    protected void m_7856_() {
        this.born = MenuStyle.now();

        // Width is 46% of the screen width clamped to 240..360, e.g. a 640 px wide screen gives
        // round(294.4) = 294.
        this.panelW = Math.max(240, Math.min(360, Math.round(this.f_96543_ * 0.46f)));
        this.panelX = TabStyle.panelX(this.f_96543_, this.panelW);
        int inner = this.panelW - 12;

        // Height adds up the rows in drawing order. With a 9 px font line and a name: title 10+9+6
        // = 25, name 9+2+16+6 = 33, address 33, pack 28, buttons 32, total 151; DIRECT drops the
        // name and pack rows, giving 90.
        int h = 10 + this.f_96547_.f_92714_ + GAP; // title
        if (this.mode.hasName()) h += this.f_96547_.f_92714_ + LABEL_GAP + FIELD_H + GAP;
        h += this.f_96547_.f_92714_ + LABEL_GAP + FIELD_H + GAP;
        if (this.mode.hasName()) h += 24 + BTN_GAP; // packs pill
        h += 24 + 8;                                // confirm/cancel + tail
        this.panelH = h;
        // Centred vertically but never less than 10 px from the top, so a card taller than the
        // screen runs off the bottom.
        this.panelY = Math.max(10, (this.f_96544_ - this.panelH) / 2);

        int x = this.panelX + 6;
        int y = this.panelY + 10 + this.f_96547_.f_92714_ + GAP;
        if (this.mode.hasName()) {
            this.nameLabelY = y;
            this.nameFieldY = y + this.f_96547_.f_92714_ + LABEL_GAP;
            // A null stored name or address becomes an empty string, so the field never receives
            // null; names are capped at 32 characters and addresses at 128.
            this.nameBox = field(this.nameBox, x, this.nameFieldY, inner, 32, this.data.f_105362_ == null ? "" : this.data.f_105362_, "name_hint");
            y = this.nameFieldY + FIELD_H + GAP;
        } else {
            // Cleared in DIRECT because the render and confirm code test nameBox for null to skip
            // the name row.
            this.nameBox = null;
        }
        this.addrLabelY = y;
        this.addrFieldY = y + this.f_96547_.f_92714_ + LABEL_GAP;
        this.addressBox = field(this.addressBox, x, this.addrFieldY, inner, 128, this.data.f_105363_ == null ? "" : this.data.f_105363_, "address_hint");
        y = this.addrFieldY + FIELD_H + GAP;

        if (this.mode.hasName()) {
            // The pack button exists only with a name, which is why cyclePack checks packBtn for
            // null.
            this.packBtn = this.m_142416_(new MenuButton(x, y, inner, packLabel(), 2, this::cyclePack));
            y += 24 + BTN_GAP;
        } else {
            this.packBtn = null;
        }

        // Confirm and cancel share one row with a BTN_GAP between them; the second button starts
        // after the first button's width plus the gap.
        int w2 = UiLayout.tabWidth(inner, 2, BTN_GAP);
        int w2last = UiLayout.tabWidthLast(inner, 2, BTN_GAP);
        this.confirmBtn = this.m_142416_(new MenuButton(x, y, w2,
                Component.m_237115_("alvidor.menu.servers.edit.confirm." + this.mode.key()).getString(), 3, this::confirm));
        this.m_142416_(new MenuButton(x + w2 + BTN_GAP, y, w2last,
                Component.m_237115_("alvidor.menu.servers.cancel").getString(), 4, this::m_7379_));

        // Focus goes to the first visible field. updateConfirm runs last because confirmBtn is
        // created after the fields, so their responders could not set its state during setup.
        this.m_264313_(this.mode.hasName() ? this.nameBox : this.addressBox);
        updateConfirm();
    }

    /**
     * An existing box is reused, which keeps typed text when init runs again. Only its position
     * and width are refreshed, and it is added back among the screen's widgets.
     */
    private EditBox field(EditBox existing, int x, int y, int w, int maxLen, String initial, String hintKey) {
        EditBox box = existing;
        if (box == null) {
            box = new EditBox(this.f_96547_, x, y, w, FIELD_H,
                    Component.m_237115_("alvidor.menu.servers." + hintKey));
            // The text sits 4 px inside the plate and 8 px narrower, set by the refresh below.
            box.m_94182_(false); // no vanilla border; plate() draws the field
            box.m_94199_(maxLen);
            box.m_94202_(0xFFE6DCC3);
            box.m_257771_(Component.m_237115_("alvidor.menu.servers." + hintKey)
                    .m_130940_(ChatFormatting.DARK_GRAY));
            box.m_94144_(initial);
            // The responder keeps the confirm button's state in step with every edit.
            box.m_94151_(s -> updateConfirm());
        }
        box.m_252865_(x + 4);
        box.m_253211_(y);
        box.m_93674_(w - 8);
        this.m_142416_(box);
        return box;
    }

    private String packLabel() {
        return Component.m_237110_("alvidor.menu.servers.packs", this.packStatus.m_105400_()).getString();
    }

    private void cyclePack() {
        ServerData.ServerPackStatus[] all = ServerData.ServerPackStatus.values();
        // Steps to the next status by ordinal and wraps to the first value after the last one.
        this.packStatus = all[(this.packStatus.ordinal() + 1) % all.length];
        if (this.packBtn != null) this.packBtn.m_93666_(Component.m_237113_(packLabel()));
    }

    private void updateConfirm() {
        if (this.confirmBtn != null && this.addressBox != null) {
            String ip = this.addressBox.m_94155_().trim();
            // A blank address, or one that ServerAddress.m_171867_ rejects, disables confirm.
            this.confirmBtn.f_93623_ = !ip.isEmpty() && ServerAddress.m_171867_(ip);
        }
    }

    private void confirm() {
        // Enter reaches this method even when the button is disabled, so the active flag is
        // checked again and UiFx.deny() runs instead.
        if (this.confirmBtn != null && !this.confirmBtn.f_93623_) { UiFx.deny(); return; }
        if (this.nameBox != null) {
            String name = this.nameBox.m_94155_().trim();
            // A blank name falls back to the translated default name.
            this.data.f_105362_ = name.isEmpty() ? Component.m_237115_("alvidor.menu.servers.default_name").getString() : name;
        }
        this.data.f_105363_ = this.addressBox.m_94155_().trim();
        // Pack status is written only in modes that show the pack button.
        if (this.mode.hasName()) this.data.m_105379_(this.packStatus);
        this.callback.accept(true);
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        // The scrim and card are drawn in render instead.
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        UiFx.frame();
        // Over a loaded world only a darker scrim is drawn; without one the panorama is rendered
        // first under a lighter scrim.
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            MenuStyle.scrim(g, this.f_96543_, this.f_96544_, 0.75f);
        } else {
            MenuPanorama.render(pt, 1f);
            MenuStyle.scrim(g, this.f_96543_, this.f_96544_, 0.6f);
        }
        // in eases from 0 to 1 over a phase of length 320 starting at born and scales the title
        // alpha from 0 to 255.
        float in = MenuStyle.easeOut(MenuStyle.phase(this.born, 0, 320));

        TabStyle.card(g, this.panelX, this.panelY, this.panelW, this.panelH);
        // Header: centered title fading in with the card.
        g.m_280653_(this.f_96547_, this.f_96539_, this.panelX + this.panelW / 2,
                this.panelY + 10, TabStyle.alpha(0xFFF2E8CC, Math.round(in * 255.0f)));

        int x = this.panelX + 6;
        int inner = this.panelW - 12;
        // Plates are drawn before super, so the borderless edit boxes render on top of them; a
        // focused field gets a brighter plate edge.
        if (this.nameBox != null) {
            label(g, "name", x, this.nameLabelY);
            plate(g, x, this.nameFieldY, inner, this.nameBox.m_93696_());
        }
        label(g, "address", x, this.addrLabelY);
        plate(g, x, this.addrFieldY, inner, this.addressBox.m_93696_());

        super.m_88315_(g, mx, my, pt);

        // The address example is drawn 6 px below the card, outside its bounds.
        if (this.mode == Mode.DIRECT) {
            g.m_280653_(this.f_96547_, Component.m_237115_("alvidor.menu.servers.address_example"),
                    this.panelX + this.panelW / 2, this.panelY + this.panelH + 6, 0xFF8A7A62);
        }
    }

    private void label(GuiGraphics g, String key, int x, int y) {
        g.m_280614_(this.f_96547_, Component.m_237115_("alvidor.menu.servers." + key),
                x + 1, y, 0xFFC8B478, false);
    }

    private void plate(GuiGraphics g, int x, int y, int w, boolean focused) {
        TabStyle.drawBox(g, x, y, w, FIELD_H, 0xFF0E0904,
                focused ? 0xFF7A6A48 : 0xFF3A2A14);
    }

    /**
     * Each field that exists is ticked on every screen tick; nameBox is null in DIRECT.
     */
    @Override public void m_86600_() {
        super.m_86600_();
        if (this.nameBox != null) this.nameBox.m_94120_();
        if (this.addressBox != null) this.addressBox.m_94120_();
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Enter or keypad Enter confirms from any field and consumes the key.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { confirm(); return true; }
        return super.m_7933_(key, scan, mods);
    }

    @Override public void m_7379_() { this.callback.accept(false); }

    /**
     * UiFx state is cleared before the base removal logic runs.
     */
    @Override public void m_7861_() { UiFx.clearAll(); super.m_7861_(); }
}
