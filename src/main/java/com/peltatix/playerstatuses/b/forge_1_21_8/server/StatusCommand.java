/*
 * Registers /playerstatuses with Brigadier, plus /afk when a server setting allows it. Each
 * invocation goes to the shared StatusCommands logic along with a Source built from the command
 * sender. The returned CommandReply becomes chat output, one message per line with each span
 * colored by its style. Its success flag decides both how the lines are sent and the command's
 * result.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.server;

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

/**
 * The {@code /playerstatuses} command tree (Forge). Parsing and output come from
 * {@link StatusCommands}; the {@code /afk} alias is registered only when the
 * AFK command setting is on.
 */
public final class StatusCommand {

    private StatusCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Without arguments the command runs with an empty string; otherwise the greedy argument
        // takes the rest of the line, so subcommand parsing happens in StatusCommands. The three
        // suggestions are hints only, and any text is accepted.
        dispatcher.register(Commands.literal("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));
        // Calls core(), which starts the server core if nothing has yet. The setting is read at
        // registration, so a change affects /afk only once commands are registered again.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            dispatcher.register(Commands.literal("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<CommandSourceStack> ctx, String args) {
        CommandSourceStack source = ctx.getSource();
        int online = source.getServer().getPlayerList().getPlayerCount();
        return reply(source, StatusCommands.run(args, of(source), ServerSide.core(),
                online, System.currentTimeMillis()));
    }

    private static int afk(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(),
                System.currentTimeMillis()));
    }

    private static StatusCommands.Source of(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();  // null when the source is not a player
        // The player is captured once, so the Source reflects the sender at the time the command
        // ran.
        return new StatusCommands.Source() {
            @Override public UUID player() { return player == null ? null : player.getUUID(); }

            // the player's language, or "" when the source is not a player
            @Override public String language() { return player == null ? "" : PlayerLanguage.of(player); }

            @Override public boolean isAdmin() { return AdminPermission.isAdmin(source); }
        };
    }

    private static int reply(CommandSourceStack source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            MutableComponent text = Component.literal("");
            for (CommandReply.Span span : line.spans()) {
                text.append(Component.literal(span.text()).withStyle(color(span.style())));
            }
            // Every line of a reply goes out the same way: as feedback when the reply succeeded,
            // otherwise as an error. Passing false keeps success lines out of the broadcast to
            // operators.
            if (reply.success()) {
                source.sendSuccess(() -> text, false);
            } else {
                source.sendFailure(text);
            }
        }
        // Brigadier's result is 1 on success and 0 on failure.
        return reply.success() ? 1 : 0;
    }

    private static ChatFormatting color(CommandReply.Style style) {
        return switch (style) {
            case TITLE -> ChatFormatting.GOLD;
            case LABEL -> ChatFormatting.GRAY;
            case OK -> ChatFormatting.GREEN;
            case WARN -> ChatFormatting.YELLOW;
            case ERROR -> ChatFormatting.RED;
            case MUTED -> ChatFormatting.DARK_GRAY;
            // Styles not listed fall back to white.
            default -> ChatFormatting.WHITE;
        };
    }
}
