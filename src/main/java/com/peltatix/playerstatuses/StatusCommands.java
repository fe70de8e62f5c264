/*
 * Turns a command's argument text into a styled CommandReply. run resolves the caller's language
 * once, normalises the subcommand and sends it to the status page, a settings reload, help, or an
 * unknown-command error followed by help. afk flips the caller's manual AFK flag on the server's
 * relay. Both read server state only through the StatusServer passed in.
 */
package com.peltatix.playerstatuses;

import java.util.Locale;
import java.util.UUID;

/**
 * The {@code /playerstatuses} command tree, independent of any loader.
 *
 * <p>The caller supplies a {@link Source} (who sent it, what language, whether they are an
 * admin) and prints the returned {@link CommandReply}.</p>
 */
public final class StatusCommands {
    public static final String NAME = "playerstatuses";

    /** Name of the manual AFK toggle command. */
    public static final String AFK = "afk";

    private StatusCommands() {}

    /** Everything the command handler needs to know about its caller. */
    public interface Source {
        /** The caller's language, or {@code null}/empty to use the server default. */
        String language();

        /** Whether they may {@code reload}. */
        boolean isAdmin();

        /** The calling player, or {@code null} for the console. */
        UUID player();
    }

    /** Execute {@code /playerstatuses [subcommand]}. */
    public static CommandReply run(String args, Source source, StatusServer server, int online, long now) {
        // Resolved once so every line of the reply, including error and help lines, uses the same
        // language.
        String lang = language(source, server);
        // A null argument is treated as empty and so shows the status page. Lower-casing with
        // Locale.ROOT makes "RELOAD" match "reload" whatever the JVM's default locale is.
        String sub = args == null ? "" : args.trim().toLowerCase(Locale.ROOT);
        CommandReply r = new CommandReply();

        switch (sub) {
            case "", "status" -> status(r, lang, source, server, online, now);
            case "reload" -> {
                // Non-admins get an error reply marked failed, and it returns before reload runs,
                // so nothing on the server changes.
                if (!source.isAdmin()) return r.text(t(lang, "no_permission"), CommandReply.Style.ERROR).failed();
                // Reload must run before problems() is read, so the warnings describe the freshly
                // loaded settings.
                server.reload();
                r.text(t(lang, "reloaded"), CommandReply.Style.OK);
                // One warning line per settings problem found while reloading.
                for (String p : server.settings().problems()) {
                    r.text(t(lang, "reload_problem", p), CommandReply.Style.WARN);
                }
            }
            case "help" -> help(r, lang);
            default -> {
                // Echoes the trimmed argument in its original case. args cannot be null here,
                // because null maps to the empty string, which the first case handles.
                r.text(t(lang, "unknown", args.trim()), CommandReply.Style.ERROR).failed();
                help(r, lang);
            }
        }
        return r;
    }

    /**
     * Toggle the caller's manual AFK flag. Refused when the command is disabled in the settings
     * or when run from the console.
     */
    public static CommandReply afk(Source source, StatusServer server, long now) {
        String lang = language(source, server);
        CommandReply r = new CommandReply();

        // This is checked before the console test, so with the setting off even the console sees
        // the disabled message.
        if (!server.settings().get(ServerSettings.AFK_COMMAND)) {
            return r.text(t(lang, "afk.disabled"), CommandReply.Style.ERROR).failed();
        }
        UUID player = source.player();
        if (player == null) {
            return r.text(t(lang, "afk.console"), CommandReply.Style.ERROR).failed();
        }

        // Reads the current manual flag and writes its inverse. A player not marked AFK becomes
        // AFK at time now and gets the on message in warning style. Running it again clears the
        // flag and replies in OK style.
        boolean afk = !server.relay().isManualAfk(player);
        server.relay().setManualAfk(player, afk, now);
        return r.text(t(lang, afk ? "afk.on" : "afk.off"),
                afk ? CommandReply.Style.WARN : CommandReply.Style.OK);
    }

    private static void status(CommandReply r, String lang, Source source, StatusServer server, int online, long now) {
        ServerSettings s = server.settings();
        r.text(t(lang, "title", BuildInfo.version()), CommandReply.Style.TITLE);
        r.line(t(lang, "modded") + ": ", CommandReply.Style.LABEL,
                server.relay().moddedCount() + " / " + online, CommandReply.Style.VALUE);
        r.line(t(lang, "afk_command") + ": ", CommandReply.Style.LABEL,
                onOff(lang, s.get(ServerSettings.AFK_COMMAND)), CommandReply.Style.VALUE);
        r.line(t(lang, "detect") + ": ", CommandReply.Style.LABEL,
                onOff(lang, s.get(ServerSettings.DETECT_VANILLA)), CommandReply.Style.VALUE);

        if (source.player() != null) {
            // The caller's own status as of now.
            PlayerStatus mine = server.relay().current(source.player(), now);
            r.line(t(lang, "yours") + ": ", CommandReply.Style.LABEL, describe(lang, mine), CommandReply.Style.VALUE);
        }
        r.text(t(lang, "help.hint"), CommandReply.Style.MUTED);
    }

    /**
     * Describe a player's status in words: the activity, then each set flag, with AFK shown
     * together with its idle time when that is known.
     */
    public static String describe(String lang, PlayerStatus status) {
        StringBuilder b = new StringBuilder();
        // Builds a comma-separated list with the activity label first, then set flags in
        // declaration order. CHAT with AFK and MIC_OFF yields the chat label, the AFK label, then
        // the mic label.
        if (status.activity() != Activity.NONE) b.append(ServerText.raw(lang, status.activity().translationKey()));
        for (StatusFlag f : StatusFlag.values()) {
            if (!status.has(f)) continue;
            if (b.length() > 0) b.append(", ");
            // AFK uses the formatted time label only when IdleText yields non-empty text for the
            // idle seconds. Otherwise it falls back to the flag's plain label.
            if (f == StatusFlag.AFK && !IdleText.duration(status.idleSeconds()).isEmpty()) {
                b.append(String.format(Locale.ROOT, ServerText.raw(lang, "gui.playerstatuses.afk_time"),
                        IdleText.duration(status.idleSeconds())));
            } else {
                b.append(ServerText.raw(lang, f.translationKey()));
            }
        }
        // With no activity and no flags, the result is the label for NONE rather than an empty
        // string.
        return b.length() == 0 ? ServerText.raw(lang, Activity.NONE.translationKey()) : b.toString();
    }

    private static String onOff(String lang, boolean on) {
        return t(lang, on ? "on" : "off");
    }

    /** The caller's language when it has one, otherwise the server's configured language. */
    private static String language(Source source, StatusServer server) {
        String l = source.language();
        // Both null and empty mean no preference, and the configured LANGUAGE setting is used
        // instead.
        return (l == null || l.isEmpty()) ? server.settings().get(ServerSettings.LANGUAGE) : l;
    }

    private static void help(CommandReply r, String lang) {
        r.text(t(lang, "help.title"), CommandReply.Style.TITLE);
        r.text(t(lang, "help.status"), CommandReply.Style.PLAIN);
        r.text(t(lang, "help.reload"), CommandReply.Style.PLAIN);
        r.text(t(lang, "help.afk"), CommandReply.Style.PLAIN);
    }

    private static String t(String lang, String key, Object... args) {
        return ServerText.get(lang, key, args);
    }
}
