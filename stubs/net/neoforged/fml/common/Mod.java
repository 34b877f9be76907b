// Stand-in for NeoForge's @Mod annotation, which no registry serves: only what Resource Derivator
// uses. Compiled for the tests and the stand-in launcher, and left out of the mod jar.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the class that the loader constructs at startup for the mod id in value. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();
}
