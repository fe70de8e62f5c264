/*
 * Builds a tabbed settings screen whose controls all read and write one shared ClientSettings
 * object from ClientSide.core(), positioned by a SettingsLayout.Metrics computed for the current
 * field_22789 and field_22790. method_25426 adds a preview-cycle button, three tab buttons, the
 * controls of the selected tab and a reset/done footer, and registers renderChrome to draw the
 * header preview each frame from previewIndex and the live settings. Toggles and sliders change
 * values in place. Tab switches, bulk on/off and reset call rebuildScreen so method_25426 runs
 * again and every label is recreated from the new state. Saving happens through
 * ClientSide.core().save() on reset and in method_25432 and method_25419.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.client;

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

/**
 * Tabbed settings screen (General / Send / Show) with a live preview header,
 * controls with hover tooltips and bulk all-on/all-off per category.
 * All geometry comes from {@link SettingsLayout}.
 */
public class SettingsScreen extends class_437 {
    /**
     * Screen passed back to ClientAccess.setScreen in method_25419; it is stored as given.
     */
    private final class_437 parent;

    /** 0 = General, 1 = Send, 2 = Show. Rebuilt in place when it changes. */
    private int currentTab = 0;
    /** Which of the preview states is shown in the header. */
    private int previewIndex = 0;

    /**
     * The title comes from a translation key; the parent is only kept so method_25419 can return
     * to it.
     */
    public SettingsScreen(class_437 parent) {
        super(class_2561.method_43471("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // m is computed once per build and captured by every lambda below, so the chrome and all
        // buttons share one layout until the next rebuild.
        ClientSettings settings = ClientSide.core().settings();
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_22789, this.field_22790);

        // renderChrome reads previewIndex and currentTab at draw time, so cycling the preview
        // needs no rebuild.
        this.method_37060((g, mx, my, pt) -> renderChrome(g, m, settings, mx, my));

        class_4185 cycle = class_4185.method_46430(class_2561.method_43470(">>"), b -> {
            // Wraps through 0 to 4: from 4, (4 + 1) % 5 gives 0.
            previewIndex = (previewIndex + 1) % 5;
        }).method_46434(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
                .method_46436(class_7919.method_47407(class_2561.method_43471("gui.playerstatuses.settings.preview.hint")))
                .method_46431();
        this.method_37063(cycle);

        // The first two tabs are tabW wide; the third starts after two tab-plus-gap steps and
        // takes the rest of panelW, so the row ends exactly at panelX + panelW. With panelW 300,
        // tabW 96 and tabGap 4, t2X is panelX + 200 and t2W is 100.
        int t0W = m.tabW;
        int t1X = m.panelX + m.tabW + m.tabGap;
        int t2X = m.panelX + (m.tabW + m.tabGap) * 2;
        int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // General tab: two columns, with row r placed at generalStartY + r * rowStep; each slider
        // gets its own min and max, which IntSlider clamps to.
        if (currentTab == 0) {
            int y = m.generalStartY;
            addSlider(m.leftX,  y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60, "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200, "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX,  y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128, "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100, "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            // Toggle row 1: hide-when-sneaking + the local self indicator.
            addToggle(m.leftX,  y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING, class_2561.method_43471("gui.playerstatuses.settings.hide_when_sneaking"), "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN, class_2561.method_43471("gui.playerstatuses.settings.show_own"), "gui.playerstatuses.settings.show_own.tooltip");
            // Toggle row 2: tab-list status icons + arm poses.
            addToggle(m.leftX,  y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST, class_2561.method_43471("gui.playerstatuses.settings.tab_list"), "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES, class_2561.method_43471("gui.playerstatuses.settings.arm_poses"), "gui.playerstatuses.settings.arm_poses.tooltip");
            // Row 3: holographic projections + holo distance.
            addToggle(m.leftX,  y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS, class_2561.method_43471("gui.playerstatuses.settings.holo_projections"), "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24, "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            // Toggle row 4: holo pings + holo sound cues.
            addToggle(m.leftX,  y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS, class_2561.method_43471("gui.playerstatuses.settings.allow_holo_pings"), "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND, class_2561.method_43471("gui.playerstatuses.settings.holo_sound"), "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // sendTab picks between the send and show keys and is captured by the bulk lambdas, so
            // they act on the tab that was open when they were built.
            boolean sendTab = (currentTab == 1);
            // A toggle only refreshes its own label when clicked, so after setAllCategories the
            // screen must be rebuilt for every grid toggle to show its new state.
            this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.all_on"),
                            b -> { SettingsLayout.setAllCategories(settings, sendTab, true); rebuildScreen(); })
                    .method_46434(m.leftX, m.bulkY, m.colW, m.subBtnH).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.all_off"),
                            b -> { SettingsLayout.setAllCategories(settings, sendTab, false); rebuildScreen(); })
                    .method_46434(m.rightX, m.bulkY, m.colW, m.subBtnH).method_46431());

            Category[] categories = Category.values();
            for (int i = 0; i < categories.length; i++) {
                Category c = categories[i];
                // Even indices go to the left column and odd ones to the right, two per row: index
                // 5 lands at rightX, gridStartY + 2 * rowStep.
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                // A null tooltip key makes addToggle skip the tooltip.
                addToggle(x, y, m.colW, m.btnH, settings, key, class_2561.method_43471(c.translationKey()), null);
            }
            // Send tab only: the two projection preferences sit in the row after the grid.
            if (sendTab) {
                // (length + 1) / 2 is the number of grid rows rounded up, so with 7 categories the
                // extra row sits at gridStartY + 4 * rowStep, below the half-filled last row; with
                // 6 it is row 3.
                int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                        class_2561.method_43471("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                        class_2561.method_43471("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Footer: reset defaults (leftish) + Done.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.reset"), b -> {
            // Defaults are saved at once, then the screen is rebuilt so every label shows the
            // reset values.
            settings.resetDefaults();
            ClientSide.core().save();
            rebuildScreen();
        }).method_46434(m.panelX, m.footerY, m.resetW, m.footerH)
                .method_46436(class_7919.method_47407(class_2561.method_43471("gui.playerstatuses.settings.reset.tooltip")))
                .method_46431());
        // Done goes through method_25419, which saves before returning to the parent.
        this.method_37063(class_4185.method_46430(class_5244.field_24334, b -> method_25419())
                .method_46434(m.doneX, m.footerY, m.doneW, m.footerH).method_46431());
    }

    /** Everything that is NOT a widget: title, header chrome, preview texts and tab hint. */
    private void renderChrome(class_332 g, SettingsLayout.Metrics m, ClientSettings settings, int mx, int my) {
        // The title is centred on half the screen width at titleY.
        g.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, m.titleY, 0xFFFFFFFF);

        // Live preview state + measured widths for centred layout.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
        // The badge is measured so drawHeaderChrome can size and centre the card around it.
        class_2561 badgeLabel = StatusText.overheadLabel(preview);
        int badgeTextW = this.field_22793.method_27525(badgeLabel);
        // One opacity value feeds both the header chrome and the badge text colour.
        int opacity = settings.get(ClientSettings.OPACITY);
        // The sample entry gains the status suffix only when TAB_LIST is on, the same condition
        // TabListDecorator uses.
        class_5250 tabEntry = class_2561.method_43470("Alex");
        if (settings.get(ClientSettings.TAB_LIST)) tabEntry.method_10852(StatusText.tabSuffix(preview));
        // Preview-only guard so a long combo can never blow the header card wider than its box.
        int maxTabW = m.previewCardW / 2 - 14;
        if (this.field_22793.method_27525(tabEntry) > maxTabW) tabEntry = class_2561.method_43470("Alex");
        int tabEntryW = this.field_22793.method_27525(tabEntry);

        // Half-open bounds: a pointer exactly at panelX + previewCardW counts as outside.
        boolean hovered = mx >= m.panelX && mx < m.panelX + m.previewCardW
                && my >= m.previewY && my < m.previewY + m.previewH;
        // drawHeaderChrome writes three positions here: origin[0..1] the badge text's top-left,
        // and origin[2..3] and origin[4..5] the centre x and y of the name and of the tab entry,
        // which is why half their widths are subtracted below.
        int[] origin = new int[6];
        SettingsLayout.drawHeaderChrome(g::method_25294, m, currentTab, hovered, preview, badgeTextW, opacity,
                tabEntryW, System.currentTimeMillis(), origin);

        // Clip the preview texts to the inside of the preview card.
        g.method_44379(m.panelX + 1, m.previewY + 1,
                m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
        g.method_51439(this.field_22793, badgeLabel, origin[0], origin[1], StatusIcon.textColor(opacity), false);
        // In compact layout the name line is skipped and origin[2..3] go unused.
        if (!m.compact) {
            int nameW = this.field_22793.method_1727("Alex");
            g.method_51433(this.field_22793, "Alex", origin[2] - nameW / 2, origin[3], 0xFFE6EDF3, false);
        }
        g.method_51439(this.field_22793, tabEntry, origin[4] - tabEntryW / 2, origin[5], 0xFFFFFFFF, true);
        // Closes the clip opened above, so the hint below is drawn outside the preview card.
        g.method_44380();

        // Only the Send and Show tabs have a hint line.
        if (currentTab != 0) {
            class_2561 hint = class_2561.method_43471(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint"
                    : "gui.playerstatuses.settings.show.hint");
            g.method_27534(this.field_22793, hint, this.field_22789 / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /**
     * Runs method_37067 and then method_25426 again, so every control is recreated from the
     * current currentTab and settings.
     */
    private void rebuildScreen() {
        this.method_37067();
        this.method_25426();
    }

    private void addTabButton(int x, int y, int w, int h, int tabIndex, String key) {
        class_4185 b = class_4185.method_46430(class_2561.method_43471(key), pressed -> {
            this.currentTab = tabIndex;
            rebuildScreen();
        }).method_46434(x, y, w, h).method_46431();
        // False for the button of the tab already shown and true for the others.
        b.field_22763 = (this.currentTab != tabIndex);
        this.method_37063(b);
    }

    private void addSlider(int x, int y, int w, int h, ClientSettings settings,
                           SettingsFile.Key<Integer> key, int min, int max,
                           String labelKey, String tooltipKey) {
        // The slider takes the current value from settings in its constructor, so a rebuild always
        // shows the stored value.
        IntSlider s = new IntSlider(x, y, w, h, settings, key, min, max, labelKey);
        if (tooltipKey != null) s.method_47400(class_7919.method_47407(class_2561.method_43471(tooltipKey)));
        this.method_37063(s);
    }

    private void addToggle(int x, int y, int w, int h, ClientSettings settings,
                           SettingsFile.Key<Boolean> key, class_2561 label, String tooltipKey) {
        // The initial label reflects the value at build time; after a bulk change only a rebuild
        // refreshes it.
        class_4185.class_7840 builder = class_4185.method_46430(toggleMessage(label, settings.get(key)), b -> {
            // The value is read again at click time rather than captured, so a value changed
            // elsewhere is still flipped correctly. The label is updated in place without a
            // rebuild, and nothing is saved until the screen closes.
            boolean next = !settings.get(key);
            settings.set(key, next);
            b.method_25355(toggleMessage(label, next));
        }).method_46434(x, y, w, h);
        if (tooltipKey != null) builder.method_46436(class_7919.method_47407(class_2561.method_43471(tooltipKey)));
        this.method_37063(builder.method_46431());
    }

    private static class_2561 toggleMessage(class_2561 label, boolean on) {
        // Present state in vanilla green/red so the current behaviour reads scannable at a glance.
        class_2561 state = class_2561.method_43471(on ? "options.on" : "options.off")
                .method_27692(on ? class_124.field_1060 : class_124.field_1061);
        // The label is copied before ": " and the state are appended, so the same label object
        // stays clean for the next click's message.
        return label.method_27661().method_27693(": ").method_10852(state);
    }

    @Override
    public void method_25432() {
        // method_25419 also saves, so leaving through Done saves twice; saving here covers every
        // other way the screen goes away.
        ClientSide.core().save();
    }

    @Override
    public void method_25419() {
        ClientSide.core().save();
        // Returns to the screen that was open before this one, using field_22787.
        ClientAccess.setScreen(this.field_22787, parent);
    }

    /**
     * Maps an int setting in [min, max] to the slider fraction field_22753 and back, writing each
     * change straight into settings.
     */
    private static final class IntSlider extends class_357 {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int w, int h, ClientSettings settings,
                  SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
            // The super constructor gets an empty message; method_25346 fills in the real label
            // right after the fields are set.
            super(x, y, w, h, class_2561.method_43473(),
                    toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            method_25346();
        }

        /**
         * Example: ICON_SCALE 125 in 50..200 gives 75 / 150 = 0.5. When max <= min, 0.0 is
         * returned so there is no division by zero.
         */
        private static double toSlider(int val, int min, int max) {
            if (max <= min) return 0.0;
            return (double) (val - min) / (double) (max - min);
        }

        private int currentInt() {
            // Example for AFK_MINUTES (1..60) at fraction 0.5: 1 + 29.5 = 30.5, which Math.round
            // turns into 31. The clamp keeps rounding at the ends inside the range.
            int raw = (int) Math.round(min + this.field_22753 * (max - min));
            return Math.max(min, Math.min(max, raw));
        }

        @Override
        protected void method_25346() {
            // The label is the translation key formatted with the current rounded value.
            this.method_25355(class_2561.method_43469(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void method_25344() {
            // Only updates the in-memory setting; the file is written when the screen closes.
            settings.set(key, currentInt());
        }
    }
}
