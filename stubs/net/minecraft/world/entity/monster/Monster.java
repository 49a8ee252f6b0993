// Stand-in for Minecraft's Monster (host stub): the vanilla hostile mobs the mod names.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Concrete in this stub, while the game's Monster is abstract.
 */
public class Monster extends PathfinderMob {
    public Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
