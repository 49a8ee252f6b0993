// Stand-in for Iron's Spells' @AutoSpellConfig (host stub).
package io.redspace.ironsspellbooks.api.spells;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoSpellConfig {}
