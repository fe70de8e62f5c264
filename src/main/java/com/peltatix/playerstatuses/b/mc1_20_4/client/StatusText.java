/*
 * Builds display text from a PlayerStatus: an overhead label, a bracketed tab-list suffix that
 * reuses that label, and the holo call, ping and knock messages. overheadLabel prefers the
 * activity, adding an idle duration only for AFK, and otherwise falls back to the primary flag.
 * tabSuffix wraps the same label with the status symbol in one accent color and appends secondary
 * flags as bare symbols. The holo helpers put "?" in place of a null or empty name so each
 * translated message always gets its argument.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.IdleText;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

/**
 * Turns a {@link PlayerStatus} into the short text shown in-world and on
 * the tab list.
 *
 * <p>The overhead label is the activity label plus the idle time
 * (`Building · 4m`) when AFK, or the primary flag's own word.
 */
public final class StatusText {
	private StatusText() {}

	/** Overhead label, or empty when the player has no status. */
	public static class_2561 overheadLabel(PlayerStatus status) {
		// A null status is treated the same as no status, so callers may pass either.
		if (status == null || status.isNone()) return class_2561.method_43473();
		// Only AFK statuses carry an idle duration; an empty duration falls
		// back to the plain AFK word.
		String dur = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
		if (status.activity() != Activity.NONE) {
			class_5250 label = class_2561.method_43471(status.activity().translationKey());
			if (status.has(StatusFlag.AFK)) {
				// With an activity, AFK adds a suffix: a duration of "4m" gives "Building · 4m",
				// and an empty duration gives "Building · AFK".
				label.method_10852(class_2561.method_43470(" \u00b7 " + (dur.isEmpty() ? "AFK" : dur)).method_27692(class_124.field_1065));
			}
			return label;
		}
		StatusFlag flag = StatusIcon.primaryFlag(status);
		// Without an activity the primary flag decides: AFK with a duration uses the afk_time
		// template, AFK without one uses the flag's own word, and no flag at all yields empty
		// text.
		if (flag == StatusFlag.AFK && !dur.isEmpty()) return class_2561.method_43469("gui.playerstatuses.afk_time", new Object[]{dur});
		return flag != null ? class_2561.method_43471(flag.translationKey()) : class_2561.method_43473();
	}

	/** Tab-list suffix: " [icon label]" or empty when no status. */
	public static class_2561 tabSuffix(PlayerStatus status) {
		if (status == null || status.isNone()) return class_2561.method_43473();
		// One accent color for the symbol and the label.
		class_2583 tone = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.accentRgb(status)));
		// The result reads " [", the symbol and a space, the label, any secondary symbols, then
		// "]", with both brackets in one fixed format and the inner parts in the status accent.
		class_5250 t = class_2561.method_43470(" [").method_27692(class_124.field_1080);
		t.method_10852(class_2561.method_43470(StatusIcon.symbol(status) + " ").method_10862(tone));
		t.method_10852(overheadLabel(status).method_27661().method_10862(tone));
		// Secondary flags render as bare symbols in their own accent color.
		for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
			// With an activity the label already reports AFK, so its symbol
			// would be redundant.
			if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) continue;
			class_2583 sprite = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.sprite(extra).accentRgb()));
			// Each symbol is computed from a status holding only that flag, so it shows that
			// flag's own symbol rather than the symbol of the whole status.
			t.method_10852(class_2561.method_43470(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra)))
				.method_10862(sprite));
		}
		t.method_10852(class_2561.method_43470("]").method_27692(class_124.field_1080));
		return t;
	}

	// ---- Holo calls -------------------------------------------------------

	/** Header label for a holo call. */
	public static class_2561 holoCallLabel() {
		return class_2561.method_43471("gui.playerstatuses.holo.call");
	}

	/** Page caption; both numbers are at least 1. */
	public static class_2561 holoPageLabel(int index, int total) {
		// Values below 1, such as index 0 or a negative total, are raised to 1 before formatting.
		return class_2561.method_43469("gui.playerstatuses.holo.page", new Object[]{Math.max(1, index), Math.max(1, total)});
	}

	/**
	 * Ping banner: names the pointed-at item by its sanitized translation
	 * key, falling back to the plain banner when no usable key remains.
	 */
	public static class_2561 holoPingBanner(String senderName, String hintDescId) {
		String name = senderName == null || senderName.isEmpty() ? "?" : senderName;
		// The hint goes through HoloState.sanitizeDescId, and only a non-empty result is used as a
		// translation key for the item.
		String key = HoloState.sanitizeDescId(hintDescId);
		if (!key.isEmpty()) {
			return class_2561.method_43469("gui.playerstatuses.holo.ping_banner_item", new Object[]{name,
				class_2561.method_43471(key)});
		}
		return class_2561.method_43469("gui.playerstatuses.holo.ping_banner", new Object[]{name});
	}

	/** Notice that our own ping was sent to {@code targetName}. */
	public static class_2561 holoPingSent(String targetName) {
		// Same "?" fallback as the other holo helpers for a null or empty name.
		String name = targetName == null || targetName.isEmpty() ? "?" : targetName;
		return class_2561.method_43469("gui.playerstatuses.holo.ping_sent", new Object[]{name});
	}

	// ---- Knock pings ------------------------------------------------------

	/** A knock was received from {@code senderName}. */
	public static class_2561 holoKnockReceived(String senderName) {
		String name = senderName == null || senderName.isEmpty() ? "?" : senderName;
		return class_2561.method_43469("gui.playerstatuses.holo.knock_received", new Object[]{name});
	}

	/** Confirmation that a knock was sent to {@code targetName}. */
	public static class_2561 holoKnockSent(String targetName) {
		String name = targetName == null || targetName.isEmpty() ? "?" : targetName;
		return class_2561.method_43469("gui.playerstatuses.holo.knock_sent", new Object[]{name});
	}
}
