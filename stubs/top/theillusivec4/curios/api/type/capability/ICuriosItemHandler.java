// Stand-in for Curios' ICuriosItemHandler (host stub).
package top.theillusivec4.curios.api.type.capability;

import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Curios' interface declares many more methods than this one.
 */
public interface ICuriosItemHandler {
    IItemHandlerModifiable getEquippedCurios();
}
