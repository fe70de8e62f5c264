/*
 * Builds a three-tab settings screen whose widgets read and write one shared ClientSettings
 * object, so each click or slider move changes the live settings at once. init computes a single
 * SettingsLayout.Metrics from the screen size and lays out every widget from it. It adds either
 * the general sliders and toggles or the per-category grid, depending on currentTab. A render-only
 * drawable paints the title, the header chrome and a preview of a sample status each frame,
 * resolved through SettingsLayout and StatusText. Changes that affect several widgets (tab switch,
 * bulk on/off, reset) go through rebuildScreen, while a single toggle only relabels itself;
 * settings are saved on reset, on close and on removal.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.client;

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

/**
 * The in-game settings UI: a tabbed interface (General / Send / Show) that
 * edits {@link ClientSettings} live, with a preview status in the header
 * that can be cycled.
 */
public class SettingsScreen extends Screen {

    /**
     * Screen that onClose switches back to.
     */
    private final Screen parent;
    /** 0 = General, 1 = Send, 2 = Show. */
    private int currentTab = 0;
    /** Index of the preview status shown in the header (cycles through 5). */
    private int previewIndex = 0;

    public SettingsScreen(Screen parent) {
        super(Component.translatable("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Captured by the chrome drawable and by every widget lambda built below, so they all read
        // and mutate this one instance.
        ClientSettings settings = ClientSide.core().settings();
        // Recomputed on every init from the current width and height, so a resize that re-runs
        // init re-lays out everything.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.width, this.height);

        // Backdrop + header with the preview, and the preview cycle button;
        // all geometry comes from SettingsLayout.
        addRenderableOnly((gfx, mx, my, pt) -> renderChrome(gfx, m, settings, mx, my));
        // Modulo 5 wraps back to 0 after the fifth preview; no rebuild is needed because
        // renderChrome reads previewIndex every frame.
        Button cycleBtn = Button.builder(Component.literal(">>"),
                        b -> previewIndex = (previewIndex + 1) % 5)
                .bounds(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint")))
                .build();
        addRenderableWidget(cycleBtn);

        // Tab row. The active tab is disabled (greyed, non-pressable).
        int t0W = m.tabW;
        // Tabs 0 and 1 share width tabW, and the third starts two tab-plus-gap steps in and takes
        // whatever panel width remains. Example: panelW 300, tabW 96, tabGap 6 gives t1X = panelX
        // + 102, t2X = panelX + 204, t2W = 300 - 204 = 96.
        int t1X = m.panelX + m.tabW + m.tabGap;
        int t2X = m.panelX + (m.tabW + m.tabGap) * 2;
        int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // Only the current tab's widgets exist; switching tabs rebuilds the whole screen.
        if (currentTab == 0) {
            initGeneral(settings, m);
        } else {
            initCategories(settings, m, currentTab == 1);
        }

        // Footer: reset (left), done (right).
        addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"),
                        b -> {
                            // Order matters: reset, persist, then rebuild, because the existing
                            // sliders and toggle labels were built from the old values and would
                            // otherwise keep showing them.
                            settings.resetDefaults();
                            ClientSide.core().save();
                            rebuildScreen();
                        })
                .bounds(m.panelX, m.footerY, m.resetW, m.footerH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip")))
                .build());
        // Done goes through onClose, which saves and switches to parent.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(m.doneX, m.footerY, m.doneW, m.footerH)
                .build());
    }

    /** The general tab: tunable sliders + boolean toggles in a two-column grid. */
    private void initGeneral(ClientSettings settings, SettingsLayout.Metrics m) {
        // Rows sit rowStep apart, with left and right columns sharing colW. Example: generalStartY
        // 60 and rowStep 24 put row 5 at y 180.
        int y = m.generalStartY;
        // Row 0 (sliders)
        addSlider(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60,
                "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
        // The min and max passed here are inclusive integer bounds that IntSlider rounds and
        // clamps to; ICON_SCALE runs 50 to 200.
        addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200,
                "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
        // Row 1 (sliders)
        addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128,
                "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
        addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100,
                "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
        // Rows 2-3 (toggles), same widget kind as the send/show tabs.
        addToggle(m.leftX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING,
                Component.translatable("gui.playerstatuses.settings.hide_when_sneaking"), "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
        addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN,
                Component.translatable("gui.playerstatuses.settings.show_own"), "gui.playerstatuses.settings.show_own.tooltip");
        addToggle(m.leftX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST,
                Component.translatable("gui.playerstatuses.settings.tab_list"), "gui.playerstatuses.settings.tab_list.tooltip");
        addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES,
                Component.translatable("gui.playerstatuses.settings.arm_poses"), "gui.playerstatuses.settings.arm_poses.tooltip");
        // Head hologram projections
        addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
                Component.translatable("gui.playerstatuses.settings.holo_projections"),
                "gui.playerstatuses.settings.holo_projections.tooltip");
        addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
                "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
        // Advanced toggles
        addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
                Component.translatable("gui.playerstatuses.settings.allow_holo_pings"),
                "gui.playerstatuses.settings.allow_holo_pings.tooltip");
        addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
                Component.translatable("gui.playerstatuses.settings.holo_sound"),
                "gui.playerstatuses.settings.holo_sound.tooltip");
    }

    /** The send/show tabs: All on/off bulk buttons plus one toggle per category. */
    private void initCategories(ClientSettings settings, SettingsLayout.Metrics m, boolean sending) {
        // All on / All off select this whole tab.
        addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_on"),
                        b -> { SettingsLayout.setAllCategories(settings, sending, true); rebuildScreen(); })
                .bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
        // Both bulk buttons rebuild afterwards because the category toggles below captured the old
        // values in their labels.
        addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_off"),
                        b -> { SettingsLayout.setAllCategories(settings, sending, false); rebuildScreen(); })
                .bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());

        // One toggle per category, in two columns.
        Category[] categories = Category.values();
        // Categories follow enum order: even indices go left, odd go right, and i / 2 picks the
        // row. Example: i = 5 lands in the right column of row 2, at gridStartY + 2 * rowStep.
        for (int i = 0; i < categories.length; i++) {
            Category c = categories[i];
            int x = (i % 2 == 0) ? m.leftX : m.rightX;
            int y = m.gridStartY + (i / 2) * m.rowStep;
            // The same loop serves both tabs; only the key chosen by sending differs, and category
            // toggles get no tooltip.
            SettingsFile.Key<Boolean> key = sending ? ClientSettings.send(c) : ClientSettings.show(c);
            addToggle(x, y, m.colW, m.btnH, settings, key, Component.translatable(c.translationKey()), null);
        }

        // Send tab only: the two hologram-projection share controls, on the
        // row after the category grid.
        if (sending) {
            // (length + 1) / 2 is the grid's row count rounded up, so the extra row follows the
            // grid even with an odd count. Example: 7 categories give 4 rows, so extraY =
            // gridStartY + 4 * rowStep.
            int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
            addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                    Component.translatable("gui.playerstatuses.settings.send_projections"),
                    "gui.playerstatuses.settings.send_projections.tooltip");
            addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                    Component.translatable("gui.playerstatuses.settings.send_projection_slots"),
                    "gui.playerstatuses.settings.send_projection_slots.tooltip");
        }
    }

    /**
     * Draws the title, the header chrome and the preview status: the overhead
     * label, the player's name and a mock tab-list entry, resolved live from
     * the current settings (see {@link StatusText}).
     */
    private void renderChrome(GuiGraphics g, SettingsLayout.Metrics m, ClientSettings settings,
                              int mouseX, int mouseY) {
        g.drawCenteredString(this.font, this.title, this.width / 2, m.titleY, 0xFFFFFFFF);

        // The preview is derived from previewIndex and the current settings on every frame, so
        // flipping a toggle updates the header without a rebuild.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
        Component badgeLabel = StatusText.overheadLabel(preview);
        int badgeTextW = this.font.width(badgeLabel);

        // Opacity setting value (20..100).
        int alpha = settings.get(ClientSettings.OPACITY);

        // Mock tab-list entry; falls back to the bare name if the suffix
        // doesn't fit in half the preview card.
        MutableComponent tabEntry = Component.literal("Alex");
        // The suffix is appended only when TAB_LIST is on, matching what TabListDecorator does.
        if (settings.get(ClientSettings.TAB_LIST)) tabEntry.append(StatusText.tabSuffix(preview));
        // Example: previewCardW 200 allows 86 pixels; a longer entry drops the whole suffix rather
        // than being cut.
        int maxTabW = m.previewCardW / 2 - 14;
        if (this.font.width(tabEntry) > maxTabW) tabEntry = Component.literal("Alex");
        int tabEntryW = this.font.width(tabEntry);

        // Hover test over the preview card's rectangle, inclusive at the left and top edges and
        // exclusive at the right and bottom.
        boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
        // Text anchor points filled in by drawHeaderChrome: label, name, tab entry (x, y each).
        int[] px = new int[6];
        // g::fill serves as the fill callback, so the layout code draws rectangles without holding
        // GuiGraphics. It writes six coordinates into px, which must be allocated before this call
        // and read only after it.
        SettingsLayout.drawHeaderChrome(g::fill, m, currentTab, hovered, preview,
                badgeTextW, alpha, tabEntryW, System.currentTimeMillis(), px);

        // Clips the text below to one pixel inside the card, so an overlong label cannot spill
        // outside it.
        g.enableScissor(m.panelX + 1, m.previewY + 1,
                m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
        // Overhead label in the opacity-scaled status colour, without shadow.
        g.drawString(this.font, badgeLabel, px[0], px[1], StatusIcon.textColor(alpha), false);
        // Player name (hidden in the compact layout).
        if (!m.compact) {
            int nameW = this.font.width("Alex");
            // px[2] and px[4] are centre x positions, so half the text width is subtracted to
            // centre it.
            g.drawString(this.font, "Alex", px[2] - nameW / 2, px[3], 0xFFE6EDF3, false);
        }
        // Tab-list entry mock.
        g.drawString(this.font, tabEntry, px[4] - tabEntryW / 2, px[5], 0xFFFFFFFF, true);
        // Must come after the last scissored draw; otherwise the hint below would also be clipped
        // to the card.
        g.disableScissor();

        // Hint line explaining what the toggles on the send/show tabs do.
        if (currentTab != 0) {
            // Tab 1 is Send and tab 2 is Show; tab 0 has no hint.
            Component hint = Component.translatable(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint"
                    : "gui.playerstatuses.settings.show.hint");
            g.drawCenteredString(this.font, hint, this.width / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /**
     * Rebuilds widgets after a bulk category change, tab switch, or reset so
     * the toggle states stay in sync.
     */
    private void rebuildScreen() {
        // Removes the widgets and the chrome drawable together, so init can add everything again
        // without duplicates. currentTab and previewIndex are fields and survive the rebuild.
        clearWidgets();
        init();
    }

    private void addTabButton(int x, int y, int w, int h, int tab, String translationKey) {
        // The click handler records the tab and rebuilds; the active tab's button is disabled, so
        // clicking it again does nothing.
        Button b = Button.builder(Component.translatable(translationKey),
                        btn -> { currentTab = tab; rebuildScreen(); })
                .bounds(x, y, w, h)
                .build();
        b.active = currentTab != tab; // greyed for the active tab
        addRenderableWidget(b);
    }

    private void addSlider(int x, int y, int w, int h, ClientSettings settings,
                           SettingsFile.Key<Integer> key, int min, int max,
                           String translationKey, String tooltipKey) {
        IntSlider slider = new IntSlider(x, y, w, h, settings, key, min, max, translationKey);
        // A null key means no tooltip.
        if (tooltipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        addRenderableWidget(slider);
    }

    private void addToggle(int x, int y, int w, int h, ClientSettings settings,
                           SettingsFile.Key<Boolean> key, Component label, String tooltipKey) {
        // The initial label is built from the stored value at this moment, which is why bulk
        // changes and resets must rebuild.
        Button.Builder builder = Button.builder(toggleMessage(label, settings.get(key)), b -> {
            // Reads the stored value on every click instead of a captured flag, so the toggle
            // always flips the current setting. It only relabels the button and does not save.
            boolean next = !settings.get(key);
            settings.set(key, next);
            b.setMessage(toggleMessage(label, next));
        }).bounds(x, y, w, h);
        if (tooltipKey != null) builder.tooltip(Tooltip.create(Component.translatable(tooltipKey)));
        addRenderableWidget(builder.build());
    }

    /** "<label>: <On/Off>" with the state coloured green/red. */
    private static Component toggleMessage(Component label, boolean on) {
        // options.on and options.off are the game's own translation keys.
        Component state = Component.translatable(on ? "options.on" : "options.off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        // copy() leaves the caller's label unchanged, since append mutates, so the same label can
        // be reused on every relabel.
        return label.copy().append(": ").append(state);
    }

    @Override
    public void removed() {
        // Saving on removal also covers exits that do not pass through onClose.
        ClientSide.core().save();
    }

    @Override
    public void onClose() {
        // Persist explicitly before returning to the parent screen (also saved
        // when the screen is removed).
        ClientSide.core().save();
        // ClientAccess.setScreen switches the client back to the parent screen.
        ClientAccess.setScreen(this.minecraft, parent);
    }

    /**
     * A slider bound to one integer setting. The slider moves as a fraction of
     * the integer range; the displayed and stored value is the rounded integer.
     */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int w, int h, ClientSettings settings,
                  SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
            // The super constructor gets the starting fraction and an empty message. updateMessage
            // runs only after the fields are set, because currentInt needs min and max.
            super(x, y, w, h, Component.empty(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            updateMessage();
        }

        /** Maps an integer in [min, max] to a [0,1] slider fraction. */
        private static double toSlider(int val, int min, int max) {
            // A zero or inverted range pins the slider at its start instead of dividing by zero.
            // Example: value 30 in 1..60 gives 29 / 59, about 0.49.
            if (max <= min) return 0.0;
            return (double) (val - min) / (double) (max - min);
        }

        /** The current slider fraction rounded back to an integer in [min, max]. */
        private int currentInt() {
            // Rounds to the nearest integer, then clamps so a fraction just outside 0..1 still
            // gives a value in range. Example: 0.49 in 1..60 gives round(1 + 28.91) = 30.
            int raw = (int) Math.round(min + this.value * (max - min));
            return Math.max(min, Math.min(max, raw));
        }

        @Override
        protected void updateMessage() {
            // The translation gets the integer as its one argument.
            this.setMessage(Component.translatable(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void applyValue() {
            // Stores the value on every slider change without saving; saving happens when the
            // screen closes or is removed.
            settings.set(key, currentInt());
        }
    }
}
