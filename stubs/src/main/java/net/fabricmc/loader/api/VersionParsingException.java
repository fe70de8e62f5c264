/* Stand-in for Fabric Loader's VersionParsingException, not the real one: holds only what this mod calls. */
package net.fabricmc.loader.api;

public class VersionParsingException extends Exception {
    public VersionParsingException(String message) {
        super(message);
    }
}
