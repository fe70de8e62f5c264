/*
 * Registers /playerstatuses and, when enabled, /afk, then adapts each Minecraft command source
 * into the core's abstract Source so StatusCommands does the parsing and logic. The returned
 * CommandReply is turned into colored chat lines and a 1 or 0 result.
 */
package com.peltatix.playerstatuses.b.mc1_20_1.server;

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
 * The server-side {@code /playerstatuses} command with a brigadier suggestion provider, plus the
 * optional {@code /afk} command. Argument handling is delegated to {@link StatusCommands}.
 */
public final class StatusCommand {

    private StatusCommand() {}

    /** Registers the commands with the dispatcher. */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // With no argument the command runs with an empty string; otherwise the greedy argument
        // hands the whole rest of the line to StatusCommands, and suggestions only offer the three
        // top-level words.
        dispatcher.register(class_2170.<class_2168>method_9247("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) ->
                                class_2172.method_9265(Arrays.asList(new String[]{"status", "reload", "help"}), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));
        // Only registered when the AFK command is enabled in the server settings.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            dispatcher.register(
                    class_2170.<class_2168>method_9247("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<class_2168> ctx, String args) {
        class_2168 source = ctx.getSource();
        // method_14574 supplies the player count passed to StatusCommands.run.
        int online = source.method_9211().method_3760().method_14574();
        return reply(
                source,
                StatusCommands.run(
                        args, of(source), ServerSide.core(), online, System.currentTimeMillis()));
    }

    private static int afk(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        return reply(
                source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    /** The command source as the core's abstract source. */
    private static StatusCommands.Source of(class_2168 source) {
        // The player is looked up once when the adapter is built; for a source without one,
        // player() gives null and language() an empty string.
        class_3222 player = source.method_44023();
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
                // Delegates to AdminPermission, so sources without a player count as admins.
                return AdminPermission.isAdmin(source);
            }
        };
    }

    /** Prints the reply into the command source's chat, colors from the styled spans. */
    private static int reply(class_2168 source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            // Each reply line becomes one message: an empty root text with every span appended in
            // its own color.
            class_5250 text = class_2561.method_43470("");
            for (CommandReply.Span span : line.spans()) {
                text.method_10852(class_2561.method_43470(span.text()).method_27692(color(span.style())));
            }
            // Successful lines go through method_9226 with a supplier and false, failures through
            // method_9213; success is set per reply, so all lines take the same path.
            if (reply.success()) {
                source.method_9226(() -> text, false);
            } else {
                source.method_9213(text);
            }
        }
        // Returns 1 for success and 0 for failure as the brigadier command result.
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
            // Any style not listed falls back to field_1068.
            default -> class_124.field_1068;
        };
    }
}
