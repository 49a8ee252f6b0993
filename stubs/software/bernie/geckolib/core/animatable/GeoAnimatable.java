// Stand-in for GeckoLib's GeoAnimatable (host stub): something drawn with a GeckoLib model.
package software.bernie.geckolib.core.animatable;

/**
 * GeckoLib's GeoAnimatable declares animation methods; this stub declares none.
 */
public interface GeoAnimatable {}
