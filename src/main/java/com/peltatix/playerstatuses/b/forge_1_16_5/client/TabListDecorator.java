/*
 * Adds a status suffix to tab-list names each tick and remembers, per player UUID, what it set so
 * it can put the original back later. tick walks every player info on the connection and works out
 * a status. It then does one of three things: restores the remembered base, skips an unchanged
 * line, or builds base plus suffix. cleanServerBase is applied to the base first, so a suffix left
 * from an earlier pass is removed before a new one is appended. ENTRIES is a plain static HashMap
 * shared by tick and clear.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.ServerDetector;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.b.forge_1_16_5.Profiles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.play.ClientPlayNetHandler;
import net.minecraft.client.network.play.NetworkPlayerInfo;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.GameType;

/**
 * Appends the status suffix to the player-list (tab) name of players who have a status,
 * preserving any team prefix/suffix and the server's original line.
 */
public final class TabListDecorator {
    /**
     * A last sibling whose style insertion equals this value is treated as an appended suffix and
     * removed by cleanServerBase.
     */
    public static final String TAB_INSERTION_TAG = "playerstatuses";

    /**
     * decorated is compared with == in tick, so any new component object counts as an outside
     * rewrite, even one with equal text.
     */
    private static final class Entry {
        ITextComponent serverBase;     // the server-set list name, restored when the status ends
        ITextComponent decorated;      // what we last set, to detect non-preserving overwrites
        PlayerStatus lastStatus;
        int lastIdleBucket = -1;
        String lastBaseKey = "";
    }

    /**
     * Keyed by profile UUID. An entry exists only while its player is decorated and is removed
     * once their status becomes NONE.
     */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    private TabListDecorator() {}

    public static void clear() {
        ENTRIES.clear();
    }

    public static void tick(Minecraft mc, StatusClient client, long now) {
        ClientPlayNetHandler conn = mc.func_147114_u();
        // With no connection, world or local player, every entry is dropped without restoring
        // names.
        if (conn == null || mc.field_71441_e == null || mc.field_71439_g == null) {
            ENTRIES.clear();
            return;
        }
        boolean enabled = client.settings().get(ClientSettings.TAB_LIST);
        for (NetworkPlayerInfo info : conn.func_175106_d()) {
            UUID id = Profiles.id(info.func_178845_a());
            // Players whose profile gives no id are never decorated or restored.
            if (id == null) continue;
            ITextComponent current = info.func_178854_k();
            Entry entry = ENTRIES.get(id);
            // The list name was rewritten underneath us (e.g. by a tab mod replacing the whole
            // component without our suffix) - relearn instead of clobbering them.
            if (entry != null && current != entry.decorated) {
                // The rewritten component, with any earlier suffix removed, becomes the new restore
                // point. Because current no longer equals decorated, the skip check below fails and
                // the suffix is reapplied on top of it.
                entry.serverBase = current == null ? null : cleanServerBase(current, info);
                entry.lastStatus = null;
            }
            PlayerEntity worldPlayer = mc.field_71441_e.func_217371_b(id);
            boolean invisible = worldPlayer != null && worldPlayer != mc.field_71439_g
                    && worldPlayer.func_98034_c(mc.field_71439_g);
            boolean spectator = info.func_178848_b() == GameType.SPECTATOR
                    || (worldPlayer != null && worldPlayer.func_175149_v());
            // When the setting is off, or the player is flagged invisible or spectator, the status
            // is forced to NONE, which leads into the restore branch.
            PlayerStatus status = (enabled && !invisible && !spectator)
                    ? client.statusOf(id, now) : PlayerStatus.NONE;
            if (status.isNone()) {
                if (entry != null) {
                    info.func_178859_a(entry.serverBase);  // restore exactly what the server set
                    // Dropping the entry means the next status for this player starts again from
                    // whatever name is current at that time.
                    ENTRIES.remove(id);
                }
                continue;
            }
            // The remembered base is preferred over current, because current may be the line
            // already decorated.
            ITextComponent base = cleanServerBase(entry != null ? entry.serverBase : current, info);
            ScorePlayerTeam team = info.func_178850_i();
            // The key joins the team string and the base text, e.g. team "red" and base "Steve"
            // give "red|Steve". A change to either one forces a redecoration.
            String baseKey = (team != null ? team.func_96661_b() : "") + "|" + base.getString();
            // Integer division: 59 seconds gives bucket 0 and 60 to 119 give 1, so idle time alone
            // rebuilds the suffix at most once a minute.
            int idleBucket = status.idleSeconds() / 60;
            if (entry != null && status.sameState(entry.lastStatus)
                    && idleBucket == entry.lastIdleBucket && baseKey.equals(entry.lastBaseKey)
                    && current == entry.decorated) {
                continue;
            }
            if (entry == null) {
                entry = new Entry();
                // On first decoration the untouched current name is kept so the restore branch can
                // set it back exactly.
                entry.serverBase = current;
                ENTRIES.put(id, entry);
            }
            ITextComponent decorated = base.func_230532_e_().func_230529_a_(StatusText.tabSuffix(status)
                    .func_230532_e_().func_240700_a_(s -> s.func_240714_a_(TAB_INSERTION_TAG)));
            // The same object set on info below is stored here, so next tick's identity check
            // matches only if nobody replaced it.
            entry.decorated = decorated;
            entry.lastStatus = status;
            entry.lastIdleBucket = idleBucket;
            entry.lastBaseKey = baseKey;
            info.func_178859_a(decorated);
        }
    }

    /**
     * Peel the status suffix we appended earlier so the current suffix isn't stacked on the
     * previous one. Components tag nodes individually, so match by traversal first.
     */
    private static ITextComponent cleanServerBase(ITextComponent serverBase, NetworkPlayerInfo info) {
        // Built from the player's team and profile name. It is used when there is no base or when
        // stripping leaves empty text.
        ITextComponent fallback = ScorePlayerTeam.func_237500_a_(info.func_178850_i(),
                new StringTextComponent(Profiles.name(info.func_178845_a())));
        if (serverBase == null) return fallback;
        java.util.List<ITextComponent> siblings = serverBase.func_150253_a();
        if (!siblings.isEmpty()) {
            ITextComponent last = siblings.get(siblings.size() - 1);
            if (TAB_INSERTION_TAG.equals(last.func_150256_b().func_179986_j())) {
                // Rebuilds the root with its style and every sibling except the tagged last one.
                // For example, root "Steve" plus a tagged suffix yields "Steve". An empty root
                // whose only sibling was the tag yields the fallback.
                IFormattableTextComponent trimmed = serverBase.func_230531_f_()
                        .func_230530_a_(serverBase.func_150256_b());
                for (int i = 0; i < siblings.size() - 1; i++) {
                    trimmed.func_230529_a_(siblings.get(i));
                }
                return trimmed.getString().isEmpty() ? fallback : trimmed;
            }
        }
        // Fallback for names reassigned wholesale before this entry existed: strip any text
        // carrying our reset+gray tag by string fix-up.
        String raw = serverBase.getString();
        // Second strategy: strip by the marker substring. The result keeps only the root style,
        // and any styling on siblings is lost.
        if (raw.contains("\u00a7r\u00a78\u00a7r")) {
            String stripped = ServerDetector.stripTabMarker(raw);
            return stripped.isEmpty() ? fallback
                    : new StringTextComponent(stripped).func_230530_a_(serverBase.func_150256_b());
        }
        // Neither strategy matched, so the base is returned as given.
        return serverBase;
    }
}
