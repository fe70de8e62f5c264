/* Stand-in for Fabric Loader's LanguageAdapter, not the real one: holds only what this mod calls. */
package net.fabricmc.loader.api;

public interface LanguageAdapter {
    <T> T create(ModContainer mod, String value, Class<T> type) throws LanguageAdapterException;
}
