/*
 * Builds a three-tab settings screen (General, Send, Show) with a preview card in the header.
 * Every widget reads its starting value from the shared client settings and writes changes
 * straight back into them. init() lays out everything from one set of layout metrics: the header
 * renderable, the preview cycler, the tab buttons, the controls of the selected tab and a
 * Reset/Done footer. Any change that alters which widgets exist, or what their labels must show,
 * goes through rebuildScreen, which clears all widgets and re-runs init. The background renderable
 * is registered first so the widgets draw over it. Changes are saved when the screen is removed or
 * closed, and Reset saves at once.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_11.client;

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
 * Settings UI with a General, a Send and a Show tab plus a preview card.
 *
 * <p>All settings are read and written through the shared {@link ClientSettings}
 * accessor; changes are saved when the screen closes or is reset.</p>
 */
public class SettingsScreen extends Screen {

    /**
     * Screen handed back by onClose when this one is left.
     */
    private final Screen parent;

    /**
     * Selected tab: 0 is General, 1 is Send, 2 is Show. init reads it but never resets it, so the
     * selection survives rebuildScreen and a tab switch followed by a rebuild shows the new tab.
     */
    private int currentTab = 0;
    // Which preview status the header card shows; advanced by the ">>" button.
    private int previewIndex = 0;

    public SettingsScreen(Screen parent) {
        super(Component.translatable("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The settings object and metrics are fetched fresh on each init from the current width
        // and height, then captured by the lambdas below, so every rebuild binds them anew.
        ClientSettings settings = ClientSide.core().settings();
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.width, this.height);

        // Header (title + player card) is drawn in a background renderable so the
        // widgets below render on top of it.
        this.addRenderableOnly((graphics, mouseX, mouseY, partialTick) ->
                renderChrome(graphics, m, settings, mouseX, mouseY));

        // Preview cycler (sits on the card, so created after the background above).
        Button cycleBtn = Button.builder(Component.literal(">>"),
                        b -> previewIndex = (previewIndex + 1) % 5)
                .bounds(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint")))
                .build();
        // The press handler only advances previewIndex modulo 5, so after 4 the next press gives
        // (4 + 1) % 5 = 0. The chrome renderable reads the index every frame, so the button needs
        // no rebuild.
        this.addRenderableWidget(cycleBtn);

        // Tabs
        int t0W = m.tabW;
        // Tabs 0 and 1 share tabW. Tab 2 starts two widths plus two gaps in and takes whatever
        // panel width is left, so the row always ends at the panel edge. Example: panelW 300, tabW
        // 96 and tabGap 6 give t2X = panelX + 204 and t2W = 96.
        int t1X = m.panelX + m.tabW + m.tabGap, t2X = m.panelX + (m.tabW + m.tabGap) * 2;
        int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // General tab is a two-column grid. Row r sits at generalStartY + r * rowStep, with the
        // left column at leftX and the right at rightX. Sliders store whole numbers clamped to
        // their min..max, for example 1..60 AFK minutes.
        if (currentTab == 0) {
            int y = m.generalStartY;
            addSlider(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes",
                    "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale",
                    "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance",
                    "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity",
                    "gui.playerstatuses.settings.opacity.tooltip");
            addToggle(m.leftX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING,
                    Component.translatable("gui.playerstatuses.settings.hide_when_sneaking"),
                    "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN,
                    Component.translatable("gui.playerstatuses.settings.show_own"),
                    "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(m.leftX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST,
                    Component.translatable("gui.playerstatuses.settings.tab_list"),
                    "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES,
                    Component.translatable("gui.playerstatuses.settings.arm_poses"),
                    "gui.playerstatuses.settings.arm_poses.tooltip");
            addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
                    Component.translatable("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance",
                    "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
                    Component.translatable("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
                    Component.translatable("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Send and Show share one layout and differ only in the per-category key set they bind
            // to. sendTab is captured by the bulk-button lambdas so each writes to its own set.
            boolean sendTab = currentTab == 1;
            // Bulk toggles: switch every category of this tab on or off at once.
            addRenderableWidget(Button.builder(
                            Component.translatable("gui.playerstatuses.settings.all_on"), b -> {
                                // The screen is rebuilt after a bulk change because each category
                                // toggle's label was built from the value read at init time.
                                // Without the rebuild, those labels would keep showing the old
                                // on/off text.
                                SettingsLayout.setAllCategories(settings, sendTab, true);
                                rebuildScreen();
                            })
                    .bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
            addRenderableWidget(Button.builder(
                            Component.translatable("gui.playerstatuses.settings.all_off"), b -> {
                                SettingsLayout.setAllCategories(settings, sendTab, false);
                                rebuildScreen();
                            })
                    .bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());
            Category[] categories = Category.values();
            // Categories fill the grid in declaration order, alternating columns: index i goes to
            // column i % 2 and row i / 2. For example, index 5 lands in the right column of row 2.
            for (int i = 0; i < categories.length; i++) {
                Category c = categories[i];
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                addToggle(x, y, m.colW, m.btnH, settings, key, Component.translatable(c.translationKey()), null);
            }
            if (sendTab) {
                // The send-only row goes below the last category row. With 7 categories, (7 + 1) /
                // 2 = 4 rows are used, so it starts at row 4; rounding up keeps an odd last
                // category from being overlapped.
                int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                        Component.translatable("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                        Component.translatable("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Footer — Reset (left) + Done (right)
        addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"),
                        b -> { settings.resetDefaults(); ClientSide.core().save(); rebuildScreen(); })
                .bounds(m.panelX, m.footerY, m.resetW, m.footerH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip"))).build());
        // The Reset button above restores defaults, saves at once and rebuilds so every widget
        // re-reads its restored value. Done leaves through onClose, which saves and returns to the
        // parent.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(m.doneX, m.footerY, m.doneW, m.footerH).build());
    }

    /**
     * Header chrome (title, hint, preview card) drawn behind the widgets. The player card
     * shows the overhead label, the player name (hidden in compact mode) and the tab-list
     * entry, honouring the opacity setting.
     */
    private void renderChrome(GuiGraphics graphics, SettingsLayout.Metrics m,
                              ClientSettings settings, int mouseX, int mouseY) {
        graphics.drawCenteredString(font, title, this.width / 2, m.titleY, 0xFFFFFFFF);

        // Cycled preview status; see SettingsLayout for the data.
        PlayerStatus previewStatus = SettingsLayout.previewStatus(previewIndex, settings);

        // Overhead-label pieces painted onto the card, with the card's opacity.
        Component badgeLabel = StatusText.overheadLabel(previewStatus);
        // The label and tab-entry widths are measured before anything is drawn because
        // drawHeaderChrome takes them as arguments, laying out the card before the text goes on
        // it.
        int badgeTextW = font.width(badgeLabel);
        int opacity = settings.get(ClientSettings.OPACITY);
        // Tab-list entry: the name plus the status suffix, capped so a long status
        // does not overflow — if it doesn't fit, fall back to the plain name.
        MutableComponent tabEntry = Component.literal("Alex");
        if (settings.get(ClientSettings.TAB_LIST)) tabEntry.append(StatusText.tabSuffix(previewStatus));
        // Example: previewCardW 200 gives maxTabW 86 pixels. An entry wider than that loses its
        // whole status suffix rather than being cut partway.
        int maxTabW = m.previewCardW / 2 - 14; // the name centres on the card middle; keep it on the card
        if (font.width(tabEntry) > maxTabW) tabEntry = Component.literal("Alex");
        int tabEntryW = font.width(tabEntry);

        // The shared layout draws the card and hands back the label origins to draw at.
        boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
        // Output slots filled by drawHeaderChrome as three x,y pairs. Slots 0 and 1 are where the
        // badge label is drawn. Slots 2 and 3 give the name's centre x and its y, and slots 4 and
        // 5 do the same for the tab entry; both are centred by subtracting half their width.
        int[] origin = new int[6];
        // Only fill is passed as the drawing callback, so the layout paints rectangles while all
        // the text is drawn here afterwards, on top of them.
        SettingsLayout.drawHeaderChrome(graphics::fill, m, currentTab, hovered, previewStatus,
                badgeTextW, opacity, tabEntryW, System.currentTimeMillis(), origin);

        // Labels are clipped to the inside of the card.
        graphics.enableScissor(m.panelX + 1, m.previewY + 1, m.panelX + m.previewCardW - 1,
                m.previewY + m.previewH - 1);
        graphics.drawString(font, badgeLabel, origin[0], origin[1],
                StatusIcon.textColor(opacity), false);
        // Compact layout skips the name line, so origin slots 2 and 3 go unread.
        if (!m.compact) {
            int nameW = font.width("Alex");
            graphics.drawString(font, "Alex", origin[2] - nameW / 2, origin[3], 0xFFE6EDF3, false);
        }
        // Tab-list line, centred and drawn with shadow.
        graphics.drawString(font, tabEntry, origin[4] - tabEntryW / 2, origin[5], 0xFFFFFFFF, true);
        // Scissor is closed before the hint so that the hint is not clipped to the card's
        // rectangle.
        graphics.disableScissor();
        if (currentTab != 0) {
            Component hint = Component.translatable(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint"
                    : "gui.playerstatuses.settings.show.hint");
            graphics.drawCenteredString(font, hint, this.width / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /**
     * Drops every widget, including the background renderable, and re-runs init, which re-reads
     * all settings. Field state such as currentTab and previewIndex survives.
     */
    private void rebuildScreen() {
        this.clearWidgets();
        this.init();
    }

    private void addTabButton(int x, int y, int w, int h, int tab, String keyTrans) {
        Button btn = Button.builder(Component.translatable(keyTrans), b -> {
            currentTab = tab;
            rebuildScreen();
        }).bounds(x, y, w, h).build();
        // The button for the tab already shown is disabled, which marks the selection and stops a
        // rebuild that would change nothing.
        btn.active = (currentTab != tab);
        this.addRenderableWidget(btn);
    }

    private void addSlider(int x, int y, int w, int h, ClientSettings settings,
                           SettingsFile.Key<Integer> key, int min, int max, String keyTrans, String tooltipKey) {
        IntSlider slider = new IntSlider(x, y, w, h, settings, key, min, max, keyTrans);
        // The slider writes to settings itself through IntSlider.applyValue; the tooltip is
        // optional and skipped when tooltipKey is null.
        if (tooltipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        this.addRenderableWidget(slider);
    }

    private void addToggle(int x, int y, int w, int h, ClientSettings settings,
                           SettingsFile.Key<Boolean> key, Component label, String tooltipKey) {
        // The handler flips the value stored at press time, not the one shown, and updates only
        // this button's message. No rebuild is needed, but other widgets bound to the same key are
        // not refreshed.
        Button.Builder builder = Button.builder(toggleMessage(label, settings.get(key)), btn -> {
            boolean next = !settings.get(key);
            settings.set(key, next);
            btn.setMessage(toggleMessage(label, next));
        }).bounds(x, y, w, h);
        if (tooltipKey != null) builder.tooltip(Tooltip.create(Component.translatable(tooltipKey)));
        this.addRenderableWidget(builder.build());
    }

    private static Component toggleMessage(Component label, boolean on) {
        Component state = Component.translatable(on ? "options.on" : "options.off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        // The label is copied so appending the state leaves the caller's component untouched,
        // since the same label is reused for every later message of this toggle.
        return label.copy().append(": ").append(state);
    }

    @Override
    public void removed() {
        // Persist pending changes whenever the screen goes away, whatever closed it.
        ClientSide.core().save();
    }

    @Override
    public void onClose() {
        // Saves before handing the display back to the parent screen.
        ClientSide.core().save();
        ClientAccess.setScreen(minecraft, parent);
    }

    /**
     * Maps the base slider's position (0..1 here) to a whole number in min..max and writes it to
     * one settings key whenever the value is applied.
     */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int w, int h, ClientSettings settings, SettingsFile.Key<Integer> key,
                  int min, int max, String translationKey) {
            // The stored value is converted to a slider position before the base constructor runs.
            // For example, opacity 60 on range 20..100 gives (60 - 20) / 80 = 0.5.
            super(x, y, w, h, Component.empty(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            // The label is set only now because the base constructor runs before min, max and
            // translationKey are assigned.
            updateMessage();
        }

        private static double toSlider(int val, int min, int max) {
            // A range with max not above min maps every value to position 0, which avoids dividing
            // by zero or a negative span.
            if (max <= min) return 0;
            return (double) (val - min) / (max - min);
        }

        private int currentInt() {
            // Rounds to the nearest whole number and clamps to min..max. For example, position 0.5
            // on 4..128 gives 4 + 62 = 66.
            int v = (int) Math.round(min + this.value * (max - min));
            return Math.max(min, Math.min(max, v));
        }

        @Override
        protected void updateMessage() {
            // The number is passed to the translation key as a string argument.
            this.setMessage(Component.translatable(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void applyValue() {
            // Writes on every applied value while dragging, not only on release. Persisting
            // happens later, when the screen saves.
            settings.set(key, currentInt());
        }
    }
}
