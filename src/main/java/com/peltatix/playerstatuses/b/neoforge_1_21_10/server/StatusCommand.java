/*
 * Registers /playerstatuses with one optional greedy argument and, when the server settings allow
 * it, /afk. Both pass their arguments, an adapted source and the shared core to StatusCommands,
 * then turn the returned reply into chat components. Each span is colored by its style, and every
 * line is sent as success or failure according to the reply's overall result.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.server;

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
 * Brigadier registration of {@code /playerstatuses} and, when enabled in the
 * server settings, {@code /afk}. Every line is produced by the portable
 * {@link StatusCommands}; only the colors are chosen here.
 */
public final class StatusCommand {

    private StatusCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // With no argument the command runs with an empty args string. Otherwise the greedy
        // argument takes the rest of the line, and the status, reload and help suggestions are
        // only hints, not a limit on what is accepted.
        dispatcher.register(Commands.literal("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args"))))
        );
        // The setting is read while the dispatcher is built, and calling core() here starts the
        // core if nothing has yet. So /afk exists only if the setting was on at that moment.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            dispatcher.register(Commands.literal("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<CommandSourceStack> ctx, String args) {
        CommandSourceStack source = ctx.getSource();
        int online = source.getServer().getPlayerList().getPlayerCount();
        return reply(source, StatusCommands.run(args, of(source), ServerSide.core(), online,
                System.currentTimeMillis()));
    }

    private static int afk(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(),
                System.currentTimeMillis()));
    }

    /** Adapts a command source to the portable command source. */
    private static StatusCommands.Source of(CommandSourceStack source) {
        // getPlayer gives null for non-player sources, so player() is then null and language()
        // returns an empty string. The admin check always uses the full source.
        ServerPlayer player = source.getPlayer();
        return new StatusCommands.Source() {
            public UUID player() { return player == null ? null : player.getUUID(); }
            public String language() {
                return player == null ? "" : PlayerLanguage.of(player);
            }
            public boolean isAdmin() { return AdminPermission.isAdmin(source); }
        };
    }

    private static int reply(CommandSourceStack source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            MutableComponent text = Component.literal("");
            for (CommandReply.Span span : line.spans()) {
                text.append(Component.literal(span.text()).withStyle(color(span.style())));
            }
            // Every line follows the reply's overall success, and success lines are not broadcast
            // to operators. The return value is 1 for success and 0 otherwise, and an empty reply
            // sends nothing.
            if (reply.success()) {
                source.sendSuccess(() -> text, false);
            } else {
                source.sendFailure(text);
            }
        }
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
            // Any style not listed falls back to white.
            default -> ChatFormatting.WHITE;
        };
    }
}
