/*
 * Builds a settings screen whose widgets are thrown away and re-created on every tab switch, bulk
 * toggle or reset. Each init reads the shared ClientSettings and a SettingsLayout.Metrics computed
 * from the current screen size. It then adds a header renderable, the tab buttons, and either the
 * general controls or a grid of category toggles. Toggles and sliders write straight into
 * ClientSettings as they change, while saving happens on reset, onClose and removed. Only
 * currentTab and previewIndex live on the screen itself, so they are the only screen state that
 * outlasts a rebuild.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.client;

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

/** Client settings screen: General options plus two tabs of per-category visibility
 * (send to others / show from others).
 *
 * <p>Layout: a live preview header (tab list mockup + overhead badge) sits above the
 * controls. Positions come from {@link SettingsLayout}. */
public class SettingsScreen extends Screen {
	/**
	 * Screen that onClose returns to.
	 */
	private final Screen parent;
	/**
	 * A field, so it survives rebuildScreen. init branches on it to choose which controls to add.
	 */
	private int currentTab = 0; // 0 = general, 1 = send to others, 2 = show from others

	/** Which placeholder status the preview header shows -- the {@code >>} button cycles
	 * it. Preview-only, resets on reopen. */
	private int previewIndex = 0;

	public SettingsScreen(Screen parent) {
		super(Component.translatable("gui.playerstatuses.settings.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// Both values are captured by the lambdas below. m is recomputed from width and height on
		// every init, so a rebuild picks up the current size.
		ClientSettings s = ClientSide.core().settings();
		SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.width, this.height);

		// The header (tab-list mockup + overhead badge) is painted as a plain
		// renderable, not a widget.
		addRenderableOnly((graphics, mouseX, mouseY, partialTick) -> {
			// Runs every frame and reads previewIndex and currentTab live, so cycling the preview
			// needs no rebuild.
			renderChrome(graphics, m, s, mouseX, mouseY);
		});

		// Preview cycle button -- the only widget in the header.
		Button cycle = Button.builder(Component.literal(">>"),
				b -> previewIndex = (previewIndex + 1) % 5)
				.bounds(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
				.tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint")))
				.build();
		// The cycle handler wraps previewIndex through 0 to 4, so 4 becomes (4 + 1) % 5 = 0. That
		// index is what SettingsLayout.previewStatus receives.
		addRenderableWidget(cycle);

		// Tab buttons -- the last one takes the remaining panel width.
		int tw = m.tabW;
		// Tab i starts at panelX + i * (tabW + tabGap). The last tab's width is what remains of
		// panelW, so its right edge meets panelX + panelW. With panelW 300, tabW 96 and tabGap 4,
		// tab 2 starts at panelX + 200, is 100 wide and ends at panelX + 300.
		int tab1X = m.panelX + m.tabW + m.tabGap;
		int tab2X = m.panelX + (m.tabW + m.tabGap) * 2;
		int tabLastW = m.panelW - (m.tabW + m.tabGap) * 2;
		addTabButton(m.panelX, m.tabsY, tw, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
		addTabButton(tab1X, m.tabsY, tw, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
		addTabButton(tab2X, m.tabsY, tabLastW, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

		// General tab is a two-column grid of leftX and rightX, with row k at generalStartY + k *
		// rowStep for k from 0 to 5.
		if (currentTab == 0) {
			int y = m.generalStartY;
			// min and max bound the slider. The label key receives the current integer as its
			// argument.
			addSlider(m.leftX, y, m.colW, m.btnH, s, ClientSettings.AFK_MINUTES, 1, 60, "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
			addSlider(m.rightX, y, m.colW, m.btnH, s, ClientSettings.ICON_SCALE, 50, 200, "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
			addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, s, ClientSettings.VIEW_DISTANCE, 4, 128, "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
			addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, s, ClientSettings.OPACITY, 20, 100, "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
			addToggle(m.leftX, y + m.rowStep * 2, m.colW, m.btnH, s, ClientSettings.HIDE_WHEN_SNEAKING, Component.translatable("gui.playerstatuses.settings.hide_when_sneaking"), "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
			addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, s, ClientSettings.SHOW_OWN, Component.translatable("gui.playerstatuses.settings.show_own"), "gui.playerstatuses.settings.show_own.tooltip");
			addToggle(m.leftX, y + m.rowStep * 3, m.colW, m.btnH, s, ClientSettings.TAB_LIST, Component.translatable("gui.playerstatuses.settings.tab_list"), "gui.playerstatuses.settings.tab_list.tooltip");
			addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, s, ClientSettings.ARM_POSES, Component.translatable("gui.playerstatuses.settings.arm_poses"), "gui.playerstatuses.settings.arm_poses.tooltip");
			// Holo-projections feature: master switch, distance, whether pings are
			// allowed and whether they play a sound.
			addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, s, ClientSettings.HOLO_PROJECTIONS, Component.translatable("gui.playerstatuses.settings.holo_projections"), "gui.playerstatuses.settings.holo_projections.tooltip");
			addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, s, ClientSettings.HOLO_DISTANCE, 4, 24, "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
			addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, s, ClientSettings.ALLOW_HOLO_PINGS, Component.translatable("gui.playerstatuses.settings.allow_holo_pings"), "gui.playerstatuses.settings.allow_holo_pings.tooltip");
			addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, s, ClientSettings.HOLO_SOUND, Component.translatable("gui.playerstatuses.settings.holo_sound"), "gui.playerstatuses.settings.holo_sound.tooltip");
		} else {
			// Tab 1 edits the send keys and tab 2 the show keys, using the same grid and bulk
			// buttons.
			boolean forSend = (currentTab == 1);
			// All on / All off bulk toggles -- rebuild the screen after flipping every
			// category so the labels reflect the new state.
			addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_on"), b -> {
				// Toggle labels are built once from s when the widget is made, so only a rebuild
				// refreshes them after the bulk change.
				SettingsLayout.setAllCategories(s, forSend, true);
				rebuildScreen();
			}).bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
			addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_off"), b -> {
				SettingsLayout.setAllCategories(s, forSend, false);
				rebuildScreen();
			}).bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());
			// 2-column grid of the category toggles
			Category[] cats = Category.values();
			for (int i = 0; i < cats.length; i++) {
				Category c = cats[i];
				// Even indices go left and odd indices go right, with row i / 2. For example, i =
				// 5 lands in the right column on row 2, at gridStartY + 2 * rowStep.
				int bx = (i % 2 == 0) ? m.leftX : m.rightX;
				int by = m.gridStartY + (i / 2) * m.rowStep;
				SettingsFile.Key<Boolean> key = forSend ? ClientSettings.send(c) : ClientSettings.show(c);
				addToggle(bx, by, m.colW, m.btnH, s, key, Component.translatable(c.translationKey()), null);
			}
			// Send-tab extras: whether other players see your holo projections and
			// whether the projection slots are sent along.
			if (forSend) {
				// (length + 1) / 2 is the number of grid rows, so the extras sit one row below the
				// last one. Seven categories give four rows, so extraY is gridStartY + 4 *
				// rowStep.
				int extraY = m.gridStartY + ((cats.length + 1) / 2) * m.rowStep;
				addToggle(m.leftX, extraY, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTIONS,
						Component.translatable("gui.playerstatuses.settings.send_projections"),
						"gui.playerstatuses.settings.send_projections.tooltip");
				addToggle(m.rightX, extraY, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTION_SLOTS,
						Component.translatable("gui.playerstatuses.settings.send_projection_slots"),
						"gui.playerstatuses.settings.send_projection_slots.tooltip");
			}
		}

		// Reset writes the defaults and saves at once. Ordinary toggles only change the in-memory
		// settings until the screen closes.
		addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"), b -> {
			s.resetDefaults();
			ClientSide.core().save();
			rebuildScreen(); // refresh every widget label to the defaults
		}).bounds(m.panelX, m.footerY, m.resetW, m.footerH)
		.tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip"))).build());

		// Done goes through onClose, so it saves and then shows the parent.
		addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
				.bounds(m.doneX, m.footerY, m.doneW, m.footerH).build());
	}

	/** Header chrome: title, preview field (tab-list mockup + overhead badge) and the
	 * send/show hint. The {@literal >>} cycle button is a real widget. All positions
	 * come from {@link SettingsLayout}. */
	private void renderChrome(GuiGraphics graphics, SettingsLayout.Metrics m, ClientSettings s, int mouseX, int mouseY) {
		// Drawn every frame before the preview, centered on half the screen width.
		graphics.drawCenteredString(this.font, this.title, this.width / 2, m.titleY, 0xFFFFFFFF);

		// Placeholder status for the preview -- cycled by the >> button, never a real player.
		PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, s);
		Component badge = StatusText.overheadLabel(preview);
		int badgeW = font.width(badge);
		int opacity = s.get(ClientSettings.OPACITY);

		// The player-list entry: name + the tab suffix, or the bare name when the
		// tab-list setting is off. If the entry doesn't fit half the card, the plain
		// name shows instead (the badge above still carries the full status).
		Component playerName = Component.literal("Alex");
		// The suffix is appended only when the TAB_LIST setting is on, the same setting that gates
		// TabListDecorator.
		if (s.get(ClientSettings.TAB_LIST)) playerName = playerName.copy().append(StatusText.tabSuffix(preview));
		// Half the card minus 14 px: a 200 px card allows 86 px. A wider name with suffix falls
		// back to the bare name.
		int maxNameW = m.previewCardW / 2 - 14;
		if (font.width(playerName) > maxNameW) playerName = Component.literal("Alex");
		int nameW = font.width(playerName);

		// Hover over the preview card; the helper fills in the text positions.
		boolean hoverPanel = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
		// Out-parameter that drawHeaderChrome fills with six positions, read back below in this
		// order. The helper paints through graphics::fill and is given the current time in
		// milliseconds.
		int[] slots = new int[6];
		SettingsLayout.drawHeaderChrome(graphics::fill, m, currentTab, hoverPanel, preview, badgeW, opacity, nameW,
				System.currentTimeMillis(), slots);

		// Clip to the card interior so the preview text never spills onto the chrome.
		graphics.enableScissor(m.panelX + 1, m.previewY + 1, m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
		int headTickX = slots[0], headLabelY = slots[1], nameX = slots[2], nameY = slots[3];
		int tabNameX = slots[4], nameRowY = slots[5];
		// overhead badge, colored by the user's opacity
		graphics.drawString(font, badge, headTickX, headLabelY, StatusIcon.textColor(opacity), false);

		// the name under the badge (skipped in compact layout), then the tab-list entry
		if (!m.compact) {
			int pnameW = font.width("Alex");
			// Centered on nameX by subtracting half the measured width.
			graphics.drawString(font, "Alex", nameX - pnameW / 2, nameY, 0xFFE6EDF3, false);
		}
		// Drawn with a shadow and centered with nameW, which was measured after the fallback, so
		// the centering matches the text actually drawn.
		graphics.drawString(font, playerName, tabNameX - nameW / 2, nameRowY, 0xFFFFFFFF, true);

		// Without this, everything rendered afterwards would stay clipped to the card.
		graphics.disableScissor();

		// hint line naming this tab's direction
		if (currentTab != 0) {
			Component hint = Component.translatable(currentTab == 1
					? "gui.playerstatuses.settings.send.hint"
					: "gui.playerstatuses.settings.show.hint");
			graphics.drawCenteredString(this.font, hint, this.width / 2, m.hintY, 0xFFB0B8C8);
		}
	}

	/**
	 * clearWidgets drops every widget and renderable, the header included, and init re-adds them.
	 * Any state that must survive has to live in fields or in the settings.
	 */
	private void rebuildScreen() {
		this.clearWidgets();
		this.init();
	}

	private void addTabButton(int x, int y, int w, int h, int tab, String labelKey) {
		Button b = Button.builder(Component.translatable(labelKey), btn -> {
			currentTab = tab;
			rebuildScreen();
		}).bounds(x, y, w, h).build();
		// The tab already shown is disabled, so clicking it cannot trigger a needless rebuild.
		b.active = (currentTab != tab); // active tab can't be clicked
		addRenderableWidget(b);
	}

	private void addSlider(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Integer> key, int min, int max, String labelKey, String tooltipKey) {
		IntSlider slider = new IntSlider(x, y, w, h, s, key, min, max, labelKey);
		// A null key adds no tooltip, which is the case for the category toggles.
		if (tooltipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
		addRenderableWidget(slider);
	}

	private void addToggle(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Boolean> key, Component label, String tooltipKey) {
		// The click reads the current value from s rather than a captured one, so it stays correct
		// after bulk changes. It updates the button's own message in place without a rebuild.
		Button.Builder b = Button.builder(toggleMessage(label, s.get(key)), btn -> {
			boolean nv = !s.get(key);
			s.set(key, nv);
			btn.setMessage(toggleMessage(label, nv));
		}).bounds(x, y, w, h);
		if (tooltipKey != null) b.tooltip(Tooltip.create(Component.translatable(tooltipKey)));
		addRenderableWidget(b.build());
	}

	/**
	 * Produces text in the form label: state, with the state word green when on and red when off.
	 */
	private static Component toggleMessage(Component label, boolean on) {
		Component state = Component.translatable(on ? "options.on" : "options.off")
			.withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
		return label.copy().append(": ").append(state);
	}

	/**
	 * Saves even when the screen is replaced without going through onClose.
	 */
	@Override
	public void removed() { ClientSide.core().save(); }

	@Override
	public void onClose() {
		ClientSide.core().save();
		ClientAccess.setScreen(minecraft, parent);
	}

	/**
	 * Maps an integer setting in [min, max] to the slider's 0..1 value and back again.
	 */
	private static final class IntSlider extends AbstractSliderButton {
		private final ClientSettings s;
		private final SettingsFile.Key<Integer> key;
		private final int min, max;
		private final String labelKey;

		IntSlider(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Integer> key, int min, int max, String labelKey) {
			// Starts at the stored value's position. The empty message is replaced by
			// updateMessage at the end of the constructor.
			super(x, y, w, h, Component.empty(), toSlider(s.get(key), min, max));
			this.s = s;
			this.key = key;
			this.min = min;
			this.max = max;
			this.labelKey = labelKey;
			updateMessage();
		}

		private static double toSlider(int val, int min, int max) {
			// A degenerate range gives 0.0 instead of dividing by zero.
			if (max <= min) return 0.0;
			// For val 30 in the range 1 to 60, this gives 29 / 59 ≈ 0.49.
			return (double) (val - min) / (double) (max - min);
		}

		private int currentInt() {
			// Rounds back to the nearest integer and clamps it into range. A value of 0.49 gives 1
			// + 0.49 * 59 ≈ 29.9, which rounds to 30.
			int v = (int) Math.round(min + value * (max - min));
			return Math.max(min, Math.min(max, v));
		}

		@Override
		protected void updateMessage() {
			setMessage(Component.translatable(labelKey, Integer.toString(currentInt())));
		}

		@Override
		protected void applyValue() {
			// Every drag step is written to the settings right away. Writing it to disk waits for
			// a save.
			s.set(key, currentInt());
		}
	}
}
