// Stand-in for NeoForge's FMLPaths, which no registry serves: only what Resource Derivator uses.
// Compiled for the tests and the stand-in launcher, and left out of the mod jar.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game directory and config/ beneath it, as StubLauncher sets them. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDirectory = Path.of("").toAbsolutePath();

    private final String relativePath;

    FMLPaths(String relativePath) {
        this.relativePath = relativePath;
    }

    public Path get() {
        return gameDirectory.resolve(relativePath);
    }

    static void setGameDirectory(Path directory) {
        gameDirectory = directory.toAbsolutePath().normalize();
    }
}
