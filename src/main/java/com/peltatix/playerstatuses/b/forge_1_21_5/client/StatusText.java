/*
 * Builds display text from a PlayerStatus or from player names. overheadLabel picks the main
 * phrase, and tabSuffix wraps that same phrase in bracketed, accent-coloured tab-list text, with
 * extra glyphs for secondary flags. The holo methods wrap fixed translation keys, substituting "?"
 * for a null or empty name and clamping page numbers to at least 1. All methods are static and
 * keep no state.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.client;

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

// Turns PlayerStatus data into user-facing Components: the overhead
// label, the tab-list suffix and the holographic projector messages.
public final class StatusText {

    private StatusText() {
    }

    // The overhead / nametag label: the activity when there is one,
    // otherwise the primary flag's phrase.
    public static Component overheadLabel(PlayerStatus s) {
        // A null status and an empty one both give an empty component, which callers can append
        // with no visible effect.
        if (s == null || s.isNone()) return Component.empty();
        // The idle duration is computed only for AFK statuses; an empty result falls back to the
        // bare AFK text or key below.
        String dur = s.has(StatusFlag.AFK) ? IdleText.duration(s.idleSeconds()) : "";
        if (s.activity() != Activity.NONE) {
            // An activity wins over flags; AFK then rides along as a gold tail carrying the
            // duration, so it is still shown.
            MutableComponent out = Component.translatable(s.activity().translationKey());
            if (s.has(StatusFlag.AFK)) {
                out.append(Component.literal(" \u00b7 " + (dur.isEmpty() ? "AFK" : dur))
                        .withStyle(ChatFormatting.GOLD));
            }
            return out;
        }
        // Without an activity, the primary flag chosen by StatusIcon decides; AFK with a known
        // duration uses the afk_time key with the duration as its argument.
        StatusFlag flag = StatusIcon.primaryFlag(s);
        if (flag == StatusFlag.AFK) {
            return dur.isEmpty()
                    ? Component.translatable(StatusFlag.AFK.translationKey())
                    : Component.translatable("gui.playerstatuses.afk_time", dur);
        }
        if (flag != null) return Component.translatable(flag.translationKey());
        return Component.empty(); // no primary flag: no label
    }

    // The tab-list suffix: coloured symbol plus short text.
    public static Component tabSuffix(PlayerStatus s) {
        if (s == null || s.isNone()) return Component.empty();
        // One accent colour derived from the whole status styles both the symbol and the label.
        Style st = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(s)));
        MutableComponent out = Component.literal(" [").withStyle(ChatFormatting.GRAY);
        out.append(Component.literal(StatusIcon.symbol(s) + " ").setStyle(st));
        // copy() leaves overheadLabel's component unchanged while its top-level style is replaced
        // by the accent colour.
        out.append(overheadLabel(s).copy().setStyle(st));
        // Secondary flags become their own glyphs; AFK is skipped when an
        // activity label already carries it.
        for (StatusFlag f : StatusIcon.secondaryFlags(s)) {
            if (f == StatusFlag.AFK && s.activity() != Activity.NONE) continue;
            Style fs = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.sprite(f).accentRgb()));
            // A status holding only this flag is built so that StatusIcon.symbol returns the
            // flag's own glyph.
            out.append(Component.literal(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, f)))
                    .setStyle(fs));
        }
        out.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        return out;
    }

    // Projector interaction feedback.
    public static Component holoCallLabel() {
        return Component.translatable("gui.playerstatuses.holo.call");
    }

    public static Component holoPageLabel(int current, int total) {
        // Both numbers are raised to at least 1, so page 0 of 0 shows as 1 of 1; current is not
        // capped at total.
        return Component.translatable("gui.playerstatuses.holo.page",
                Math.max(1, current), Math.max(1, total));
    }

    // Holo ping banner, item hint included when one is attached.
    public static Component holoPingBanner(String sender, String itemDescIdOrEmpty) {
        String who = sender == null || sender.isEmpty() ? "?" : sender;
        // The item id goes through HoloState.sanitizeDescId; only a non-empty result selects the
        // item variant, and it is passed as a nested translatable.
        String hint = HoloState.sanitizeDescId(itemDescIdOrEmpty);
        return hint.isEmpty()
                ? Component.translatable("gui.playerstatuses.holo.ping_banner", who)
                : Component.translatable("gui.playerstatuses.holo.ping_banner_item",
                        who, Component.translatable(hint));
    }

    public static Component holoPingSent(String targetName) {
        String who = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.ping_sent", who);
    }

    // Knock messages for the receiving and the sending end.
    public static Component holoKnockReceived(String sender) {
        String who = sender == null || sender.isEmpty() ? "?" : sender;
        return Component.translatable("gui.playerstatuses.holo.knock_received", who);
    }

    public static Component holoKnockSent(String targetName) {
        String who = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.knock_sent", who);
    }
}
