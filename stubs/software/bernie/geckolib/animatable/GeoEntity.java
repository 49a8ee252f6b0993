// Stand-in for GeckoLib's GeoEntity (host stub): marks an entity drawn with a GeckoLib model.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * GeckoLib's GeoEntity adds animation methods; this one adds none.
 */
public interface GeoEntity extends GeoAnimatable {}
