/*
 * Builds the mod's client settings screen. Each init reads the shared ClientSettings and a
 * SettingsLayout.Metrics for the current window size, then adds a per-frame chrome renderer, the
 * preview cycle button, three tab buttons, the active tab's widgets and a footer. Toggles and
 * sliders write straight into ClientSettings as they change; saving happens only on reset, on
 * close and when the screen is removed. Tab switches, bulk on/off and reset rebuild the screen by
 * clearing widgets and calling init again, so currentTab and previewIndex are the only screen
 * state that outlives a rebuild.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.client;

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
 * The player-facing settings screen. State lives in {@link ClientSettings} and
 * persists through {@link ClientSide#core()}.
 *
 * <p>The screen is rebuilt on every tab change and bulk action.
 * Layout dimensions come from {@link SettingsLayout}; this class only places
 * widgets and draws the chrome.
 */
public class SettingsScreen extends Screen {
    /**
     * Screen that onClose returns to.
     */
    private final Screen parent;
    /**
     * Only tab buttons change this. It selects which branch of init builds the content, which tab
     * button is disabled, and whether renderChrome draws a hint row.
     */
    private int currentTab = 0;   // 0=General, 1=Send, 2=Show
    /**
     * Cycles through 0..4 and is passed to SettingsLayout.previewStatus each frame, e.g. 4 becomes
     * (4 + 1) % 5 = 0; no rebuild is needed because the chrome reads it live.
     */
    private int previewIndex = 0;

    public SettingsScreen(Screen parent) {
        super(Component.translatable("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Fetched again on every init; every widget lambda created below captures this instance
        // and writes into it.
        ClientSettings settings = ClientSide.core().settings();
        // Recomputed from the current width and height on each init, so all widget positions
        // follow the window size.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(width, height);

        // --- chrome + preview (drawn every frame, beneath the widgets) ---
        addRenderableOnly((g, mx, my, pt) -> renderChrome(g, m, settings, mx, my));

        // --- preview cycle button ---
        Button cycle = Button.builder(Component.literal(">>"),
                b -> previewIndex = (previewIndex + 1) % 5)
                .bounds(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint"))).build();
        // Clicking only bumps previewIndex; the preview is redrawn from it on the next frame.
        addRenderableWidget(cycle);

        // --- tab row ---
        int tabA = m.tabW, tabB = m.tabW + m.tabGap, tabC = 2 * tabB;
        // The last tab takes whatever panel width is left so the row ends exactly at panelX +
        // panelW, e.g. panelW 300, tabW 96, gap 4 gives tabs at offsets 0, 100, 200 and a last
        // width of 300 - 200 = 100.
        int lastTabW = m.panelW - 2 * (m.tabW + m.tabGap);
        addTabButton(m.panelX,      m.tabsY, tabA, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(m.panelX + tabB, m.tabsY, tabA, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(m.panelX + tabC, m.tabsY, lastTabW, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // --- tab content ---
        if (currentTab == 0) {
            // General tab is a two-column grid: row r sits at generalStartY + r * rowStep, with
            // each setting in the left or right column.
            int y = m.generalStartY;
            // Slider min and max bound the value IntSlider shows and writes, e.g. AFK minutes
            // 1..60.
            addSlider(m.leftX,  y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX,  y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            addToggle(m.leftX,  y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING,
                    Component.translatable("gui.playerstatuses.settings.hide_when_sneaking"), "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN,
                    Component.translatable("gui.playerstatuses.settings.show_own"), "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(m.leftX,  y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST,
                    Component.translatable("gui.playerstatuses.settings.tab_list"), "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES,
                    Component.translatable("gui.playerstatuses.settings.arm_poses"), "gui.playerstatuses.settings.arm_poses.tooltip");
            // Holographic projection settings.
            addToggle(m.leftX,  y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
                    Component.translatable("gui.playerstatuses.settings.holo_projections"), "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX,  y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
                    Component.translatable("gui.playerstatuses.settings.allow_holo_pings"), "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
                    Component.translatable("gui.playerstatuses.settings.holo_sound"), "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Tab 1 edits the send key of each category and tab 2 the show key; the bulk buttons
            // target the same set.
            boolean send = (currentTab == 1);
            addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_on"), b -> {
                // Rebuilding is needed after a bulk change because toggle labels are only set when
                // built or clicked, and would otherwise show stale ON/OFF states.
                SettingsLayout.setAllCategories(settings, send, true); rebuildScreen();
            }).bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_off"), b -> {
                SettingsLayout.setAllCategories(settings, send, false); rebuildScreen();
            }).bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());
            // Categories fill two columns in enum order: index i goes to column i % 2 and row i /
            // 2, e.g. i = 5 lands in the right column at gridStartY + 2 * rowStep.
            Category[] cats = Category.values();
            for (int i = 0; i < cats.length; i++) {
                Category c = cats[i];
                int cx = (i % 2 == 0) ? m.leftX : m.rightX;
                int cy = m.gridStartY + (i / 2) * m.rowStep;
                SettingsFile.Key<Boolean> key = send ? ClientSettings.send(c) : ClientSettings.show(c);
                // A null tip key means the category toggle gets no tooltip.
                addToggle(cx, cy, m.colW, m.btnH, settings, key, Component.translatable(c.translationKey()), null);
            }
            // Projection toggles after the category grid (Send tab only).
            if (send) {
                // Places the extra row just below the grid using ceil(count / 2) rows, e.g. 7
                // categories give (7 + 1) / 2 = 4, 6 give 3.
                int extraY = m.gridStartY + ((cats.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX,  extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                        Component.translatable("gui.playerstatuses.settings.send_projections"), "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                        Component.translatable("gui.playerstatuses.settings.send_projection_slots"), "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // --- footer ---
        addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"), b -> {
            // Saves right away, then rebuilds so every widget re-reads the default values.
            settings.resetDefaults(); ClientSide.core().save(); rebuildScreen();
        }).bounds(m.panelX, m.footerY, m.resetW, m.footerH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip"))).build());
        // Done goes through onClose, which saves and restores the parent screen.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(m.doneX, m.footerY, m.doneW, m.footerH).build());
    }

    /** Per-frame chrome, title, preview and hint row. */
    private void renderChrome(GuiGraphics g, SettingsLayout.Metrics m,
                              ClientSettings settings, int mx, int my) {
        g.drawCenteredString(font, title, width / 2, m.titleY, 0xFFFFFFFF);

        // The preview status comes from previewIndex and the live settings, so toggled options
        // show in the preview on the next frame.
        PlayerStatus ps = SettingsLayout.previewStatus(previewIndex, settings);
        Component liveBadge = StatusText.overheadLabel(ps);
        int liveBadgeW = font.width(liveBadge);
        int opacity = settings.get(ClientSettings.OPACITY);
        var previewName = Component.literal("Alex");
        // The tab-list preview only gets a status suffix while the TAB_LIST option is on.
        if (settings.get(ClientSettings.TAB_LIST)) previewName.append(StatusText.tabSuffix(ps));
        int maxPreviewTabW = m.previewCardW / 2 - 14;
        // If the suffixed name is wider than half the card minus 14 pixels it falls back to the
        // bare name, e.g. a 200-pixel card allows 86 pixels.
        if (font.width(previewName) > maxPreviewTabW) previewName = Component.literal("Alex");
        // Measured after the fallback so the centring below matches the text actually drawn.
        int liveNameW = font.width(previewName);

        // Half-open bounds test of the mouse against the preview card rectangle.
        boolean hover = mx >= m.panelX && mx < m.panelX + m.previewCardW
                && my >= m.previewY && my < m.previewY + m.previewH;
        // Wall-clock milliseconds, passed to drawHeaderChrome as its time input.
        long ns = System.currentTimeMillis();
        // drawHeaderChrome fills this with text anchor positions; it is only read after that call.
        int[] out = new int[6]; // badgeX,badgeY,nameCenterX,nameY,tabCenterX,tabY
        // SettingsLayout draws all filled rectangles through g::fill; this method then draws the
        // text at the returned anchors.
        SettingsLayout.drawHeaderChrome(g::fill, m, currentTab, hover, ps, liveBadgeW, opacity, liveNameW, ns, out);

        // Clip is inset one pixel inside the card so preview text cannot draw over its border; it
        // must be disabled again before the hint row or that would be clipped too.
        g.enableScissor(m.panelX + 1, m.previewY + 1, m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
        // Badge colour depends on the opacity setting.
        g.drawString(font, liveBadge, out[0], out[1], StatusIcon.textColor(opacity), false);
        // The compact layout has no room for the overhead name, so it is skipped.
        if (!m.compact) {
            int nameW = font.width("Alex");
            g.drawString(font, "Alex", out[2] - nameW / 2, out[3], 0xFFE6EDF3, false);
        }
        g.drawString(font, previewName, out[4] - liveNameW / 2, out[5], 0xFFFFFFFF, true);
        g.disableScissor();

        // Hint row for the Send/Show tabs (General has no hint).
        if (currentTab != 0) {
            Component hint = Component.translatable(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            g.drawCenteredString(font, hint, width / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /** Clears and re-creates all widgets. */
    private void rebuildScreen() {
        // clearWidgets also drops the chrome renderable, so init adds exactly one again rather
        // than stacking copies.
        clearWidgets();
        init();
    }

    /* ----------------------------- widget helpers ----------------------------- */

    private void addTabButton(int x, int y, int w, int h, int tab, String key) {
        Button b = Button.builder(Component.translatable(key), btn -> {
            currentTab = tab; rebuildScreen();
        }).bounds(x, y, w, h).build();
        // The current tab's button is disabled, marking it as selected and preventing a pointless
        // rebuild.
        b.active = (currentTab != tab);
        addRenderableWidget(b);
    }

    private void addSlider(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Integer> key,
                           int min, int max, String labelKey, String tipKey) {
        IntSlider slider = new IntSlider(x, y, w, h, s, key, min, max, labelKey);
        if (tipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tipKey)));
        addRenderableWidget(slider);
    }

    private void addToggle(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Boolean> key,
                           Component label, String tipKey) {
        // Label starts from the stored value; a click flips it, writes it and updates the label in
        // place with no rebuild and no save.
        var builder = Button.builder(toggleMessage(label, s.get(key)), btn -> {
            boolean next = !s.get(key);
            s.set(key, next);
            btn.setMessage(toggleMessage(label, next));
        }).bounds(x, y, w, h);
        if (tipKey != null) builder.tooltip(Tooltip.create(Component.translatable(tipKey)));
        addRenderableWidget(builder.build());
    }

    /** "Label: ON/OFF" with the state colored green/red. */
    private static Component toggleMessage(Component label, boolean on) {
        Component state = Component.translatable(on ? "options.on" : "options.off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        // label is reused on every click, so it is copied before appending the state.
        return label.copy().append(": ").append(state);
    }

    /** Integer slider bound to a {@link ClientSettings} key; writes the value as it changes. */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min, max;
        private final String translationKey;

        IntSlider(int x, int y, int w, int h, ClientSettings settings, SettingsFile.Key<Integer> key,
                  int min, int max, String translationKey) {
            // The stored value is mapped to the slider's 0..1 position; the message is filled in
            // once the fields below are set.
            super(x, y, w, h, Component.empty(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            updateMessage();
        }

        private static double toSlider(int val, int min, int max) {
            // A zero or negative range maps to 0.0 instead of dividing by zero, e.g. AFK 30 in
            // 1..60 gives 29 / 59, about 0.49.
            return (max <= min) ? 0.0 : (double) (val - min) / (max - min);
        }

        private int currentInt() {
            // Rounds the position back to an integer and clamps it into [min, max], e.g. opacity
            // 20..100 at 0.5 gives 60.
            int v = (int) Math.round(min + this.value * (max - min));
            return Math.max(min, Math.min(max, v));
        }

        @Override protected void updateMessage() {
            // The current integer is passed as the argument of the label translation.
            setMessage(Component.translatable(translationKey, Integer.toString(currentInt())));
        }

        @Override protected void applyValue() {
            // Writes on every value change while dragging; nothing is saved until the screen
            // closes.
            settings.set(key, currentInt());
        }
    }

    /* ----------------------------- lifecycle ----------------------------- */

    @Override public void removed() {
        // Saves whenever the screen is removed, covering routes that skip onClose.
        ClientSide.core().save();
    }

    @Override public void onClose() {
        ClientSide.core().save();
        // Returns to the screen that opened this one.
        ClientAccess.setScreen(minecraft, parent);
    }
}
