/*
 * Builds the mod's client settings screen: every init pass recreates all widgets for the current
 * window size and tab from SettingsLayout.Metrics, while a render-only lambda repaints the title,
 * the preview card and the hint on each frame. Toggles and sliders write straight into the one
 * ClientSettings instance from ClientSide.core(). Tab switches, bulk buttons and reset call
 * rebuildScreen, which clears the widgets and reruns init so every label shows the new values.
 * currentTab and previewIndex are fields, so they survive those rebuilds. Settings are persisted
 * through ClientSide.core().save() on reset, on Done and when the screen is removed.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.client;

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

/** Client-side settings: a preview card, a tabbed settings body (General / Send / Show) and a
 *  Reset button. Layout lives in {@link SettingsLayout}; {@link #init} here only adds the widgets.
 *  The "Send" tab picks which status categories you share; "Show" picks which categories of
 *  others are shown to you. Saved on reset and when the screen closes. */
public class SettingsScreen extends Screen {
    /**
     * Screen to return to when this one closes.
     */
    private final Screen parent;

    /** 0 = General, 1 = Send, 2 = Show. */
    private int currentTab = 0;
    /** Preview status index cycled by the preview's ">>" button. */
    private int previewIndex = 0;

    public SettingsScreen(Screen parent) {
        super(Component.translatable("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Every widget lambda below captures this same instance, so a click changes the object
        // that save() later persists.
        ClientSettings settings = ClientSide.core().settings();
        // Metrics are recomputed from the current width and height on each init, so the widgets
        // and the chrome (which is handed the same m) always share one geometry.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.width, this.height);

        // Preview card chrome drawn as a renderable so it is repainted every frame.
        addRenderableOnly((g, mx, my, pt) -> renderChrome(g, m, settings, mx, my));

        // ">>" cycles the preview status shown in the preview card.
        Button cycleBtn = Button.builder(Component.literal(">>"), b -> previewIndex = (previewIndex + 1) % 5)
                .bounds(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint")))
                .build();
        // Only the field changes here and no rebuild is needed, because the chrome lambda reads
        // previewIndex on every frame. The modulo wraps the index through 0 to 4, so a click at 4
        // goes back to 0.
        addRenderableWidget(cycleBtn);

        // Tabs (active tab disabled = shown pressed/highlighted).
        int t0W = m.tabW, t1X = m.panelX + m.tabW + m.tabGap;
        // The first two tabs are tabW wide and the third takes what is left of panelW, so the bar
        // ends flush with the panel. For example, with panelW 300, tabW 96 and tabGap 4, the third
        // tab starts at panelX + 200 and is 100 wide.
        int t2X = m.panelX + (m.tabW + m.tabGap) * 2, t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // General tab: a two-column grid where row r sits at generalStartY + r * rowStep. The min
        // and max passed to each slider are the bounds IntSlider clamps to.
        if (currentTab == 0) {
            // Two columns of display sliders and toggles, anchored to the shared column positions
            // (SettingsLayout leftX/rightX).
            int y = m.generalStartY;
            addSlider(m.leftX,  y,                        m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES,         1,  60, "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y,                        m.colW, m.btnH, settings, ClientSettings.ICON_SCALE,          50, 200, "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX,  y + m.rowStep,            m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE,       4,  128, "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep,            m.colW, m.btnH, settings, ClientSettings.OPACITY,             20, 100, "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            addToggle(m.leftX,  y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING, Component.translatable("gui.playerstatuses.settings.hide_when_sneaking"), "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN,        Component.translatable("gui.playerstatuses.settings.show_own"),        "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(m.leftX,  y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST,        Component.translatable("gui.playerstatuses.settings.tab_list"),        "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES,        Component.translatable("gui.playerstatuses.settings.arm_poses"),        "gui.playerstatuses.settings.arm_poses.tooltip");
            addToggle(m.leftX,  y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,  Component.translatable("gui.playerstatuses.settings.holo_projections"),  "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE,     4, 24, "gui.playerstatuses.settings.holo_distance",      "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX,  y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,  Component.translatable("gui.playerstatuses.settings.allow_holo_pings"),  "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,      Component.translatable("gui.playerstatuses.settings.holo_sound"),       "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Send tab (settings tab 1) → our statuses; Show tab (settings tab 2) → others' statuses.
            boolean sendTab = (currentTab == 1);
            // All-on / All-off bulk buttons.
            addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_on"),
                    b -> { SettingsLayout.setAllCategories(settings, sendTab, true); rebuildScreen(); })
                    .bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_off"),
                    b -> { SettingsLayout.setAllCategories(settings, sendTab, false); rebuildScreen(); })
                    .bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());
            // Category toggles in two columns. On the send tab, the two projection-sharing toggles
            // sit in a row below the grid.
            Category[] categories = Category.values();
            // Categories fill the grid left then right: index i goes to column i % 2 and row i /
            // 2. For example, i = 5 lands in the right column of the third row.
            for (int i = 0; i < categories.length; i++) {
                Category c = categories[i];
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                // The same Category maps to two separate boolean keys, one for what we send and
                // one for what we show.
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                // A null tooltip key makes addToggle skip the tooltip.
                addToggle(x, y, m.colW, m.btnH, settings, key, Component.translatable(c.translationKey()), null);
            }
            if (sendTab) {
                // (length + 1) / 2 is the number of grid rows rounded up, so the extra row always
                // starts below the last category. With 7 categories that is 4 rows, and the extras
                // go at gridStartY + 4 * rowStep.
                int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX,  extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,      Component.translatable("gui.playerstatuses.settings.send_projections"),      "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS, Component.translatable("gui.playerstatuses.settings.send_projection_slots"), "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Footer: reset + done.
        addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"), b -> {
            // Saves at once rather than waiting for close, then rebuilds because each toggle and
            // slider label is computed only when the widget is created.
            settings.resetDefaults();
            ClientSide.core().save();
            rebuildScreen();
        }).bounds(m.panelX, m.footerY, m.resetW, m.footerH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip"))).build());
        // Done goes through onClose, which saves and returns to the parent screen.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(m.doneX, m.footerY, m.doneW, m.footerH).build());
    }

    // ---- Chrome ----

    /** Per-frame draw of title / preview-card chrome / status preview / hint, driven by
     *  {@link SettingsLayout} metrics so it always matches the {@link #init} geometry. */
    private void renderChrome(GuiGraphics g, SettingsLayout.Metrics m, ClientSettings settings, int mx, int my) {
        // The title is drawn here, inside the chrome renderable, and not by the base Screen.
        g.drawCenteredString(this.font, this.title, this.width / 2, m.titleY, 0xFFFFFFFF);

        // The preview status depends both on the cycled index and on the current settings, so
        // toggling a setting changes the preview on the next frame.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
        // Badge text color is picked from the current opacity setting.
        Component badgeLabel = StatusText.overheadLabel(preview);
        // The badge width is handed to SettingsLayout so it can size and place the badge around
        // the text.
        int badgeTextW = this.font.width(badgeLabel);
        int opacity = settings.get(ClientSettings.OPACITY);

        // Tab-list preview reflects the "show in tab list" toggle: when off, it shows the plain
        // player name. Falls back to the plain name when the suffixed entry is too wide for the card.
        MutableComponent tabEntry = Component.literal("Alex");
        if (settings.get(ClientSettings.TAB_LIST)) tabEntry.append(StatusText.tabSuffix(preview));
        // Half the card width minus 14 pixels. For example, a 200-pixel card allows 86 pixels.
        int maxTabW = m.previewCardW / 2 - 14;
        // A fresh literal is needed because the previous tabEntry already has the suffix appended
        // to it.
        if (this.font.width(tabEntry) > maxTabW) tabEntry = Component.literal("Alex");
        int tabEntryW = this.font.width(tabEntry);

        // Hover state of the preview card is passed to SettingsLayout, which also fills in the text
        // origins (badge, name tag, tab entry) in origin[].
        boolean hovered = mx >= m.panelX && mx < m.panelX + m.previewCardW
                && my >= m.previewY && my < m.previewY + m.previewH;
        // drawHeaderChrome fills this array: [0] and [1] are the badge's left x and y, [2] and [3]
        // the name tag's center x and y, and [4] and [5] the tab entry's center x and y.
        int[] origin = new int[6];
        // The fill callback lets SettingsLayout draw rectangles without holding GuiGraphics. The
        // current time in milliseconds is passed on every frame.
        SettingsLayout.drawHeaderChrome(g::fill, m, currentTab, hovered, preview, badgeTextW, opacity, tabEntryW,
                System.currentTimeMillis(), origin);

        // Preview texts are clipped to the inside of the preview card.
        g.enableScissor(m.panelX + 1, m.previewY + 1, m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
        // overhead badge. drawn without a drop shadow against the card background.
        g.drawString(this.font, badgeLabel, origin[0], origin[1], StatusIcon.textColor(opacity), false);

        // The name tag of the preview player (full layout only).
        if (!m.compact) {
            // The name is measured so it can be centered on origin[2].
            int nameW = this.font.width("Alex");
            g.drawString(this.font, "Alex", origin[2] - nameW / 2, origin[3], 0xFFE6EDF3, false);
        }

        // tab list preview, in white, with a shadow against the card.
        g.drawString(this.font, tabEntry, origin[4] - tabEntryW / 2, origin[5], 0xFFFFFFFF, true);
        // Turning the scissor off here keeps the hint below from being clipped to the preview
        // card.
        g.disableScissor();

        // Context hint under the tab bar on the Send/Show tabs.
        if (currentTab != 0) {
            // Send and Show each get their own hint key; the General tab shows none.
            Component hint = Component.translatable(currentTab == 1 ? "gui.playerstatuses.settings.send.hint"
                    : "gui.playerstatuses.settings.show.hint");
            g.drawCenteredString(this.font, hint, this.width / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /**
     * clearWidgets also drops the chrome renderable, and init adds everything back. Without the
     * clear, a rebuild would stack duplicate widgets on top of the old ones.
     */
    private void rebuildScreen() { this.clearWidgets(); init(); }

    // ---- Widget helpers ----

    /** Tab button: disabled when active (so it draws "pressed"). */
    private void addTabButton(int x, int y, int w, int h, int tab, String key) {
        // A click records the new tab and rebuilds, so that tab's controls replace the current
        // ones.
        Button btn = Button.builder(Component.translatable(key), b -> { currentTab = tab; rebuildScreen(); })
                .bounds(x, y, w, h).build();
        // The active tab is disabled so it draws as pressed and cannot be clicked again.
        btn.active = (currentTab != tab);
        addRenderableWidget(btn);
    }

    private void addSlider(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Integer> key,
                           int min, int max, String labelKey, String tooltipKey) {
        IntSlider slider = new IntSlider(x, y, w, h, s, key, min, max, labelKey);
        if (tooltipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        addRenderableWidget(slider);
    }

    private void addToggle(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Boolean> key,
                           Component label, String tooltipKey) {
        // The initial text reflects the stored value. A click reads the setting fresh, flips it,
        // writes it back and relabels only this button, without a rebuild.
        var b = Button.builder(toggleMessage(label, s.get(key)), btn -> {
            boolean on = !s.get(key);
            s.set(key, on);
            btn.setMessage(toggleMessage(label, on));
        }).bounds(x, y, w, h);
        if (tooltipKey != null) b.tooltip(Tooltip.create(Component.translatable(tooltipKey)));
        addRenderableWidget(b.build());
    }

    /** ON/OFF toggle text: label, colon, then the translated on/off word colored green/red. */
    private static Component toggleMessage(Component label, boolean on) {
        Component state = Component.translatable(on ? "options.on" : "options.off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        // The label is copied because the same label component is reused on every click, and
        // appending to it directly would pile up ": ON: OFF..." text.
        return label.copy().append(": ").append(state);
    }

    /** Int slider whose label is the translation of {@code labelKey} with the current value as argument. */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min, max;
        private final String labelKey;

        IntSlider(int x, int y, int w, int h, ClientSettings settings, SettingsFile.Key<Integer> key,
                  int min, int max, String labelKey) {
            // The starting slider position comes from the stored value. The empty message is
            // replaced by updateMessage a few lines down, once the fields are set.
            super(x, y, w, h, Component.empty(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.labelKey = labelKey;
            updateMessage();
        }

        /**
         * Maps a value into 0..1. For example, 30 in the range 1..60 gives 29 / 59 ≈ 0.49. A range
         * with max <= min returns 0 instead of dividing by zero or a negative span.
         */
        private static double toSlider(int v, int min, int max) {
            if (max <= min) return 0.0;
            return (v - min) / (double) (max - min);
        }

        private int currentInt() {
            // This is the inverse of toSlider, with rounding. For example, a slider value of 0.5
            // over 50..200 gives 50 + 75 = 125. The clamp keeps the label and the written value in
            // [min, max] even when the starting value lay outside it.
            int v = (int) Math.round(min + this.value * (max - min));
            return Math.max(min, Math.min(max, v));
        }

        @Override protected void updateMessage() {
            // The label key receives the current integer as its only argument.
            this.setMessage(Component.translatable(labelKey, Integer.toString(currentInt())));
        }

        /**
         * Writes to settings whenever the slider's value is applied; persistence happens later,
         * through save() on close or removal.
         */
        @Override protected void applyValue() { settings.set(key, currentInt()); }
    }

    // ---- Lifecycle ----

    /** Saves when the screen is removed. */
    @Override
    public void removed() {
        // Saving here also covers the screen being replaced without going through onClose.
        ClientSide.core().save();
    }

    @Override
    public void onClose() {
        ClientSide.core().save();
        // Saves first, so the parent screen already sees the persisted settings.
        ClientAccess.setScreen(this.minecraft, parent);
    }
}
