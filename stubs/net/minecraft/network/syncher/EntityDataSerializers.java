// Stand-in for Minecraft's EntityDataSerializers (host stub).
package net.minecraft.network.syncher;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Empty serializers, unlike Minecraft's, which write, read and copy values.
 */
public final class EntityDataSerializers {
    /** FLOAT */
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>() {};
    /** STRING */
    public static final EntityDataSerializer<String> f_135030_ = new EntityDataSerializer<>() {};
    /** ITEM_STACK */
    public static final EntityDataSerializer<ItemStack> f_135033_ = new EntityDataSerializer<>() {};
    /** BLOCK_STATE */
    public static final EntityDataSerializer<BlockState> f_135034_ = new EntityDataSerializer<>() {};

    private EntityDataSerializers() {}
}
