package com.alvidor.client.ui;

/** Design tokens: the UI's raw colour values and metrics, kept in one place so
 *  re-skinning is one edit. */
public final class Tok {
    private Tok() {}

    // ── 1. BASE COLOURS ───────────────────────────────────────────────────
    public static final int OUTLINE        = 0xFF120A05; // outline stroke
    /**
     * Values are ARGB with alpha in the top byte. 0xFF is fully opaque.
     */
    public static final int PANEL          = 0xFF2F241A; // window fill
    /**
     * Same literal as SLOT_LIGHT. The two are separate tokens, so re-skinning one leaves the other
     * unchanged.
     */
    public static final int PANEL_LIGHT    = 0xFF7A6448; // beveled top/left edge
    public static final int PANEL_SHADE    = 0xFF140D08; // beveled bottom/right edge
    public static final int SLOT           = 0xFF1C140D; // recessed well
    public static final int SLOT_SHADE     = 0xFF0B0704; // recessed top/left edge
    public static final int SLOT_LIGHT     = 0xFF7A6448; // recessed bottom/right rim
    public static final int SLOT_HOVER     = 0xFF3A2C1F; // recessed cell, hover
    public static final int DARK           = 0xFF17100A; // very dark fill
    public static final int FIELD          = 0xFF0C0704; // dark field recess
    public static final int WELL           = 0xFF3C2E21; // raised well / track
    public static final int ROW_HOVER       = 0xFF3E2A1D; // row hover fill
    public static final int ROW_SEL         = 0xFF5A3A26; // selected row
    /**
     * Alpha 0x9E = 158/255, about 62% opaque, so the screen beneath stays visible.
     */
    public static final int SCRIM          = 0x9E100804; // translucent backdrop wash
    /**
     * Alpha 0x99 = 153/255, 60% opaque.
     */
    public static final int HUD            = 0x99100804; // translucent HUD plate
    /**
     * Alpha 0xC8 = 200/255, about 78% opaque.
     */
    public static final int HUD_BG         = 0xC8100C06; // HUD background
    public static final int HUD_FRAME      = 0xFF4A3820; // HUD plate frame
    public static final int HUD_INK        = 0xFF3E240C; // HUD ink (text)
    public static final int HUD_EDGE       = 0xFF352824; // plate shadow edge
    /**
     * Alpha 0xF0 = 240/255, about 94% opaque. It is nearly solid but not fully.
     */
    public static final int HUD_DARK_TOP   = 0xF02F241A; // dark gradient top
    public static final int HUD_DARK_BOT   = 0xF0221A12; // dark gradient bottom
    public static final int HUD_PLATE_TOP  = 0xFFAFA38F; // plate gradient top
    public static final int HUD_PLATE_BOT  = 0xFF9F927C; // plate gradient bottom
    public static final int HUD_CREAM      = 0xFFF0E4D4; // light HUD text
    public static final int HUD_MUTED      = 0xFFD9CCB4; // muted HUD text
    public static final int HUD_OLIVE      = 0xFF8E8F4A;
    public static final int HUD_RUST       = 0xFF5E3111;
    public static final int HUD_TAN        = 0xFFD8B87B;
    /**
     * Same literal as SLOT. Edit both to keep gauge backgrounds matching the wells.
     */
    public static final int HUD_BAR_EMPTY  = 0xFF1C140D; // empty gauge background
    public static final int HUD_BAR_GHOST  = 0xFFE8D8B0;
        // Resource-gauge fills (bg = HUD_BAR_EMPTY).
        public static final int HUD_FILL_BLOOD = 0xFF9A2A1E;
        public static final int HUD_FILL_OIL   = 0xFF8A5E2A;
        public static final int HUD_FILL_ICHOR = 0xFF6E9A2E;
        public static final int HUD_FILL_FED   = 0xFF9C7A2A;
        public static final int HUD_FILL_STAMINA = 0xFF6E7A3A;
        public static final int HUD_FILL_AIR   = 0xFF3F7290;
        /**
         * HUD_RED, HUD_BRASS and the last two fills are declared with the gauge fills, but their
         * names do not mark them as background-on-HUD_BAR_EMPTY.
         */
        public static final int HUD_RED        = 0xFFCB4D4E;
        public static final int HUD_BRASS      = 0xFFB8923E;
        public static final int HUD_FILL_CHARGE = 0xFF4FA3C7;
        public static final int HUD_FILL_CPU    = 0xFFD9742E;
    // Buttons / tabs
    public static final int BTN            = 0xFF7A6A50; // button face
    public static final int BTN_LIGHT      = 0xFFB8A684; // top/left bevel
    public static final int BTN_SHADE      = 0xFF4A3A28; // bottom/right bevel
    public static final int PRI            = 0xFF4F6A22; // primary button
    public static final int PRI_LIGHT      = 0xFF8AA250; // primary bevel light
    public static final int PRI_SHADE      = 0xFF2F4010; // primary bevel shade
    public static final int DAN            = 0xFF8A2A1A; // danger button
    public static final int DAN_LIGHT      = 0xFFC45A40; // danger bevel light
    public static final int DAN_SHADE      = 0xFF4A120A; // danger bevel shade
    public static final int BTN_OFF        = 0xFF3A2E22; // disabled button
    public static final int BTN_OFF_TEXT   = 0xFF8A7A62; // disabled button label
    public static final int BTN_OFF_LIGHT  = 0xFF4A3D2E; // disabled button bevel light
    public static final int BTN_OFF_SHADE  = 0xFF241B12; // disabled button bevel shade
    public static final int TEXT           = 0xFFF2E8CC; // default text
    public static final int TEXT_MUTED     = 0xFFC4B698; // secondary text
    public static final int GOOD_P         = 0xFFB4C880; // good, on light backgrounds
    public static final int BAD_P          = 0xFFE8745C; // bad, on light backgrounds
    public static final int WARN_P         = 0xFFD8D050; // warning, on light backgrounds
    public static final int TEXT_LIGHT     = 0xFFE6DCC3;
    /**
     * Same literal as TEXT. Change both to keep HUD and window text alike.
     */
    public static final int TEXT_HUD       = 0xFFF2E8CC; // HUD label/value
    public static final int TEXT_LIGHT_MUTED = 0xFFB0A088;
    public static final int GOOD           = 0xFFA8B774; // good
    public static final int BAD            = 0xFFE06A52; // bad
    public static final int WARN           = 0xFFBEB840; // warning
    public static final int ON_BTN         = 0xFFFFFFFF; // text on buttons
    public static final int ON_BTN_SHADOW  = 0xFF2A1D12; // drop-shadow of button text
    public static final int NEW            = 0xFF6AB8D8; // "NEW" marker
        /** The disabled-button (and muted) label colour. */
        public static final int TEXT_OFF       = 0xFF8A7A62;

    // ── 2. STATE COLOURS ──────────────────────────────────────────────────
    public static final int[] GRADE = {     // grade inks
        0xFF9A9A9A,
        0xFFE6DCC3,
        0xFF6AB8D8,
        0xFF7EF08E,
        0xFFFCEB0D,
    };
    public static final int BLOOD          = 0xFFCC2020;
    /**
     * READY holds the same literal as FED, so each must be edited separately.
     */
    public static final int FED            = 0xFFD8B040;
    public static final int MAP_ALLY     = 0xFF5CB473;  // ally
    public static final int MAP_NEUTRAL  = 0xFFDFDFDF;  // neutral
    public static final int MAP_ENEMY    = 0xFFE65139;  // enemy
        public static final int MAP_PLAYER = 0xFF8DCDFF; // the player
    public static final int EYE_HIDDEN   = 0xFF4085BE;  // not detected
    /**
     * Same literal as WARN.
     */
    public static final int EYE_SUSPECT  = 0xFFBEB840;  // suspected
    public static final int EYE_SEEN     = 0xFFBE404A;  // seen
    public static final int READY          = 0xFFD8B040;
    /**
     * Same literal as MAP_PLAYER.
     */
    public static final int GUARD          = 0xFF8DCDFF;
    /**
     * Alpha 0xF0, about 94% opaque.
     */
    public static final int TIP_BG         = 0xF0140A06; // tooltip panel (translucent)
    public static final int TIP_BORDER     = 0xFF6B2F1A; // tooltip panel frame

    // ── 3. METRICS ────────────────────────────────────────────────────────
    public static final int PAD_WIN        = 7;   // window padding
    public static final int GAP_GROUP      = 6;   // between control groups
    public static final int GAP_BTN        = 4;   // between buttons in a row
    public static final int SLOT_SIZE      = 18;  // recessed well
    public static final int BTN_H          = 20;  // big button
    public static final int BTN_H_SMALL    = 14;  // small button
    public static final int TAB_H          = 15;  // tab
    /**
     * A selected tab is 18 px tall, standing 3 px above unselected ones.
     */
    public static final int TAB_H_SEL      = TAB_H + 3; // selected tab
    public static final int FIELD_H        = 16;  // edit field
    public static final int TOGGLE_W       = SLOT_SIZE;     // toggle switch width…
    /**
     * With SLOT_SIZE 18 the toggle is 18×9. Integer division floors an odd width.
     */
    public static final int TOGGLE_H       = TOGGLE_W / 2;  // …and half as tall
    public static final int BAR_H          = 5;   // gauge bar
    public static final int ROW_H          = 16;  // list row
    public static final int SCROLL_W       = 6;   // scrollbar width
    public static final int KEY_H             = 11;

    public static final int PORTRAIT_W        = 44;                 // portrait well width
    public static final int PORTRAIT_H        = 48;                 // portrait well height

    public static final int LINE       = 10;                        // one text line
    /**
     * Windows are capped at 640×330 regardless of screen size.
     */
    public static final int MAX_W      = 640;                       // max window width
    public static final int MAX_H      = 330;                       // max window height
}
