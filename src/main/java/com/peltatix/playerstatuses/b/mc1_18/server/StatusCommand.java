/*
 * Registers the /playerstatuses command and the optional /afk command and bridges them to
 * StatusCommands. Each execution wraps the command source in a StatusCommands.Source view and
 * hands the argument text, the core and the current time to the platform-free logic. It then turns
 * the returned CommandReply into colored chat lines sent back to that source. The command's result
 * is 1 when the reply succeeded and 0 otherwise.
 */
package com.peltatix.playerstatuses.b.mc1_18.server;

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
import net.minecraft.class_2585;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

/**
 * {@code /playerstatuses ...} and {@code /afk} — registration only; every subcommand
 * lives in the platform-free {@link StatusCommands}.
 */
public final class StatusCommand {

    private StatusCommand() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // One greedy argument: the core parses the subcommands.
        dispatcher.register(class_2170.method_9247("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(class_2170.method_9244("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> class_2172.method_9265(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));

        // Checked once at registration, and calling core() here starts the core if it has not
        // started yet; changing AFK_COMMAND later does not add or remove /afk until commands are
        // registered again.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            dispatcher.register(class_2170.method_9247("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<class_2168> ctx, String args) {
        class_2168 source = ctx.getSource();
        // The online count is read on each run, so it reflects the moment the command executes.
        int online = source.method_9211().method_3760().method_14574();
        return reply(source, StatusCommands.run(
                args, of(source), ServerSide.core(), online, System.currentTimeMillis()));
    }

    private static int afk(CommandContext<class_2168> ctx) {
        class_2168 source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    /** Translates the command source into the core's minimal view. */
    private static StatusCommands.Source of(class_2168 source) {
        // The player is resolved once per command; a source that is not a class_3222 gives a null
        // UUID and an empty language.
        class_3222 player = source.method_9228() instanceof class_3222
                ? (class_3222) source.method_9228() : null;
        return new StatusCommands.Source() {
            @Override public UUID player() {
                return player == null ? null : player.method_5667();
            }

            @Override public String language() {
                return player == null ? "" : PlayerLanguage.of(player);
            }

            @Override public boolean isAdmin() {
                return AdminPermission.isAdmin(source);
            }
        };
    }

    /** {@link CommandReply} → chat components, one color per span style. */
    private static int reply(class_2168 source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            // Each reply line becomes one message, built from an empty root with every span
            // appended as a child carrying its own formatting.
            class_5250 text = new class_2585("");
            for (CommandReply.Span span : line.spans()) {
                text.method_10852(new class_2585(span.text()).method_27692(color(span.style())));
            }
            // Successful replies go through method_9226 with false and failures through
            // method_9213, one call per line.
            if (reply.success()) {
                source.method_9226(text, false);
            } else {
                source.method_9213(text);
            }
        }
        return reply.success() ? 1 : 0;
    }

    private static class_124 color(CommandReply.Style style) {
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
            default:
                // Styles without a case fall back to field_1068.
                return class_124.field_1068;
        }
    }
}
