// Stand-in for Iron's Spells' AnimationHolder (host stub): a player animation id, or none.
package io.redspace.ironsspellbooks.api.util;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class AnimationHolder {
    private static final AnimationHolder NONE = new AnimationHolder((ResourceLocation) null, true);

    private final ResourceLocation animation;
    private final boolean playOnce;

    public AnimationHolder(String path, boolean playOnce) {
        this(new ResourceLocation("irons_spellbooks", path), playOnce);
    }

    public AnimationHolder(ResourceLocation animation, boolean playOnce) {
        this.animation = animation;
        this.playOnce = playOnce;
    }

    public static AnimationHolder none() {
        return NONE;
    }

    public Optional<ResourceLocation> getForPlayer() {
        return Optional.ofNullable(animation);
    }
}
