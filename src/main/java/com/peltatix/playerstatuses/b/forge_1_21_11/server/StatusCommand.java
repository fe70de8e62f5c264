/*
 * Registers the /playerstatuses command, which passes its whole argument string (empty when there
 * is none) to StatusCommands.run. It also registers /afk, but only if the AFK_COMMAND setting is
 * on at registration time. Both commands wrap the CommandSourceStack as a StatusCommands.Source.
 * Each CommandReply line becomes one coloured chat message, and the command returns 1 on success
 * and 0 otherwise. Because the /afk check runs during registration, a settings reload takes effect
 * only when commands are registered again.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.server;

import com.peltatix.playerstatuses.CommandReply;
import com.peltatix.playerstatuses.ServerSettings;
import com.peltatix.playerstatuses.StatusCommands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** Server-side {@code /playerstatuses} command tree and the optional {@code /afk} command. */
public final class StatusCommand {

    private StatusCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // greedyString takes the rest of the input, so "/playerstatuses status x" passes "status
        // x" as one string; only the three listed words are offered as suggestions.
        dispatcher.register(Commands.literal("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                Arrays.asList(new String[]{"status", "reload", "help"}), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));

        // Calling core() here starts the shared core if nothing has started it yet, loading the
        // server settings file.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND).booleanValue()) {
            dispatcher.register(Commands.literal("afk").executes(ctx -> afk(ctx)));
        }
    }

    private static int run(CommandContext<CommandSourceStack> ctx, String args) {
        CommandSourceStack source = ctx.getSource();
        int online = source.getServer().getPlayerList().getPlayerCount();
        CommandReply reply = StatusCommands.run(args, of(source), ServerSide.core(), online,
                System.currentTimeMillis());
        return reply(source, reply);
    }

    private static int afk(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    private static StatusCommands.Source of(CommandSourceStack source) {
        // getPlayer is null for non-player sources such as the console; the Source then reports a
        // null player and an empty language.
        ServerPlayer player = source.getPlayer();
        return new StatusCommands.Source() {
            @Override
            public UUID player() {
                return player == null ? null : player.getUUID();
            }

            @Override
            public String language() {
                return player == null ? "" : PlayerLanguage.of(player);
            }

            @Override
            public boolean isAdmin() {
                // Evaluated on each call against this source rather than captured once.
                return AdminPermission.isAdmin(source);
            }
        };
    }

    private static int reply(CommandSourceStack source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            // Each reply line becomes one chat message, built from spans that each keep their own
            // colour.
            MutableComponent text = Component.literal("");
            for (CommandReply.Span span : line.spans()) {
                text.append(Component.literal(span.text()).withStyle(color(span.style())));
            }
            if (reply.success()) {
                // false keeps the message from also being broadcast to other operators.
                source.sendSuccess(() -> text, false);
            } else {
                source.sendFailure(text);
            }
        }
        // Brigadier gets 1 on success and 0 on failure.
        return reply.success() ? 1 : 0;
    }

    private static ChatFormatting color(CommandReply.Style style) {
        switch (style) {
            case TITLE:
                return ChatFormatting.GOLD;
            case LABEL:
                return ChatFormatting.GRAY;
            case OK:
                return ChatFormatting.GREEN;
            case WARN:
                return ChatFormatting.YELLOW;
            case ERROR:
                return ChatFormatting.RED;
            case MUTED:
                return ChatFormatting.DARK_GRAY;
            // Any style not listed above falls back to white.
            default:
                return ChatFormatting.WHITE;
        }
    }
}
