/*
 * Builds a three-tab settings screen whose widgets read and write one live ClientSettings object
 * and persist it through the core's save. init lays out everything from SettingsLayout.Metrics for
 * the current size. It registers a render-only callback that draws the preview header, then adds
 * the cycle button, the tab row, the chosen tab's widgets, and finally Reset and Done. A change
 * that alters layout or several values at once (tab switch, bulk on/off, reset) goes through
 * rebuildScreen, which clears and reruns init so every label is rebuilt from the stored values.
 * Toggles and sliders write straight into the settings; saving happens on reset, on close and
 * whenever the screen is removed.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.client;

import com.peltatix.playerstatuses.Category;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.SettingsFile;
import com.peltatix.playerstatuses.SettingsLayout;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Settings screen: a preview header plus General / Send / Show tabs. */
public class SettingsScreen extends Screen {
    /**
     * Screen handed back to ClientAccess.setScreen when this one closes.
     */
    private final Screen parent;
    /**
     * Kept as a field so it survives rebuildScreen; init reads it to decide which widget set to
     * add, and renderChrome reads it for the hint.
     */
    private int currentTab = 0;  // 0 = General, 1 = Send, 2 = Show
    /** Index the preview card's cycle button steps through — see {@link SettingsLayout#previewStatus}. */
    private int previewIndex = 0;

    /**
     * The title comes from a translation key; the parent is only stored here and used again in
     * onClose.
     */
    public SettingsScreen(Screen parent) {
        super(Component.translatable("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Every lambda created below captures this same instance s, so all edits land in one
        // object until a save flushes it.
        ClientSettings s = ClientSide.core().settings();
        // Metrics is built anew on every init from the current width and height, so no coordinates
        // carry over between layouts.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.width, this.height);

        // Preview header, then the button that cycles through the preview states.
        this.addRenderableOnly((gg, mx, my, pt) -> renderChrome(gg, m, s, mx, my));
        // Each press advances previewIndex modulo 5, cycling 0,1,2,3,4,0. No rebuild is needed
        // because renderChrome reads the field on every frame.
        Button cycleBtn = Button.builder(Component.literal(">>"),
                        b -> previewIndex = (previewIndex + 1) % 5)
                .bounds(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint")))
                .build();
        this.addRenderableWidget(cycleBtn);

        // Tabs 0 and 1 share width tabW, and tab 2 takes the rest of panelW so the row spans the
        // panel exactly. Example: panelW 300, tabW 96 and tabGap 4 give tab2X = panelX + 200 and
        // tab2W = 100.
        int tab0W = m.tabW, tab1X = m.panelX + m.tabW + m.tabGap, tab2X = m.panelX + (m.tabW + m.tabGap) * 2;
        int tab2W = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, tab0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(tab1X, m.tabsY, tab0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(tab2X, m.tabsY, tab2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // General tab is a two-column grid: left items at leftX, right items at rightX, each row
        // rowStep below the previous. Slider ranges are given inline here, e.g. AFK minutes 1 to
        // 60 and opacity 20 to 100.
        if (currentTab == 0) {
            int g = m.generalStartY;
            addSlider(m.leftX, g, m.colW, m.btnH, s, ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, g, m.colW, m.btnH, s, ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX, g + m.rowStep, m.colW, m.btnH, s, ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, g + m.rowStep, m.colW, m.btnH, s, ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            addToggle(m.leftX, g + m.rowStep * 2, m.colW, m.btnH, s, ClientSettings.HIDE_WHEN_SNEAKING,
                    Component.translatable("gui.playerstatuses.settings.hide_when_sneaking"), "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, g + m.rowStep * 2, m.colW, m.btnH, s, ClientSettings.SHOW_OWN,
                    Component.translatable("gui.playerstatuses.settings.show_own"), "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(m.leftX, g + m.rowStep * 3, m.colW, m.btnH, s, ClientSettings.TAB_LIST,
                    Component.translatable("gui.playerstatuses.settings.tab_list"), "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, g + m.rowStep * 3, m.colW, m.btnH, s, ClientSettings.ARM_POSES,
                    Component.translatable("gui.playerstatuses.settings.arm_poses"), "gui.playerstatuses.settings.arm_poses.tooltip");
            addToggle(m.leftX, g + m.rowStep * 4, m.colW, m.btnH, s, ClientSettings.HOLO_PROJECTIONS,
                    Component.translatable("gui.playerstatuses.settings.holo_projections"), "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, g + m.rowStep * 4, m.colW, m.btnH, s, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX, g + m.rowStep * 5, m.colW, m.btnH, s, ClientSettings.ALLOW_HOLO_PINGS,
                    Component.translatable("gui.playerstatuses.settings.allow_holo_pings"), "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, g + m.rowStep * 5, m.colW, m.btnH, s, ClientSettings.HOLO_SOUND,
                    Component.translatable("gui.playerstatuses.settings.holo_sound"), "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Send and Show share this branch; isSend picks whether the category toggles bind to
            // the send or the show key family.
            boolean isSend = currentTab == 1;
            // Bulk toggles: one click switches every category of this tab on or off.
            addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_on"),
                    b -> { SettingsLayout.setAllCategories(s, isSend, true); this.rebuildScreen(); })
                    .bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
            // Both bulk buttons rebuild after writing, because a toggle only relabels itself when
            // it is clicked and would otherwise show stale On/Off text.
            addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_off"),
                    b -> { SettingsLayout.setAllCategories(s, isSend, false); this.rebuildScreen(); })
                    .bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());
            Category[] cats = Category.values();
            for (int i = 0; i < cats.length; i++) {
                Category cat = cats[i];
                // Categories fill the grid row by row: even indices go left, odd go right, and the
                // row is i / 2. With 7 categories, index 6 lands in the left column of row 3.
                int x = (i % 2 == 0) ? m.leftX : m.rightX, y = m.gridStartY + (i / 2) * m.rowStep;
                SettingsFile.Key<Boolean> key = isSend ? ClientSettings.send(cat) : ClientSettings.show(cat);
                // A null tooltip key makes addToggle skip the tooltip.
                addToggle(x, y, m.colW, m.btnH, s, key, Component.translatable(cat.translationKey()), null);
            }
            if (isSend) { // projection toggles below the category grid
                // (cats.length + 1) / 2 rounds the row count up, so an odd last category keeps its
                // own row. With 7 categories that is 4 rows, and the projection toggles sit at
                // gridStartY + 4 * rowStep.
                int extra = m.gridStartY + ((cats.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extra, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTIONS,
                        Component.translatable("gui.playerstatuses.settings.send_projections"), "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extra, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTION_SLOTS,
                        Component.translatable("gui.playerstatuses.settings.send_projection_slots"), "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Reset to defaults (saved at once) + Done.
        addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"),
                b -> { s.resetDefaults(); ClientSide.core().save(); this.rebuildScreen(); })
                .bounds(m.panelX, m.footerY, m.resetW, m.footerH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip"))).build());
        // Done routes through onClose so the save and the return to the parent happen in one
        // place.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> this.onClose())
                .bounds(m.doneX, m.footerY, m.doneW, m.footerH).build());
    }

    // ============================ RENDERING ===============================

    /** Title, preview header card and the tab hint. */
    private void renderChrome(GuiGraphics g, SettingsLayout.Metrics m, ClientSettings s, int mx, int my) {
        // Runs every frame from the render-only callback added in init, so preview changes from
        // toggles and sliders show at once without a rebuild.
        g.drawCenteredString(this.font, this.title, this.width / 2, m.titleY, 0xFFFFFFFF);

        // The previewed status depends on both the cycle index and the live settings object.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, s);
        Component overhead = StatusText.overheadLabel(preview);
        int textW = this.font.width(overhead);
        int opacity = s.get(ClientSettings.OPACITY);

        // Tab-list entry — carries the status suffix only if it fits.
        MutableComponent tab = Component.literal("Alex");
        // The suffix is added only when tab-list display is on.
        if (s.get(ClientSettings.TAB_LIST)) tab.append(StatusText.tabSuffix(preview));
        int tabMax = m.previewCardW / 2 - 14;
        // If the entry is wider than half the card minus 14 pixels, it falls back to the bare
        // name. Example: previewCardW 200 gives tabMax 86.
        if (this.font.width(tab) > tabMax) tab = Component.literal("Alex"); // too wide → plain name
        int tabW = this.font.width(tab);

        // Half-open bounds: the pixel at panelX + previewCardW, or at previewY + previewH, counts
        // as outside the card.
        boolean over = mx >= m.panelX && mx < m.panelX + m.previewCardW
                && my >= m.previewY && my < m.previewY + m.previewH;
        // drawHeaderChrome fills the card through g::fill and writes text anchors into line. As
        // used below, [0] and [1] are the overhead text origin, [2] and [3] the name centre x and
        // baseline y, and [4] and [5] the tab entry centre x and y.
        int[] line = new int[6];
        SettingsLayout.drawHeaderChrome(g::fill, m, currentTab, over, preview,
                textW, opacity, tabW, System.currentTimeMillis(), line);

        // The scissor is inset one pixel inside the card border so overflowing text is clipped; it
        // must be paired with the disableScissor below.
        g.enableScissor(m.panelX + 1, m.previewY + 1, m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
        g.drawString(this.font, overhead, line[0], line[1], StatusIcon.textColor(opacity), false);
        if (!m.compact) { // the compact layout skips the name line
            int nameW = this.font.width("Alex");
            // Centred on line[2] by subtracting half the measured width.
            g.drawString(this.font, "Alex", line[2] - nameW / 2, line[3], 0xFFE6EDF3, false);
        }
        g.drawString(this.font, tab, line[4] - tabW / 2, line[5], 0xFFFFFFFF, true);
        g.disableScissor();

        // The hint line exists only on the Send and Show tabs.
        if (currentTab != 0) {
            Component hint = Component.translatable(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            g.drawCenteredString(this.font, hint, this.width / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    // ============================ HELPERS =================================

    private void rebuildScreen() { // tab switches and the bulk toggles relayout the children list
        // Clearing first matters, because init adds widgets unconditionally and would otherwise
        // stack duplicates.
        this.clearWidgets();
        this.init();
    }

    private void addTabButton(int x, int y, int w, int h, int tab, String key) {
        Button b = Button.builder(Component.translatable(key), btn -> { currentTab = tab; rebuildScreen(); })
                .bounds(x, y, w, h).build();
        // The active tab's button is disabled, so only the other tabs can trigger a switch and
        // rebuild.
        b.active = currentTab != tab;
        addRenderableWidget(b);
    }

    private void addSlider(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Integer> key,
                           int min, int max, String labelKey, String tipKey) {
        // The slider reads its start value from s and writes back to it directly.
        IntSlider slider = new IntSlider(x, y, w, h, s, key, min, max, labelKey);
        if (tipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tipKey)));
        addRenderableWidget(slider);
    }

    private void addToggle(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Boolean> key,
                           Component label, String tipKey) {
        // The initial label uses the stored value. The click handler re-reads the value rather
        // than caching it, flips it, stores it and relabels only this button.
        Button.Builder bld = Button.builder(toggleMessage(label, s.get(key)), btn -> {
            boolean next = !s.get(key);
            s.set(key, next);
            btn.setMessage(toggleMessage(label, next));
        }).bounds(x, y, w, h);
        if (tipKey != null) bld.tooltip(Tooltip.create(Component.translatable(tipKey)));
        addRenderableWidget(bld.build());
    }

    /**
     * Produces "label: On" or "label: Off" with the state coloured green or red. label is copied
     * first so append doesn't change the component the caller keeps reusing for later relabels.
     */
    private static Component toggleMessage(Component label, boolean on) {
        Component state = Component.translatable(on ? "options.on" : "options.off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        return label.copy().append(": ").append(state);
    }

    @Override
    public void removed() { ClientSide.core().save(); } // flush edits even if the screen is swapped out directly

    @Override
    public void onClose() {
        // Saves before control passes back to the parent screen.
        ClientSide.core().save();
        ClientAccess.setScreen(minecraft, parent);
    }

    /** Slider that snaps to integers, binds directly to a live settings group. */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings s;
        private final SettingsFile.Key<Integer> key;
        private final String labelKey;
        private final int min, max;

        IntSlider(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Integer> key, int min, int max, String labelKey) {
            // The start position is the stored value mapped into 0..1. The message starts empty
            // and is filled by updateMessage once the fields that currentInt reads have been
            // assigned.
            super(x, y, w, h, Component.empty(), toSlider(s.get(key), min, max));
            this.s = s; this.key = key; this.min = min; this.max = max; this.labelKey = labelKey;
            updateMessage();
        }

        /**
         * Linear map into 0..1; a degenerate range with max <= min yields 0. Example: 30 in 1..60
         * gives 29 / 59 ≈ 0.49.
         */
        private static double toSlider(int value, int min, int max) {
            return max <= min ? 0.0 : (double) (value - min) / (double) (max - min);
        }

        /**
         * Inverse of toSlider, rounded to the nearest integer and clamped to min..max. Example:
         * slider value 0.5 on 4..24 gives 4 + 10 = 14.
         */
        private int currentInt() {
            int v = (int) Math.round(min + this.value * (max - min));
            return Math.max(min, Math.min(max, v));
        }

        @Override
        protected void updateMessage() {
            // The translation key receives the current integer as its single argument.
            setMessage(Component.translatable(labelKey, Integer.toString(currentInt())));
        }

        @Override
        protected void applyValue() {
            s.set(key, currentInt()); // direct write to live settings; flushed on Done / screen removal
        }
    }
}
