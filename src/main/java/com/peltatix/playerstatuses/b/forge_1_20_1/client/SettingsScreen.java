/*
 * Builds and draws a tabbed settings screen that edits the shared ClientSettings from
 * ClientSide.core(). m_7856_ places widgets from SettingsLayout.Metrics for the current f_96543_
 * and f_96544_ and the selected tab. Tab, bulk and reset buttons change state and then call
 * rebuildScreen, which runs m_169413_ and then m_7856_ again so every label shows the new values.
 * Toggles and sliders write straight into the settings object, and saving happens on reset, in
 * m_7379_ and in m_7861_. m_88315_ recomputes the same Metrics each frame, draws a live preview of
 * one of five sample statuses, then draws the widgets through the superclass.
 */
package com.peltatix.playerstatuses.b.forge_1_20_1.client;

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

/** Three-tab options screen: general settings, what we send, what we show, plus a reset/done footer. */
public class SettingsScreen extends Screen {
    /**
     * Screen that m_7379_ hands back to ClientAccess.setScreen when this one closes.
     */
    private final Screen parent;
    /**
     * Kept in a field so it survives rebuildScreen; only addTabButton sets it, always to 0, 1 or
     * 2.
     */
    private int currentTab = 0; // 0 general · 1 send · 2 show
    /**
     * Always in 0..4, because the ">>" button wraps with % 5 (4 becomes 0); m_88315_ passes it to
     * SettingsLayout.previewStatus every frame.
     */
    private int previewIndex = 0;

    /**
     * Only stores the parent; no widgets exist until m_7856_ runs.
     */
    public SettingsScreen(Screen parent) {
        super(Component.m_237115_("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    /**
     * Rebuilds the whole widget set on every call, reading current values from the settings, so
     * any state change that alters labels must go through rebuildScreen to be shown.
     */
    @Override
    protected void m_7856_() {
        ClientSettings s = ClientSide.core().settings();
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.f_96543_, this.f_96544_);

        // Cycles which status the preview shows.
        this.m_142416_(Button
                .m_253074_(Component.m_237113_(">>"), b -> previewIndex = (previewIndex + 1) % 5)
                .m_252987_(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.playerstatuses.settings.preview.hint")))
                .m_253136_());

        // Tab strip. The last tab absorbs the row's remainder so it ends flush with the panel.
        int t0W  = m.tabW;
        int t1X  = m.panelX + m.tabW + m.tabGap;
        int t2X  = m.panelX + (m.tabW + m.tabGap) * 2;
        // Worked example with tabW 100, tabGap 4 and panelW 320: t1X is panelX+104, t2X is
        // panelX+208, and t2W is 320-208 = 112, so the third tab ends exactly at panelX+320.
        int t2W  = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        // The second tab reuses t0W; only the third tab's width differs.
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // Tab 0 is a fixed two-column grid; each pair of widgets shares one y, stepping down by
        // rowStep per row.
        if (currentTab == 0) {
            int y0 = m.generalStartY;
            // The min and max given here are the bounds IntSlider maps onto its track and clamps
            // to, e.g. 1..60 for AFK minutes.
            addSlider(m.leftX,  y0,             m.colW, m.btnH, s, ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y0,             m.colW, m.btnH, s, ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX,  y0 + m.rowStep, m.colW, m.btnH, s, ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y0 + m.rowStep, m.colW, m.btnH, s, ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            // Toggles change the setting immediately on click, but nothing is written to disk
            // until reset, m_7379_ or m_7861_.
            addToggle(m.leftX,  y0 + m.rowStep * 2, m.colW, m.btnH, s, ClientSettings.HIDE_WHEN_SNEAKING,
                    Component.m_237115_("gui.playerstatuses.settings.hide_when_sneaking"),
                    "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y0 + m.rowStep * 2, m.colW, m.btnH, s, ClientSettings.SHOW_OWN,
                    Component.m_237115_("gui.playerstatuses.settings.show_own"),
                    "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(m.leftX,  y0 + m.rowStep * 3, m.colW, m.btnH, s, ClientSettings.TAB_LIST,
                    Component.m_237115_("gui.playerstatuses.settings.tab_list"),
                    "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y0 + m.rowStep * 3, m.colW, m.btnH, s, ClientSettings.ARM_POSES,
                    Component.m_237115_("gui.playerstatuses.settings.arm_poses"),
                    "gui.playerstatuses.settings.arm_poses.tooltip");
            addToggle(m.leftX,  y0 + m.rowStep * 4, m.colW, m.btnH, s, ClientSettings.HOLO_PROJECTIONS,
                    Component.m_237115_("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y0 + m.rowStep * 4, m.colW, m.btnH, s, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX,  y0 + m.rowStep * 5, m.colW, m.btnH, s, ClientSettings.ALLOW_HOLO_PINGS,
                    Component.m_237115_("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y0 + m.rowStep * 5, m.colW, m.btnH, s, ClientSettings.HOLO_SOUND,
                    Component.m_237115_("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Tab 1 edits the send keys and tab 2 the show keys; any tab other than 0 or 1 falls
            // into the show branch.
            boolean send = currentTab == 1;

            // Bulk row: every category on / off at once.
            this.m_142416_(Button.m_253074_(Component.m_237115_("gui.playerstatuses.settings.all_on"),
                    b -> { SettingsLayout.setAllCategories(s, send, true); rebuildScreen(); })
                    .m_252987_(m.leftX, m.bulkY, m.colW, m.subBtnH).m_253136_());
            // Unlike single toggles, the bulk buttons rebuild the screen because they change many
            // keys at once and every toggle label must be recomputed.
            this.m_142416_(Button.m_253074_(Component.m_237115_("gui.playerstatuses.settings.all_off"),
                    b -> { SettingsLayout.setAllCategories(s, send, false); rebuildScreen(); })
                    .m_252987_(m.rightX, m.bulkY, m.colW, m.subBtnH).m_253136_());

            Category[] categories = Category.values();
            for (int i = 0; i < categories.length; i++) {
                Category c = categories[i];
                // Categories fill row by row: i=0 left row 0, i=1 right row 0, i=2 left row 1, i=5
                // right row 2.
                int x = (i % 2 == 0) ? m.leftX : m.rightX; // two columns
                int y = m.gridStartY + (i / 2) * m.rowStep;
                // The same Category maps to a different Boolean key depending on the tab, so one
                // loop serves both tabs.
                SettingsFile.Key<Boolean> key = send ? ClientSettings.send(c) : ClientSettings.show(c);
                // Category toggles pass a null tooltip key, so addToggle attaches no tooltip.
                addToggle(x, y, m.colW, m.btnH, s, key, Component.m_237115_(c.translationKey()), null);
            }

            if (send) {
                // Projection toggles sit in the row below the per-category grid.
                int slotY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
                // The row index is the category row count rounded up: 5 categories need 3 rows, so
                // slotY is gridStartY + 3*rowStep, and 6 categories also give 3.
                addToggle(m.leftX,  slotY, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTIONS,
                        Component.m_237115_("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, slotY, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTION_SLOTS,
                        Component.m_237115_("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Resets, saves, then rebuilds so every widget rereads the restored defaults.
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.playerstatuses.settings.reset"),
                        b -> { s.resetDefaults(); ClientSide.core().save(); rebuildScreen(); })
                .m_252987_(m.panelX, m.footerY, m.resetW, m.footerH)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.playerstatuses.settings.reset.tooltip")))
                .m_253136_());
        // Done goes through m_7379_, so it saves and returns to the parent the same way as any
        // other close.
        this.m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> m_7379_())
                .m_252987_(m.doneX, m.footerY, m.doneW, m.footerH).m_253136_());
    }

    /**
     * Draws in layers: title, the preview card from SettingsLayout, the preview texts on top of
     * it, the tab hint, and finally the widgets via the superclass.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // Metrics is built from the same f_96543_ and f_96544_ as in m_7856_, so the preview lines
        // up with the widgets.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.f_96543_, this.f_96544_);
        ClientSettings s = ClientSide.core().settings();
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, m.titleY, 0xFFFFFFFF);

        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, s);

        // Pre-measure the variable-width labels so card/pill widths are right before the card is drawn.
        Component badgeLabel = StatusText.overheadLabel(preview);
        int badgeTextW = this.f_96547_.m_92852_(badgeLabel);
        // The OPACITY value (20..100 from its slider) feeds both the card chrome and the badge
        // text colour.
        int alpha = s.get(ClientSettings.OPACITY);
        MutableComponent tabEntry = Component.m_237113_("Alex");
        if (s.get(ClientSettings.TAB_LIST)) tabEntry.m_7220_(StatusText.tabSuffix(preview));
        // The tab entry may use at most half the card width minus 14 pixels.
        int maxTabW = m.previewCardW / 2 - 14;
        // When TAB_LIST is off the entry is just the name, so this check only matters when a
        // suffix was appended.
        if (this.f_96547_.m_92852_(tabEntry) > maxTabW) tabEntry = Component.m_237113_("Alex"); // never overflow the card
        int tabEntryW = this.f_96547_.m_92852_(tabEntry);

        // Half-open bounds: the pixel at panelX + previewCardW is already outside the card.
        boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
        // drawHeaderChrome fills three x,y pairs: badge at 0–1 (drawn left-aligned), name at 2–3
        // and tab entry at 4–5 (both drawn centred on x).
        int[] pos = new int[6];
        SettingsLayout.drawHeaderChrome(g::m_280509_, m, this.currentTab, hovered, preview,
                badgeTextW, alpha, tabEntryW, System.currentTimeMillis(), pos);

        // The preview entries are drawn manually on top of the card, at the positions the chrome reported.
        g.m_280588_(m.panelX + 1, m.previewY + 1, m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1); // nametag never bleeds past the card
        g.m_280614_(this.f_96547_, badgeLabel, pos[0], pos[1], StatusIcon.textColor(alpha), false);
        if (!m.compact) { // the compact layout drops the name entry
            int headW = this.f_96547_.m_92895_("Alex");
            // Centred on pos[2] by subtracting half the measured width.
            g.m_280056_(this.f_96547_, "Alex", pos[2] - headW / 2, pos[3], 0xFFE6EDF3, false);
        }
        g.m_280614_(this.f_96547_, tabEntry, pos[4] - tabEntryW / 2, pos[5], 0xFFFFFFFF, true); // drawn with shadow, like the tab list
        g.m_280618_();

        // Only the send and show tabs get a hint line, chosen by currentTab.
        if (this.currentTab != 0) {
            Component hint = Component.m_237115_(this.currentTab == 1 ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            g.m_280653_(this.f_96547_, hint, this.f_96543_ / 2, m.hintY, 0xFFB0B8C8);
        }
        // Called last so the buttons and sliders draw over the preview card.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * currentTab and previewIndex are fields, so they survive the rebuild while every widget is
     * recreated.
     */
    private void rebuildScreen() {
        this.m_169413_();
        this.m_7856_();
    }

    /**
     * The lambda captures idx, so each tab button switches to its own tab and rebuilds.
     */
    private void addTabButton(int x, int y, int w, int h, int idx, String key) {
        Button btn = this.m_142416_(Button.m_253074_(Component.m_237115_(key), b -> {
            currentTab = idx;
            rebuildScreen();
        }).m_252987_(x, y, w, h).m_253136_());
        btn.f_93623_ = !(currentTab == idx); // active tab is disabled to look "selected"
    }

    /**
     * The tooltip is optional; a null tooltipKey leaves the slider without one.
     */
    private void addSlider(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Integer> key,
                           int min, int max, String labelKey, String tooltipKey) {
        IntSlider slider = new IntSlider(x, y, w, h, s, key, min, max, labelKey);
        if (tooltipKey != null)
            slider.m_257544_(Tooltip.m_257550_(Component.m_237115_(tooltipKey)));
        this.m_142416_(slider);
    }

    /**
     * The click reads the current value from s rather than a captured one, so a bulk change made
     * earlier is inverted correctly; only this button's message is replaced, with no rebuild.
     */
    private void addToggle(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Boolean> key,
                           Component label, String tooltipKey) {
        Button.Builder b = Button.m_253074_(toggleMessage(label, s.get(key)), btn -> {
            boolean v = !s.get(key);
            s.set(key, v);
            btn.m_93666_(toggleMessage(label, v));
        });
        if (tooltipKey != null) b.m_257505_(Tooltip.m_257550_(Component.m_237115_(tooltipKey)));
        this.m_142416_(b.m_252987_(x, y, w, h).m_253136_());
    }

    /**
     * Produces "label: On" in green or "label: Off" in red, using the "options.on" and
     * "options.off" keys.
     */
    private static Component toggleMessage(Component label, boolean value) {
        Component state = Component.m_237115_(value ? "options.on" : "options.off")
                .m_130940_(value ? ChatFormatting.GREEN : ChatFormatting.RED);
        return label.m_6881_().m_130946_(": ").m_7220_(state);
    }

    /** Slider driving a bounded int setting; its label is the translation key with the value as argument. */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        /**
         * The starting position comes from the stored value; m_5695_ runs only after the fields
         * are set, because it needs translationKey, min and max to build the label.
         */
        IntSlider(int x, int y, int w, int h, ClientSettings settings, SettingsFile.Key<Integer> key,
                  int min, int max, String translationKey) {
            super(x, y, w, h, Component.m_237119_(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            m_5695_();
        }

        /**
         * Maps a value onto 0..1: ICON_SCALE 125 on 50..200 gives 75/150 = 0.5; a range with max
         * <= min always gives 0.
         */
        private static double toSlider(int val, int min, int max) {
            if (max <= min) return 0.0;
            return (double) (val - min) / (double) (max - min);
        }

        /**
         * Inverse of toSlider with rounding and clamping: fraction 0.5 on 50..200 gives round(50 +
         * 75) = 125, and the result never leaves [min, max].
         */
        private int currentInt() {
            return Math.max(min, Math.min(max, (int) Math.round(min + f_93577_ * (max - min))));
        }

        @Override
        protected void m_5695_() {
            // The value is passed as a string argument to the translation key, e.g. the icon_scale
            // key with "125".
            m_93666_(Component.m_237110_(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void m_5697_() {
            // Stores the rounded value in the settings only; saving is left to closing or reset.
            settings.set(key, currentInt());
        }
    }

    /**
     * Saves before switching screens, so the parent sees persisted settings.
     */
    @Override
    public void m_7379_() {
        ClientSide.core().save();
        ClientAccess.setScreen(this.f_96541_, this.parent);
    }

    @Override
    public void m_7861_() {
        // Persist whenever the screen is removed.
        ClientSide.core().save();
    }
}
