/*
 * Turns a PlayerStatus into chat Components for the overhead badge and the tab-list suffix, and
 * builds the translated hologram chat messages. `tabSuffix` reuses `overheadLabel`, restyled in
 * the status accent colour, so both displays name a status the same way. The hologram helpers show
 * a question mark for a null or empty player name. A ping hint only becomes a translation key
 * after it passes `HoloState.sanitizeDescId` and is not empty.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.IdleText;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * MC-bound wrappers that turn a {@link PlayerStatus} into the tab-list suffix and the overhead label,
 * plus the hologram-related chat texts. Pure, status-only logic lives in
 * {@link StatusIcon} / {@link IdleText}.
 */
public final class StatusText {

	private StatusText() {
	}

	/** The overhead label the billboard should show for {@code s} (empty when nothing to show). */
	public static Component overheadLabel(PlayerStatus s) {
		// Null and none both give an empty component, which callers can append without checking.
		if (s == null || s.isNone()) return Component.empty();
		// The duration is computed only for AFK and is otherwise empty; even for AFK it may come
		// back empty, which the branches below handle.
		String dur = s.has(StatusFlag.AFK) ? IdleText.duration(s.idleSeconds()) : "";
		// Named preset: its own translated name, with the idle duration appended when AFK.
		if (s.activity() != Activity.NONE) {
			MutableComponent out = Component.translatable(s.activity().translationKey());
			// A named activity that is also AFK gets a gold suffix: a separator and the duration,
			// or the literal AFK when there is no duration text.
			if (s.has(StatusFlag.AFK)) out.append(Component.literal(" \u00b7 " + (dur.isEmpty() ? "AFK" : dur)).withStyle(ChatFormatting.GOLD));
			return out;
		}
		// Flag-only status: the primary flag's name, with the idle duration when it is AFK.
		StatusFlag primary = StatusIcon.primaryFlag(s);
		if (primary == StatusFlag.AFK) {
			// Flag-only AFK shows the plain AFK name when there is no duration, otherwise the
			// `afk_time` key with the duration as its argument.
			return dur.isEmpty() ? Component.translatable(StatusFlag.AFK.translationKey()) : Component.translatable("gui.playerstatuses.afk_time", dur);
		}
		// `primaryFlag` may return null, in which case the label is empty.
		return primary != null ? Component.translatable(primary.translationKey()) : Component.empty();
	}

	/**
	 * The tab-list suffix shown next to a player's name: a bracketed tag in the status colour with
	 * an icon, the overhead label and the symbols of any secondary flags. Returns an empty component
	 * when the status has nothing to show.
	 */
	public static Component tabSuffix(PlayerStatus s) {
		if (s == null || s.isNone()) return Component.empty();
		// One accent colour, taken from the whole status, is shared by the symbol and the label.
		Style status = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(s)));
		MutableComponent out = Component.literal(" [").withStyle(ChatFormatting.GRAY);
		out.append(Component.literal(StatusIcon.symbol(s) + " ").setStyle(status));
		// The label is copied before `setStyle`, so the component `overheadLabel` returned is not
		// restyled in place.
		out.append(overheadLabel(s).copy().setStyle(status));
		for (StatusFlag f : StatusIcon.secondaryFlags(s)) {
			// A named preset already shows AFK in its label, so its AFK symbol is not repeated.
			if (f == StatusFlag.AFK && s.activity() != Activity.NONE) continue;
			Style flagStyle = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.sprite(f).accentRgb()));
			// Each secondary flag is shown by its own symbol, found by wrapping the flag alone in
			// a status with no activity, and coloured with that flag's sprite accent.
			out.append(Component.literal(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, f))).setStyle(flagStyle));
		}
		out.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
		return out;
	}

	public static Component holoCallLabel() {
		return Component.translatable("gui.playerstatuses.holo.call");
	}

	public static Component holoPageLabel(int page, int totalPages) {
		// Both numbers are clamped to at least 1, so page 0 of 0 shows as 1 of 1.
		return Component.translatable("gui.playerstatuses.holo.page", Math.max(1, page), Math.max(1, totalPages));
	}

	public static Component holoPingBanner(String senderName, String hintDescId) {
		String safeSender = senderName == null || senderName.isEmpty() ? "?" : senderName;
		// An empty sanitized hint falls back to the banner without an item.
		String cleanHint = HoloState.sanitizeDescId(hintDescId);
		if (!cleanHint.isEmpty()) {
			return Component.translatable("gui.playerstatuses.holo.ping_banner_item", safeSender, Component.translatable(cleanHint));
		}
		return Component.translatable("gui.playerstatuses.holo.ping_banner", safeSender);
	}

	public static Component holoPingSent(String targetName) {
		String safeTarget = targetName == null || targetName.isEmpty() ? "?" : targetName;
		return Component.translatable("gui.playerstatuses.holo.ping_sent", safeTarget);
	}

	public static Component holoKnockReceived(String senderName) {
		String safeSender = senderName == null || senderName.isEmpty() ? "?" : senderName;
		return Component.translatable("gui.playerstatuses.holo.knock_received", safeSender);
	}

	public static Component holoKnockSent(String targetName) {
		String safeTarget = targetName == null || targetName.isEmpty() ? "?" : targetName;
		return Component.translatable("gui.playerstatuses.holo.knock_sent", safeTarget);
	}
}
