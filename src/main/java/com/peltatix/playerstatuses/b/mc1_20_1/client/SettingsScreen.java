/*
 * Builds the settings screen with three tabs (General, Send, Show) above a live preview card that
 * shows how a status tag will look. Widget positions come from a SettingsLayout.Metrics built from
 * the current screen width and height, both when widgets are built and on every render, so the
 * drawn card and the buttons stay aligned. Toggles and sliders write straight into the shared
 * ClientSettings from ClientSide.core(). Switching tabs, the bulk on/off buttons and reset clear
 * every widget and rebuild them so labels match the new values. Settings are saved when the screen
 * is closed or removed, and reset also saves at once.
 */
package com.peltatix.playerstatuses.b.mc1_20_1.client;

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
import net.minecraft.class_5244;
import net.minecraft.class_5250;
import net.minecraft.class_7919;

/** In-game settings GUI; all layout and preview math lives in SettingsLayout. */
public class SettingsScreen extends class_437 {

    /**
     * Screen handed back to ClientAccess.setScreen when this one closes.
     */
    private final class_437 parent;
    /**
     * Kept in a field rather than reset during widget setup, so a rebuild stays on the selected
     * tab.
     */
    private int currentTab = 0; // 0 General, 1 Send, 2 Show
    /**
     * Cycled 0..4 by the ">>" button and passed to SettingsLayout.previewStatus each frame; it
     * also survives rebuilds.
     */
    private int previewIndex = 0;

    public SettingsScreen(class_437 parent) {
        super(class_2561.method_43471("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    /**
     * Creates every widget for the current tab; rebuildScreen calls it again after clearing the
     * old widgets.
     */
    @Override
    protected void method_25426() {
        ClientSettings s = ClientSide.core().settings();
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_22789, this.field_22790);

        // Cycle the preview status
        class_4185 cycle = class_4185.method_46430(class_2561.method_43470(">>"),
                b -> previewIndex = (previewIndex + 1) % 5)
                .method_46434(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
                .method_46436(class_7919.method_47407(class_2561.method_43471(
                        "gui.playerstatuses.settings.preview.hint")))
                .method_46431();
        // The index wraps modulo 5 (4 becomes 0). Only the index changes, and render reads it
        // every frame, so no rebuild is needed.
        method_37063(cycle);

        // The first two tabs are tabW wide and the third takes whatever width is left. For
        // example, with panelW 300, tabW 96 and tabGap 4, the third tab starts at panelX + 200 and
        // is 100 wide, so the row ends exactly at the panel edge.
        int t0W = m.tabW;
        int t1X = m.panelX + m.tabW + m.tabGap;
        int t2X = m.panelX + (m.tabW + m.tabGap) * 2;
        int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // The General tab is a two-column grid: leftX and rightX share a row and y moves down by
        // rowStep per row. Each slider's bounds (for example 1..60 for AFK minutes) are fixed
        // here, not stored with the setting.
        if (currentTab == 0) {
            int y = m.generalStartY;
            addSlider(m.leftX, y, m.colW, m.btnH, s, ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes",
                    "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, s, ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale",
                    "gui.playerstatuses.settings.icon_scale.tooltip");
            y += m.rowStep;
            addSlider(m.leftX, y, m.colW, m.btnH, s, ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance",
                    "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, s, ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity",
                    "gui.playerstatuses.settings.opacity.tooltip");
            y += m.rowStep;
            addToggle(m.leftX, y, m.colW, m.btnH, s, ClientSettings.HIDE_WHEN_SNEAKING,
                    class_2561.method_43471("gui.playerstatuses.settings.hide_when_sneaking"),
                    "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y, m.colW, m.btnH, s, ClientSettings.SHOW_OWN,
                    class_2561.method_43471("gui.playerstatuses.settings.show_own"),
                    "gui.playerstatuses.settings.show_own.tooltip");
            y += m.rowStep;
            addToggle(m.leftX, y, m.colW, m.btnH, s, ClientSettings.TAB_LIST,
                    class_2561.method_43471("gui.playerstatuses.settings.tab_list"),
                    "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y, m.colW, m.btnH, s, ClientSettings.ARM_POSES,
                    class_2561.method_43471("gui.playerstatuses.settings.arm_poses"),
                    "gui.playerstatuses.settings.arm_poses.tooltip");
            y += m.rowStep;
            addToggle(m.leftX, y, m.colW, m.btnH, s, ClientSettings.HOLO_PROJECTIONS,
                    class_2561.method_43471("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, s, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance",
                    "gui.playerstatuses.settings.holo_distance.tooltip");
            y += m.rowStep;
            addToggle(m.leftX, y, m.colW, m.btnH, s, ClientSettings.ALLOW_HOLO_PINGS,
                    class_2561.method_43471("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y, m.colW, m.btnH, s, ClientSettings.HOLO_SOUND,
                    class_2561.method_43471("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // The Send and Show tabs use the same layout; sendTab only chooses which family of
            // per-category keys the toggles edit.
            boolean sendTab = currentTab == 1;
            // Each toggle's label is fixed when it is created, so the bulk buttons rebuild the
            // screen after SettingsLayout changes the values.
            method_37063(class_4185.method_46430(
                    class_2561.method_43471("gui.playerstatuses.settings.all_on"),
                    b -> { SettingsLayout.setAllCategories(s, sendTab, true); rebuildScreen(); })
                    .method_46434(m.leftX, m.bulkY, m.colW, m.subBtnH).method_46431());
            method_37063(class_4185.method_46430(
                    class_2561.method_43471("gui.playerstatuses.settings.all_off"),
                    b -> { SettingsLayout.setAllCategories(s, sendTab, false); rebuildScreen(); })
                    .method_46434(m.rightX, m.bulkY, m.colW, m.subBtnH).method_46431());
            Category[] cats = Category.values();
            for (int i = 0; i < cats.length; i++) {
                Category c = cats[i];
                // Even indexes go in the left column and odd ones in the right, so index 3 lands
                // in the right column on row 1.
                int x = i % 2 == 0 ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                addToggle(x, y, m.colW, m.btnH, s, key,
                        class_2561.method_43471(c.translationKey()), null);
            }
            if (sendTab) {
                // (cats.length + 1) / 2 rounds the row count up, so with 7 categories the extra
                // row sits at gridStartY + 4 * rowStep, just below the last, half-filled row.
                int extraY = m.gridStartY + ((cats.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTIONS,
                        class_2561.method_43471("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTION_SLOTS,
                        class_2561.method_43471("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Reset restores the defaults, saves immediately rather than waiting for close, and
        // rebuilds so every widget shows the default values.
        method_37063(class_4185.method_46430(
                class_2561.method_43471("gui.playerstatuses.settings.reset"),
                b -> {
                    s.resetDefaults();
                    ClientSide.core().save();
                    rebuildScreen();
                })
                .method_46434(m.panelX, m.footerY, m.resetW, m.footerH)
                .method_46436(class_7919.method_47407(class_2561.method_43471(
                        "gui.playerstatuses.settings.reset.tooltip")))
                .method_46431());
        // Done goes through method_25419, which saves before returning to the parent screen.
        method_37063(class_4185.method_46430(
                class_5244.field_24334,
                b -> method_25419())
                .method_46434(m.doneX, m.footerY, m.doneW, m.footerH)
                .method_46431());
    }

    /**
     * Draws the background, title, preview card and tab hint, then calls super last so the widgets
     * are drawn over the card.
     */
    @Override
    public void method_25394(class_332 g, int mx, int my, float partialTick) {
        this.method_25420(g);
        // Recomputed every frame from the current size, so the card always matches the widget
        // positions set up during init.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_22789, this.field_22790);
        ClientSettings s = ClientSide.core().settings();

        g.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, m.titleY, -1);

        // Live preview card: tag + name floating above a faux player box
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, s);
        class_2561 tag = StatusText.overheadLabel(preview);
        int tagW = this.field_22793.method_27525(tag);
        // One opacity setting drives both the chrome passed to drawHeaderChrome and the colour of
        // the tag text.
        int opacity = s.get(ClientSettings.OPACITY);

        // A sample tab-list line, with the status suffix appended only while the tab-list option
        // is on.
        class_5250 faux = class_2561.method_43470("Alex");
        if (s.get(ClientSettings.TAB_LIST)) {
            faux.method_10852(StatusText.tabSuffix(preview));
        }
        int fauxMax = m.previewCardW / 2 - 14;
        // If the name plus its suffix is wider than half the card minus 14 px (86 px for a 200 px
        // card), the plain name is used instead.
        if (this.field_22793.method_27525(faux) > fauxMax) faux = class_2561.method_43470("Alex");
        int fauxW = this.field_22793.method_27525(faux);

        // Half-open bounds: the card's right and bottom edges count as outside.
        boolean previewHover = mx >= m.panelX && mx < m.panelX + m.previewCardW
                && my >= m.previewY && my < m.previewY + m.previewH;
        // drawHeaderChrome fills lb with three coordinate pairs: the tag's top-left corner, the
        // centre x and y of the name row, and the centre x and y of the sample tab line.
        int[] lb = new int[6];
        SettingsLayout.drawHeaderChrome(g::method_25294, m, currentTab, previewHover, preview,
                tagW, opacity, fauxW, System.currentTimeMillis(), lb);
        // Limits the text that follows to the card interior, 1 px inside its border, until the
        // matching call after the sample line.
        g.method_44379(m.panelX + 1, m.previewY + 1,
                m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
        g.method_51439(this.field_22793, tag, lb[0], lb[1], StatusIcon.textColor(opacity), false);
        // The compact layout has no room for the name row, so only the tag and the sample line are
        // drawn.
        if (!m.compact) {
            // Name row under the status tag
            int nameW = this.field_22793.method_1727("Alex");
            g.method_51433(this.field_22793, "Alex", lb[2] - nameW / 2, lb[3], 0xFFE6EDF3, false);
        }
        g.method_51439(this.field_22793, faux, lb[4] - fauxW / 2, lb[5], -1, true);
        g.method_44380();

        // Only the Send and Show tabs have an explanatory hint.
        if (currentTab != 0) {
            class_2561 hint = class_2561.method_43471(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            g.method_27534(this.field_22793, hint, this.field_22789 / 2, m.hintY, 0xFFB0B8C8);
        }
        super.method_25394(g, mx, my, partialTick);
    }

    /**
     * Clears all widgets and runs init again. The currentTab and previewIndex fields are
     * untouched, so the same tab and preview come back with fresh labels.
     */
    private void rebuildScreen() {
        this.method_37067();
        this.method_25426();
    }

    private void addTabButton(int x, int y, int w, int h, int tab, String key) {
        class_4185 btn = class_4185.method_46430(class_2561.method_43471(key), b -> {
            currentTab = tab;
            rebuildScreen();
        }).method_46434(x, y, w, h).method_46431();
        // The button for the active tab is made inactive, which marks it as selected and stops it
        // from triggering a pointless rebuild.
        btn.field_22763 = currentTab != tab;
        method_37063(btn);
    }

    private void addSlider(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Integer> key,
                           int min, int max, String label, String tooltip) {
        IntSlider slider = new IntSlider(x, y, w, h, s, key, min, max, label);
        if (tooltip != null) slider.method_47400(class_7919.method_47407(class_2561.method_43471(tooltip)));
        method_37063(slider);
    }

    private void addToggle(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Boolean> key,
                           class_2561 label, String tooltip) {
        // The click reads the current value from settings instead of a captured copy, so it stays
        // correct after the bulk buttons or reset. It relabels only this button and leaves saving
        // to screen close.
        class_4185.class_7840 b = class_4185.method_46430(toggleMessage(label, s.get(key)), btn -> {
            boolean next = !s.get(key);
            s.set(key, next);
            btn.method_25355(toggleMessage(label, next));
        }).method_46434(x, y, w, h);
        if (tooltip != null) b.method_46436(class_7919.method_47407(class_2561.method_43471(tooltip)));
        method_37063(b.method_46431());
    }

    /**
     * Builds the label followed by ": " and the on or off word, each word in its own formatting
     * colour.
     */
    private static class_2561 toggleMessage(class_2561 label, boolean on) {
        class_2561 state = class_2561.method_43471(on ? "options.on" : "options.off")
                .method_27692(on ? class_124.field_1060 : class_124.field_1061);
        return label.method_27661().method_27693(": ").method_10852(state);
    }

    /**
     * Saves when the screen is taken down by any route, so the close path and this one may both
     * save.
     */
    @Override
    public void method_25432() {
        ClientSide.core().save();
    }

    @Override
    public void method_25419() {
        ClientSide.core().save();
        ClientAccess.setScreen(this.field_22787, parent);
    }

    /** Integer slider backed by a setting. */
    private static final class IntSlider extends class_357 {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min, max;
        private final String translationKey;

        IntSlider(int x, int y, int w, int h, ClientSettings settings, SettingsFile.Key<Integer> key,
                  int min, int max, String translationKey) {
            // super receives an empty message because the fields are not set yet; the label is
            // filled in by the method_25346 call at the end of the constructor.
            super(x, y, w, h, class_2561.method_43473(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            method_25346();
        }

        /**
         * Maps a value to a fraction: 30 in the range 1..60 gives 29/59, about 0.49. A range with
         * max <= min returns 0 instead of dividing by zero.
         */
        private static double toSlider(int val, int min, int max) {
            if (max <= min) return 0;
            return (double) (val - min) / (double) (max - min);
        }

        private int currentInt() {
            // Rounds to the nearest integer: a fraction of 0.5 over 1..60 gives 30.5, which rounds
            // to 31. The clamp keeps the result inside min..max.
            int v = (int) Math.round(min + field_22753 * (max - min));
            return Math.max(min, Math.min(max, v));
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43469(translationKey, new Object[]{Integer.toString(currentInt())}));
        }

        @Override
        protected void method_25344() {
            settings.set(key, currentInt());
        }
    }
}
