/*
 * Builds display Components for a player's status and for hologram call, page, ping and knock
 * messages. overheadLabel produces the activity or flag wording. tabSuffix wraps that same wording
 * in a grey-bracketed, accent-coloured suffix with extra symbols for secondary flags, so nametag
 * and tab list agree. The holo helpers substitute "?" for a null or empty name before filling
 * their translation keys.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.client;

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

/** Vanilla {@link Component} builders for status text surfaces. */
public final class StatusText {
    private StatusText() {}

    /** Overhead nametag: translated activity, AFK appended as {@code · <time>} in gold. */
    public static Component overheadLabel(PlayerStatus status) {
        // A null or "none" status gives an empty component, so callers can append the result
        // unconditionally.
        if (status == null || status.isNone()) return Component.empty();
        // The idle duration is computed only when the AFK flag is set; otherwise it is the empty
        // string.
        String idle = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        // An activity takes precedence. Its name leads, and AFK becomes a gold " · <duration>"
        // tail, or " · AFK" when the duration text is empty.
        if (status.activity() != Activity.NONE) {
            MutableComponent out = Component.translatable(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                out.append(Component.literal(" · " + (idle.isEmpty() ? "AFK" : idle)).withStyle(ChatFormatting.GOLD));
            }
            return out;
        }
        // Without an activity, the primary flag decides; AFK uses the time-bearing key whenever a
        // duration string exists.
        StatusFlag primary = StatusIcon.primaryFlag(status);
        if (primary == StatusFlag.AFK) {
            return !idle.isEmpty()
                    ? Component.translatable("gui.playerstatuses.afk_time", idle)
                    : Component.translatable(StatusFlag.AFK.translationKey());
        }
        // A null primary flag yields an empty component.
        return primary != null ? Component.translatable(primary.translationKey()) : Component.empty();
    }

    /** Tab-list suffix: {@code [<symbol> <label>]} in the status accent color (+ secondary flag icons). */
    public static Component tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) return Component.empty();
        Style accent = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(status)));
        MutableComponent out = Component.literal(" [").withStyle(ChatFormatting.GRAY);
        out.append(Component.literal(StatusIcon.symbol(status) + " ").setStyle(accent));
        // setStyle replaces only the outer style with the accent, so a gold AFK tail sibling keeps
        // its own colour.
        out.append(overheadLabel(status).copy().setStyle(accent));
        for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
            // Skips the AFK icon when an activity is shown, since the overhead label already
            // carries the AFK duration.
            if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) continue; // shown as duration
            Style s = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.sprite(extra).accentRgb()));
            // Each extra flag's symbol comes from a status holding only that flag, coloured with
            // that flag's sprite accent.
            out.append(Component.literal(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra))).setStyle(s));
        }
        out.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        return out;
    }

    public static Component holoCallLabel() {
        return Component.translatable("gui.playerstatuses.holo.call");
    }

    public static Component holoPageLabel(int page, int pages) {
        // Page and page count are clamped to at least 1, so page 0 of 0 shows as 1 of 1.
        return Component.translatable("gui.playerstatuses.holo.page",
                Math.max(1, page), Math.max(1, pages));
    }

    public static Component holoPingBanner(String callerName, String itemDescId) {
        String caller = callerName == null || callerName.isEmpty() ? "?" : callerName;
        // After sanitising, an empty item id selects the banner variant without an item name.
        String item = HoloState.sanitizeDescId(itemDescId);
        if (!item.isEmpty()) {
            return Component.translatable("gui.playerstatuses.holo.ping_banner_item",
                    caller, Component.translatable(item));
        }
        return Component.translatable("gui.playerstatuses.holo.ping_banner", caller);
    }

    public static Component holoPingSent(String targetName) {
        String target = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.ping_sent", target);
    }

    public static Component holoKnockReceived(String callerName) {
        String caller = callerName == null || callerName.isEmpty() ? "?" : callerName;
        return Component.translatable("gui.playerstatuses.holo.knock_received", caller);
    }

    public static Component holoKnockSent(String targetName) {
        String target = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.knock_sent", target);
    }
}
