// Stand-in for the part of the game and NeoForge that starts Resource Derivator: it points
// FMLPaths at a game directory and constructs the @Mod class, as the loader does. Compiled for the
// tests and `mvn exec:java`, and left out of the mod jar.
package net.neoforged.fml.loading;

import net.neoforged.fml.common.Mod;

import java.nio.file.Path;

/** Usage: StubLauncher &lt;game directory&gt;. */
public final class StubLauncher {
    private static final String MOD_CLASS = "com.braveren.resourcederivator.ResourceDerivator";

    private StubLauncher() {
    }

    public static void main(String[] arguments) throws ReflectiveOperationException {
        if (arguments.length != 1) {
            System.err.println("Usage: StubLauncher <game directory>");
            System.exit(2);
        }
        launch(Path.of(arguments[0]));
    }

    public static void launch(Path gameDirectory) throws ReflectiveOperationException {
        FMLPaths.setGameDirectory(gameDirectory);
        Class<?> modClass = Class.forName(MOD_CLASS);
        if (!modClass.isAnnotationPresent(Mod.class)) {
            throw new IllegalStateException(MOD_CLASS + " is not annotated with @Mod");
        }
        modClass.getDeclaredConstructor().newInstance();
    }
}
