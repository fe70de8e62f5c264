/*
 * Builds a settings GUI whose widgets are thrown away and rebuilt from scratch on every tab
 * switch, bulk toggle or reset. `init` reads the shared ClientSettings and a fresh
 * SettingsLayout.Metrics. It then adds a preview cycler, three tab buttons, and either the General
 * sliders and toggles or a category toggle grid for the Sending or Visibility tab. Every control
 * writes to the settings object the moment it is used, so nothing is buffered; the core saves on
 * reset, on removal and on close. The chrome is registered as a render-only element before any
 * widget, so the title and preview card draw beneath them, and it reads `currentTab` and
 * `previewIndex` on every frame.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.client;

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
 * The in-game settings GUI: tabs (General / Sending / Visibility), a live status preview with a
 * [>>] status cycler, and option columns. All controls act immediately and are saved on close.
 */
public class SettingsScreen extends Screen {

	/**
	 * Screen that `onClose` returns to.
	 */
	private final Screen parent;

	// The panel tab shown beside the status preview: 0 General, 1 Sending, 2 Visibility.
	private int currentTab = 0;
	// Which example status the preview currently shows; cycles through five entries.
	private int previewIndex = 0;

	public SettingsScreen(Screen parent) {
		super(Component.translatable("gui.playerstatuses.settings.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// Settings and metrics are captured once per `init`; the chrome lambda below closes over
		// these same instances until the next rebuild.
		ClientSettings settings = ClientSide.core().settings();
		SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.width, this.height);

		// Background chrome (title, preview header, tab hint), drawn behind the widgets.
		addRenderableOnly((g, x, y, pt) -> renderChrome(g, m, settings, x, y));

		// Preview cycler [>>] — the clickable status preview (the box itself is drawn in the chrome).
		Button cycleBtn = Button.builder(Component.literal(">>"),
				b -> previewIndex = (previewIndex + 1) % 5)
				.bounds(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
				.tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint"))).build();
		// The cycler only bumps `previewIndex` (4 wraps to 0) and does not rebuild, because
		// `renderChrome` reads `previewIndex` every frame.
		addRenderableWidget(cycleBtn);

		// Tab selector.
		int t0W = m.tabW, t1X = m.panelX + m.tabW + m.tabGap, t2X = m.panelX + (m.tabW + m.tabGap) * 2;
		// The third tab takes whatever width remains after two tabs and two gaps, so any leftover
		// in `panelW` lands on it; for example `panelW` 300, `tabW` 96 and `tabGap` 4 give 300 -
		// 200 = 100.
		int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
		addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
		addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
		addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

		// General tab: six rows of paired left and right controls spaced by `rowStep`. Each
		// slider's range is the min and max passed here, for example AFK minutes 1 to 60 and icon
		// scale 50 to 200.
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
			addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
					Component.translatable("gui.playerstatuses.settings.holo_projections"),
					"gui.playerstatuses.settings.holo_projections.tooltip");
			addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
					"gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
			addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
					Component.translatable("gui.playerstatuses.settings.allow_holo_pings"),
					"gui.playerstatuses.settings.allow_holo_pings.tooltip");
			addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
					Component.translatable("gui.playerstatuses.settings.holo_sound"),
					"gui.playerstatuses.settings.holo_sound.tooltip");
		} else {
			// Sending and Visibility share one layout; `sendTab` decides whether the bulk buttons
			// and toggles touch the send or the show key of each category.
			boolean sendTab = currentTab == 1;

			// Bulk buttons change every category and then rebuild, because each toggle fixed its
			// On/Off label when it was created and would otherwise show the old state.
			addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_on"),
					b -> { SettingsLayout.setAllCategories(settings, sendTab, true); rebuildScreen(); })
					.bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
			addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_off"),
					b -> { SettingsLayout.setAllCategories(settings, sendTab, false); rebuildScreen(); })
					.bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());

			Category[] categories = Category.values();
			for (int i = 0; i < categories.length; i++) {
				Category c = categories[i];
				// Categories fill a two-column grid in declaration order: index 0 goes left on row
				// 0, index 1 right on row 0, index 2 left on row 1, and so on.
				int x = (i % 2 == 0) ? m.leftX : m.rightX;
				int y = m.gridStartY + (i / 2) * m.rowStep;
				SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
				// Category toggles pass a null tooltip key, which `addToggle` treats as no
				// tooltip.
				addToggle(x, y, m.colW, m.btnH, settings, key, Component.translatable(c.translationKey()), null);
			}
			if (sendTab) {
				// Projection broadcast toggles sit below the category grid.
				int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
				// `(length + 1) / 2` rounds the row count up, so with 7 categories (last one on
				// row 3) the extra toggles start on row 4 rather than sharing the half-filled last
				// row.
				addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
						Component.translatable("gui.playerstatuses.settings.send_projections"),
						"gui.playerstatuses.settings.send_projections.tooltip");
				addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
						Component.translatable("gui.playerstatuses.settings.send_projection_slots"),
						"gui.playerstatuses.settings.send_projection_slots.tooltip");
			}
		}

		// Reset saves at once and rebuilds, so every toggle label and slider position picks up the
		// defaults.
		addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"), b -> {
			settings.resetDefaults();
			ClientSide.core().save();
			rebuildScreen();
		}).bounds(m.panelX, m.footerY, m.resetW, m.footerH)
				.tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip"))).build());
		// Done goes through `onClose`, so it saves and returns to the parent.
		addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
				.bounds(m.doneX, m.footerY, m.doneW, m.footerH).build());
	}

	/** Renders the background chrome: title, live status preview, then the tab hint. */
	private void renderChrome(GuiGraphics g, SettingsLayout.Metrics m, ClientSettings settings, int mouseX, int mouseY) {
		g.drawCenteredString(this.font, this.title, this.width / 2, m.titleY, 0xFFFFFFFF);

		// The preview status is fetched every frame from `previewIndex` and the settings, so a
		// toggle or slider change shows in the card without a rebuild.
		PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
		Component badgeLabel = StatusText.overheadLabel(preview);
		int badgeTextW = this.font.width(badgeLabel);
		// The same opacity value feeds both the header chrome and the badge text colour below.
		int opacity = settings.get(ClientSettings.OPACITY);
		MutableComponent tabEntry = Component.literal("Alex");
		if (settings.get(ClientSettings.TAB_LIST)) tabEntry.append(StatusText.tabSuffix(preview));
		// Keep the simulated tab-list entry inside its half-width tile.
		int maxTabW = m.previewCardW / 2 - 14;
		if (this.font.width(tabEntry) > maxTabW) tabEntry = Component.literal("Alex"); // fall back to plain name
		int tabEntryW = this.font.width(tabEntry);

		// Half-open bounds: the pixel column at `panelX + previewCardW` and the row at `previewY +
		// previewH` count as outside the card.
		boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
				&& mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
		// `drawHeaderChrome` fills this array, which is read below as three x/y pairs: badge, name
		// row and tab entry.
		int[] origin = new int[6];
		SettingsLayout.drawHeaderChrome(g::fill, m, currentTab, hovered, preview, badgeTextW, opacity, tabEntryW,
				System.currentTimeMillis(), origin);

		// Clip all preview content — badge, name, tab entry — to the inside of the preview card.
		g.enableScissor(m.panelX + 1, m.previewY + 1, m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
		// Overhead badge; the name row is skipped in compact mode.
		g.drawString(this.font, badgeLabel, origin[0], origin[1], StatusIcon.textColor(opacity), false);
		if (!m.compact) {
			int nameW = this.font.width("Alex");
			// The name and the tab entry are centred on their origin x by subtracting half their
			// width, while the badge uses `origin[0]` as its left edge.
			g.drawString(this.font, "Alex", origin[2] - nameW / 2, origin[3], 0xFFE6EDF3, false);
		}
		g.drawString(this.font, tabEntry, origin[4] - tabEntryW / 2, origin[5], 0xFFFFFFFF, true);
		// The scissor must be released here, or the tab hint drawn next, which lies outside the
		// card, would be clipped away.
		g.disableScissor();

		// The hint shows only on the Sending and Visibility tabs; General shows none.
		if (currentTab != 0) {
			Component hint = Component.translatable(currentTab == 1
					? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
			g.drawCenteredString(this.font, hint, this.width / 2, m.hintY, 0xFFB0B8C8);
		}
	}

	/**
	 * Clears every widget and renderable, then reruns `init`, which re-registers the chrome and
	 * rebuilds controls for the current `currentTab`.
	 */
	private void rebuildScreen() {
		this.clearWidgets();
		this.init();
	}

	/** A disabled-when-active tab-selection button for the tab at {@code index}. */
	private void addTabButton(int x, int y, int width, int height, int index, String tKey) {
		Button btn = Button.builder(Component.translatable(tKey), b -> {
			currentTab = index;
			rebuildScreen();
		}).bounds(x, y, width, height).build();
		// The button of the tab already shown is disabled, so clicking it cannot trigger a rebuild
		// that changes nothing.
		btn.active = currentTab != index;
		addRenderableWidget(btn);
	}

	private void addSlider(int x, int y, int width, int height, ClientSettings settings,
						   SettingsFile.Key<Integer> key, int min, int max, String tKey, String tooltipKey) {
		IntSlider slider = new IntSlider(x, y, width, height, settings, key, min, max, tKey);
		// A null tooltip key leaves the slider without a tooltip.
		if (tooltipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
		addRenderableWidget(slider);
	}

	private void addToggle(int x, int y, int width, int height, ClientSettings settings,
						   SettingsFile.Key<Boolean> key, Component label, String tooltipKey) {
		// Each click reads the setting again rather than using the value captured at creation,
		// then writes it and relabels only this button.
		Button.Builder b = Button.builder(toggleMessage(label, settings.get(key)), btn -> {
			boolean next = !settings.get(key);
			settings.set(key, next);
			btn.setMessage(toggleMessage(label, next));
		}).bounds(x, y, width, height);
		if (tooltipKey != null) b.tooltip(Tooltip.create(Component.translatable(tooltipKey)));
		addRenderableWidget(b.build());
	}

	/** "<setting>: On" in green, or "<setting>: Off" in red. */
	private static Component toggleMessage(Component label, boolean on) {
		Component state = Component.translatable(on ? "options.on" : "options.off")
				.withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
		// The label is copied before appending, because the same label Component is reused on
		// every click and appending to it directly would pile up text.
		return label.copy().append(": ").append(state);
	}

	@Override
	public void removed() {
		// Saving here persists changes on any route by which the screen is removed, not only
		// through Done.
		ClientSide.core().save();
	}

	@Override
	public void onClose() {
		ClientSide.core().save();
		// Returns to the screen passed to the constructor.
		ClientAccess.setScreen(this.minecraft, this.parent);
	}

	/** A slider bound to an Integer setting, labelled by a translation key with the value as argument. */
	private static final class IntSlider extends AbstractSliderButton {
		private final ClientSettings settings;
		private final SettingsFile.Key<Integer> key;
		private final int min, max;
		private final String translationKey;

		IntSlider(int x, int y, int width, int height, ClientSettings settings,
				  SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
			// The slider starts at the setting's normalized position with an empty message. The
			// fields are assigned before `updateMessage` runs because it reads them.
			super(x, y, width, height, Component.empty(), toSlider(settings.get(key), min, max));
			this.settings = settings;
			this.key = key;
			this.min = min;
			this.max = max;
			this.translationKey = translationKey;
			updateMessage();
		}

		private static double toSlider(int val, int min, int max) {
			// An empty or inverted range maps to 0 instead of dividing by zero; otherwise, for
			// example, 30 in 1..60 gives 29 / 59 ≈ 0.49.
			if (max <= min) return 0.0D;
			return (double) (val - min) / (double) (max - min);
		}

		private int currentInt() {
			// Maps the 0..1 slider value back to an integer: in 50..200 a value of 0.5 gives 50 +
			// 75 = 125. The clamp keeps the result inside min..max.
			int raw = (int) Math.round(this.min + this.value * (this.max - this.min));
			return Math.max(this.min, Math.min(this.max, raw));
		}

		@Override
		protected void updateMessage() {
			this.setMessage(Component.translatable(this.translationKey, Integer.toString(currentInt())));
		}

		@Override
		protected void applyValue() {
			// Writes straight to the settings on every value change; saving is left to the screen.
			settings.set(this.key, currentInt());
		}
	}
}
