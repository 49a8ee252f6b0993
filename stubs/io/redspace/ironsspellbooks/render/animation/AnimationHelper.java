// Stand-in for Iron's Spells' AnimationHelper (host stub).
package io.redspace.ironsspellbooks.render.animation;

import io.redspace.ironsspellbooks.player.ClientSpellCastHelper;
import net.minecraft.world.entity.player.Player;

public final class AnimationHelper {
    private AnimationHelper() {}

    public static void cancelPlayerAnimation(Player player) {
        ClientSpellCastHelper.PLAYING.remove(player.m_20148_());
    }
}
