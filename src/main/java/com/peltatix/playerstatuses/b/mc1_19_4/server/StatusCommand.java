/*
 * Adds the server's chat commands and translates between Minecraft command sources and the shared
 * StatusCommands logic. Each run wraps the source in a StatusCommands.Source adapter. That adapter
 * supplies the player's UUID, language and admin status when asked. The resulting CommandReply is
 * sent back span by span in chat colours, and success maps to the Brigadier result 1 and failure
 * to 0. register calls ServerSide.core(), so ServerSide.init must already have run for the
 * settings it reads to come from the config file.
 */
package com.peltatix.playerstatuses.b.mc1_19_4.server;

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

/**
 * The server commands, 1.19.4 API. The loader entrypoint calls {@link
 * #register(CommandDispatcher)} to add them.
 */
public final class StatusCommand {

    private StatusCommand() {}

    /** Registers {@code /playerstatuses [args…]} and, when enabled, {@code /afk}. */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // /playerstatuses [args…] — blank runs with no arguments.
        dispatcher.register(class_2170.method_9247("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> class_2172.method_9265(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));

        // /afk — only registered when its setting is on.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            dispatcher.register(class_2170.method_9247("afk").executes(StatusCommand::afk));
        }
    }

    /** Runs the command and prints the reply styled with chat colors. */
    private static int run(CommandContext<class_2168> ctx, String args) {
        class_2168 source = ctx.getSource();
        // The current online player count is passed to StatusCommands.run together with the raw
        // arguments.
        int online = source.method_9211().method_3760().method_14574();
        return reply(source,
                StatusCommands.run(args, of(source), ServerSide.core(), online, System.currentTimeMillis()));
    }

    private static int afk(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    private static StatusCommands.Source of(class_2168 source) {
        // Sources that are not a class_3222 player get a null player. The adapter then reports a
        // null UUID and the language "".
        class_3222 player = source.method_9228() instanceof class_3222 sp ? sp : null;
        return new StatusCommands.Source() {
            @Override public UUID player() { return player == null ? null : player.method_5667(); }
            @Override public String language() { return player == null ? "" : PlayerLanguage.of(player); }
            // The admin check is evaluated each time it is asked for, against the source captured
            // here.
            @Override public boolean isAdmin() { return AdminPermission.isAdmin(source); }
        };
    }

    private static int reply(class_2168 source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            // Each reply line becomes one chat message: an empty root text with one coloured child
            // per span.
            class_5250 text = class_2561.method_43470("");
            for (CommandReply.Span span : line.spans()) {
                text.method_10852(class_2561.method_43470(span.text())
                        .method_27692(color(span.style())));
            }
            // Successful replies go out through method_9226 with false and failed ones through
            // method_9213. Every line of a reply takes the same route.
            if (reply.success()) source.method_9226(text, false);
            else source.method_9213(text);
        }
        return reply.success() ? 1 : 0;
    }

    private static class_124 color(CommandReply.Style style) {
        return switch (style) {
            case TITLE -> class_124.field_1065;
            case LABEL -> class_124.field_1080;
            case OK -> class_124.field_1060;
            case WARN -> class_124.field_1054;
            case ERROR -> class_124.field_1061;
            case MUTED -> class_124.field_1063;
            // Any style not listed above gets this colour.
            default -> class_124.field_1068;
        };
    }
}
