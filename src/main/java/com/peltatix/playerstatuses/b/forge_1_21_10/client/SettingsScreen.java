/*
 * Builds the mod's tabbed in-game settings menu. init() takes layout metrics from SettingsLayout
 * for the current size, then adds a background chrome renderable, the preview cycle button, three
 * tab buttons, the selected tab's widgets and a reset/done footer. Any change that alters which
 * widgets exist clears every widget and re-runs init(): switching tab, the bulk category buttons
 * and reset. Only currentTab and previewIndex carry over between rebuilds. Sliders and toggles
 * write straight into the shared ClientSettings, which is saved when the screen is closed or
 * removed, and at once on reset.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10.client;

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

/** In-game settings — tabs take the full width; sliders and toggles share a two-column grid. */
public class SettingsScreen extends Screen {

    /**
     * Screen handed back by onClose.
     */
    private final Screen parent;
    /**
     * A field, so it survives rebuildScreen; init reads it to choose which widgets to add and
     * addTabButton reads it to disable the selected tab.
     */
    private int currentTab = 0; // 0 = General, 1 = Send, 2 = Show
    /**
     * Stays within 0 to 4, because the cycle button adds one modulo 5 and so pressing at 4 gives
     * 0. renderChrome passes it to SettingsLayout.previewStatus on every frame.
     */
    private int previewIndex = 0; // cycles through the preview samples


    public SettingsScreen(final Screen parent) {
        super(Component.translatable("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Fetched once per init; every lambda below captures this instance and writes into it
        // until the next rebuild.
        final ClientSettings settings = ClientSide.core().settings();

        // Layout geometry comes from SettingsLayout.
        final SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.width, this.height);

        // The preview panel and header are drawn behind the widgets.
        this.addRenderableOnly((graphics, mouseX, mouseY, partialTick) ->
                this.renderChrome(graphics, m, settings, mouseX, mouseY));

        // ">>" under the preview cycles which sample status the preview shows.
        final Button cycleBtn = Button.builder(Component.literal(">>"),
                        btn -> this.previewIndex = (this.previewIndex + 1) % 5)
                .bounds(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint")))
                .build();
        this.addRenderableWidget(cycleBtn);

        // Tabs 0 and 1 are tabW wide, each followed by tabGap, so tab 2 starts two steps in; with
        // panelX 10, tabW 100 and tabGap 4, tab 1 sits at 114 and tab 2 at 218.
        final int tab1X = m.panelX + m.tabW + m.tabGap;
        final int tab2X = m.panelX + (m.tabW + m.tabGap) * 2;
        // Tab 2 takes whatever width is left, so the three tabs end exactly at the panel's right
        // edge; panelW 310 with tabW 100 and gap 4 gives 102.
        final int tab2W = m.panelW - (m.tabW + m.tabGap) * 2; // absorbs rounding
        this.addTabButton(m.panelX, m.tabsY, m.tabW, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        this.addTabButton(tab1X, m.tabsY, m.tabW, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        this.addTabButton(tab2X, m.tabsY, tab2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // General tab: a two-column grid with the left column at leftX, the right at rightX and
        // row r at generalStartY + r * rowStep. Rows 0 and 1 hold sliders, rows 2, 3 and 5
        // toggles, and row 4 pairs the projection toggle with its distance slider.
        if (this.currentTab == 0) {
            final int startY = m.generalStartY;
            // The min and max given here bound each slider; IntSlider clamps every value it writes
            // to them, e.g. AFK minutes stays within 1 to 60.
            this.addSlider(m.leftX, startY, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            this.addSlider(m.rightX, startY, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            this.addSlider(m.leftX, startY + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            this.addSlider(m.rightX, startY + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            this.addToggle(m.leftX, startY + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING,
                    Component.translatable("gui.playerstatuses.settings.hide_when_sneaking"),
                    "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            this.addToggle(m.rightX, startY + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN,
                    Component.translatable("gui.playerstatuses.settings.show_own"),
                    "gui.playerstatuses.settings.show_own.tooltip");
            this.addToggle(m.leftX, startY + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST,
                    Component.translatable("gui.playerstatuses.settings.tab_list"),
                    "gui.playerstatuses.settings.tab_list.tooltip");
            this.addToggle(m.rightX, startY + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES,
                    Component.translatable("gui.playerstatuses.settings.arm_poses"),
                    "gui.playerstatuses.settings.arm_poses.tooltip");
            this.addToggle(m.leftX, startY + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
                    Component.translatable("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            this.addSlider(m.rightX, startY + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            this.addToggle(m.leftX, startY + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
                    Component.translatable("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            this.addToggle(m.rightX, startY + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
                    Component.translatable("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Tab 1 binds its category toggles to ClientSettings.send keys and tab 2 to
            // ClientSettings.show keys; the same flag is handed to SettingsLayout.setAllCategories
            // for the bulk buttons.
            final boolean forShowing = this.currentTab == 1;
            // Bulk changes rebuild the screen because each toggle fixes its label when built and
            // would otherwise keep showing its old on/off state.
            this.addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_on"),
                    btn -> { SettingsLayout.setAllCategories(settings, forShowing, true); this.rebuildScreen(); })
                    .bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
            this.addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_off"),
                    btn -> { SettingsLayout.setAllCategories(settings, forShowing, false); this.rebuildScreen(); })
                    .bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());
            final Category[] categories = Category.values();
            // Categories fill the grid row by row in enum order: even indexes go left, odd ones
            // right, in row i / 2, so index 5 lands in the right column of row 2.
            for (int i = 0; i < categories.length; i++) {
                final Category category = categories[i];
                final int x = (i % 2 == 0) ? m.leftX : m.rightX;
                final int y = m.gridStartY + (i / 2) * m.rowStep;
                final SettingsFile.Key<Boolean> key = forShowing ? ClientSettings.send(category) : ClientSettings.show(category);
                // A null tooltip key leaves category toggles without a tooltip.
                this.addToggle(x, y, m.colW, m.btnH, settings, key,
                        Component.translatable(category.translationKey()), null);
            }
            // Send tab only: the projection toggles sit in the row after the category grid.
            if (forShowing) {
                // (length + 1) / 2 is the number of grid rows rounded up, so this row sits just
                // below the last category row; 7 categories put it in row 4.
                final int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
                this.addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                        Component.translatable("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                this.addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                        Component.translatable("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Reset saves immediately and rebuilds, so every toggle and slider re-reads its value from
        // the restored defaults.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"),
                btn -> { settings.resetDefaults(); ClientSide.core().save(); this.rebuildScreen(); })
                .bounds(m.panelX, m.footerY, m.resetW, m.footerH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip")))
                .build());
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, btn -> this.onClose())
                .bounds(m.doneX, m.footerY, m.doneW, m.footerH).build());
    }

    /** Draws the title, the status preview card and the hint line. */
    private void renderChrome(final GuiGraphics g, final SettingsLayout.Metrics m,
                              final ClientSettings settings, final int mouseX, final int mouseY) {
        g.drawCenteredString(this.font, this.title, this.width / 2, m.titleY, 0xFFFFFFFF);

        // SettingsLayout places and paints the preview shapes; this method only draws the text.
        final PlayerStatus preview = SettingsLayout.previewStatus(this.previewIndex, settings);
        // Label and tab-entry widths are measured here and passed to
        // SettingsLayout.drawHeaderChrome, since that call paints the shapes while this method
        // draws the text.
        final Component badgeLabel = StatusText.overheadLabel(preview);
        final int badgeTextW = this.font.width(badgeLabel);
        final int opacity = settings.get(ClientSettings.OPACITY);
        // The tab-list sample is a fixed sample name, plus the same StatusText.tabSuffix the tab
        // list appends, but only while the tab-list option is on.
        MutableComponent tabEntry = Component.literal("Alex");
        if (settings.get(ClientSettings.TAB_LIST)) tabEntry.append(StatusText.tabSuffix(preview));
        // An entry wider than half the card minus 14 pixels drops its suffix; a 200-pixel card
        // allows 86 pixels.
        if (this.font.width(tabEntry) > m.previewCardW / 2 - 14)
            tabEntry = Component.literal("Alex"); // long labels degrade to the plain name
        final int tabEntryW = this.font.width(tabEntry);
        // Hit test on the preview card rectangle, inclusive on the left and top and exclusive on
        // the right and bottom; the result goes to drawHeaderChrome.
        final boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;

        // Out-parameter filled by drawHeaderChrome with three x,y pairs, read below as the badge
        // text's left edge, then the name's centre, then the tab entry's centre (widths are halved
        // off x).
        final int[] origin = new int[6];
        SettingsLayout.drawHeaderChrome(g::fill, m, this.currentTab, hovered, preview,
                badgeTextW, opacity, tabEntryW, System.currentTimeMillis(), origin);
        // Text inside the preview card is clipped to the card.
        g.enableScissor(m.panelX + 1, m.previewY + 1,
                m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
        g.drawString(this.font, badgeLabel, origin[0], origin[1], StatusIcon.textColor(opacity), false);
        // The compact layout leaves out the name line.
        if (!m.compact) {
            final int nameW = this.font.width("Alex");
            g.drawString(this.font, "Alex", origin[2] - nameW / 2, origin[3], 0xFFE6EDF3, false);
        }
        g.drawString(this.font, tabEntry, origin[4] - tabEntryW / 2, origin[5], 0xFFFFFFFF, true);
        // Ends the clip region opened above so later drawing this frame is not clipped to the
        // card.
        g.disableScissor();

        // One-line hint on tabs 1/2 — tab 0 explains its options in per-widget tooltips.
        if (this.currentTab != 0) {
            final Component hint = Component.translatable(this.currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint"
                    : "gui.playerstatuses.settings.show.hint");
            g.drawCenteredString(this.font, hint, this.width / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /**
     * clearWidgets also drops the chrome renderable, so init adds everything back exactly once;
     * without the clear each rebuild would stack duplicate widgets.
     */
    private void rebuildScreen() {
        this.clearWidgets();
        this.init();
    }

    /**
     * The selected tab's button is inactive, so it cannot be pressed and reads as the current tab;
     * pressing any other tab sets currentTab and rebuilds.
     */
    private void addTabButton(final int x, final int y, final int w, final int h, final int tab, final String key) {
        final Button button = Button.builder(Component.translatable(key),
                        btn -> { this.currentTab = tab; this.rebuildScreen(); })
                .bounds(x, y, w, h).build();
        button.active = this.currentTab != tab;
        this.addRenderableWidget(button);
    }

    /**
     * key1 is the label's translation key; IntSlider formats it with the current number.
     */
    private void addSlider(final int x, final int y, final int width, final int height,
                           final ClientSettings settings, final SettingsFile.Key<Integer> key,
                           final int min, final int max, final String key1, final String tooltipKey) {
        final IntSlider slider = new IntSlider(x, y, width, height, settings, key, min, max, key1);
        if (tooltipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        this.addRenderableWidget(slider);
    }

    private void addToggle(final int x, final int y, final int width, final int height,
                           final ClientSettings settings, final SettingsFile.Key<Boolean> key,
                           final Component label, final String tooltipKey) {
        // The label comes from the stored value when the button is built. On each click the
        // handler reads the setting again rather than keeping its own state, flips it, and
        // rewrites only this button's message.
        final Button.Builder builder = Button.builder(
                        toggleMessage(label, settings.get(key)),
                        btn -> {
                            final boolean now = !settings.get(key);
                            settings.set(key, now);
                            btn.setMessage(toggleMessage(label, now));
                        })
                .bounds(x, y, width, height);
        if (tooltipKey != null) builder.tooltip(Tooltip.create(Component.translatable(tooltipKey)));
        this.addRenderableWidget(builder.build());
    }

    /**
     * Returns the label, then ": ", then the translated on/off word in green when on or red when
     * off. copy() leaves the passed label untouched, so it can be reused on every click.
     */
    private static Component toggleMessage(final Component label, final boolean on) {
        final Component state = Component.translatable(on ? "options.on" : "options.off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        return label.copy().append(": ").append(state);
    }

    @Override
    public void removed() {
        // Saves whenever the screen is removed, so changes persist even if the screen is left
        // without onClose.
        ClientSide.core().save();
    }

    @Override
    public void onClose() {
        ClientSide.core().save();
        ClientAccess.setScreen(this.minecraft, this.parent);
    }

    /** Integer slider that writes through to {@link ClientSettings}, showing "Label: N". */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(final int x, final int y, final int width, final int height, final ClientSettings settings,
                  final SettingsFile.Key<Integer> key, final int min, final int max, final String translationKey) {
            // super needs the start position in 0..1, taken from the stored value by toSlider. The
            // real message is set only after the fields exist, because updateMessage reads them.
            super(x, y, width, height, Component.empty(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            this.updateMessage();
        }

        private static double toSlider(int val, int lo, int hi) {
            // A zero or reversed range gives 0 instead of dividing by zero. Example: value 30 in
            // 1..60 gives 29 / 59, about 0.49.
            if (hi <= lo) return 0;
            return (double) (val - lo) / (double) (hi - lo);
        }

        private int currentInt() {
            // Inverse of toSlider: maps the 0..1 position back onto the range, rounds, then clamps
            // to min..max. Position 0.49 in 1..60 gives round(29.91) = 30.
            int v = (int) Math.round(this.min + this.value * (this.max - this.min));
            return Math.max(this.min, Math.min(this.max, v));
        }

        @Override protected void updateMessage() {
            this.setMessage(Component.translatable(this.translationKey, Integer.toString(this.currentInt())));
        }

        /**
         * Every slider movement is written straight into settings; saving happens on reset or when
         * the screen closes.
         */
        @Override protected void applyValue() {
            this.settings.set(this.key, this.currentInt());
        }
    }
}
