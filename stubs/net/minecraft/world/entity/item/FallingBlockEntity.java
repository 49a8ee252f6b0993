// Stand-in for Minecraft's FallingBlockEntity (host stub): a block as an entity; with gravity it
// falls and lands as a block, without it it hangs where it is put.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.f_50069_.m_49966_();
    /** time */
    public int f_31942_;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** fall: replaces the block at the position with a falling one. */
    @SuppressWarnings("unchecked")
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(
                (EntityType<? extends FallingBlockEntity>) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", "falling_block")), level);
        e.blockState = state;
        e.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_7967_(e);
        return e;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_20068_() || m_9236_().f_46443_) return;
        f_31942_++;
        m_20256_(m_20184_().m_82520_(0, -0.04, 0));
        moveWithCollision(m_20184_());
        if (onGround) {
            m_9236_().m_7731_(m_20183_(), blockState, 3);
            m_146870_();
        } else if (f_31942_ > 600) {
            m_146870_();
        }
    }
}
