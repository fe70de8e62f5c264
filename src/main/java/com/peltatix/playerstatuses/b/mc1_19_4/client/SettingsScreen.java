/*
 * Builds a three-tab settings screen: a general tab of sliders and toggles, and send and show tabs
 * of per-category toggles with bulk all-on and all-off buttons, beside a live preview card drawn
 * every frame. Every widget and the preview take their coordinates from one SettingsLayout.Metrics
 * computed from the screen size, so grid and preview always agree. Widgets write straight into the
 * shared ClientSettings from ClientSide.core(), and the settings are saved on reset, in
 * method_25432 and in method_25419. Any change that alters which widgets or labels exist goes
 * through rebuildScreen, which rebuilds all widgets; currentTab and previewIndex are fields, so
 * they survive the rebuild.
 */
package com.peltatix.playerstatuses.b.mc1_19_4.client;

import com.peltatix.playerstatuses.Category;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.SettingsFile;
import com.peltatix.playerstatuses.SettingsLayout;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5244;
import net.minecraft.class_5250;
import net.minecraft.class_7919;

public class SettingsScreen extends class_437 {
    private final class_437 parent;
    private int currentTab = 0; // 0 = general, 1 = send, 2 = show
    /* Cycles the layout preview's sample style. */
    private int previewIndex = 0;

    /**
     * parent is kept only so method_25419 can switch back to it after saving.
     */
    public SettingsScreen(class_437 parent) {
        super(class_2561.method_43471("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    /**
     * Adds the whole widget set for the current tab, including the preview cycle button, the tab
     * buttons and the footer, because rebuildScreen calls this again after method_37067 and
     * expects a complete set each time.
     */
    @Override
    protected void method_25426() {
        ClientSettings s = ClientSide.core().settings();
        // All geometry comes from SettingsLayout so this grid and the matching preview-canvas
        // coordinates can never drift apart.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_22789, this.field_22790);

        // Cycles the layout preview's sample style
        this.method_37063(class_4185.method_46430(class_2561.method_43470(">>"), b -> {
            // Only the field changes and no rebuild happens; the next render reads it, and the
            // modulo keeps it in 0..4, so index 4 wraps to (4 + 1) % 5 = 0.
            previewIndex = (previewIndex + 1) % 5;
        }).method_46434(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
            .method_46436(class_7919.method_47407(class_2561.method_43471("gui.playerstatuses.settings.preview.hint")))
            .method_46431());

        int tabW = m.tabW, tabH = m.tabH, tabGap = m.tabGap;
        int tab0X = m.panelX, tab1X = m.panelX + tabW + tabGap, tab2X = m.panelX + (tabW + tabGap) * 2;
        // The last tab takes the width that is left, so the three tabs fill panelW exactly; with
        // panelW 300, tabW 96 and tabGap 6 it gets 300 - 204 = 96, and with panelW 301 it gets 97.
        int lastTabW = m.panelW - (tabW + tabGap) * 2;
        addTabButton(tab0X, m.tabsY, tabW, tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(tab1X, m.tabsY, tabW, tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(tab2X, m.tabsY, lastTabW, tabH, 2, "gui.playerstatuses.settings.tab.show");

        if (currentTab == 0) {
            // ----- GENERAL TAB -----
            int y0 = m.generalStartY;
            // Slider bounds are the min and max passed here: AFK minutes 1 to 60, icon scale 50 to
            // 200, view distance 4 to 128, opacity 20 to 100; IntSlider clamps whatever it writes
            // into them.
            addSlider(m.leftX, y0, m.colW, m.btnH, s, ClientSettings.AFK_MINUTES, 1, 60,
                "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y0, m.colW, m.btnH, s, ClientSettings.ICON_SCALE, 50, 200,
                "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");

            addSlider(m.leftX, y0 + m.rowStep, m.colW, m.btnH, s, ClientSettings.VIEW_DISTANCE, 4, 128,
                "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y0 + m.rowStep, m.colW, m.btnH, s, ClientSettings.OPACITY, 20, 100,
                "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");

            // Toggles
            addToggle(m.leftX, y0 + m.rowStep * 2, m.colW, m.btnH, s, ClientSettings.HIDE_WHEN_SNEAKING, class_2561.method_43471("gui.playerstatuses.settings.hide_when_sneaking"), "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y0 + m.rowStep * 2, m.colW, m.btnH, s, ClientSettings.SHOW_OWN, class_2561.method_43471("gui.playerstatuses.settings.show_own"), "gui.playerstatuses.settings.show_own.tooltip");

            addToggle(m.leftX, y0 + m.rowStep * 3, m.colW, m.btnH, s, ClientSettings.TAB_LIST, class_2561.method_43471("gui.playerstatuses.settings.tab_list"), "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y0 + m.rowStep * 3, m.colW, m.btnH, s, ClientSettings.ARM_POSES, class_2561.method_43471("gui.playerstatuses.settings.arm_poses"), "gui.playerstatuses.settings.arm_poses.tooltip");

            addToggle(m.leftX, y0 + m.rowStep * 4, m.colW, m.btnH, s, ClientSettings.HOLO_PROJECTIONS, class_2561.method_43471("gui.playerstatuses.settings.holo_projections"), "gui.playerstatuses.settings.holo_projections.tooltip");
            // Holo distance sits in the right column of the fifth row, beside its holo toggle,
            // with a range of 4 to 24.
            addSlider(m.rightX, y0 + m.rowStep * 4, m.colW, m.btnH, s, ClientSettings.HOLO_DISTANCE, 4, 24,
                "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");

            addToggle(m.leftX, y0 + m.rowStep * 5, m.colW, m.btnH, s, ClientSettings.ALLOW_HOLO_PINGS, class_2561.method_43471("gui.playerstatuses.settings.allow_holo_pings"), "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y0 + m.rowStep * 5, m.colW, m.btnH, s, ClientSettings.HOLO_SOUND, class_2561.method_43471("gui.playerstatuses.settings.holo_sound"), "gui.playerstatuses.settings.holo_sound.tooltip");

        } else {
            // ----- SEND / SHOW TABS -----
            boolean isSend = currentTab == 1;

            // Master toggles at the top
            this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.all_on"), b -> {
                // Bulk changes touch many keys at once, so the screen is rebuilt to relabel every
                // toggle; a single toggle only relabels its own button.
                SettingsLayout.setAllCategories(s, isSend, true);
                this.rebuildScreen();
            }).method_46434(m.leftX, m.bulkY, m.colW, m.subBtnH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.all_off"), b -> {
                SettingsLayout.setAllCategories(s, isSend, false);
                this.rebuildScreen();
            }).method_46434(m.rightX, m.bulkY, m.colW, m.subBtnH).method_46431());

            // Categories grid, two per row in enum order.
            Category[] cats = Category.values();
            for (int i = 0; i < cats.length; i++) {
                Category c = cats[i];
                // Category i goes to column i % 2 and row i / 2, so index 5 lands in the right
                // column of row 2.
                int colX = (i % 2 == 0) ? m.leftX : m.rightX;
                int rowY = m.gridStartY + (i / 2) * m.rowStep;

                // The same grid edits send(c) keys on the send tab and show(c) keys on the show
                // tab; category toggles are built without a tooltip.
                SettingsFile.Key<Boolean> key = isSend ? ClientSettings.send(c) : ClientSettings.show(c);
                addToggle(colX, rowY, m.colW, m.btnH, s, key, class_2561.method_43471(c.translationKey()), null);
            }

            if (isSend) {
                // The two projection toggles sit in the row below the category grid,
                // left and right halves of that row.
                int nextRow = m.gridStartY + ((cats.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, nextRow, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTIONS,
                    class_2561.method_43471("gui.playerstatuses.settings.send_projections"),
                    "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, nextRow, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTION_SLOTS,
                    class_2561.method_43471("gui.playerstatuses.settings.send_projection_slots"),
                    "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // ----- BOTTOM Buttons -----
        // Reset sits on the left, apart from Done.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.reset"), b -> {
            // Saves at once and rebuilds, so sliders and toggles show the restored values rather
            // than the ones they were built with.
            s.resetDefaults();
            ClientSide.core().save();
            this.rebuildScreen();
        }).method_46434(m.panelX, m.footerY, m.resetW, m.footerH)
            .method_46436(class_7919.method_47407(class_2561.method_43471("gui.playerstatuses.settings.reset.tooltip")))
            .method_46431());

        // Done leaves through method_25419, which saves before returning to parent.
        this.method_37063(class_4185.method_46430(class_5244.field_24334, b -> this.method_25419())
            .method_46434(m.doneX, m.footerY, m.doneW, m.footerH).method_46431());
    }

    @Override
    public void method_25394(class_4587 poseStack, int mouseX, int mouseY, float partialTick) {
        this.method_25420(poseStack);
        // Metrics are recomputed each frame from the current size, the same way method_25426
        // builds them, so the preview stays aligned with the widgets.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_22789, this.field_22790);
        ClientSettings s = ClientSide.core().settings();

        // Title
        class_332.method_27534(poseStack, this.field_22793, this.field_22785, this.field_22789 / 2, m.titleY, 0xFFFFFFFF);

        // Live preview, laid out like the real nametag + tab entry (see SettingsLayout):
        // badge + nameplate above the head, tab-style sample row below them.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, s);
        class_2561 badge = StatusText.overheadLabel(preview);
        int badgeW = field_22793.method_27525(badge);
        int opacity = s.get(ClientSettings.OPACITY);

        class_5250 tab = class_2561.method_43470("Alex");
        // The tab sample carries the status suffix only while TAB_LIST is on, matching what the
        // tab list itself would show.
        if (s.get(ClientSettings.TAB_LIST)) {
            tab.method_10852(StatusText.tabSuffix(preview));
        }
        // Never wider than half the card; fall back to the bare name.
        if (field_22793.method_27525(tab) > m.previewCardW / 2 - 14) tab = class_2561.method_43470("Alex");
        // The limit is half the card width minus 14, so a 240-wide card allows 106 pixels before
        // the sample drops back to the bare sample name.
        int tabW = field_22793.method_27525(tab);

        // The hover test is half-open on both axes and covers only previewCardW from panelX, not
        // the whole panel.
        boolean cardHovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
            && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;

        int[] pos = new int[6]; // badge x/y, name center x/y, tab center x/y
        // Fills go through the lambda to class_332.method_25294 with this frame's poseStack, and
        // wall-clock time is passed in rather than partialTick. The call writes the anchor points
        // into pos, so every text draw below must come after it.
        SettingsLayout.drawHeaderChrome(
            (x0, y0, x1, y1, argb) -> class_332.method_25294(poseStack, x0, y0, x1, y1, argb),
            m, currentTab, cardHovered, preview, badgeW, opacity, tabW,
            System.currentTimeMillis(), pos);

        // Overhead preview
        field_22793.method_30883(poseStack, badge, pos[0], pos[1], StatusIcon.textColor(opacity));

        // Nameplate preview (drawn with shadow)
        if (!m.compact) {
            // The nameplate is skipped in compact layout; its x is pos[2] minus half the measured
            // width, which centers it on that point.
            int nameW = field_22793.method_1727("Alex");
            field_22793.method_1729(poseStack, "Alex", pos[2] - nameW / 2.0f, pos[3], 0xFFE6EDF3);
        }

        // Tab preview
        field_22793.method_30881(poseStack, tab, pos[4] - tabW / 2.0f, pos[5], 0xFFFFFFFF);

        // Context hint
        if (currentTab != 0) {
            // Only the send and show tabs get a hint line, with a key picked by currentTab.
            class_2561 hint = class_2561.method_43471(currentTab == 1
                ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            class_332.method_27534(poseStack, this.field_22793, hint, this.field_22789 / 2, m.hintY, 0xFFB0B8C8);
        }

        // The super call comes last, so widgets are drawn over the title, chrome and preview text.
        super.method_25394(poseStack, mouseX, mouseY, partialTick);
    }

    /**
     * Every handler that changes the tab, several settings at once or all defaults ends here, so
     * widgets are rebuilt from current settings and currentTab.
     */
    private void rebuildScreen() {
        this.method_37067();
        this.method_25426();
    }

    private void addTabButton(int x, int y, int w, int h, int tabIndex, String key) {
        class_4185 b = class_4185.method_46430(class_2561.method_43471(key), btn -> {
            currentTab = tabIndex;
            rebuildScreen();
        }).method_46434(x, y, w, h).method_46431();
        // field_22763 is set false only on the button of the tab already shown.
        b.field_22763 = currentTab != tabIndex;
        this.method_37063(b);
    }

    private void addSlider(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Integer> key,
                           int min, int max, String langKey, String tooltipKey) {
        IntSlider slider = new IntSlider(x, y, w, h, s, key, min, max, langKey);
        // A null tooltipKey leaves the slider without a tooltip.
        if (tooltipKey != null) slider.method_47400(class_7919.method_47407(class_2561.method_43471(tooltipKey)));
        this.method_37063(slider);
    }

    private void addToggle(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Boolean> key,
                           class_2561 label, String tooltipKey) {
        class_4185.class_7840 b = class_4185.method_46430(toggleMessage(label, s.get(key)), btn -> {
            // Each click reads the stored value instead of a captured one, so repeated clicks
            // alternate and only this button's label is changed.
            boolean nv = !s.get(key);
            s.set(key, nv);
            btn.method_25355(toggleMessage(label, nv));
        }).method_46434(x, y, w, h);
        if (tooltipKey != null) b.method_46436(class_7919.method_47407(class_2561.method_43471(tooltipKey)));
        this.method_37063(b.method_46431());
    }

    private static class_2561 toggleMessage(class_2561 label, boolean on) {
        // The label reads "label: " followed by the localized options.on or options.off text,
        // colored by the state.
        class_2561 state = class_2561.method_43471(on ? "options.on" : "options.off")
            .method_27692(on ? class_124.field_1060 : class_124.field_1061);
        return label.method_27661().method_27693(": ").method_10852(state);
    }

    @Override
    public void method_25432() {
        // Saves in method_25432 as well as in method_25419.
        ClientSide.core().save();
    }

    @Override
    public void method_25419() {
        ClientSide.core().save();
        ClientAccess.setScreen(this.field_22787, parent);
    }

    /**
     * Maps a slider fraction linearly onto [min, max]: method_25344 writes the rounded integer to
     * the setting, and method_25346 shows that same integer through translationKey.
     */
    private static final class IntSlider extends class_357 {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int w, int h, ClientSettings settings, SettingsFile.Key<Integer> key,
                  int min, int max, String translationKey) {
            // The super constructor gets an empty text and the stored value's fraction; opacity 60
            // in 20 to 100 starts at (60 - 20) / 80 = 0.5.
            super(x, y, w, h, class_2561.method_43473(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            // Called here so the label shows the starting value before the slider is ever moved.
            method_25346();
        }

        private static double toSlider(int val, int min, int max) {
            // A zero or inverted range maps to 0.0 rather than dividing by zero or by a negative
            // span.
            if (max <= min) return 0.0;
            return (val - min) / (double) (max - min);
        }

        private int currentInt() {
            // Rounds to the nearest integer and then clamps: a fraction of 0.5 in 1 to 60 gives
            // round(30.5) = 31.
            int v = (int) Math.round(min + this.field_22753 * (max - min));
            return Math.max(min, Math.min(max, v));
        }

        @Override
        protected void method_25346() {
            this.method_25355(class_2561.method_43469(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void method_25344() {
            settings.set(key, currentInt());
        }
    }
}
