/*
 * Launcher-side helper of the stand-in game (no such class in the real game or in Forge): the game's
 * part of one game of a Forge session, for one naming (MCP, or official classes with SRG/official
 * members). ForgeGame does Forge's part (events, channels) and asks the stage for the game's objects
 * and state; players are named "A", "B", "C" and come back as the game's own objects.
 */
package standin.forge;

import java.util.List;

abstract class Stage {
    // ---- the server ----
    /** Starts the server with every player online at its place; returns the server. */
    abstract Object startServer(List<String> players);

    /** The server's player of that name, or null. */
    abstract Object serverPlayer(String name);

    /** The name of a player object of this game (server or client side). */
    abstract String nameOf(Object player);

    /** The server's command dispatcher. */
    abstract Object dispatcher();

    /** Runs a command line as a player (permission 0) or, with null, as the console (level 4); the reply lines. */
    abstract List<String> command(String player, String line);

    /** Runs the server's queued work and advances its tick counter. */
    abstract void serverTick();

    /** What a player without the mod got: packets on its connection and text displays in the level. */
    abstract List<String> vanillaSeenBy(String name, String about);

    // ---- a client ----
    /** Starts a player's game in the world with the others, connected; outgoing packets go to the sink. */
    abstract void startClient(String me, List<String> others, java.util.function.Consumer<Object> sink);

    /** Lets a client tick pass for the entities of the client's level. */
    abstract void clientWorldTick();

    /** Takes the client's level away (false) or gives the same one back (true). */
    abstract void levelPresent(boolean present);

    /** Runs the work queued for the client's main thread. */
    abstract void runClientTasks();

    abstract void openInventory();

    abstract void openChest();

    /** Opens the chat screen and types the text into its input box. */
    abstract void typeChat(String text);

    abstract void closeScreen();

    /** The screen open now (class simple name) or "none". */
    abstract String screenName();

    /** The open screen object, or null. */
    abstract Object screen();

    /** Presses one of the mod's key mappings (by its translation key). */
    abstract boolean pressKey(String name);

    /** The client player of that name in the client's level. */
    abstract Object clientPlayer(String name);

    /** Turns the local player so its eyes look at that point. */
    abstract void lookAt(double x, double y, double z);

    /** The place and body yaw of a player in the client's level: x, y, z, yaw. */
    abstract double[] placeOf(String name);

    /** The tab list name the client shows for a player ("" when none). */
    abstract String tabName(String name);

    /** The overlay (action bar) message shown now, or "". */
    abstract String overlayMessage();

    /** Draws the open screen into a recording canvas; what was drawn. */
    abstract List<String> renderScreen();

    /** Fires the name tag render of a player in this client's frame; what was drawn. */
    abstract List<String> renderNameTag(String name);

    /** Fires the player render of a player in this client's frame; the arm poses set on its model. */
    abstract String renderArmPose(String name);

    /** Clicks the screen's first switch (a button) whose label contains the text; the label after. */
    abstract String clickButton(String label);

    /** Closes the open screen as the Escape key would. */
    abstract void escape();
}
