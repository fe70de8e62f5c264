/*
 * Shows a tabbed settings screen on top of a parent screen. init builds the current tab's widgets
 * from SettingsLayout.Metrics, which it computes from the screen size, and every tab switch, bulk
 * toggle or reset clears all widgets and calls init again. Toggles and sliders write straight into
 * the shared ClientSettings from ClientSide.core(), and the core saves after a reset and whenever
 * the screen is removed or closed. A renderable added before the widgets draws the title, the
 * preview card and the tab hint beneath them, using previewIndex to choose which preview status to
 * mock up.
 */
package com.peltatix.playerstatuses.b.forge_26.client;

import com.peltatix.playerstatuses.Category;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.SettingsFile;
import com.peltatix.playerstatuses.SettingsLayout;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** The in-game settings screen with General, Send and Show tabs and a live status preview. */
public class SettingsScreen extends Screen {

    /**
     * The screen onClose returns to; may be whatever the caller passed.
     */
    private final Screen parent;
    /**
     * 0 is General, 1 is Send, 2 is Show. The field survives rebuildScreen, so init rebuilds the
     * same tab, and addTabButton compares against it to disable the selected tab's button.
     */
    private int currentTab = 0;
    private int previewIndex = 0; // cycles through the preview statuses in the mockup

    public SettingsScreen(Screen parent) {
        super(Component.translatable("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        ClientSettings s = ClientSide.core().settings();
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(width, height);

        // Added before any widget, so the chrome is drawn first and the buttons render over it.
        // The lambda captures the metrics and settings of this init call, and each rebuild
        // replaces it with a fresh one.
        addRenderableOnly((g, mx, my, pt) -> renderChrome(g, m, s, mx, my));

        // preview cycle button
        Button cycleBtn = Button.builder(Component.literal(">>"), b -> {
            // Wraps within 0..4, so the fifth press returns to the first preview. renderChrome
            // reads the index every frame, so no rebuild is needed.
            previewIndex = (previewIndex + 1) % 5;
        })
            .bounds(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
            .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint")))
            .build();
        addRenderableWidget(cycleBtn);

        // tabs
        int tab3w = m.tabW;
        // The first two tabs are tabW wide with tabGap between them. The third starts after two
        // such steps and takes the remaining width, so its right edge meets panelX + panelW. For
        // example, with panelW 300, tabW 96 and tabGap 4, the third tab starts at panelX + 200 and
        // is 100 wide.
        int tab2x = m.panelX + m.tabW + m.tabGap;
        int tab3x = m.panelX + (m.tabW + m.tabGap) * 2;
        int tab3w2 = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, tab3w, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(tab2x, m.tabsY, tab3w, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(tab3x, m.tabsY, tab3w2, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // Only the current tab's widgets exist; switching tabs rebuilds everything through
        // rebuildScreen.
        if (currentTab == 0) {
            // General tab
            int y = m.generalStartY;
            // Each slider gets its own range, and IntSlider clamps what it writes to that range;
            // AFK minutes, for example, can only be 1 to 60.
            addSlider(m.leftX, y, m.colW, m.btnH, s, ClientSettings.AFK_MINUTES, 1, 60,
                "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, s, ClientSettings.ICON_SCALE, 50, 200,
                "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            y += m.rowStep;
            addSlider(m.leftX, y, m.colW, m.btnH, s, ClientSettings.VIEW_DISTANCE, 4, 128,
                "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, s, ClientSettings.OPACITY, 20, 100,
                "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            y += m.rowStep;
            addToggle(m.leftX, y, m.colW, m.btnH, s, ClientSettings.HIDE_WHEN_SNEAKING,
                Component.translatable("gui.playerstatuses.settings.hide_when_sneaking"),
                "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y, m.colW, m.btnH, s, ClientSettings.SHOW_OWN,
                Component.translatable("gui.playerstatuses.settings.show_own"),
                "gui.playerstatuses.settings.show_own.tooltip");
            y += m.rowStep;
            addToggle(m.leftX, y, m.colW, m.btnH, s, ClientSettings.TAB_LIST,
                Component.translatable("gui.playerstatuses.settings.tab_list"),
                "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y, m.colW, m.btnH, s, ClientSettings.ARM_POSES,
                Component.translatable("gui.playerstatuses.settings.arm_poses"),
                "gui.playerstatuses.settings.arm_poses.tooltip");
            y += m.rowStep;
            addToggle(m.leftX, y, m.colW, m.btnH, s, ClientSettings.HOLO_PROJECTIONS,
                Component.translatable("gui.playerstatuses.settings.holo_projections"),
                "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, s, ClientSettings.HOLO_DISTANCE, 4, 24,
                "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            y += m.rowStep;
            addToggle(m.leftX, y, m.colW, m.btnH, s, ClientSettings.ALLOW_HOLO_PINGS,
                Component.translatable("gui.playerstatuses.settings.allow_holo_pings"),
                "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y, m.colW, m.btnH, s, ClientSettings.HOLO_SOUND,
                Component.translatable("gui.playerstatuses.settings.holo_sound"),
                "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Send / Show tabs: compact 2-column grid with All on / All off
            boolean send = currentTab == 1;
            // The bulk buttons write every category of the current tab through
            // SettingsLayout.setAllCategories, then rebuild so each toggle's label shows its new
            // state. send is captured from this init call.
            addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_on"),
                b -> { SettingsLayout.setAllCategories(s, send, true); rebuildScreen(); })
                .bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_off"),
                b -> { SettingsLayout.setAllCategories(s, send, false); rebuildScreen(); })
                .bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());

            Category[] cats = Category.values();
            for (int i = 0; i < cats.length; i++) {
                Category cat = cats[i];
                // Categories fill two columns row by row: even indices go on the left and odd on
                // the right, so index 5 lands in the right column of row 2.
                int colX = (i % 2 == 0) ? m.leftX : m.rightX;
                int rowY = m.gridStartY + (i / 2) * m.rowStep;
                // The same grid serves both tabs; only the key family changes, with send(cat) on
                // Send and show(cat) on Show.
                SettingsFile.Key<Boolean> key = send ? ClientSettings.send(cat) : ClientSettings.show(cat);
                addToggle(colX, rowY, m.colW, m.btnH, s, key, Component.translatable(cat.translationKey()), null);
            }

            // "Send" tab extra: projection toggles below the grid
            if (send) {
                // (length + 1) / 2 is the number of grid rows rounded up. With 7 categories the
                // extra toggles sit in row 4, just below the last row, which has only a left cell.
                int bonusY = m.gridStartY + ((cats.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, bonusY, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTIONS,
                    Component.translatable("gui.playerstatuses.settings.send_projections"),
                    "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, bonusY, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTION_SLOTS,
                    Component.translatable("gui.playerstatuses.settings.send_projection_slots"),
                    "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Footer: Reset (left of Done) + Done
        addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"), b -> {
            // Restores defaults and saves at once, then rebuilds because the existing toggles and
            // sliders still show the old values.
            s.resetDefaults();
            ClientSide.core().save();
            rebuildScreen();
        }).bounds(m.panelX, m.footerY, m.resetW, m.footerH)
            .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip"))).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
            .bounds(m.doneX, m.footerY, m.doneW, m.footerH).build());
    }

    /** Decorative chrome: live status mockup + tab hint. Drawn first, widgets above. */
    private void renderChrome(GuiGraphicsExtractor g, SettingsLayout.Metrics m, ClientSettings s,
                              int mouseX, int mouseY) {
        // title
        g.centeredText(font, title, width / 2, m.titleY, 0xFFFFFFFF);

        // preview card: mockup of the selected preview status
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, s);
        // The badge width and the opacity setting (20 to 100 from its slider) go to
        // drawHeaderChrome and to the badge text color, so the mock matches the label and the
        // chosen opacity.
        Component badgeLabel = StatusText.overheadLabel(preview);
        int badgeW = font.width(badgeLabel);
        int badgeAlpha = s.get(ClientSettings.OPACITY);

        // tab-list entry mock: the name plus the suffix when the tab list is enabled,
        // falling back to the bare name if it doesn't fit half the card
        MutableComponent live = Component.literal("Alex");
        // The suffix appears only when the tab-list option is on, following the same setting
        // TabListDecorator reads.
        if (s.get(ClientSettings.TAB_LIST)) live.append(StatusText.tabSuffix(preview));
        int tabW = font.width(live);
        // The budget is half the card width minus 14 pixels; a 200-pixel card gives 86. A wider
        // decorated name falls back to the bare name instead of overflowing.
        int tabBudget = m.previewCardW / 2 - 14;
        if (tabW > tabBudget) { live = Component.literal("Alex"); tabW = font.width(live); }
        // Hover test over the preview card, inclusive on the left and top edges and exclusive on
        // the right and bottom.
        boolean cardHover = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
            && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;

        // drawHeaderChrome fills this array. The code below reads [0..1] as the badge text origin,
        // [2..3] as the name's center x and its y, and [4..5] as the tab entry's center x and its
        // y.
        int[] coords = new int[6];
        SettingsLayout.drawHeaderChrome(g::fill, m, currentTab, cardHover, preview,
            badgeW, badgeAlpha, tabW, System.currentTimeMillis(), coords);

        // nametag mock, clipped to its frame so a long translated status can't
        // spill over the panel edge
        g.enableScissor(m.panelX + 1, m.previewY + 1, m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
        g.text(font, badgeLabel, coords[0], coords[1], StatusIcon.textColor(badgeAlpha), false);

        // In compact metrics the separate name line is not drawn.
        if (!m.compact) {
            int previewNameW = font.width("Alex");
            g.text(font, "Alex", coords[2] - previewNameW / 2, coords[3], 0xFFE6EDF3, false);
        }
        // tab-list entry, clipped to the same frame
        g.text(font, live, coords[4] - tabW / 2, coords[5],
            0xFFFFFFFF, true);
        // Must come before the hint, otherwise the centered hint outside the card would be clipped
        // away.
        g.disableScissor();

        // The hint shows only on the Send and Show tabs.
        if (currentTab != 0) {
            Component hintText = Component.translatable(currentTab == 1
                ? "gui.playerstatuses.settings.send.hint"
                : "gui.playerstatuses.settings.show.hint");
            g.centeredText(font, hintText, width / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /** Rebuilds all widgets so they reflect the current tab and settings. */
    private void rebuildScreen() {
        // Clearing first keeps init from stacking a second set of widgets and a second chrome
        // renderable.
        clearWidgets();
        init();
    }

    private void addTabButton(int x, int y, int width, int height, int tab, String key) {
        Button btn = Button.builder(Component.translatable(key), b -> {
            currentTab = tab;
            rebuildScreen();
        }).bounds(x, y, width, height).build();
        // The selected tab's button is inactive, so clicking it cannot rebuild into the same tab.
        btn.active = currentTab != tab;
        addRenderableWidget(btn);
    }

    private void addSlider(int x, int y, int w, int h, ClientSettings s,
                           SettingsFile.Key<Integer> key, int min, int max,
                           String labelKey, String tooltipKey) {
        IntSlider slider = new IntSlider(x, y, w, h, s, key, min, max, labelKey);
        if (tooltipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        addRenderableWidget(slider);
    }

    private void addToggle(int x, int y, int w, int h, ClientSettings s,
                           SettingsFile.Key<Boolean> key, Component label, String tooltipKey) {
        // The initial label comes from the value at build time. A click re-reads the setting
        // before flipping it, so the stored value is toggled even if it changed elsewhere, and
        // only this button's message is refreshed.
        Button.Builder b = Button.builder(toggleMessage(label, s.get(key)), btn -> {
            boolean value = !s.get(key);
            s.set(key, value);
            btn.setMessage(toggleMessage(label, value));
        }).bounds(x, y, w, h);
        if (tooltipKey != null) b.tooltip(Tooltip.create(Component.translatable(tooltipKey)));
        addRenderableWidget(b.build());
    }

    private static Component toggleMessage(Component label, boolean value) {
        Component state = Component.translatable(value ? "options.on" : "options.off")
            .withStyle(value ? ChatFormatting.GREEN : ChatFormatting.RED);
        // The label is copied so that appending does not alter the component passed in, which is
        // reused on every click.
        return label.copy().append(": ").append(state);
    }

    /** Integer slider that writes its value into a ClientSettings key on every change. */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings s;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String labelKey;

        IntSlider(int x, int y, int width, int height, ClientSettings s,
                  SettingsFile.Key<Integer> key, int min, int max, String labelKey) {
            // The base class stores the 0..1 slider position before the fields are assigned, which
            // is why toSlider is static and takes min and max as arguments.
            super(x, y, width, height, Component.empty(), toSlider(s.get(key), min, max));
            this.s = s;
            this.key = key;
            this.min = min;
            this.max = max;
            this.labelKey = labelKey;
            // Sets the initial label; later changes update it through the base class's calls to
            // updateMessage.
            updateMessage();
        }

        private static double toSlider(int value, int min, int max) {
            // Maps the setting into 0..1: 30 in 1..60 gives 29/59, about 0.49. A range where max
            // is not above min yields 0 instead of dividing by zero. A value outside the range is
            // not clamped here.
            return max <= min ? 0.0 : (double) (value - min) / (max - min);
        }

        private int currentInt() {
            // Converts back and rounds: 0.49 over 1..60 gives round(29.91) = 30. The result is
            // then clamped to [min, max].
            int v = (int) Math.round(min + value * (max - min));
            return Math.max(min, Math.min(max, v));
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(labelKey, Integer.toString(currentInt())));
        }

        @Override
        protected void applyValue() {
            // Writes on every change, so the setting follows the drag; saving happens only through
            // removed, onClose or a reset.
            s.set(key, currentInt());
        }
    }

    @Override
    public void removed() {
        // Saves whenever this screen is removed, not only when Done is pressed.
        ClientSide.core().save();
    }

    @Override
    public void onClose() {
        // Saves first, then hands control back to the parent screen.
        ClientSide.core().save();
        ClientAccess.setScreen(minecraft, parent);
    }
}
