/*
 * Builds and draws the client settings screen, where every button edits one shared
 * `ClientSettings` object read from `ClientSide.core()`. `method_25426` lays out the widgets for
 * the current tab from `SettingsLayout.Metrics`, and `method_25394` redoes the same metrics so
 * that its drawing lines up with them. Any action that changes several values at once, or changes
 * the tab, calls `rebuildScreen`, which throws away every widget and runs `method_25426` again.
 * The state kept across rebuilds is `currentTab`, `previewIndex` and `parent`. Toggle and slider
 * changes stay in memory until the reset button, `method_25419` or `method_25432` calls `save()`.
 */
package com.peltatix.playerstatuses.b.mc1_16.client;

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
import net.minecraft.class_2585;
import net.minecraft.class_2588;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5244;
import net.minecraft.class_5250;

/**
 * The status settings screen over the shared {@link SettingsLayout}: a live
 * preview card on top and three 2-column tabs below (General, Send, Show).
 * The {@code >>} button cycles the preview through sample statuses.
 */
public class SettingsScreen extends class_437 {
    /**
     * Screen shown again by `method_25419`, both when Done is pressed and when the screen is
     * closed another way.
     */
    private final class_437 parent;

    /**
     * Rectangle in screen pixels that shows a tooltip text while the mouse is inside it. It is
     * kept apart from the widgets, so it covers an area even when the widget there is disabled.
     */
    private static final class TooltipZone {
        final int x, y, w, h;
        final class_2561 text;

        TooltipZone(int x, int y, int w, int h, class_2561 text) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.text = text;
        }

        boolean contains(int mx, int my) {
            // Bounds are half-open: x=10 and w=20 cover columns 10 to 29, so two zones that touch
            // never both match one pixel.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * 0 is General, 1 is Send, 2 is Show. It is set only by the tab buttons and is not reset by
     * `method_25426`, so the tab survives rebuilds.
     */
    private int currentTab = 0;
    /**
     * Always 0 to 4, passed to `SettingsLayout.previewStatus` to pick which sample status the
     * preview card shows.
     */
    private int previewIndex = 0;

    /**
     * Filled again on every `method_25426`. Its order matters, because `method_25394` shows only
     * the first zone that contains the mouse.
     */
    private final List<TooltipZone> tooltips = new ArrayList<>();

    public SettingsScreen(class_437 parent) {
        super(new class_2588("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // `rebuildScreen` runs this method again, so clearing here keeps old zones from piling up
        // on top of new ones.
        tooltips.clear();
        ClientSettings settings = ClientSide.core().settings();
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(field_22789, field_22790);

        method_25411(new class_4185(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH,
                new class_2585(">>"),
                b -> previewIndex = (previewIndex + 1) % 5));
        tooltips.add(new TooltipZone(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH,
                new class_2588("gui.playerstatuses.settings.preview.hint")));

        // The third tab takes whatever width is left, so its right edge always lands on `panelX +
        // panelW`. For example, with `panelW` 300, `tabW` 96 and `tabGap` 4, the third tab starts
        // at `panelX + 200` and is 100 wide.
        int t0W = m.tabW, t1X = m.panelX + m.tabW + m.tabGap;
        int t2X = m.panelX + (m.tabW + m.tabGap) * 2, t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // The General tab is a two-column grid, left then right, one `rowStep` per row. The min
        // and max given to each slider are the only limits on the value it writes.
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
                    new class_2588("gui.playerstatuses.settings.hide_when_sneaking"),
                    "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN,
                    new class_2588("gui.playerstatuses.settings.show_own"),
                    "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(m.leftX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST,
                    new class_2588("gui.playerstatuses.settings.tab_list"),
                    "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES,
                    new class_2588("gui.playerstatuses.settings.arm_poses"),
                    "gui.playerstatuses.settings.arm_poses.tooltip");
            addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
                    new class_2588("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
                    new class_2588("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
                    new class_2588("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Captured by the bulk-button lambdas and the loop below, it decides whether each
            // category edits its send key or its show key.
            boolean sendTab = currentTab == 1;
            method_25411(new class_4185(m.leftX, m.bulkY, m.colW, m.subBtnH,
                    new class_2588("gui.playerstatuses.settings.all_on"), b -> {
                SettingsLayout.setAllCategories(settings, sendTab, true);
                // Rebuild, because every toggle built its label once from the value at that time,
                // and a bulk change would otherwise leave the labels stale.
                rebuildScreen();
            }));
            method_25411(new class_4185(m.rightX, m.bulkY, m.colW, m.subBtnH,
                    new class_2588("gui.playerstatuses.settings.all_off"), b -> {
                SettingsLayout.setAllCategories(settings, sendTab, false);
                rebuildScreen();
            }));
            Category[] categories = Category.values();
            // The categories fill the grid in pairs: index 3 goes to the right column of row 1, at
            // `gridStartY + rowStep`.
            for (int i = 0; i < categories.length; i++) {
                Category c = categories[i];
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                addToggle(x, y, m.colW, m.btnH, settings, key,
                        new class_2588(c.translationKey()), null);
            }
            if (sendTab) {
                // Starts on the first row after the category grid, rounding up. With 5 categories,
                // rows 0 to 2 are used and the extra toggles go on row 3.
                int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                        new class_2588("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                        new class_2588("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        method_25411(new class_4185(m.panelX, m.footerY, m.resetW, m.footerH,
                new class_2588("gui.playerstatuses.settings.reset"), b -> {
            // Reset saves at once, unlike the toggles. The rebuild then makes every widget read
            // the default values again.
            settings.resetDefaults();
            ClientSide.core().save();
            rebuildScreen();
        }));
        tooltips.add(new TooltipZone(m.panelX, m.footerY, m.resetW, m.footerH,
                new class_2588("gui.playerstatuses.settings.reset.tooltip")));
        method_25411(new class_4185(m.doneX, m.footerY, m.doneW, m.footerH,
                class_5244.field_24334, b -> method_25419()));
    }

    @Override
    public void method_25394(class_4587 poseStack, int mouseX, int mouseY, float partialTick) {
        // The drawing order is background, title, preview card, preview texts, tab hint, widgets,
        // and last the tooltip, so each layer covers the ones before it.
        method_25420(poseStack);
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(field_22789, field_22790);
        ClientSettings settings = ClientSide.core().settings();

        class_332.method_27534(poseStack, field_22793, field_22785, field_22789 / 2, m.titleY, 0xFFFFFFFF);

        // The preview is recomputed every frame from the live settings, so a change to a toggle or
        // slider shows on the card at once.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
        class_2561 badgeLabel = StatusText.overheadLabel(preview);
        int badgeTextW = field_22793.method_27525(badgeLabel);
        int opacity = settings.get(ClientSettings.OPACITY);
        class_5250 tabEntry = new class_2585("Alex");
        // The sample Tab-list entry gets the status suffix only when the Tab-list option is on,
        // matching what `TabListDecorator` does in game.
        if (settings.get(ClientSettings.TAB_LIST)) tabEntry.method_10852(StatusText.tabSuffix(preview));
        // Fall back to the bare name when the suffix does not fit the card
        int maxTabW = (m.previewCardW / 2) - 14;
        if (field_22793.method_27525(tabEntry) > maxTabW) tabEntry = new class_2585("Alex");
        int tabEntryW = field_22793.method_27525(tabEntry);

        // True while the mouse is over the preview card, whose rectangle starts at `panelX` and is
        // `previewCardW` wide and `previewH` tall.
        boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
        // `drawHeaderChrome` fills three x,y pairs: the left edge of the badge text, the center of
        // the name and the center of the Tab entry. The text draws below read them back, so the
        // text sits on the shapes just drawn.
        int[] origin = new int[6];
        SettingsLayout.drawHeaderChrome((x0, y0, x1, y1, argb) -> class_332.method_25294(poseStack, x0, y0, x1, y1, argb),
                m, currentTab, hovered, preview, badgeTextW, opacity, tabEntryW, System.currentTimeMillis(), origin);

        field_22793.method_30883(poseStack, badgeLabel, origin[0], origin[1], StatusIcon.textColor(opacity));
        // The compact layout leaves the overhead name out; the badge and the Tab entry are still
        // drawn.
        if (!m.compact) {
            int nameW = field_22793.method_1727("Alex");
            field_22793.method_1729(poseStack, "Alex", origin[2] - nameW / 2.0F, origin[3], 0xFFE6EDF3);
        }
        field_22793.method_30881(poseStack, tabEntry, origin[4] - tabEntryW / 2.0F, origin[5], 0xFFFFFFFF);

        // Only the Send and Show tabs get a hint line under the tabs, and its text depends on
        // which of the two is open.
        if (currentTab != 0) {
            class_2561 hint = new class_2588(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            class_332.method_27534(poseStack, field_22793, hint, field_22789 / 2, m.hintY, 0xFFB0B8C8);
        }

        // Widgets are drawn after the card and before the tooltip, so a tooltip is never hidden
        // under a button.
        super.method_25394(poseStack, mouseX, mouseY, partialTick);

        for (TooltipZone z : tooltips) {
            if (z.contains(mouseX, mouseY)) {
                // The text is wrapped at 200 px. The `break` keeps it to one tooltip even when
                // zones overlap.
                method_25417(poseStack, field_22793.method_1728(z.text, 200), mouseX, mouseY);
                break;
            }
        }
    }

    /**
     * Clears both widget lists the screen keeps and then runs `method_25426`, so every button is
     * made again with the current tab and values. Without the clearing, the old widgets would stay
     * beside the new ones.
     */
    private void rebuildScreen() {
        field_22791.clear();
        field_22786.clear();
        method_25426();
    }

    private void addTabButton(int x, int y, int width, int height, int tab, String translationKey) {
        class_4185 btn = new class_4185(x, y, width, height, new class_2588(translationKey), b -> {
            currentTab = tab;
            rebuildScreen();
        });
        // The button of the tab already open is made inactive, so it cannot be pressed.
        btn.field_22763 = currentTab != tab;
        method_25411(btn);
    }

    private void addSlider(int x, int y, int width, int height, ClientSettings settings, SettingsFile.Key<Integer> key,
                           int min, int max, String translationKey, String tooltipKey) {
        method_25411(new IntSlider(x, y, width, height, settings, key, min, max, translationKey));
        // The tooltip is optional; a null key adds no zone.
        if (tooltipKey != null) {
            tooltips.add(new TooltipZone(x, y, width, height, new class_2588(tooltipKey)));
        }
    }

    private void addToggle(int x, int y, int width, int height, ClientSettings settings, SettingsFile.Key<Boolean> key,
                           class_2561 label, String tooltipKey) {
        // The click reads the stored value at that moment instead of a captured one, so it flips
        // the right value even after a bulk change. Only this button's label is updated, and
        // nothing is saved here.
        method_25411(new class_4185(x, y, width, height, toggleMessage(label, settings.get(key)), btn -> {
            boolean next = !settings.get(key);
            settings.set(key, next);
            btn.method_25355(toggleMessage(label, next));
        }));
        if (tooltipKey != null) {
            tooltips.add(new TooltipZone(x, y, width, height, new class_2588(tooltipKey)));
        }
    }

    /**
     * Builds "label: on/off" with the state word colored by its value; the message is made again
     * from `label` on every click.
     */
    private static class_2561 toggleMessage(class_2561 label, boolean on) {
        class_2561 state = new class_2588(on ? "options.on" : "options.off")
                .method_27692(on ? class_124.field_1060 : class_124.field_1061);
        return label.method_27661().method_27693(": ").method_10852(state);
    }

    @Override
    public void method_25432() {
        // Saving here as well keeps changes when the screen is left without passing through
        // `method_25419`.
        ClientSide.core().save();
    }

    @Override
    public void method_25419() {
        // Save first, then hand the display back to `parent` through `ClientAccess`.
        ClientSide.core().save();
        ClientAccess.setScreen(field_22787, parent);
    }

    /**
     * Slider that maps its 0..1 position onto the whole number range from `min` to `max`, and
     * stores each new value under `key`.
     */
    private static final class IntSlider extends class_357 {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min, max;
        private final String translationKey;

        IntSlider(int x, int y, int width, int height, ClientSettings settings, SettingsFile.Key<Integer> key,
                  int min, int max, String translationKey) {
            // The start position comes from the stored value. The label is filled in by the
            // `method_25346` call at the end of the constructor, after `translationKey`, `min` and
            // `max` are assigned.
            super(x, y, width, height, class_2585.field_24366, toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            method_25346();
        }

        private static double toSlider(int val, int min, int max) {
            // An empty range (`max <= min`) puts the slider at the left end. Otherwise, a value of
            // 30 in 1..60 gives 29/59, about 0.49.
            if (max <= min) return 0.0;
            return (double) (val - min) / (double) (max - min);
        }

        private int currentInt() {
            // Rounds to the nearest whole number and then clamps it: with 50..200 at position 0.5
            // that gives 125, and a position past an end still stays inside `min` to `max`.
            int raw = (int) Math.round(min + field_22753 * (max - min));
            return Math.max(min, Math.min(max, raw));
        }

        @Override
        protected void method_25346() {
            method_25355(new class_2588(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void method_25344() {
            // Writes every change of position to the settings in memory; saving is left to the
            // screen.
            settings.set(key, currentInt());
        }
    }
}
