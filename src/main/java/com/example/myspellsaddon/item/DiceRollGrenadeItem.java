package com.example.myspellsaddon.item;

import com.example.myspellsaddon.entity.DiceRollGrenadeProjectile;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The dice roll grenade: using it throws a {@link DiceRollGrenadeProjectile} where the player
 * looks, and takes one from the stack unless the player is in creative mode.
 */
public class DiceRollGrenadeItem extends Item {

    /** Throw speed, in blocks per tick. */
    private static final float THROW_SPEED = 1.0f;
    /**
     * Random spread added to the throw direction. 0 would fly exactly along the look vector.
     */
    private static final float THROW_INACCURACY = 1.0f;

    public DiceRollGrenadeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The projectile is spawned only on one side, but the stack shrinks on both sides, so the
        // count the client shows matches the server.
        if (!level.f_46443_) {
            DiceRollGrenadeProjectile grenade = new DiceRollGrenadeProjectile(level, player);
            grenade.m_37446_(stack);
            Vec3 look = player.m_20154_();
            grenade.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, THROW_SPEED, THROW_INACCURACY);
            level.m_7967_(grenade);
        }
        if (!player.m_7500_()) stack.m_41774_(1);
        // The result depends on which side runs this, so each side reports its own outcome.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
