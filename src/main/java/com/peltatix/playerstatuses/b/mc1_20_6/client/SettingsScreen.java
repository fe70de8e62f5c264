/*
 * Builds a three-tab settings screen over ClientSettings. Tab 0 holds sliders and toggles in a
 * two-column grid, and tabs 1 and 2 hold one toggle per Category for its send or show key plus
 * all-on and all-off buttons; a footer carries reset and done. All positions come from one
 * SettingsLayout.Metrics computed from the screen size at build time. Widgets write straight into
 * the shared settings object, and saving happens on reset, on close and on removal. Switching
 * tabs, bulk changes and reset clear every widget and rerun method_25426, so the layout is rebuilt
 * from currentTab and the current values, while a renderable draws the title, live preview and tab
 * hint each frame.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.client;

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

/** Settings: general, send and show tabs, toggle cards and a live overhead preview. */
public class SettingsScreen extends class_437 {

    /**
     * Screen handed back to ClientAccess.setScreen when method_25419 closes this one.
     */
    private final class_437 parent;
    /**
     * Selected tab: 0 general, 1 send, 2 show. It survives rebuilds because rebuildScreen reuses
     * this instance.
     */
    private int currentTab = 0;
    /**
     * Index into the five preview statuses that renderChrome asks SettingsLayout.previewStatus
     * for.
     */
    private int previewIndex = 0;

    public SettingsScreen(class_437 parent) {
        super(class_2561.method_43471("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Settings and metrics are captured once per build, and the lambdas below close over these
        // locals, so each rebuild gives fresh widgets bound to the same settings object.
        ClientSettings settings = ClientSide.core().settings();
        SettingsLayout.Metrics metrics = new SettingsLayout.Metrics(this.field_22789, this.field_22790);

        // The chrome lambda reads previewIndex and currentTab each time it runs, so preview
        // cycling needs no rebuild.
        this.method_37060((context, mouseX, mouseY, delta) ->
                this.renderChrome(context, metrics, settings, mouseX, mouseY));

        // Cycle through the preview statuses.
        class_4185 cycleBtn = class_4185.method_46430(class_2561.method_43470(">>"), button -> {
            // Only the index changes and nothing is rebuilt, since renderChrome recomputes the
            // preview every frame; from 4 it wraps to 0.
            previewIndex = (previewIndex + 1) % 5;
        }).method_46434(metrics.previewBtnX, metrics.previewBtnY, metrics.previewBtnW, metrics.previewBtnH)
                .method_46436(class_7919.method_47407(class_2561.method_43471("gui.playerstatuses.settings.preview.hint")))
                .method_46431();
        this.method_37063(cycleBtn);

        // Tabs 0 and 1 share tabW, and tab 2 takes the rest, so its right edge always lands on
        // panelX + panelW. For panelW 300, tabW 96 and tabGap 6, tab 1 starts 102 in, tab 2 starts
        // 204 in and is 96 wide.
        int t0W = metrics.tabW;
        int t1X = metrics.panelX + metrics.tabW + metrics.tabGap;
        int t2X = metrics.panelX + (metrics.tabW + metrics.tabGap) * 2;
        int t2W = metrics.panelW - (metrics.tabW + metrics.tabGap) * 2;

        this.addTabButton(metrics.panelX, metrics.tabsY, t0W, metrics.tabH, 0,
                "gui.playerstatuses.settings.tab.general");
        this.addTabButton(t1X, metrics.tabsY, t0W, metrics.tabH, 1,
                "gui.playerstatuses.settings.tab.send");
        this.addTabButton(t2X, metrics.tabsY, t2W, metrics.tabH, 2,
                "gui.playerstatuses.settings.tab.show");

        // General tab: controls sit in pairs, left and right columns, on rows 0 to 5 that are
        // rowStep apart from generalStartY. Each slider gets its own inclusive min and max.
        if (currentTab == 0) {
            int y = metrics.generalStartY;
            // AFK minutes run 1 to 60; IntSlider maps the stored value onto that range and back.
            this.addSlider(metrics.leftX, y, metrics.colW, metrics.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            this.addSlider(metrics.rightX, y, metrics.colW, metrics.btnH, settings, ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            this.addSlider(metrics.leftX, y + metrics.rowStep, metrics.colW, metrics.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            this.addSlider(metrics.rightX, y + metrics.rowStep, metrics.colW, metrics.btnH, settings, ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            this.addToggle(metrics.leftX, y + metrics.rowStep * 2, metrics.colW, metrics.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING,
                    class_2561.method_43471("gui.playerstatuses.settings.hide_when_sneaking"),
                    "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            this.addToggle(metrics.rightX, y + metrics.rowStep * 2, metrics.colW, metrics.btnH, settings, ClientSettings.SHOW_OWN,
                    class_2561.method_43471("gui.playerstatuses.settings.show_own"),
                    "gui.playerstatuses.settings.show_own.tooltip");
            this.addToggle(metrics.leftX, y + metrics.rowStep * 3, metrics.colW, metrics.btnH, settings, ClientSettings.TAB_LIST,
                    class_2561.method_43471("gui.playerstatuses.settings.tab_list"),
                    "gui.playerstatuses.settings.tab_list.tooltip");
            this.addToggle(metrics.rightX, y + metrics.rowStep * 3, metrics.colW, metrics.btnH, settings, ClientSettings.ARM_POSES,
                    class_2561.method_43471("gui.playerstatuses.settings.arm_poses"),
                    "gui.playerstatuses.settings.arm_poses.tooltip");
            this.addToggle(metrics.leftX, y + metrics.rowStep * 4, metrics.colW, metrics.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
                    class_2561.method_43471("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            // The holo distance slider shares row 4 with the holo projections toggle and runs 4 to
            // 24.
            this.addSlider(metrics.rightX, y + metrics.rowStep * 4, metrics.colW, metrics.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            this.addToggle(metrics.leftX, y + metrics.rowStep * 5, metrics.colW, metrics.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
                    class_2561.method_43471("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            this.addToggle(metrics.rightX, y + metrics.rowStep * 5, metrics.colW, metrics.btnH, settings, ClientSettings.HOLO_SOUND,
                    class_2561.method_43471("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Tabs 1 and 2 share this branch; sendTab picks whether each category's send key or
            // show key is bound.
            boolean sendTab = currentTab == 1;
            this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.all_on"), button -> {
                // Rebuild after the bulk change because toggle labels are fixed at build time and
                // would otherwise still show the old states.
                SettingsLayout.setAllCategories(settings, sendTab, true);
                rebuildScreen();
            }).method_46434(metrics.leftX, metrics.bulkY, metrics.colW, metrics.subBtnH).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.all_off"), button -> {
                SettingsLayout.setAllCategories(settings, sendTab, false);
                rebuildScreen();
            }).method_46434(metrics.rightX, metrics.bulkY, metrics.colW, metrics.subBtnH).method_46431());

            // Categories fill the grid in declaration order, two per row.
            Category[] categories = Category.values();
            for (int i = 0; i < categories.length; i++) {
                Category c = categories[i];
                // An even index goes left and an odd one right, with the row at i / 2; for i = 5
                // the toggle sits in the right column of row 2.
                int x = (i % 2 == 0) ? metrics.leftX : metrics.rightX;
                int y = metrics.gridStartY + (i / 2) * metrics.rowStep;
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                // A null tooltip key makes addToggle leave the tooltip out.
                this.addToggle(x, y, metrics.colW, metrics.btnH, settings, key,
                        class_2561.method_43471(c.translationKey()), null);
            }

            if (sendTab) {
                // The row after the last category row: (length + 1) / 2 rounds up, so 5 categories
                // use rows 0 to 2 and the extra toggles land on row 3, while 4 categories put them
                // on row 2.
                int extraY = metrics.gridStartY + ((categories.length + 1) / 2) * metrics.rowStep;
                this.addToggle(metrics.leftX, extraY, metrics.colW, metrics.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                        class_2561.method_43471("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                this.addToggle(metrics.rightX, extraY, metrics.colW, metrics.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                        class_2561.method_43471("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.reset"), button -> {
            // Reset is saved at once, unlike toggles and sliders, which are only saved on close or
            // removal; the rebuild makes every widget show the defaults.
            settings.resetDefaults();
            ClientSide.core().save();
            rebuildScreen();
        }).method_46434(metrics.panelX, metrics.footerY, metrics.resetW, metrics.footerH)
                .method_46436(class_7919.method_47407(class_2561.method_43471("gui.playerstatuses.settings.reset.tooltip"))).method_46431());

        // Done goes through method_25419, which saves and then returns to the parent.
        this.method_37063(class_4185.method_46430(class_5244.field_24334, button -> this.method_25419())
                .method_46434(metrics.doneX, metrics.footerY, metrics.doneW, metrics.footerH).method_46431());
    }

    /** Static chrome (card, title, preview overhead, tab hint) drawn each frame. */
    private void renderChrome(class_332 context, SettingsLayout.Metrics metrics,
                              ClientSettings settings, int mouseX, int mouseY) {
        // Title is centred on half the screen width at the metrics' title row.
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, metrics.titleY, -1);

        // --- Preview of the overhead label and tab entry ---
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
        // Built with the same StatusText methods that TabListDecorator uses for real tab names, so
        // the preview and the list agree.
        class_2561 labelComp = StatusText.overheadLabel(preview);
        int labelW = this.field_22793.method_27525(labelComp);
        // Opacity is read as an Integer; the general-tab slider keeps it within 20 to 100.
        int opacity = settings.get(ClientSettings.OPACITY);

        // Fake tab entry named Alex. The status suffix is appended only while the tab-list toggle
        // is on, matching TabListDecorator's enabled check.
        class_5250 tabEntry = class_2561.method_43470("Alex");
        if (settings.get(ClientSettings.TAB_LIST)) {
            tabEntry.method_10852(StatusText.tabSuffix(preview));
        }
        // If the suffixed entry is wider than half the card minus 14 pixels, it drops back to the
        // bare name; a 200-wide card allows 86.
        int maxTabW = metrics.previewCardW / 2 - 14;
        if (this.field_22793.method_27525(tabEntry) > maxTabW) {
            tabEntry = class_2561.method_43470("Alex");
        }
        int tabEntryW = this.field_22793.method_27525(tabEntry);

        // Half-open box test against the preview card; the result is passed to drawHeaderChrome.
        boolean hovered = mouseX >= metrics.panelX && mouseX < metrics.panelX + metrics.previewCardW
                && mouseY >= metrics.previewY && mouseY < metrics.previewY + metrics.previewH;

        // drawHeaderChrome fills this with three coordinate pairs: [0],[1] where the label is
        // drawn from, and [2],[3] and [4],[5], which the name and the tab entry are centred on.
        final int[] origin = new int[6];
        SettingsLayout.drawHeaderChrome(context::method_25294, metrics, currentTab, hovered,
                preview, labelW, opacity, tabEntryW, System.currentTimeMillis(), origin);

        // Scissor to the card so nothing escapes.
        context.method_44379(metrics.panelX + 1, metrics.previewY + 1,
                metrics.panelX + metrics.previewCardW - 1, metrics.previewY + metrics.previewH - 1);
        // Label colour comes from the opacity setting through StatusIcon.textColor, so the preview
        // follows the opacity slider.
        context.method_51439(this.field_22793, labelComp, origin[0], origin[1], StatusIcon.textColor(opacity), false);
        // Compact layouts omit the name; subtracting advW / 2 centres it on origin[2].
        if (!metrics.compact) {
            int advW = this.field_22793.method_1727("Alex");
            context.method_51433(this.field_22793, "Alex", origin[2] - advW / 2, origin[3], -1643021, false);
        }
        // tabEntryW was measured after the width fallback, so the centring matches the text
        // actually drawn.
        context.method_51439(this.field_22793, tabEntry, origin[4] - tabEntryW / 2, origin[5], -1, true);
        // Ends the card clip opened above; the hint below is drawn outside it.
        context.method_44380();

        // --- Hint for the send and show tabs ---
        if (currentTab != 0) {
            // The send and show tabs each get their own hint line; the general tab has none.
            class_2561 hint = class_2561.method_43471(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            context.method_27534(this.field_22793, hint, this.field_22789 / 2, metrics.hintY, -5195576);
        }
    }

    /**
     * Clears the widgets and runs method_25426 again, which lays out the screen anew from
     * currentTab and the current settings.
     */
    private void rebuildScreen() {
        this.method_37067();
        this.method_25426();
    }

    /**
     * Each tab button sets currentTab to its own index and rebuilds.
     */
    private void addTabButton(int x, int y, int width, int height, int tab, String translationKey) {
        class_4185 btn = class_4185.method_46430(class_2561.method_43471(translationKey), button -> {
            currentTab = tab;
            rebuildScreen();
        }).method_46434(x, y, width, height).method_46431();
        // field_22763 is false only on the button of the tab already open.
        btn.field_22763 = currentTab != tab;
        this.method_37063(btn);
    }

    private void addSlider(int x, int y, int width, int height, ClientSettings settings,
                           SettingsFile.Key<Integer> key, int min, int max,
                           String translationKey, String tooltipKey) {
        IntSlider slider = new IntSlider(x, y, width, height, settings, key, min, max, translationKey);
        if (tooltipKey != null) {
            slider.method_47400(class_7919.method_47407(class_2561.method_43471(tooltipKey)));
        }
        this.method_37063(slider);
    }

    /**
     * The button text shows "label: on/off" for the current value. A click reads the setting
     * again, flips it, stores it and relabels only this button without a rebuild; the change
     * reaches disk when the screen closes or is removed.
     */
    private void addToggle(int x, int y, int width, int height, ClientSettings settings,
                           SettingsFile.Key<Boolean> key, class_2561 label, String tooltipKey) {
        class_4185.class_7840 builder = class_4185.method_46430(toggleMessage(label, settings.get(key)), btn -> {
            boolean next = !settings.get(key);
            settings.set(key, next);
            btn.method_25355(toggleMessage(label, next));
        }).method_46434(x, y, width, height);
        if (tooltipKey != null) {
            builder.method_46436(class_7919.method_47407(class_2561.method_43471(tooltipKey)));
        }
        this.method_37063(builder.method_46431());
    }

    /**
     * The state part is coloured by on or off. The label is kept by the click handler and reused
     * on every click, so the text is appended to method_27661's result instead of to the label.
     */
    private static class_2561 toggleMessage(class_2561 label, boolean on) {
        class_2561 state = class_2561.method_43471(on ? "options.on" : "options.off")
                .method_27692(on ? class_124.field_1060 : class_124.field_1061);
        return label.method_27661().method_27693(": ").method_10852(state);
    }

    @Override
    public void method_25432() {
        // Flush pending changes whenever the screen is removed.
        ClientSide.core().save();
    }

    @Override
    public void method_25419() {
        // Saves first, then hands the parent screen to ClientAccess.setScreen together with
        // field_22787.
        ClientSide.core().save();
        ClientAccess.setScreen(this.field_22787, this.parent);
    }

    /** Slider that stores an Integer and shows "Label: value". */
    private static final class IntSlider extends class_357 {
        /**
         * Settings object that this slider writes into on every applied value.
         */
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        /**
         * Inclusive integer range; the slider position from 0 to 1 maps linearly onto it.
         */
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int width, int height, ClientSettings settings, SettingsFile.Key<Integer> key,
                  int min, int max, String translationKey) {
            // Starts with empty text and a position derived from the stored value; the
            // method_25346 call below sets the real label.
            super(x, y, width, height, class_2561.method_43473(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            this.method_25346();
        }

        /**
         * Maps a value into 0 to 1; for example, 30 in 1..60 gives 29 / 59, about 0.49. If max <=
         * min it yields 0 instead of dividing by zero or by a negative span.
         */
        private static double toSlider(int val, int min, int max) {
            return max <= min ? 0.0 : (double) (val - min) / (max - min);
        }

        /**
         * Inverse of toSlider, rounded to the nearest integer and clamped: position 0.49 in 1..60
         * gives round(1 + 28.91) = 30.
         */
        private int currentInt() {
            int raw = (int) Math.round(min + this.field_22753 * (max - min));
            return Math.max(min, Math.min(max, raw));
        }

        @Override
        protected void method_25346() {
            // The translation key receives the integer as its argument, so the label reads with
            // the current whole value.
            this.method_25355(class_2561.method_43469(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void method_25344() {
            // Stores the rounded and clamped value, not the raw position.
            settings.set(key, currentInt());
        }
    }
}
