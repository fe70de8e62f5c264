/*
 * Builds the settings screen from a SettingsLayout.Metrics computed for the current width and
 * height. It registers a per-frame chrome renderer, a preview cycler, three tab buttons, the
 * widgets of the active tab and a footer. Every widget writes straight into the one ClientSettings
 * object taken from ClientSide.core(). Toggles relabel only themselves, while tab switches, bulk
 * on/off and reset call rebuildScreen so all widgets are rebuilt from the current values and
 * currentTab. Settings are saved through ClientSide.core().save() on reset, on method_25432 and on
 * method_25419, which then hands control back to the parent screen.
 */
package com.peltatix.playerstatuses.b.mc1_21_10.client;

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
 * Playerstatuses settings screen, laid out by {@link SettingsLayout}: a general tab, a send tab and a show
 * tab, the player status preview card, and a footer with reset + done.
 */
public class SettingsScreen extends class_437 {
    private final class_437 parent;
    /**
     * Kept as a field so it survives rebuildScreen; method_25426 reads it to choose which widget
     * set to build, and addTabButton uses it to mark the current tab's button.
     */
    private int currentTab = 0;          // 0 = general, 1 = send, 2 = show
    /**
     * Cycles 0..4 through the ">>" button and is handed to SettingsLayout.previewStatus every
     * frame; a rebuild does not reset it.
     */
    private int previewIndex = 0;

    /**
     * The parent is the screen restored by method_25419, so it must be whatever screen should come
     * back after Done or close.
     */
    public SettingsScreen(class_437 parent) {
        super(class_2561.method_43471("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Both settings and m are captured by the chrome renderer and by every widget callback, so
        // the layout reflects field_22789 and field_22790 only as of the last build.
        ClientSettings settings = ClientSide.core().settings();
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_22789, this.field_22790);

        // Title + status preview card → one background render pass per frame.
        this.method_37060((graphics, mouseX, mouseY, partialTick) ->
                renderChrome(graphics, m, settings, mouseX, mouseY));

        // Preview cycler, parked over the card.
        this.method_37063(class_4185.method_46430(class_2561.method_43470(">>"), button ->
                this.previewIndex = (this.previewIndex + 1) % 5)
                .method_46434(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
                .method_46436(class_7919.method_47407(class_2561.method_43471("gui.playerstatuses.settings.preview.hint")))
                .method_46431());

        // Tabs — the last tab absorbs the rounding remainder so the row always
        // spans exactly panelW.
        int tabNowW = m.tabW;
        // Send starts one tab width plus one gap after panelX, and Show starts two of those after
        // it.
        int tabSendX = m.panelX + m.tabW + m.tabGap;
        int tabShowX = m.panelX + 2 * (m.tabW + m.tabGap);
        // For example, with panelW 301, tabW 96 and tabGap 6, Show starts at panelX+204 and is 97
        // wide, so its right edge lands exactly on panelX+301.
        int tabShowW = m.panelW - 2 * (m.tabW + m.tabGap);
        addTabButton(m.panelX, m.tabsY, tabNowW, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(tabSendX, m.tabsY, tabNowW, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(tabShowX, m.tabsY, tabShowW, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // The general tab is two columns, leftX and rightX, with rows 0 to 5 placed at
        // generalStartY plus k times rowStep.
        if (currentTab == 0) {
            int y = m.generalStartY;
            // Each slider is given an inclusive min and max; IntSlider clamps what it shows and
            // writes into that range.
            addSlider(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            addToggle(m.leftX, y + 2 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING,
                    class_2561.method_43471("gui.playerstatuses.settings.hide_when_sneaking"),
                    "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + 2 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN,
                    class_2561.method_43471("gui.playerstatuses.settings.show_own"),
                    "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(m.leftX, y + 3 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.TAB_LIST,
                    class_2561.method_43471("gui.playerstatuses.settings.tab_list"),
                    "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + 3 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.ARM_POSES,
                    class_2561.method_43471("gui.playerstatuses.settings.arm_poses"),
                    "gui.playerstatuses.settings.arm_poses.tooltip");
// Holo-projection toggle and range. Same row rhythm as the toggles above; the
// distance slider sits beside it so the params stay near their switch.
            addToggle(m.leftX, y + 4 * m.rowStep, m.colW, m.btnH, settings,
                    ClientSettings.HOLO_PROJECTIONS,
                    class_2561.method_43471("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + 4 * m.rowStep, m.colW, m.btnH, settings,
                    ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance",
                    "gui.playerstatuses.settings.holo_distance.tooltip");
            // Holo ping reception, independent from projections.
            addToggle(m.leftX, y + 5 * m.rowStep, m.colW, m.btnH, settings,
                    ClientSettings.ALLOW_HOLO_PINGS,
                    class_2561.method_43471("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + 5 * m.rowStep, m.colW, m.btnH, settings,
                    ClientSettings.HOLO_SOUND,
                    class_2561.method_43471("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // One flag decides between the send(category) and show(category) keys; the bulk
            // buttons and the grid share this layout and differ only in which keys they touch.
            boolean send = currentTab == 1;
            // Bulk 2-column grid: "on"/"off" buttons first, then a grid of all category toggles
            this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.all_on"), b -> {
                        // Individual toggles fix their label when they are created, so after a
                        // bulk change the screen is rebuilt to relabel all of them.
                        SettingsLayout.setAllCategories(settings, send, true);
                        rebuildScreen();
                    })
                    .method_46434(m.leftX, m.bulkY, m.colW, m.subBtnH).method_46431());

            this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.all_off"), b -> {
                        SettingsLayout.setAllCategories(settings, send, false);
                        rebuildScreen();
                    })
                    .method_46434(m.rightX, m.bulkY, m.colW, m.subBtnH).method_46431());

            Category[] categories = Category.values();
            for (int i = 0; i < categories.length; i++) {
                Category category = categories[i];
                // Even indices go in the left column and odd ones in the right, with row i/2; for
                // example, i=5 falls in the right column of row 2.
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                SettingsFile.Key<Boolean> key = send ? ClientSettings.send(category) : ClientSettings.show(category);
                addToggle(x, y, m.colW, m.btnH, settings, key,
                        class_2561.method_43471(category.translationKey()), null);
            }
            if (send) {
                // (length+1)/2 rounds up, so with 7 categories the grid takes 4 rows and the two
                // extra toggles go on row 4, below the last odd cell.
                int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, settings,
                        ClientSettings.SEND_PROJECTIONS,
                        class_2561.method_43471("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings,
                        ClientSettings.SEND_PROJECTION_SLOTS,
                        class_2561.method_43471("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Footer: reset (left) + done (right).
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.reset"), b -> {
                    // Defaults are saved at once, and the screen is rebuilt so every toggle and
                    // slider shows the reset values.
                    settings.resetDefaults();
                    ClientSide.core().save();
                    rebuildScreen();
                })
                .method_46434(m.panelX, m.footerY, m.resetW, m.footerH)
                .method_46436(class_7919.method_47407(class_2561.method_43471("gui.playerstatuses.settings.reset.tooltip"))).method_46431());
        // Done goes through method_25419, which saves and returns to the parent.
        this.method_37063(class_4185.method_46430(class_5244.field_24334, b -> this.method_25419())
                .method_46434(m.doneX, m.footerY, m.doneW, m.footerH).method_46431());
    }

    /** One background pass per frame: title, status preview card and the optional hint line for the active tab. */
    private void renderChrome(class_332 graphics, SettingsLayout.Metrics m, ClientSettings settings, int mouseX, int mouseY) {
        // The title is centered on half the screen width at the layout's titleY.
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, m.titleY, 0xFFFFFFFF);

        // The sample status depends on previewIndex and on settings, so a setting change shows in
        // the card on the next frame without a rebuild.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
        class_2561 badge = StatusText.overheadLabel(preview);
        int badgeW = this.field_22793.method_27525(badge);
        int opacity = settings.get(ClientSettings.OPACITY);
        int text = StatusIcon.textColor(opacity);

        // Emulate the tab-list entry: "Alex" plus the bracketed status suffix
        // (only when the tab-list setting is on).
        class_5250 name = class_2561.method_43470("Alex");
        if (settings.get(ClientSettings.TAB_LIST)) {
            name.method_10852(StatusText.tabSuffix(preview));
        }
        // If "Alex" plus the suffix is wider than half the card minus 14, plain "Alex" is used
        // instead; for example, with previewCardW 200 the limit is 86 pixels.
        int nameGap = 14;
        if (this.field_22793.method_27525(name) > m.previewCardW / 2 - nameGap) name = class_2561.method_43470("Alex");
        int nameW = this.field_22793.method_27525(name);

        // This is a half-open rectangle starting at panelX and previewY, previewCardW wide and
        // previewH tall; it is passed to the chrome drawer as the hover flag.
        boolean hover = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;

        // SettingsLayout draws the header chrome and reports the text origins.
        int[] xy = new int[6];
        // drawHeaderChrome fills xy with three origins: [0,1] for the badge, [2,3] for the center
        // of the player name and [4,5] for the center of the tab-list entry. It also receives the
        // current time in milliseconds.
        SettingsLayout.drawHeaderChrome(graphics::method_25294, m, currentTab, hover, preview,
                badgeW, opacity, nameW,
                System.currentTimeMillis(), xy);

        // Header items clipped to the card so they can never bleed outside it.
        graphics.method_44379(m.panelX + 1, m.previewY + 1,
                m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
        // The clip region is inset one pixel on every side of the card, and the badge is drawn
        // from its top-left origin.
        graphics.method_51439(this.field_22793, badge, xy[0], xy[1], text, false);
        // Player name, hidden in the compact layout.
        if (!m.compact) {
            // The name is centered on xy[2] by subtracting half its measured width.
            int avW = this.field_22793.method_1727("Alex");
            graphics.method_51433(this.field_22793, "Alex", xy[2] - avW / 2, xy[3], 0xFFE6EDF3, false);
        }
        // Tab-list entry, centered on its origin.
        graphics.method_51439(this.field_22793, name, xy[4] - nameW / 2, xy[5], 0xFFFFFFFF, true);
        // This closes the region opened by method_44379 above; the two must stay paired, or later
        // drawing stays clipped.
        graphics.method_44380();

        // The hint line appears only on the send and show tabs, with a different key for each.
        if (currentTab != 0) {
            class_2561 hint = class_2561.method_43471(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint"
                    : "gui.playerstatuses.settings.show.hint");
            graphics.method_27534(this.field_22793, hint, this.field_22789 / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /**
     * Calls method_37067 and then builds again with method_25426, so each widget's label and
     * enabled state are recreated from the current settings, currentTab and layout.
     */
    private void rebuildScreen() {
        this.method_37067();
        this.method_25426();
    }

    private void addTabButton(int x, int y, int width, int height, int tab, String key) {
        class_4185 b = class_4185.method_46430(class_2561.method_43471(key), btn -> {
            currentTab = tab;
            rebuildScreen();
        }).method_46434(x, y, width, height).method_46431();
        // field_22763 is false only for the button of the current tab, and true for the others.
        b.field_22763 = currentTab != tab;
        this.method_37063(b);
    }

    private void addSlider(int x, int y, int width, int height, ClientSettings settings,
                           SettingsFile.Key<Integer> key, int min, int max, String labelKey, String tiptKey) {
        IntSlider slider = new IntSlider(x, y, width, height, settings, key, min, max, labelKey);
        if (tiptKey != null) slider.method_47400(class_7919.method_47407(class_2561.method_43471(tiptKey)));
        this.method_37063(slider);
    }

    private void addToggle(int x, int y, int width, int height, ClientSettings settings,
                           SettingsFile.Key<Boolean> key, class_2561 label, String tooltipKey) {
        // The click reads the setting again instead of using the initial value, flips it and
        // relabels only this button. It does not save; saving happens when the screen closes or on
        // reset.
        class_4185.class_7840 builder = class_4185.method_46430(toggleMessage(label, settings.get(key)), b -> {
            boolean newVal = !settings.get(key);
            settings.set(key, newVal);
            b.method_25355(toggleMessage(label, newVal));
        }).method_46434(x, y, width, height);
        if (tooltipKey != null) builder.method_46436(class_7919.method_47407(class_2561.method_43471(tooltipKey)));
        this.method_37063(builder.method_46431());
    }

    /**
     * The on/off word comes from "options.on" or "options.off", formatted with field_1060 when on
     * and field_1061 when off, and is appended after the label and ": ".
     */
    private static class_2561 toggleMessage(class_2561 label, boolean on) {
        class_2561 state = class_2561.method_43471(on ? "options.on" : "options.off")
                .method_27692(on ? class_124.field_1060 : class_124.field_1061);
        return label.method_27661().method_27693(": ").method_10852(state);
    }

    @Override
    public void method_25432() {
        // Persist however the screen was closed (Done button, Escape, or a GUI switch).
        ClientSide.core().save();
    }

    @Override
    public void method_25419() {
        ClientSide.core().save();
        // Saving happens before the switch, so the values are stored even if the next screen reads
        // them right away.
        ClientAccess.setScreen(this.field_22787, this.parent);
    }

    /** Integer slider bound to a {@link ClientSettings} key. */
    private static final class IntSlider extends class_357 {
        /**
         * Maps the slider position from 0 to 1 linearly onto the inclusive range min..max of one
         * integer key.
         */
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int width, int height, ClientSettings settings,
                  SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
            // The starting position comes from the stored value, and the message starts empty
            // until method_25346 fills it on the last line of the constructor.
            super(x, y, width, height, class_2561.method_43473(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            this.method_25346();
        }

        private static double toSlider(int val, int min, int max) {
            // When max is not above min, the position is 0, which avoids a division by zero.
            if (max <= min) return 0.0D;
            // For example, ICON_SCALE 125 in 50..200 gives 75/150 = 0.5.
            return (double) (val - min) / (max - min);
        }

        private int currentInt() {
            // For example, position 0.5 on 1..60 gives 1 + 29.5 = 30.5, which Math.round turns
            // into 31; the clamp keeps any rounding or out-of-range position inside min..max.
            int raw = (int) Math.round(min + field_22753 * (max - min));
            return Math.max(min, Math.min(max, raw));
        }

        @Override
        protected void method_25346() {
            // The label uses the translation with the current integer passed as its only argument.
            this.method_25355(class_2561.method_43469(this.translationKey, new Object[]{Integer.toString(currentInt())}));
        }

        @Override
        protected void method_25344() {
            // Each call writes the rounded value into settings in memory; nothing is saved here.
            settings.set(this.key, currentInt());
        }
    }
}
