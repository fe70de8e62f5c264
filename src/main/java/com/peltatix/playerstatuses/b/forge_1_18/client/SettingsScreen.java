/*
 * Builds and draws a three-tab settings editor whose widgets write every change straight into the
 * ClientSettings object from ClientSide.core(). m_7856_ lays out every widget and tooltip zone
 * from a SettingsLayout.Metrics built from the screen size, picking the widget set by currentTab;
 * tab switches, bulk toggles and reset clear the widgets and run it again through rebuildScreen.
 * m_6305_ builds the same metrics each frame and draws the title, the preview card via
 * SettingsLayout.drawHeaderChrome and the tab hint, then the widgets, then at most one tooltip.
 * Sliders and toggles update settings at once, while the file is written through
 * ClientSide.core().save() on reset, in m_7379_ and in m_7861_.
 */
package com.peltatix.playerstatuses.b.forge_1_18.client;

import com.peltatix.playerstatuses.Category;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.SettingsFile;
import com.peltatix.playerstatuses.SettingsLayout;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;

/**
 * The settings editor. Three tabs switched in place: general options, the
 * per-category toggles for what is sent to others, and the per-category
 * toggles for what is shown on this client. A preview card at the top shows
 * a sample status with the current settings.
 *
 * Everything writes straight through {@link ClientSettings}; the file is
 * saved on reset, when the screen is closed and when it is removed.
 */
public class SettingsScreen extends Screen {

    /**
     * The screen that m_7379_ hands back to through ClientAccess.setScreen; nothing else reads it.
     */
    private final Screen parent;

    /** A rectangle that shows a tooltip while the mouse is over it. */
    private static final class TooltipZone {
        final int x;
        final int y;
        final int w;
        final int h;
        final Component text;

        TooltipZone(int x, int y, int w, int h, Component text) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.text = text;
        }

        /**
         * Half-open bounds: a zone at x = 10 with w = 20 matches mouse x 10 through 29, so two
         * zones that touch at an edge never both match.
         */
        boolean contains(int mx, int my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * 0 is general, 1 send and 2 show, the same indices passed to addTabButton; it survives
     * rebuildScreen because only the widgets are rebuilt, not the screen object.
     */
    private int currentTab = 0;

    /** Index of the sample status in the preview; the >> button steps through five, wrapping. */
    private int previewIndex = 0;

    /** Rebuilt on every {@link #m_7856_()}, drawn on top of the widgets. */
    private final List<TooltipZone> tooltips = new ArrayList<>();

    public SettingsScreen(Screen parent) {
        super(new TranslatableComponent("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The tooltip list is a field that outlives each layout pass, so it is emptied first;
        // without this every rebuild would stack another copy of each zone.
        this.tooltips.clear();
        ClientSettings settings = ClientSide.core().settings();
        // m_6305_ builds the same metrics from the same size, so the drawn card and the widgets
        // placed here line up.
        final SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.f_96543_, this.f_96544_);

        // the sample status to preview; >> steps to the next one (wrapping)
        this.m_142416_(new Button(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH,
                new TextComponent(">>"),
                b -> this.previewIndex = (this.previewIndex + 1) % 5));
        // Zones are tested in the order they are added, so an earlier zone wins over any later one
        // it overlaps.
        this.tooltips.add(new TooltipZone(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH,
                new TranslatableComponent("gui.playerstatuses.settings.preview.hint")));

        // The first two tabs share tabW and the third takes whatever panel width is left: with
        // panelW 300, tabW 96 and tabGap 4 the tabs start at panelX, panelX + 100 and panelX +
        // 200, and the last is 300 - 200 = 100 wide.
        final int t0W = m.tabW;
        final int t1X = m.panelX + m.tabW + m.tabGap;
        final int t2X = m.panelX + (m.tabW + m.tabGap) * 2;
        final int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        this.addTabButton(m.panelX, m.tabsY, t0W, m.tabH,
                0, "gui.playerstatuses.settings.tab.general");
        this.addTabButton(t1X, m.tabsY, t0W, m.tabH,
                1, "gui.playerstatuses.settings.tab.send");
        this.addTabButton(t2X, m.tabsY, t2W, m.tabH,
                2, "gui.playerstatuses.settings.tab.show");

        // Only the shown tab's widgets are created; the other tabs exist only after a tab button
        // sets currentTab and rebuilds.
        if (this.currentTab == 0) {
            // y is the top of the first row; each later row sits rowStep lower, six rows in all,
            // with the two columns at leftX and rightX.
            final int y = m.generalStartY;
            // sliders: two columns, two rows
            this.addSlider(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES,
                    1, 60, "gui.playerstatuses.settings.afk_minutes",
                    "gui.playerstatuses.settings.afk_minutes.tooltip");
            // The min and max given to each slider are the only bounds it knows; IntSlider maps
            // the stored value onto them and writes back rounded integers kept within them.
            this.addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE,
                    50, 200, "gui.playerstatuses.settings.icon_scale",
                    "gui.playerstatuses.settings.icon_scale.tooltip");
            this.addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE,
                    4, 128, "gui.playerstatuses.settings.view_distance",
                    "gui.playerstatuses.settings.view_distance.tooltip");
            this.addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY,
                    20, 100, "gui.playerstatuses.settings.opacity",
                    "gui.playerstatuses.settings.opacity.tooltip");
            // booleans
            this.addToggle(m.leftX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING,
                    new TranslatableComponent("gui.playerstatuses.settings.hide_when_sneaking"),
                    "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            this.addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN,
                    new TranslatableComponent("gui.playerstatuses.settings.show_own"),
                    "gui.playerstatuses.settings.show_own.tooltip");
            this.addToggle(m.leftX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST,
                    new TranslatableComponent("gui.playerstatuses.settings.tab_list"),
                    "gui.playerstatuses.settings.tab_list.tooltip");
            this.addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES,
                    new TranslatableComponent("gui.playerstatuses.settings.arm_poses"),
                    "gui.playerstatuses.settings.arm_poses.tooltip");
            // the hologram projections and holo pings
            this.addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
                    new TranslatableComponent("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            this.addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE,
                    4, 24, "gui.playerstatuses.settings.holo_distance",
                    "gui.playerstatuses.settings.holo_distance.tooltip");
            this.addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
                    new TranslatableComponent("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            this.addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
                    new TranslatableComponent("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Tabs 1 and 2 share one layout and differ only in whether each category maps to
            // ClientSettings.send or ClientSettings.show.
            final boolean sendTab = this.currentTab == 1;
            this.m_142416_(new Button(m.leftX, m.bulkY, m.colW, m.subBtnH,
                    new TranslatableComponent("gui.playerstatuses.settings.all_on"),
                    b -> {
                        // The bulk change goes around the toggle buttons, so the screen is rebuilt
                        // to relabel every toggle from the new values.
                        SettingsLayout.setAllCategories(settings, sendTab, true);
                        this.rebuildScreen();
                    }));
            this.m_142416_(new Button(m.rightX, m.bulkY, m.colW, m.subBtnH,
                    new TranslatableComponent("gui.playerstatuses.settings.all_off"),
                    b -> {
                        SettingsLayout.setAllCategories(settings, sendTab, false);
                        this.rebuildScreen();
                    }));
            final Category[] categories = Category.values();
            for (int i = 0; i < categories.length; i++) {
                final Category c = categories[i];
                // Categories fill a two-column grid in enum order: even indices go left, odd ones
                // right, and i / 2 is the row, so the fifth category (i = 4) lands in the left
                // column of row 2.
                final int x = (i % 2 == 0) ? m.leftX : m.rightX;
                final int y = m.gridStartY + (i / 2) * m.rowStep;
                final SettingsFile.Key<Boolean> key = sendTab
                        ? ClientSettings.send(c)
                        : ClientSettings.show(c);
                // Category toggles pass no tooltip key, so they add no tooltip zone.
                this.addToggle(x, y, m.colW, m.btnH, settings, key,
                        new TranslatableComponent(c.translationKey()), null);
            }
            // the two projection toggles sit right under the category grid
            if (sendTab) {
                // Rounding the category count up gives the first free row: 5 categories give (5 +
                // 1) / 2 = 3 and 4 give (4 + 1) / 2 = 2, so the extra pair never overlaps the last
                // grid row.
                final int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
                this.addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                        new TranslatableComponent("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                this.addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                        new TranslatableComponent("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // footer: reset on the left, done on the right
        this.m_142416_(new Button(m.panelX, m.footerY, m.resetW, m.footerH,
                new TranslatableComponent("gui.playerstatuses.settings.reset"),
                b -> {
                    // Reset saves at once and rebuilds, so every slider and toggle is recreated
                    // showing the default values.
                    settings.resetDefaults();
                    ClientSide.core().save();
                    this.rebuildScreen();
                }));
        this.tooltips.add(new TooltipZone(m.panelX, m.footerY, m.resetW, m.footerH,
                new TranslatableComponent("gui.playerstatuses.settings.reset.tooltip")));

        // The done button goes through m_7379_, which saves and returns to the parent.
        this.m_142416_(new Button(m.doneX, m.footerY, m.doneW, m.footerH,
                CommonComponents.f_130655_, b -> this.m_7379_()));
    }

    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        this.m_7333_(poseStack);
        // The metrics are rebuilt every frame from the current size rather than kept from m_7856_.
        final SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.f_96543_, this.f_96544_);
        final ClientSettings settings = ClientSide.core().settings();

        GuiComponent.m_93215_(poseStack, this.f_96547_, this.f_96539_,
                this.f_96543_ / 2, m.titleY, 0xFFFFFFFF);

        // the preview card: overhead badge, name and tab-list row for a sample status
        final PlayerStatus preview = SettingsLayout.previewStatus(this.previewIndex, settings);
        // The sample comes from SettingsLayout.previewStatus with the live settings each frame, so
        // the card follows any toggle or slider at once; the label width sizes the badge.
        final Component label = StatusText.overheadLabel(preview);
        final int badgeTextW = this.f_96547_.m_92852_(label);

        // The same opacity value feeds both the chrome drawing and the badge text color.
        final int opacity = settings.get(ClientSettings.OPACITY);
        // the tab-list row; falls back to the bare name when the suffix does not fit
        MutableComponent suffix = new TextComponent("Alex");
        // The status part is appended only while the tab-list toggle is on, the same setting
        // TabListDecorator reads.
        if (settings.get(ClientSettings.TAB_LIST)) {
            suffix.m_7220_(StatusText.tabSuffix(preview));
        }
        // The row may use half the card minus 14: with previewCardW 240 that is 106, and a wider
        // suffix is dropped entirely, leaving the bare name rather than clipped text.
        final int maxTabW = m.previewCardW / 2 - 14;
        if (this.f_96547_.m_92852_(suffix) > maxTabW) {
            suffix = new TextComponent("Alex");
        }
        final int suffixW = this.f_96547_.m_92852_(suffix);
        // Hover is tested against the card rectangle itself, not a tooltip zone, and is only
        // passed on to drawHeaderChrome.
        final boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
        // filled in by drawHeaderChrome: text origins of badge, name and tab row
        final int[] origin = new int[6];
        // drawHeaderChrome gets a rectangle-fill callback, the measured widths and the current
        // time, and writes the text origins of badge, name and tab row as x, y pairs into origin;
        // the text is drawn after it so it sits over the chrome.
        SettingsLayout.drawHeaderChrome((x0, y0, x1, y1, argb) -> GuiComponent.m_93172_(poseStack, x0, y0, x1, y1, argb),
                m, this.currentTab, hovered, preview, badgeTextW, opacity, suffixW,
                System.currentTimeMillis(), origin);
        // The badge text starts at its origin, while the name and the tab row below are centered
        // on theirs by subtracting half their measured width.
        this.f_96547_.m_92889_(poseStack, label, origin[0], origin[1], StatusIcon.textColor(opacity));
        // In compact metrics the name line is left out.
        if (!m.compact) {
            final int nameW = this.f_96547_.m_92895_("Alex");
            this.f_96547_.m_92883_(poseStack, "Alex", origin[2] - nameW / 2.0F, origin[3], 0xFFE6EDF3);
        }
        this.f_96547_.m_92763_(poseStack, suffix, origin[4] - suffixW / 2.0F, origin[5], 0xFFFFFFFF);

        // The general tab has no hint line; tabs 1 and 2 each get their own.
        if (this.currentTab != 0) {
            final Component hint = new TranslatableComponent(this.currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint"
                    : "gui.playerstatuses.settings.show.hint");
            GuiComponent.m_93215_(poseStack, this.f_96547_, hint, this.f_96543_ / 2, m.hintY, 0xFFB0B8C8);
        }

        // Widgets are drawn after the card and hint, so they sit over them.
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);

        // after the widgets, so the tooltip layers over them
        for (TooltipZone z : this.tooltips) {
            if (z.contains(mouseX, mouseY)) {
                // The tooltip text is split into lines of width at most 200.
                this.m_96617_(poseStack,
                        this.f_96547_.m_92923_(z.text, 200),
                        mouseX, mouseY);
                // Only the first matching zone is drawn, so overlapping zones never show two
                // tooltips.
                break;
            }
        }
    }

    /** Clears the widgets and lays the screen out again. */
    private void rebuildScreen() {
        // Widgets are cleared before m_7856_ runs; otherwise every rebuild would add a second set
        // of buttons on top of the first.
        this.m_169413_();
        this.m_7856_();
    }

    private void addTabButton(int x, int y, int width, int height, int tabIndex, String textKey) {
        Button btn = new Button(x, y, width, height, new TranslatableComponent(textKey),
                b -> {
                    currentTab = tabIndex;
                    rebuildScreen();
                });
        // The flag is false only on the button of the tab already shown, so that button differs
        // from the other two.
        btn.f_93623_ = this.currentTab != tabIndex;
        this.m_142416_(btn);
    }

    private void addSlider(int x, int y, int width, int height, ClientSettings settings,
                           SettingsFile.Key<Integer> key, int min, int max,
                           String labelKey, String tooltipKey) {
        // IntSlider holds the settings and key itself, so this method only places it and registers
        // its tooltip.
        this.m_142416_(new IntSlider(x, y, width, height, settings, key, min, max, labelKey));
        // A null tooltip key adds the slider without a hover zone.
        if (tooltipKey != null) {
            this.tooltips.add(new TooltipZone(x, y, width, height, new TranslatableComponent(tooltipKey)));
        }
    }

    private void addToggle(int x, int y, int width, int height, ClientSettings settings,
                           SettingsFile.Key<Boolean> key, Component label, String tooltipKey) {
        // The click handler reads the stored value again instead of a captured one, so it flips
        // whatever settings hold at that moment, then relabels only this button without a rebuild.
        Button btn = new Button(x, y, width, height, toggleMessage(label, settings.get(key)), b -> {
            boolean next = !settings.get(key);
            settings.set(key, next);
            b.m_93666_(toggleMessage(label, next));
        });
        this.m_142416_(btn);
        if (tooltipKey != null) {
            this.tooltips.add(new TooltipZone(x, y, width, height, new TranslatableComponent(tooltipKey)));
        }
    }

    /**
     * Appends a colon and the translated on or off state to the label, green when on and red when
     * off.
     */
    private static Component toggleMessage(Component label, boolean on) {
        Component state = new TranslatableComponent(on ? "options.on" : "options.off")
                .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        return label.m_6881_().m_130946_(": ").m_7220_(state);
    }

    /** Called when the screen is removed — flush to disk. */
    @Override
    public void m_7861_() {
        // Saves independently of m_7379_, so a removal by any path still writes the file; a close
        // through m_7379_ saves twice.
        ClientSide.core().save();
    }

    /** Closing saves and returns to the previous screen. */
    @Override
    public void m_7379_() {
        // The save comes before the screen switch, so the file is written before the parent is
        // set.
        ClientSide.core().save();
        ClientAccess.setScreen(this.f_96541_, this.parent);
    }

    // === slider ================================================================

    /**
     * An integer slider wired to one settings key. Dragging updates the key as
     * you go.
     */
    private static final class IntSlider extends AbstractSliderButton {

        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int width, int height, ClientSettings settings,
                  SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
            // The knob position has to reach the superclass before any field is assigned, which is
            // why toSlider is static and takes everything as arguments; the label starts empty.
            super(x, y, width, height, TextComponent.f_131282_, toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            // Sets the real label only once the fields are assigned, because m_5695_ reads
            // translationKey, min and max.
            this.m_5695_();
        }

        /**
         * Maps a value to a 0..1 fraction of the range: 30 in 1..60 gives 29 / 59, about 0.49. An
         * empty or inverted range returns 0.0 instead of dividing by zero or a negative span.
         */
        private static double toSlider(int val, int min, int max) {
            if (max <= min) {
                return 0.0;
            }
            return (double) (val - min) / (double) (max - min);
        }

        /** The live value, recomputed from the slider position and clamped to the range. */
        private int currentInt() {
            // The inverse of toSlider, rounded to nearest: position 0.49 in 1..60 gives round(1 +
            // 0.49 × 59) = round(29.91) = 30.
            int raw = (int) Math.round(min + this.f_93577_ * (max - min));
            return Math.max(min, Math.min(max, raw));
        }

        @Override
        protected void m_5695_() {
            // The label key gets the value as its one argument, so the label always shows the same
            // integer that m_5697_ stores.
            this.m_93666_(new TranslatableComponent(this.translationKey,
                    Integer.toString(this.currentInt())));
        }

        @Override
        protected void m_5697_() {
            // Writes on every call, so settings follow the knob as it moves; the file is written
            // only by the screen's save paths.
            this.settings.set(this.key, this.currentInt());
        }
    }
}
