/*
 * Builds and draws the mod's settings screen. method_25426 creates the widgets for the current tab
 * at positions from SettingsLayout.Metrics and records a tooltip zone beside each widget that has
 * one; method_25394 redraws the preview card, hint line and tooltips every frame from the same
 * metrics. The tab and previewIndex fields outlive a rebuild, so tab switches, bulk toggles and
 * reset all go through rebuildScreen, which reruns method_25426 so labels re-read the stored
 * values. Toggles and sliders write straight into ClientSettings, while saving waits for
 * method_25432 or method_25419; only reset saves at once.
 */
package com.peltatix.playerstatuses.b.mc1_19.client;

import com.peltatix.playerstatuses.Category;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.SettingsFile;
import com.peltatix.playerstatuses.SettingsLayout;
import com.peltatix.playerstatuses.StatusIcon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5244;
import net.minecraft.class_5250;

/**
 * The in-game settings screen (MC 1.19 flavor).
 *
 * <p>Layout and sizing live in {@link SettingsLayout}; the features:
 * <ul>
 *   <li><b>Preview</b> — draws a sample overhead label and tab entry at the chosen opacity; a cycle
 *       button steps the status shown.</li>
 *   <li><b>Tabs / columns</b> — general options, plus send and show toggles generated from
 *       {@link Category#values()}.</li>
 *   <li><b>Hover tooltips</b> — longer explanations for options that have them.</li>
 *   <li><b>Reset to defaults</b> — puts the defaults back and saves at once.</li>
 * </ul>
 */
public class SettingsScreen extends class_437 {

    /**
     * Screen handed to ClientAccess.setScreen by method_25419 when this one is left.
     */
    private final class_437 parent;

    /** Invisible rectangle with an attached tooltip, collected during {@link #method_25426()}. */
    private static final class TooltipZone {
        /**
         * Bounds are copied from the widget the zone covers, so a zone matches exactly the area
         * where that widget sits.
         */
        final int x, y, w, h;
        final class_2561 text;
        TooltipZone(int x, int y, int w, int h, class_2561 text) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.text = text;
        }
        /**
         * Half-open test: a zone at x=10 with w=20 matches mx from 10 to 29 but not 30, so two
         * zones that only share an edge never both match.
         */
        boolean contains(int mx, int my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /** 0 = general, 1 = send, 2 = show. */
    private int tab = 0;
    /**
     * Always 0 to 4, because the cycle button advances it modulo 5; it picks the sample status
     * from SettingsLayout.previewStatus and survives rebuilds.
     */
    private int previewIndex = 0;
    /**
     * Refilled on every method_25426 pass and scanned in insertion order by method_25394, so the
     * earliest matching zone wins.
     */
    private final List<TooltipZone> tooltips = new ArrayList<>();

    public SettingsScreen(class_437 parent) {
        super(class_2561.method_43471("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Without this clear, every rebuild would add a second set of zones on top of the old
        // ones.
        tooltips.clear();
        ClientSettings settings = ClientSide.core().settings();
        // The same Metrics construction runs in method_25394, so widget positions and the drawn
        // chrome come from identical inputs.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_22789, this.field_22790);

        // Status cycle button: steps through the five preview statuses.
        this.method_37063(new class_4185(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH,
                class_2561.method_43470(">>"), b -> previewIndex = (previewIndex + 1) % 5));
        // This zone has no widget helper, so it is added by hand with the button's own bounds.
        tooltips.add(new TooltipZone(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH,
                class_2561.method_43471("gui.playerstatuses.settings.preview.hint")));

        // Tabs; the last one takes the remaining panel width.
        int thirdW = m.tabW;
        // showX is the second tab's left edge, one tab width and one gap past panelX.
        int showX = m.panelX + m.tabW + m.tabGap;
        // The third tab gets what is left after two tabs and two gaps, e.g. panelW 300, tabW 96,
        // tabGap 4 gives 300 - 200 = 100.
        int homeW = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, thirdW, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(showX, m.tabsY, thirdW, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(m.panelX + (m.tabW + m.tabGap) * 2, m.tabsY, homeW, m.tabH, 2,
                "gui.playerstatuses.settings.tab.show");

        // Only the current tab's widgets exist; a tab button reruns this method to create the
        // others.
        if (tab == 0) {
            // --- General tab: two columns ---
            int y = m.generalStartY;
            // Rows start at generalStartY and sit rowStep apart, left column at leftX and right at
            // rightX; each slider's min and max also clamp the value it can store.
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

            // Holograms: projection toggle, distance, pings and sound.
            addToggle(m.leftX, y + 4 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
                    class_2561.method_43471("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            // Same pattern as the other sliders: stored values are limited to 4 through 24 by
            // IntSlider's clamp.
            addSlider(m.rightX, y + 4 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX, y + 5 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
                    class_2561.method_43471("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + 5 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
                    class_2561.method_43471("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // --- Send / Show tabs: bulk buttons + a category grid ---
            boolean close = tab == 1;

            // close is true on the send tab, so the bulk buttons and grid act on send keys there
            // and show keys on the show tab; the rebuild afterwards regenerates each toggle's
            // on/off label from the new values.
            this.method_37063(new class_4185(m.leftX, m.bulkY, m.colW, m.subBtnH,
                    class_2561.method_43471("gui.playerstatuses.settings.all_on"),
                    b -> { SettingsLayout.setAllCategories(settings, close, true); rebuildScreen(); }));
            this.method_37063(new class_4185(m.rightX, m.bulkY, m.colW, m.subBtnH,
                    class_2561.method_43471("gui.playerstatuses.settings.all_off"),
                    b -> { SettingsLayout.setAllCategories(settings, close, false); rebuildScreen(); }));

            Category[] categories = Category.values();
            for (int i = 0; i < categories.length; i++) {
                Category cat = categories[i];
                // Categories fill two columns row by row: index 0 left and 1 right on the first
                // row, index 4 left on the third, since 4 / 2 = 2 row steps.
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                SettingsFile.Key<Boolean> key = close ? ClientSettings.send(cat) : ClientSettings.show(cat);
                // Category toggles pass a null tooltip key, so no zone is recorded for them.
                addToggle(x, y, m.colW, m.btnH, settings, key,
                        class_2561.method_43471(cat.translationKey()), null);
            }

            // Send-side extras below the grid: item projection and its slots.
            if (close) {
                // (length + 1) / 2 is the grid's row count rounded up, so with 7 categories the
                // extras sit 4 row steps below gridStartY, clear of the half-filled last row.
                int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                        class_2561.method_43471("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                        class_2561.method_43471("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Footer: reset on the left, Done on the right.
        this.method_37063(new class_4185(m.panelX, m.footerY, m.resetW, m.footerH,
                class_2561.method_43471("gui.playerstatuses.settings.reset"), b -> {
                    // Defaults are written, saved right away, then the screen is rebuilt so every
                    // widget shows them.
                    settings.resetDefaults();
                    ClientSide.core().save();
                    rebuildScreen();
                }));
        // Only the reset button carries a footer tooltip; Done has none.
        tooltips.add(new TooltipZone(m.panelX, m.footerY, m.resetW, m.footerH,
                class_2561.method_43471("gui.playerstatuses.settings.reset.tooltip")));
        // Done goes through method_25419, which saves and returns to parent.
        this.method_37063(new class_4185(m.doneX, m.footerY, m.doneW, m.footerH,
                class_5244.field_24334, b -> this.method_25419()));
    }

    @Override
    public void method_25394(class_4587 poseStack, int mouseX, int mouseY, float partialTick) {
        this.method_25420(poseStack);
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_22789, this.field_22790);
        ClientSettings settings = ClientSide.core().settings();

        // Title centred on half the screen width at the row Metrics gives.
        class_332.method_27534(poseStack, this.field_22793, this.field_22785, this.field_22789 / 2, m.titleY, -1);

        // --- live overhead preview ---
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
        class_2561 label = StatusText.overheadLabel(preview);
        int labelW = this.field_22793.method_27525(label);
        // The opacity setting feeds both drawHeaderChrome and StatusIcon.textColor, so the preview
        // follows the slider value each frame.
        int opacity = settings.get(ClientSettings.OPACITY).intValue();

        // Preview tab entry: the sample name plus the status suffix when the tab-list option is on.
        class_5250 tabSample = class_2561.method_43470("Alex");
        // The suffix is added only when the tab-list option is on, mirroring what TabListDecorator
        // would show.
        if (settings.get(ClientSettings.TAB_LIST).booleanValue()) {
            tabSample.method_10852(StatusText.tabSuffix(preview));
        }
        // Drop the suffix if the entry would outgrow its column.
        int maxTabW = m.previewCardW / 2 - 14;
        if (this.field_22793.method_27525(tabSample) > maxTabW) {
            tabSample = class_2561.method_43470("Alex");
        }
        // Measured after any fallback so the centring below uses the width actually drawn.
        int tabW = this.field_22793.method_27525(tabSample);

        // Half-open hover test over the preview card, the same rule TooltipZone uses.
        boolean cardHover = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
        // Filled by drawHeaderChrome: label, name and tab entry positions as x/y pairs.
        int[] pos = new int[6];
        // drawHeaderChrome fills rectangles through the callback and writes the text anchors into
        // pos; the text calls come after it so they draw over those fills. The current time is
        // passed in on every frame.
        SettingsLayout.drawHeaderChrome(
                (x0, y0, x1, y1, argb) -> class_332.method_25294(poseStack, x0, y0, x1, y1, argb),
                m, tab, cardHover, preview, labelW, opacity, tabW, System.currentTimeMillis(), pos);
        // The label is drawn at its anchor as given, while the name and tab entry below are
        // centred on theirs by subtracting half their width.
        this.field_22793.method_30883(poseStack, label, pos[0], pos[1], StatusIcon.textColor(opacity));
        // In compact layouts the sample name is skipped and pos[2] and pos[3] go unused.
        if (!m.compact) {
            int nameW = this.field_22793.method_1727("Alex");
            this.field_22793.method_1729(poseStack, "Alex", pos[2] - nameW / 2.0f, pos[3], -1643021);
        }
        this.field_22793.method_30881(poseStack, tabSample, pos[4] - tabW / 2.0f, pos[5], -1);

        // The explanatory hint only appears on the send and show tabs.
        if (tab != 0) {
            class_2561 hint = class_2561.method_43471(tab == 1
                    ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            class_332.method_27534(poseStack, this.field_22793, hint, this.field_22789 / 2, m.hintY, -5195576);
        }

        // Widgets are drawn by the superclass after the custom card so they sit above it, and
        // before the tooltip loop.
        super.method_25394(poseStack, mouseX, mouseY, partialTick);

        // Tooltips last, so they draw above everything.
        for (TooltipZone zone : tooltips) {
            // The break means at most one tooltip per frame, taken from the first zone in list
            // order that contains the mouse.
            if (zone.contains(mouseX, mouseY)) {
                this.method_25417(poseStack, this.field_22793.method_1728(zone.text, 200), mouseX, mouseY);
                break;
            }
        }
    }

    /** Rebuild widgets after a bulk action so every toggle/slider re-syncs to the stored values. */
    private void rebuildScreen() {
        // method_25426 clears tooltips itself, so this pair leaves one fresh set of widgets and
        // zones.
        this.method_37067();
        this.method_25426();
    }

    private void addTabButton(int x, int y, int w, int h, int index, String key) {
        class_4185 button = new class_4185(x, y, w, h, class_2561.method_43471(key), b -> {
            tab = index;
            rebuildScreen();
        });
        // Set from the current tab at build time: the active tab's button gets false, the rest
        // true; a click changes tab and rebuilds, so the flags are recomputed.
        button.field_22763 = tab != index;
        this.method_37063(button);
    }

    private void addSlider(int x, int y, int w, int h, ClientSettings settings, SettingsFile.Key<Integer> key,
                           int min, int max, String labelKey, String tooltipKey) {
        // The slider stores into key whenever its value is applied; a null tooltipKey skips the
        // zone.
        this.method_37063(new IntSlider(x, y, w, h, settings, key, min, max, labelKey));
        if (tooltipKey != null) {
            tooltips.add(new TooltipZone(x, y, w, h, class_2561.method_43471(tooltipKey)));
        }
    }

    private void addToggle(int x, int y, int w, int h, ClientSettings settings, SettingsFile.Key<Boolean> key,
                           class_2561 label, String tooltipKey) {
        // The initial label reflects the stored value; on click the handler reads the stored value
        // again rather than a cached flag, flips it, writes it back and updates only this button's
        // message, with no save until the screen closes.
        class_4185 button = new class_4185(x, y, w, h, toggleMessage(label, settings.get(key).booleanValue()), b -> {
            boolean value = !settings.get(key).booleanValue();
            settings.set(key, value);
            b.method_25355(toggleMessage(label, value));
        });
        this.method_37063(button);
        if (tooltipKey != null) {
            tooltips.add(new TooltipZone(x, y, w, h, class_2561.method_43471(tooltipKey)));
        }
    }

    private static class_2561 toggleMessage(class_2561 label, boolean on) {
        // On picks options.on with field_1060, off picks options.off with field_1061; the result
        // is the label, then ": ", then this coloured state.
        class_2561 state = class_2561.method_43471(on ? "options.on" : "options.off")
                .method_27692(on ? class_124.field_1060 : class_124.field_1061);
        return label.method_27661().method_27693(": ").method_10852(state);
    }

    /**
     * Covers ways of leaving the screen that bypass method_25419.
     */
    @Override
    public void method_25432() {
        // Persist on every exit path, not just Done.
        ClientSide.core().save();
    }

    @Override
    public void method_25419() {
        // Saves before handing field_22787 and parent to ClientAccess.setScreen.
        ClientSide.core().save();
        ClientAccess.setScreen(this.field_22787, parent);
    }

    /** A slider bound to an integer settings key, clamped to {@code [min, max]}. */
    private static final class IntSlider extends class_357 {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int w, int h, ClientSettings settings, SettingsFile.Key<Integer> key,
                  int min, int max, String translationKey) {
            // The message starts empty because translationKey, min and max are not yet assigned
            // while the super constructor runs; the method_25346 call at the end fills it once
            // they are.
            super(x, y, w, h, class_2561.method_43473(), toSlider(settings.get(key).intValue(), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            this.method_25346();
        }

        private static double toSlider(int value, int min, int max) {
            // A zero or negative range maps to 0.0 instead of dividing by zero or a negative span;
            // e.g. value 30 on 1..60 gives 29 / 59, about 0.49.
            if (max <= min) {
                return 0.0;
            }
            return (double) (value - min) / (double) (max - min);
        }

        private int currentInt() {
            // Maps field_22753 back to an integer: 0.5 on 1..60 gives round(1 + 29.5) = 31; the
            // clamp keeps the result inside [min, max] even if field_22753 strays outside 0..1.
            int v = (int) Math.round(min + this.field_22753 * (max - min));
            return Math.max(min, Math.min(max, v));
        }

        @Override
        protected void method_25346() {
            // The label key gets the current integer as its single argument, so the text always
            // shows the rounded value that would be stored.
            this.method_25355(class_2561.method_43469(this.translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void method_25344() {
            // Stores the rounded, clamped integer, never the raw slider fraction.
            settings.set(key, currentInt());
        }
    }
}
