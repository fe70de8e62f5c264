/*
 * Builds a three-tab settings screen whose widgets read and write ClientSettings directly, with
 * every position taken from one SettingsLayout.Metrics computed from field_22789 and field_22790.
 * method_25426 adds a per-frame chrome renderer, the preview cycle button, three tab buttons, the
 * widgets of the current tab and a Reset/Done footer. Any action that changes which widgets exist
 * or what their labels say (switching tab, bulk on/off, reset) goes through rebuildScreen, which
 * clears everything and reruns method_25426. The fields currentTab and previewIndex live on the
 * screen, so they survive a rebuild. Toggles and sliders only call settings.set;
 * ClientSide.core().save() runs on reset, in method_25419 and in method_25432.
 */
package com.peltatix.playerstatuses.b.mc1_21_8.client;

import com.peltatix.playerstatuses.Category;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.SettingsFile;
import com.peltatix.playerstatuses.SettingsLayout;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5250;
import net.minecraft.class_7919;

/**
 * Settings screen with a live preview of the status badge and tab-list entry.
 * All widget placement is computed by {@link SettingsLayout}.
 *
 * <p>There are three tabs: <b>General</b> (appearance + holo projections),
 * <b>Send</b> (what you broadcast per category) and <b>Show</b>
 * (what you display for others per category).
 */
public class SettingsScreen extends class_437 {
    /**
     * Screen handed to ClientAccess.setScreen by method_25419, so closing returns to it.
     */
    private final class_437 parent;
    /** 0=General, 1=Send, 2=Show. */
    private int currentTab = 0;
    /** Which sample status the live preview shows; cycles through five. */
    private int previewIndex = 0;

    public SettingsScreen(class_437 parent) {
        super(class_2561.method_43471("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Fetched once per build: every lambda below captures this same instance, and each rebuild
        // fetches it again.
        ClientSettings settings = ClientSide.core().settings();
        // Metrics are computed from the dimensions at build time, and the chrome lambda captures
        // this same m, so a layout computed from new dimensions only appears after method_25426
        // runs again.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(field_22789, field_22790);

        // Title, header chrome and live preview, repainted every frame.
        method_37060((ctx, mouseX, mouseY, partialTick) ->
            renderChrome(ctx, m, settings, mouseX, mouseY)
        );

        // Cycle arrow — jumps to the next preview status; the hint sits in a tooltip.
        class_4185 cycleBtn = class_4185.method_46430(class_2561.method_43470(">>"), btn -> {
            // Wraps after the fifth sample, so 4 becomes (4+1)%5 = 0; no rebuild is needed because
            // renderChrome reads previewIndex every frame.
            previewIndex = (previewIndex + 1) % 5;
        }).method_46434(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
            .method_46436(class_7919.method_47407(class_2561.method_43471("gui.playerstatuses.settings.preview.hint")))
            .method_46431();
        method_37063(cycleBtn);

        // Tabs — the last tab takes the remaining panel width
        int t0W = m.tabW;
        // Example with tabW 80, tabGap 4 and panelW 260: tab 1 starts at panelX+84, tab 2 at
        // panelX+168 with width 260-168 = 92, so any leftover width goes to the last tab.
        int t1X = m.panelX + m.tabW + m.tabGap;
        int t2X = m.panelX + (m.tabW + m.tabGap) * 2;
        int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        // The middle tab reuses the first tab's width t0W.
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        if (currentTab == 0) {
            // Rows are m.rowStep apart starting at generalStartY, with the left column at leftX
            // and the right at rightX; each row holds a pair of settings.
            int y = m.generalStartY;
            // min and max are inclusive bounds; IntSlider clamps the integer it writes into them,
            // e.g. AFK minutes stay within 1..60.
            addSlider(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60,
                "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200,
                "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");

            addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128,
                "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100,
                "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");

            addToggle(m.leftX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING,
                class_2561.method_43471("gui.playerstatuses.settings.hide_when_sneaking"),
                "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN,
                class_2561.method_43471("gui.playerstatuses.settings.show_own"),
                "gui.playerstatuses.settings.show_own.tooltip");

            addToggle(m.leftX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST,
                class_2561.method_43471("gui.playerstatuses.settings.tab_list"),
                "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES,
                class_2561.method_43471("gui.playerstatuses.settings.arm_poses"),
                "gui.playerstatuses.settings.arm_poses.tooltip");

            addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
                class_2561.method_43471("gui.playerstatuses.settings.holo_projections"),
                "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
                "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");

            addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
                class_2561.method_43471("gui.playerstatuses.settings.allow_holo_pings"),
                "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
                class_2561.method_43471("gui.playerstatuses.settings.holo_sound"),
                "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Category tabs: send-side or show-side. Per-category toggles; the
            // send tab also gets the projection pair.
            boolean sendTab = currentTab == 1;

            // Bulk row — turn every category on or off at once
            method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.all_on"),
                btn -> { SettingsLayout.setAllCategories(settings, sendTab, true); rebuildScreen(); })
                .method_46434(m.leftX, m.bulkY, m.colW, m.subBtnH).method_46431());
            // Both bulk buttons rebuild after setAllCategories because a toggle's label is only
            // refreshed by its own click, so the grid would otherwise show the old states.
            method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.all_off"),
                btn -> { SettingsLayout.setAllCategories(settings, sendTab, false); rebuildScreen(); })
                .method_46434(m.rightX, m.bulkY, m.colW, m.subBtnH).method_46431());

            Category[] cats = Category.values();
            for (int i = 0; i < cats.length; i++) {
                Category c = cats[i];
                // Categories fill a two-column grid in enum order: index 0 is left of row 0, index
                // 1 right of row 0, and index 4 left of row 2 at gridStartY + 2*rowStep.
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                // The same Category maps to a send key or a show key depending on the tab, so one
                // loop serves both tabs.
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                // A null tooltip key makes addToggle attach no tooltip.
                addToggle(x, y, m.colW, m.btnH, settings, key,
                    class_2561.method_43471(c.translationKey()), null);
            }

            // Projection rows sit right below the category grid. Send-side only.
            if (sendTab) {
                // (n+1)/2 rounds the row count up: with 7 categories the grid uses 4 rows, so the
                // projection pair sits at gridStartY + 4*rowStep, below a half-filled last row.
                int extraY = m.gridStartY + ((cats.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                    class_2561.method_43471("gui.playerstatuses.settings.send_projections"),
                    "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                    class_2561.method_43471("gui.playerstatuses.settings.send_projection_slots"),
                    "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Reset + Done footer
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.reset"),
            btn -> {
                // Saves at once and rebuilds so every toggle and slider is recreated showing the
                // default values rather than its stale label.
                settings.resetDefaults();
                ClientSide.core().save();
                rebuildScreen();
            })
            .method_46434(m.panelX, m.footerY, m.resetW, m.footerH)
            .method_46436(class_7919.method_47407(
                class_2561.method_43471("gui.playerstatuses.settings.reset.tooltip")))
            .method_46431());
        // Done goes through method_25419, which saves and then returns to the parent.
        method_37063(class_4185.method_46430(class_5244.field_24334, btn -> method_25419())
            .method_46434(m.doneX, m.footerY, m.doneW, m.footerH).method_46431());
    }

    /** Paints the title, the live preview header and the tab hint. */
    private void renderChrome(class_332 ctx, SettingsLayout.Metrics m, ClientSettings settings, int mouseX, int mouseY) {
        // Title centred at half the screen width on m.titleY.
        ctx.method_27534(field_22793, field_22785, field_22789 / 2, m.titleY, 0xFFFFFFFF);

        // The sample depends on both previewIndex and the current settings, so a toggle or slider
        // change shows in the preview on the next frame.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
        class_2561 badgeLabel = StatusText.overheadLabel(preview);
        int badgeTextW = field_22793.method_27525(badgeLabel);
        int opacity = settings.get(ClientSettings.OPACITY);
        class_5250 tabEntry = class_2561.method_43470("Alex");
        // The suffix is added only while TAB_LIST is on, matching the enabled check in
        // TabListDecorator.tick.
        if (settings.get(ClientSettings.TAB_LIST)) {
            tabEntry.method_10852(StatusText.tabSuffix(preview));
        }
        // If name plus suffix exceeds half the card minus 14 pixels the whole suffix is dropped,
        // not cut; e.g. with previewCardW 200 the limit is 86 pixels.
        int maxTabW = m.previewCardW / 2 - 14;
        if (field_22793.method_27525(tabEntry) > maxTabW) {
            tabEntry = class_2561.method_43470("Alex");
        }
        int tabEntryW = field_22793.method_27525(tabEntry);
        // Half-open bounds: x from panelX up to panelX+previewCardW-1 and y over the preview's
        // height count as hovering the card.
        boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
            && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
        // SettingsLayout draws the header chrome and fills tip with the text
        // anchors: badge (0,1), name (2,3), tab entry (4,5).
        int[] tip = new int[6];
        // tip must hold six ints because drawHeaderChrome writes three x/y anchor pairs into it;
        // the current time is passed so the header can change from frame to frame.
        SettingsLayout.drawHeaderChrome(ctx::method_25294, m, currentTab, hovered, preview,
            badgeTextW, opacity, tabEntryW, System.currentTimeMillis(), tip);
        // Preview text is clipped to the frame.
        ctx.method_44379(m.panelX + 1, m.previewY + 1,
            m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
        // The colour comes from StatusIcon.textColor(opacity), so the preview text follows the
        // opacity slider.
        ctx.method_51439(field_22793, badgeLabel,
            tip[0], tip[1], StatusIcon.textColor(opacity), false);
        // The nick line is skipped in compact layouts.
        if (!m.compact) {
            // The name is centred on its anchor by subtracting half its width, while the badge
            // label is drawn at its anchor unchanged.
            int nameW = field_22793.method_1727("Alex");
            ctx.method_51433(field_22793, "Alex",
                tip[2] - nameW / 2, tip[3], 0xFFE6EDF3, false);
        }
        // The tab entry is centred the same way, using the width measured after the suffix was
        // kept or dropped.
        ctx.method_51439(field_22793, tabEntry, tip[4] - tabEntryW / 2, tip[5], 0xFFFFFFFF, true);
        ctx.method_44380();

        // Tab hint, on the send and show tabs only.
        if (currentTab != 0) {
            class_2561 hint = class_2561.method_43471(
                currentTab == 1 ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            ctx.method_27534(field_22793, hint, field_22789 / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /** Clears all widgets and lays the screen out again, keeping the current tab. */
    private void rebuildScreen() {
        // Clearing first matters: method_25426 only adds widgets, so rebuilding without it would
        // stack a second set on top of the first.
        method_37067();
        method_25426();
    }

    private void addTabButton(int x, int y, int width, int height, int tab, String translationKey) {
        class_4185 b = class_4185.method_46430(class_2561.method_43471(translationKey), btn -> {
            // The tab is set before rebuilding because method_25426 chooses which widgets to add
            // from currentTab.
            currentTab = tab;
            // Rebuild screen with the new tab selected.
            rebuildScreen();
        }).method_46434(x, y, width, height).method_46431();
        // field_22763 is false only on the button for the tab already on screen, which would just
        // rebuild that same tab.
        b.field_22763 = currentTab != tab;
        method_37063(b);
    }

    private void addSlider(int x, int y, int width, int height, ClientSettings settings,
                            SettingsFile.Key<Integer> key, int min, int max, String translationKey, String tooltipKey) {
        // The slider gets the settings and key, so it writes its own value; this method only
        // attaches the optional tooltip and adds it.
        IntSlider slider = new IntSlider(x, y, width, height, settings, key, min, max, translationKey);
        if (tooltipKey != null) {
            slider.method_47400(class_7919.method_47407(class_2561.method_43471(tooltipKey)));
        }
        method_37063(slider);
    }

    private void addToggle(int x, int y, int width, int height, ClientSettings settings,
                            SettingsFile.Key<Boolean> key, class_2561 label, String tooltipKey) {
        // Each click reads the current value rather than trusting the label, flips it, writes it
        // and updates only this button's label, with no rebuild.
        var b = class_4185.method_46430(toggleMessage(label, settings.get(key)), btn -> {
            boolean next = !settings.get(key);
            settings.set(key, next);
            btn.method_25355(toggleMessage(label, next));
        }).method_46434(x, y, width, height);
        if (tooltipKey != null) {
            b.method_46436(class_7919.method_47407(class_2561.method_43471(tooltipKey)));
        }
        method_37063(b.method_46431());
    }

    /**
     * Builds "label: state", with the on/off translation styled by a class_124 constant chosen by
     * the same flag.
     */
    private static class_2561 toggleMessage(class_2561 label, boolean on) {
        class_2561 state = class_2561.method_43471(on ? "options.on" : "options.off")
            .method_27692(on ? class_124.field_1060 : class_124.field_1061);
        return label.method_27661().method_27693(": ").method_10852(state);
    }

    @Override
    public void method_25432() {
        // Saves here as well, so values written by toggles and sliders are persisted on this path
        // too, not only through Done.
        ClientSide.core().save();
    }

    @Override
    public void method_25419() {
        ClientSide.core().save();
        // Saves before handing control back to the parent screen.
        ClientAccess.setScreen(field_22787, parent);
    }

    /** Slider whose message + value updates as the user drags. */
    private static final class IntSlider extends class_357 {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min, max;
        private final String translationKey;

        IntSlider(int x, int y, int width, int height, ClientSettings settings,
                  SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
            // The message starts empty because the fields it reads are not assigned until after
            // the super call; the constructor body then calls method_25346 to fill it.
            super(x, y, width, height, class_2561.method_43473(), toSlider(settings.get(key), min, max));
            this.settings = settings; this.key = key; this.min = min; this.max = max;
            this.translationKey = translationKey;
            method_25346();
        }

        private static double toSlider(int val, int min, int max) {
            // Guards against a zero-width range, which would divide by zero; e.g. value 30 in
            // 1..60 maps to 29/59 ≈ 0.49.
            if (max <= min) return 0.0;
            return (double) (val - min) / (max - min);
        }

        private int currentInt() {
            // Maps field_22753 back to an integer: 0.49 in 1..60 gives round(1 + 0.49*59) =
            // round(29.91) = 30, and the clamp keeps the result in min..max.
            int v = (int) Math.round(min + field_22753 * (max - min));
            return Math.max(min, Math.min(max, v));
        }

        @Override protected void method_25346() {
            // The current integer is passed as the single argument of the translation, so the
            // label shows the value the slider would write.
            method_25355(class_2561.method_43469(translationKey, Integer.toString(currentInt())));
        }

        @Override protected void method_25344() {
            // Writes straight into settings; saving to disk is left to the screen.
            settings.set(key, currentInt());
        }
    }
}
