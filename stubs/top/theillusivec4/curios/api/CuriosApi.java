// Stand-in for Curios' CuriosApi (host stub): each living entity wears a few curio slots.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    private static final int SLOTS = 4;
    private static final Map<LivingEntity, ICuriosItemHandler> WORN = new WeakHashMap<>();

    private CuriosApi() {}

    /**
     * Every living entity gets four fixed slots here; Curios builds slots from its configuration
     * and can return an empty optional.
     */
    public static synchronized LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return LazyOptional.of(WORN.computeIfAbsent(entity, e -> {
            ItemStack[] stacks = new ItemStack[SLOTS];
            java.util.Arrays.fill(stacks, ItemStack.f_41583_);
            IItemHandlerModifiable handler = new IItemHandlerModifiable() {
                @Override public int getSlots() { return SLOTS; }
                @Override public ItemStack getStackInSlot(int slot) { return stacks[slot]; }
                @Override public void setStackInSlot(int slot, ItemStack stack) { stacks[slot] = stack; }
            };
            return () -> handler;
        }));
    }
}
