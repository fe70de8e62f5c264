/*
 * Builds a three-tab settings screen whose widgets read and write one shared ClientSettings
 * object. Each init call lays out widgets from a SettingsLayout.Metrics computed for the current
 * size, and what it builds depends on currentTab. Tab buttons, the bulk buttons and Reset change
 * state and then call rebuildScreen, which clears every widget and runs init again, so fixed
 * labels show the new values. Toggles and sliders write to the settings as soon as they change,
 * and the file is saved on Reset, on Done and in removed. renderChrome is registered first, so the
 * title, preview card and hint are drawn behind the widgets.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.client;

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
 * Tabbed settings screen. Layout geometry comes from {@link SettingsLayout};
 * this class only wires widgets to {@link ClientSettings}.
 */
public class SettingsScreen extends Screen {

    /**
     * The screen that onClose returns to.
     */
    private final Screen parent;
    /**
     * The tab index: 0 is General, 1 is Send and 2 is Show. It lives on the instance, so it
     * survives rebuildScreen, which only clears and re-adds widgets.
     */
    private int currentTab = 0;
    /** Preview-status index — settings-screen only, not persisted. */
    private int previewIndex = 0;

    public SettingsScreen(Screen parent) {
        super(Component.translatable("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        ClientSettings settings = ClientSide.core().settings();
        // The metrics come from the current width and height, so every init, including each
        // rebuild, lays out again for the present screen size.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.width, this.height);

        // Chrome first (behind widgets): title, header card, send/show hint line.
        this.addRenderableOnly((g, mx, my, pt) -> renderChrome(g, m, settings, mx, my));

        // Preview cycle button.
        this.addRenderableWidget(Button.builder(Component.literal(">>"),
                        b -> this.previewIndex = (this.previewIndex + 1) % 5)
                .bounds(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint")))
                .build());

        // Three tab buttons (active one disabled).
        int t0W = m.tabW;
        // The first two tabs use tabW and the third takes the rest of panelW, so the three always
        // fill the panel. For example, with panelW 301, tabW 97 and tabGap 4, t2X is panelX+202
        // and t2W is 301-202 = 99.
        int t1X = m.panelX + m.tabW + m.tabGap;
        int t2X = m.panelX + (m.tabW + m.tabGap) * 2;
        int t2W = m.panelW - (m.tabW + m.tabGap) * 2; // absorbs rounding remainder
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // The General tab is a two-column grid in which row r sits at generalStartY + r*rowStep.
        // Each slider's min and max are the raw setting units handed to IntSlider.
        if (currentTab == 0) {
            int y = m.generalStartY;
            addSlider(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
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
            // Holo projections.
            addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
                    Component.translatable("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            // Holo pings.
            addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
                    Component.translatable("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
                    Component.translatable("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Send and Show share one layout, and sendTab only chooses whether each toggle edits
            // the send key or the show key of a category.
            boolean sendTab = currentTab == 1;
            // "All on / All off" for every category of the current tab.
            addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_on"), b -> {
                        // Bulk changes bypass the toggle buttons, whose labels were fixed when
                        // they were built. The rebuild that follows is what makes the buttons show
                        // On or Off again.
                        SettingsLayout.setAllCategories(settings, sendTab, true);
                        rebuildScreen();
                    }).bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_off"), b -> {
                        SettingsLayout.setAllCategories(settings, sendTab, false);
                        rebuildScreen();
                    }).bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());

            Category[] categories = Category.values();
            for (int i = 0; i < categories.length; i++) {
                Category c = categories[i];
                // Categories fill the grid row by row: index 0 is left on row 0, 1 is right on row
                // 0, 2 is left on row 1, and index 5 lands right on row 2.
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                // A null tooltip key means addToggle attaches no tooltip.
                addToggle(x, y, m.colW, m.btnH, settings, key, Component.translatable(c.translationKey()), null);
            }

            // Projection toggles sit below the category grid on the Send tab.
            if (sendTab) {
                // (length + 1) / 2 rounds the row count up, so the extra toggles always start on
                // the row after the last category. With 7 categories they go on row 4, and with 6
                // categories on row 3.
                int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                        Component.translatable("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                        Component.translatable("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Reset (left) / Done (right).
        addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"), b -> {
                    // Reset saves at once and then rebuilds, because the existing widgets still
                    // show the values from before the reset.
                    settings.resetDefaults();
                    ClientSide.core().save();
                    rebuildScreen(); // widget values reflect the defaults
                }).bounds(m.panelX, m.footerY, m.resetW, m.footerH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip")))
                .build());
        // Done goes through onClose, which saves and then shows the parent screen.
        addRenderableWidget(
                Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                        .bounds(m.doneX, m.footerY, m.doneW, m.footerH).build());
    }

    /** Title, preview card with its texts, and the send/show hint. */
    private void renderChrome(GuiGraphics g, SettingsLayout.Metrics m, ClientSettings settings,
            int mouseX, int mouseY) {
        g.drawCenteredString(this.font, title, this.width / 2, m.titleY, 0xFFFFFFFF);

        // The preview status comes from previewIndex and the current settings, so toggles that
        // affect the preview show their effect on the next frame without a rebuild.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
        Component badgeLabel = StatusText.overheadLabel(preview);
        int badgeTextW = this.font.width(badgeLabel);
        // The same opacity value goes to the header chrome and to the badge text color below.
        int opacity = settings.get(ClientSettings.OPACITY);

        // Preview tab line: name + tab_list suffix, name only if it doesn't fit.
        MutableComponent tabEntry = Component.literal("Alex"); // fake profile's name
        // The preview shows the TAB-list suffix only while the TAB_LIST setting is on.
        if (settings.get(ClientSettings.TAB_LIST)) tabEntry.append(StatusText.tabSuffix(preview));
        // When the name plus suffix is wider than half the card minus 14, only the name is shown.
        // For example, if previewCardW is 200, anything wider than 86 pixels falls back to the
        // bare name.
        int maxTabW = m.previewCardW / 2 - 14;
        if (this.font.width(tabEntry) > maxTabW) tabEntry = Component.literal("Alex");
        int tabEntryW = this.font.width(tabEntry);

        // Mouse over the preview card.
        boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
        // drawHeaderChrome fills this array as an output parameter, and the text draws below read
        // their positions from it.
        int[] origin = new int[6]; // badge x/y, name x/y, tab entry x/y
        SettingsLayout.drawHeaderChrome(g::fill, m, currentTab, hovered, preview,
                badgeTextW, opacity, tabEntryW, System.currentTimeMillis(), origin);

        // All preview text is clipped to the card's border.
        g.enableScissor(m.panelX + 1, m.previewY + 1,
                m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
        // The badge is drawn from its origin as given, while the name and the tab entry are
        // centred on their origin x by subtracting half their width.
        g.drawString(this.font, badgeLabel, origin[0], origin[1],
                StatusIcon.textColor(opacity), false);
        // The compact layout leaves out the name line and keeps the badge and tab entry.
        if (!m.compact) {
            int nameW = this.font.width("Alex");
            g.drawString(this.font, "Alex", origin[2] - nameW / 2, origin[3], 0xFFE6EDF3, false);
        }
        g.drawString(this.font, tabEntry, origin[4] - tabEntryW / 2, origin[5], 0xFFFFFFFF, true);
        // The scissor must be turned off here, or the hint drawn below would also be clipped to
        // the card.
        g.disableScissor();

        // Only the Send and Show tabs have a hint line.
        if (currentTab != 0) {
            Component hint = Component.translatable(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint"
                    : "gui.playerstatuses.settings.show.hint");
            g.drawCenteredString(this.font, hint, this.width / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /** Re-inits the screen in place so toggles/sliders reflect the current state. */
    private void rebuildScreen() {
        // clearWidgets also removes the chrome renderable, and init adds it back along with every
        // widget. Field state such as currentTab and previewIndex carries over.
        this.clearWidgets();
        this.init();
    }

    private void addTabButton(int x, int y, int width, int height, int tab, String translationKey) {
        Button btn = Button.builder(Component.translatable(translationKey), b -> {
                    this.currentTab = tab;
                    rebuildScreen();
                }).bounds(x, y, width, height).build();
        // The active tab's button is disabled, so clicking it cannot trigger a needless rebuild.
        btn.active = this.currentTab != tab; // clicking the active tab does nothing — disable it
        this.addRenderableWidget(btn);
    }

    /** Integer slider — saves on screen close. */
    private void addSlider(int x, int y, int width, int height, ClientSettings settings,
            SettingsFile.Key<Integer> key, int min, int max, String translationKey, String tooltipKey) {
        IntSlider slider = new IntSlider(x, y, width, height, settings, key, min, max, translationKey);
        // Like addToggle, a null tooltip key skips the tooltip.
        if (tooltipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        this.addRenderableWidget(slider);
    }

    /** "Label: On"/"Label: Off" cycling button. */
    private void addToggle(int x, int y, int width, int height, ClientSettings settings, SettingsFile.Key<Boolean> key, Component label, String tooltipKey) {
        // The click handler reads the setting again instead of using the value the label was built
        // with, so it flips whatever is stored now. It then updates only its own label, without a
        // rebuild.
        Button.Builder builder = Button.builder(toggleMessage(label, settings.get(key)), btn -> {
                    boolean next = !settings.get(key);
                    settings.set(key, next);
                    btn.setMessage(toggleMessage(label, next));
                })
                .bounds(x, y, width, height);
        if (tooltipKey != null) builder.tooltip(Tooltip.create(Component.translatable(tooltipKey)));
        this.addRenderableWidget(builder.build());
    }

    private static Component toggleMessage(Component label, boolean on) {
        Component state = Component.translatable(on ? "options.on" : "options.off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        // The label is copied before appending, so the caller's component is not changed and every
        // call builds a fresh "Label: On/Off" text.
        return label.copy().append(": ").append(state);
    }

    @Override
    public void removed() {
        // Minecraft calls removed whenever this screen is replaced, so settings are saved even
        // when the screen is left without Done.
        ClientSide.core().save();
    }

    @Override
    public void onClose() {
        ClientSide.core().save();
        // This runs after the save, so the parent screen opens with the settings already written.
        ClientAccess.setScreen(this.minecraft, this.parent);
    }

    /** Integer slider over [min, max]; each value change is written to the settings. */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int width, int height, ClientSettings settings,
                SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
            // The slider starts at the stored value's position within [min, max].
            super(x, y, width, height, Component.empty(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            // Sets the label once here so it shows the value before the user first moves the
            // slider.
            updateMessage();
        }

        private static double toSlider(int val, int min, int max) {
            // A range where max is not above min gives position 0, which avoids dividing by zero.
            if (max <= min) return 0;
            // For example, a value of 30 in the range 1..60 gives 29/59, about 0.4915.
            return (double) (val - min) / (double) (max - min);
        }

        private int currentInt() {
            // This reverses toSlider: 1 + 0.4915*59 is about 29.998, which rounds to 30. The clamp
            // keeps the result inside [min, max] whatever value holds.
            int raw = (int) Math.round(this.min + this.value * (this.max - this.min));
            return Math.max(this.min, Math.min(this.max, raw));
        }

        @Override
        protected void updateMessage() {
            // The number is passed as the translation's argument, so the translated text decides
            // where it appears.
            setMessage(Component.translatable(this.translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void applyValue() {
            // Writes on every value change, but only into the settings in memory. The file is
            // written by the saves in onClose, removed or Reset.
            settings.set(this.key, currentInt());
        }
    }
}
