/*
 * Builds the styled chat Components that show a resolved PlayerStatus: the overhead badge text,
 * the gray bracketed tab-list suffix and the hologram call, page, ping and knock lines. Every
 * method is static and keeps no state. tabSuffix reuses overheadLabel, restyling it with the
 * status accent and adding glyphs for secondary flags. Each message helper swaps a null or empty
 * name for "?".
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.client;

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
 * Turns a resolved {@link PlayerStatus} into styled text: the overhead badge label, the tab-list
 * suffix, and the hologram call/page/ping/knock messages.
 */
public final class StatusText {
    private StatusText() {}

    /** Plain overhead label for a status: the activity's translated name (with " · &lt;idle&gt;" or
     *  " · AFK" appended when AFK is set), else the AFK idle-time label or the primary flag's label,
     *  or {@code Component.empty()} for NONE. */
    public static Component overheadLabel(PlayerStatus status) {
        // Null and NONE both yield an empty component, so callers can append the result without
        // checking first.
        if (status == null || status.isNone()) return Component.empty();
        // The idle text is only computed when the AFK flag is set; otherwise it stays empty.
        String dur = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        // an activity reads as the role name; AFK appends inline as " · <idle>".
        if (status.activity() != Activity.NONE) {
            MutableComponent role = Component.translatable(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                // If IdleText.duration returns nothing, the literal AFK follows the dot instead.
                String afkText = dur.isEmpty() ? "AFK" : dur;
                role.append(Component.literal(" \u00b7 " + afkText).withStyle(ChatFormatting.GOLD));
            }
            return role;
        }
        // With no activity, the label comes from the flag StatusIcon ranks first.
        StatusFlag flag = StatusIcon.primaryFlag(status);
        if (flag == StatusFlag.AFK) {
            // AFK with a known idle time uses the afk_time key with the duration as its argument;
            // without one, it uses the flag's plain name.
            if (dur.isEmpty()) return Component.translatable(StatusFlag.AFK.translationKey());
            return Component.translatable("gui.playerstatuses.afk_time", dur);
        }
        // A status that is not NONE but has no primary flag still yields empty text.
        return flag != null ? Component.translatable(flag.translationKey()) : Component.empty();
    }

    /** Tab-list suffix: a gray bracketed group {@code [<glyph> <label> <extra flag glyph>...]}, with
     *  glyph and label in the status accent color and each extra flag glyph in its own accent.
     *  Empty for NONE. */
    public static Component tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) return Component.empty();
        Style accent = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(status)));
        MutableComponent suffix = Component.literal(" [").withStyle(ChatFormatting.GRAY);
        // primary glyph + label
        suffix.append(Component.literal(StatusIcon.symbol(status) + " ").setStyle(accent));
        // setStyle on the copy replaces only the root's style with the accent, so a gold AFK
        // sibling from overheadLabel keeps its color.
        suffix.append(overheadLabel(status).copy().setStyle(accent));
        // additional flag glyphs get their own accent color, not the primary accent.
        for (StatusFlag flag : StatusIcon.secondaryFlags(status)) {
            // skip AFK when overheadLabel already showed it inline after the activity
            if (flag == StatusFlag.AFK && status.activity() != Activity.NONE) continue;
            Style extra = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.sprite(flag).accentRgb()));
            // Each extra glyph is looked up through a status holding only that flag, so it gets
            // that flag's symbol and not the primary one.
            suffix.append(Component.literal(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, flag))).setStyle(extra));
        }
        suffix.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        return suffix;
    }

    /** Label of the hologram call button. */
    public static Component holoCallLabel() {
        return Component.translatable("gui.playerstatuses.holo.call");
    }

    /** Page indicator; page and total are clamped to at least 1. */
    public static Component holoPageLabel(int page, int total) {
        // For example, page 0 of total 0 renders as 1 of 1.
        return Component.translatable("gui.playerstatuses.holo.page", Math.max(1, page), Math.max(1, total));
    }

    /** Banner line for a received ping. A non-blank sanitized {@code hintDescId} selects the item
     *  wording, with the description id passed as a translatable component; otherwise the plain
     *  ping wording is used. A missing sender name shows as "?". */
    public static Component holoPingBanner(String fromName, String hintDescId) {
        String who = (fromName == null || fromName.isEmpty()) ? "?" : fromName;
        // When the sanitized id comes back empty, the plain ping wording is used; otherwise the id
        // is passed on as a translatable component.
        String hint = HoloState.sanitizeDescId(hintDescId);
        return hint.isEmpty()
                ? Component.translatable("gui.playerstatuses.holo.ping_banner", who)
                : Component.translatable("gui.playerstatuses.holo.ping_banner_item", who, Component.translatable(hint));
    }

    /** Confirmation line for a sent ping. */
    public static Component holoPingSent(String targetName) {
        String who = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.ping_sent", who);
    }

    /** Line shown when someone knocks. */
    public static Component holoKnockReceived(String fromName) {
        String who = (fromName == null || fromName.isEmpty()) ? "?" : fromName;
        return Component.translatable("gui.playerstatuses.holo.knock_received", who);
    }

    /** Confirmation line for a sent knock. */
    public static Component holoKnockSent(String targetName) {
        String who = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.knock_sent", who);
    }
}
