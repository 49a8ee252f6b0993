// Stand-in for Iron's Spells' scroll item (host stub): using it casts the spell in its container.
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Scroll extends Item {
    public Scroll() {
        super(new Item.Properties());
    }

    /** use */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        SpellData data = ISpellContainer.get(stack).getSpellAtIndex(0);
        if (level.f_46443_ || data.getSpell() == SpellRegistry.none()) return InteractionResultHolder.m_19098_(stack);
        // Iron's Spells starts using the item for a hold-to-cast spell and uses up the scroll
        // after casting, but this stub does neither.
        return data.getSpell().attemptInitiateCast(level, player, data.getLevel(), CastSource.SCROLL)
                ? InteractionResultHolder.m_19090_(stack) : InteractionResultHolder.m_19100_(stack);
    }

    /** releaseUsing: letting go ends a held cast. */
    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        MagicData.getPlayerMagicData(entity).resetCastingState();
    }
}
