/*
 * Launcher-side helper of the stand-in game (no such class in the real game): the in-process wire of
 * the stand-in loop-back connection. It is the only state the games of a session share, and it holds
 * JDK types alone: per receiving end ("server", or a player's name), packets of channel id and bytes.
 */
package standin.session;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Wire {
    private static final Map<String, Deque<Object[]>> QUEUES = new ConcurrentHashMap<>();

    private Wire() {
    }

    /** Puts a packet on the wire: from one end, to another, on a channel. */
    public static void send(String from, String to, String channel, byte[] bytes) {
        QUEUES.computeIfAbsent(to, k -> new ArrayDeque<>()).add(new Object[] {from, channel, bytes.clone()});
    }

    /** Takes every packet waiting for this end, oldest first, each as {from, channel, bytes}. */
    public static List<Object[]> take(String to) {
        Deque<Object[]> queue = QUEUES.computeIfAbsent(to, k -> new ArrayDeque<>());
        List<Object[]> packets = new ArrayList<>(queue);
        queue.clear();
        return packets;
    }

    /** Empties the wire, for the next session. */
    public static void clear() {
        QUEUES.clear();
    }
}
