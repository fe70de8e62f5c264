/*
 * Registers the playerstatuses command and an optional afk alias on the server, then runs both
 * through the shared StatusCommands logic. Each call wraps the command source in a
 * StatusCommands.Source that supplies player UUID, language and admin flag. The CommandReply it
 * gets back is turned into coloured chat lines, sent to the source as feedback or as an error, and
 * mapped to a command result of 1 or 0.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.server;

import com.peltatix.playerstatuses.CommandReply;
import com.peltatix.playerstatuses.ServerSettings;
import com.peltatix.playerstatuses.StatusCommands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

/** The {@code /playerstatuses} command + {@code /afk} alias (server side). */
public final class StatusCommand {

    private StatusCommand() {}

    public static void register(final CommandDispatcher<class_2168> dispatcher) {
        // The bare command runs with empty arguments; the greedy argument passes the rest of the
        // line as one string, and the suggestions only offer status, reload and help.
        dispatcher.register(class_2170.method_9247("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> class_2172.method_9265(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));

        // /afk alias: registered only when enabled in the server settings.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            // The setting is read once, at registration, so changing it later has no effect until
            // commands are registered again; calling core() here also starts the core if needed.
            dispatcher.register(class_2170.method_9247("afk")
                    .executes(StatusCommand::afk));
        }
    }

    private static int run(final CommandContext<class_2168> ctx, final String args) {
        final class_2168 source = ctx.getSource();
        // The online count comes from the server's player list at the moment the command runs.
        final int online = source.method_9211().method_3760().method_14574();
        return reply(source, StatusCommands.run(args, of(source), ServerSide.core(),
                online, System.currentTimeMillis()));
    }

    private static int afk(final CommandContext<class_2168> ctx) {
        final class_2168 source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(),
                System.currentTimeMillis()));
    }

    private static StatusCommands.Source of(final class_2168 source) {
        // The player is captured once, at wrap time; console and RCON sources give null, so
        // player() returns null and language() returns an empty string.
        final class_3222 player = source.method_44023();
        return new StatusCommands.Source() {
            @Override
            public UUID player() {
                return player == null ? null : player.method_5667();
            }

            @Override
            public String language() {
                return player == null ? "" : PlayerLanguage.of(player);
            }

            @Override
            public boolean isAdmin() {
                return AdminPermission.isAdmin(source);
            }
        };
    }

    private static int reply(final class_2168 source, final CommandReply reply) {
        for (final CommandReply.Line line : reply.lines()) {
            // Each line starts from an empty text node, and every span is appended as a child with
            // its own colour.
            final class_5250 text = class_2561.method_43470("");
            for (final CommandReply.Span span : line.spans()) {
                text.method_10852(class_2561.method_43470(span.text()).method_27692(color(span.style())));
            }
            // Success lines go out as feedback and failure lines as errors, one message per reply
            // line.
            if (reply.success()) {
                source.method_9226(() -> text, false);
            } else {
                source.method_9213(text);
            }
        }
        // The reply's success flag, not the line count, sets the result: 1 on success, 0 on
        // failure.
        return reply.success() ? 1 : 0;
    }

    private static class_124 color(final CommandReply.Style style) {
        switch (style) {
            case TITLE:
                return class_124.field_1065;
            case LABEL:
                return class_124.field_1080;
            case OK:
                return class_124.field_1060;
            case WARN:
                return class_124.field_1054;
            case ERROR:
                return class_124.field_1061;
            case MUTED:
                return class_124.field_1063;
            // Any style without a case here gets one fallback colour, so a new style still shows
            // up.
            default:
                return class_124.field_1068;
        }
    }
}
