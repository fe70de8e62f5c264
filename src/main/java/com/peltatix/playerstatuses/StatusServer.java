/*
 * Owns one ServerSettings and one StatusRelay for its whole lifetime. start loads the given
 * settings file. start, reloadIfChanged and reload each log every reported settings problem as a
 * warning after loading. Reloads touch only the settings; the relay and its player state stay as
 * they are.
 */
package com.peltatix.playerstatuses;

import java.nio.file.Path;

/**
 * Dedicated-server side: loads the host-controlled settings and exposes the
 * StatusRelay.
 */
public final class StatusServer {

    private final ServerSettings settings = new ServerSettings();
    private final StatusRelay relay = new StatusRelay();

    public void start(Path settingsFile) {
        settings.load(settingsFile);
        logProblems();
        ModLog.info("Player Statuses " + BuildInfo.version() + ": server side ready, settings in " + settingsFile);
    }

    public ServerSettings settings() {
        return settings;
    }

    public StatusRelay relay() {
        return relay;
    }

    /** Reloads the settings file if it changed; returns true when it did. */
    public boolean reloadIfChanged() {
        boolean changed = settings.reloadIfChanged();
        if (changed) {
            logProblems();
        }
        return changed;
    }

    public void reload() {
        // Skipped while settings reports no path, so nothing is loaded or logged.
        if (settings.path() != null) {
            settings.load(settings.path());
            logProblems();
        }
    }

    private void logProblems() {
        for (String p : settings.problems()) {
            ModLog.warn(p);
        }
    }
}
