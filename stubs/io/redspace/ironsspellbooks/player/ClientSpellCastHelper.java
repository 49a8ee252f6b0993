// Stand-in for Iron's Spells' ClientSpellCastHelper (host stub): no renderer, so it records which
// animation each player plays.
package io.redspace.ironsspellbooks.player;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class ClientSpellCastHelper {
    /** Host: the animation each player plays now. */
    public static final Map<UUID, ResourceLocation> PLAYING = new ConcurrentHashMap<>();

    private ClientSpellCastHelper() {}

    public static void animatePlayerStart(Player player, ResourceLocation animation) {
        PLAYING.put(player.m_20148_(), animation);
    }

    /** Host: the client side of a cast start plays the spell's start animation for its local player. */
    public static void onCastStarted(AbstractSpell spell, Player caster) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || !mc.f_91074_.m_20148_().equals(caster.m_20148_())) return;
        spell.getCastStartAnimation().getForPlayer().ifPresent(a -> animatePlayerStart(mc.f_91074_, a));
    }
}
