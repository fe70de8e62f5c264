/*
 * Builds a three-tab settings screen whose widgets are recreated from scratch by init on every tab
 * switch, bulk toggle or reset, so currentTab and previewIndex are the only screen state that
 * survives a rebuild. Toggles and sliders write straight into the shared ClientSettings object as
 * they change. The core saves those settings after a reset and whenever the screen is removed or
 * closed. A render-only element paints the title, a preview card built from StatusText output, and
 * the tab hint, with SettingsLayout supplying both the geometry and the header fills. The nested
 * IntSlider maps an integer setting range onto the slider's 0..1 position and back.
 */
package com.peltatix.playerstatuses.b.forge_1_20_4.client;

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
 * Statuses settings screen with General / Send / Show tabs and a live preview card showing the
 * overhead label and tab-list entry. All geometry comes from {@link SettingsLayout}.
 */
public class SettingsScreen extends Screen {

    private final Screen parent;
    /**
     * init builds widgets only for this tab, and addTabButton disables the button whose index
     * matches it.
     */
    private int currentTab = 0; // 0=General, 1=Send, 2=Show

    /** Sample index for the live preview button — cycles through five preview samples. */
    private int previewIndex = 0;

    public SettingsScreen(Screen parent) {
        super(Component.translatable("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Metrics is recomputed on every init call, so the lambdas created below always use the
        // layout for the current width and height.
        ClientSettings settings = ClientSide.core().settings();
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(width, height);
        // Chrome (title, preview card, hints) is drawn as a render-only element.
        addRenderableOnly((g, mx, my, pt) -> renderChrome(g, m, settings, mx, my));

        // Live preview cycle button — top-right of preview header.
        addRenderableWidget(Button.builder(Component.literal(">>"), b -> previewIndex = (previewIndex + 1) % 5)
                .bounds(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint")))
                .build());

        // Tabs span the panel in thirds (last tab absorbs the rounding remainder).
        int tw = m.tabW;
        // Each tab starts one tab width plus gap after the previous one, and the third takes
        // whatever width is left so the row ends exactly at the panel's right edge; with panelX
        // 10, tabW 100, tabGap 4 and panelW 312, the tabs start at 10, 114 and 218, and the last
        // is 104 wide, ending at 322.
        int t2 = m.panelX + m.tabW + m.tabGap;
        int t3 = m.panelX + (m.tabW + m.tabGap) * 2;
        int tw3 = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX,  m.tabsY, tw,  m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t2,        m.tabsY, tw,  m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t3,        m.tabsY, tw3, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // The General tab lays its controls out two per row, left and right columns, advancing y
        // by rowStep after each pair.
        if (currentTab == 0) {
            int y = m.generalStartY;
            // The min and max passed here bound the slider; IntSlider rounds and clamps every
            // dragged value into that range.
            addSlider(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes",
                    "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale",
                    "gui.playerstatuses.settings.icon_scale.tooltip");
            y += m.rowStep;
            addSlider(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance",
                    "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity",
                    "gui.playerstatuses.settings.opacity.tooltip");
            y += m.rowStep;
            addToggle(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING,
                    Component.translatable("gui.playerstatuses.settings.hide_when_sneaking"),
                    "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN,
                    Component.translatable("gui.playerstatuses.settings.show_own"),
                    "gui.playerstatuses.settings.show_own.tooltip");
            y += m.rowStep;
            addToggle(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.TAB_LIST,
                    Component.translatable("gui.playerstatuses.settings.tab_list"),
                    "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ARM_POSES,
                    Component.translatable("gui.playerstatuses.settings.arm_poses"),
                    "gui.playerstatuses.settings.arm_poses.tooltip");
            y += m.rowStep;
            addToggle(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
                    Component.translatable("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance",
                    "gui.playerstatuses.settings.holo_distance.tooltip");
            y += m.rowStep;
            addToggle(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
                    Component.translatable("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
                    Component.translatable("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Send and Show share one layout; sendTab only decides which family of category keys
            // the toggles and the bulk buttons act on.
            boolean sendTab = currentTab == 1;
            addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_on"), b -> {
                // A rebuild follows the bulk change because each toggle refreshes its own label
                // only when it is clicked, so the other labels would otherwise show stale values.
                SettingsLayout.setAllCategories(settings, sendTab, true);
                rebuildScreen();
            }).bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_off"), b -> {
                SettingsLayout.setAllCategories(settings, sendTab, false);
                rebuildScreen();
            }).bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());
            Category[] cats = Category.values();
            for (int i = 0; i < cats.length; i++) {
                Category c = cats[i];
                // Categories fill the grid row by row, two per row: index 0 goes left on the first
                // row, index 1 right on the first row, index 2 left at gridStartY plus one
                // rowStep, and so on.
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                addToggle(x, y, m.colW, m.btnH, settings, key,
                        Component.translatable(c.translationKey()), null);
            }
            // The row count is rounded up, so with 5 categories (5 + 1) / 2 gives 3 rows and the
            // extra toggles sit at gridStartY + 3 * rowStep; with 4 categories it gives 2.
            if (sendTab) {
                // Extra toggle row directly under the category toggles
                int extraY = m.gridStartY + ((cats.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                        Component.translatable("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                        Component.translatable("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Reset saves immediately and then rebuilds, so every widget re-reads the default values.
        addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"), b -> {
            settings.resetDefaults();
            ClientSide.core().save();
            rebuildScreen();
        }).bounds(m.panelX, m.footerY, m.resetW, m.footerH)
          .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip")))
          .build());
        // Done goes through onClose, which saves before returning to the parent screen.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(m.doneX, m.footerY, m.doneW, m.footerH).build());
    }

    // ── Render ───────────────────────────────────────────────────────

    /**
     * Paints the static chrome — title, live overhead-tag preview, and tab-section hint. The
     * header fills are drawn by {@link SettingsLayout}.
     */
    private void renderChrome(GuiGraphics g, SettingsLayout.Metrics m, ClientSettings s, int mx, int my) {
        g.drawCenteredString(this.font, this.title, this.width / 2, m.titleY, 0xFFFFFFFF);

        // The preview is rebuilt every frame from previewIndex and the live settings, so toggles
        // and the opacity slider show up in the card without a rebuild.
        PlayerStatus previewStatus = SettingsLayout.previewStatus(previewIndex, s);
        Component overhead = StatusText.overheadLabel(previewStatus);
        int labelW = this.font.width(overhead);
        int opacity = s.get(ClientSettings.OPACITY);
        MutableComponent tabEntry = Component.literal("Alex");
        // The suffix appears in the preview only when the tab-list setting is on.
        if (s.get(ClientSettings.TAB_LIST)) tabEntry.append(StatusText.tabSuffix(previewStatus));
        // If the decorated entry is wider than half the card minus 14 pixels, only the bare sample
        // name is shown; for a card 200 wide the limit is 86 pixels.
        int tabEntryMax = m.previewCardW / 2 - 14;
        if (this.font.width(tabEntry) > tabEntryMax) tabEntry = Component.literal("Alex");
        int tabEntryW = this.font.width(tabEntry);
        // The hover test uses half-open ranges, so the card's right and bottom edge pixels count
        // as outside.
        boolean hovered = mx >= m.panelX && mx < m.panelX + m.previewCardW
                && my >= m.previewY && my < m.previewY + m.previewH;

        // drawHeaderChrome fills pos with three x/y pairs: the overhead label's top-left corner,
        // then the centre points used for the name and for the tab entry, which are centred below
        // by subtracting half their width.
        int[] pos = new int[6];
        SettingsLayout.drawHeaderChrome(g::fill, m, currentTab, hovered, previewStatus, labelW,
                opacity, tabEntryW, System.currentTimeMillis(), pos);

        // Preview labels, clipped to the preview card; the overhead label colour follows the opacity setting.
        g.enableScissor(m.panelX + 1, m.previewY + 1,
                m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
        // Text drawn here is clipped to the card's interior, one pixel in from each edge.
        g.drawString(this.font, overhead, pos[0], pos[1], StatusIcon.textColor(opacity), false);
        // The sample name under the overhead label is drawn only in the non-compact layout.
        if (!m.compact) {
            int nameW = this.font.width("Alex");
            g.drawString(this.font, "Alex", pos[2] - nameW / 2, pos[3], 0xFFE6EDF3, false);
        }
        g.drawString(this.font, tabEntry, pos[4] - tabEntryW / 2, pos[5], 0xFFFFFFFF, true);
        // The scissor is turned off before the hint, which sits outside the card and would
        // otherwise be clipped away.
        g.disableScissor();

        // Tab-section hint for the send/show tabs.
        if (currentTab != 0) {
            Component hint = Component.translatable(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint"
                    : "gui.playerstatuses.settings.show.hint");
            g.drawCenteredString(this.font, hint, this.width / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /**
     * clearWidgets also drops the render-only chrome element, and init adds it back along with
     * every widget for the current tab and settings.
     */
    private void rebuildScreen() {
        clearWidgets();
        init();
    }

    private void addTabButton(int x, int y, int w, int h, int tab, String key) {
        Button btn = Button.builder(Component.translatable(key), b -> {
            currentTab = tab;
            rebuildScreen();
        }).bounds(x, y, w, h).build();
        // The button for the current tab is disabled, which marks it and keeps a click from
        // rebuilding to the same tab.
        btn.active = currentTab != tab;
        addRenderableWidget(btn);
    }

    private void addSlider(int x, int y, int w, int h, ClientSettings s,
                           SettingsFile.Key<Integer> key, int min, int max,
                           String labelKey, String tipKey) {
        IntSlider slider = new IntSlider(x, y, w, h, s, key, min, max, labelKey);
        if (tipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tipKey)));
        addRenderableWidget(slider);
    }

    private void addToggle(int x, int y, int w, int h, ClientSettings s,
                           SettingsFile.Key<Boolean> key, Component base, String tipKey) {
        // The click reads the value from settings at that moment and updates only this button's
        // label, without a rebuild; the change is saved when the screen closes.
        Button.Builder b = Button.builder(toggleMessage(base, s.get(key)), btn -> {
            boolean next = !s.get(key);
            s.set(key, next);
            btn.setMessage(toggleMessage(base, next));
        }).bounds(x, y, w, h);
        if (tipKey != null) b.tooltip(Tooltip.create(Component.translatable(tipKey)));
        addRenderableWidget(b.build());
    }

    private static Component toggleMessage(Component base, boolean on) {
        Component state = Component.translatable(on ? "options.on" : "options.off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        // The base is copied before appending because append changes the component it is called
        // on, so appending to the shared base would lengthen the label on every click.
        return base.copy().append(": ").append(state);
    }

    /**
     * Saving here as well keeps edits when the screen is replaced without going through onClose.
     */
    @Override
    public void removed() {
        ClientSide.core().save();
    }

    @Override
    public void onClose() {
        ClientSide.core().save();
        // After saving, the parent screen passed to the constructor is shown again.
        ClientAccess.setScreen(minecraft, parent);
    }

    /**
     * Int slider that writes the new value to the settings as the user drags, not only on release.
     * The settings are saved when the screen closes.
     */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int width, int height, ClientSettings settings,
                  SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
            // The super constructor gets an empty message because the fields it needs are not
            // assigned yet; updateMessage runs once they are.
            super(x, y, width, height, Component.empty(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            updateMessage();
        }

        private static double toSlider(int val, int min, int max) {
            // A range with max not above min maps to 0 instead of dividing by zero; otherwise, for
            // example, value 5 in 1..60 gives 4 / 59, about 0.068.
            if (max <= min) return 0.0D;
            return (double) (val - min) / (double) (max - min);
        }

        private int currentInt() {
            // Round to nearest so the dragged position maps to a clean integer within [min, max].
            int raw = (int) Math.round(min + value * (max - min));
            return Math.max(min, Math.min(max, raw));
        }

        @Override
        protected void updateMessage() {
            // The integer is passed as the single argument of the translation, so the label text
            // decides where the number appears.
            setMessage(Component.translatable(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void applyValue() {
            // Store the integer every time the slider value changes during drag.
            settings.set(key, currentInt());
        }
    }
}
