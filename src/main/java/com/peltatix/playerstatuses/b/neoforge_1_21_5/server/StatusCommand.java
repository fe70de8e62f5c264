/*
 * Registers /playerstatuses, plus /afk when the server settings enable it, and adapts both to the
 * shared StatusCommands logic. Each run wraps the command source as a StatusCommands.Source and
 * passes the core and the current time, plus the online count for /playerstatuses. The returned
 * CommandReply is then rendered as colored chat lines. Registration reads settings through
 * ServerSide.core(), which starts the core if needed.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.server;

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

public final class StatusCommand {

  private StatusCommand() {}

  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // With no argument the command runs with an empty string; otherwise the rest of the line is
    // one greedy argument, so "status extra words" reaches StatusCommands unsplit. Suggestions
    // offer status, reload and help, but any text is accepted.
    dispatcher.register(
        Commands.literal("playerstatuses")
            .executes(ctx -> run(ctx, ""))
            .then(
                Commands.argument("args", StringArgumentType.greedyString())
                    .suggests(
                        (ctx, builder) ->
                            SharedSuggestionProvider.suggest(
                                Arrays.asList("status", "reload", "help"), builder))
                    .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));
    // /afk is only registered when the AFK_COMMAND setting is on.
    if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND).booleanValue()) {
      // The setting is checked at registration, so a change to AFK_COMMAND takes effect only when
      // commands are registered again.
      dispatcher.register(Commands.literal("afk").executes(StatusCommand::afk));
    }
  }

  private static int run(CommandContext<CommandSourceStack> ctx, String args) {
    CommandSourceStack source = ctx.getSource();
    // The online count is read from the player list at the moment the command runs.
    int online = source.getServer().getPlayerList().getPlayerCount();
    return reply(
        source,
        StatusCommands.run(args, of(source), ServerSide.core(), online, System.currentTimeMillis()));
  }

  private static int afk(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack source = ctx.getSource();
    return reply(
        source,
        StatusCommands.afk(
            of(source), ServerSide.core(), System.currentTimeMillis()));
  }

  private static StatusCommands.Source of(CommandSourceStack source) {
    // getPlayer is null when the source is not a player, for example the server console; the
    // Source then reports no player id and an empty language.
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
        // Checked against the original source each time isAdmin is called.
        return AdminPermission.isAdmin(source);
      }
    };
  }

  // Sends the shared reply's styled lines as chat, as success or failure.
  private static int reply(CommandSourceStack source, CommandReply reply) {
    // Each reply line becomes its own chat message, built as an empty literal with one styled
    // child per span.
    for (CommandReply.Line line : reply.lines()) {
      MutableComponent text = Component.literal("");
      for (CommandReply.Span span : line.spans()) {
        text.append(Component.literal(span.text()).withStyle(color(span.style())));
      }
      if (reply.success()) {
        // false keeps the message from being broadcast to operators.
        source.sendSuccess(() -> text, false);
      } else {
        source.sendFailure(text);
      }
    }
    // Brigadier takes the return value as the command result: 1 on success, 0 on failure.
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
      // Any other style falls back to white.
      default -> ChatFormatting.WHITE;
    };
  }
}
