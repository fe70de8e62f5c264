/*
 * Lets a band's mixin config apply only when BandAdapter chose that band. The jar carries one mixin
 * config per band, each naming this plugin; the band is the last segment of the config's mixin
 * package (com.peltatix.playerstatuses.mixin.mc1_20_1 belongs to band mc1_20_1). A band that cannot
 * be chosen applies no mixins; BandAdapter reports why when it creates the entrypoints.
 */
package com.peltatix.playerstatuses;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.LanguageAdapterException;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Mixin config plugin that applies a config's mixins only in its own band. */
public final class BandMixinPlugin implements IMixinConfigPlugin {

    /** Whether this config's band is the one BandAdapter chose; set once in onLoad. */
    private boolean chosen;

    @Override
    public void onLoad(String mixinPackage) {
        String band = mixinPackage.substring(mixinPackage.lastIndexOf('.') + 1);
        try {
            chosen = band.equals(BandAdapter.band());
        } catch (LanguageAdapterException e) {
            chosen = false;
        }
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return chosen;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName,
            IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName,
            IMixinInfo mixinInfo) {
    }
}
