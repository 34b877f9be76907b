package com.braveren.resourcederivator;

import com.braveren.resourcederivator.config.AutogenDraftWriter;
import com.braveren.resourcederivator.config.PackConfigLoader;
import com.braveren.resourcederivator.config.PackConfigManager;
import com.braveren.resourcederivator.config.PackDefinition;
import com.braveren.resourcederivator.pack.PackGenerator;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Constructed by the loader during startup. It generates every enabled pack right here, so an
 * output in config/paxi/resourcepacks exists before Paxi, which neoforge.mods.toml orders after
 * this mod, scans that folder.
 */
@Mod(ResourceDerivator.MOD_ID)
public final class ResourceDerivator {
    public static final String MOD_ID = "resourcederivator";
    private static final String ERRORS_FILE_NAME = "errors.txt";

    /** No exception leaves the constructor: a failure must never stop the game's startup. */
    public ResourceDerivator() {
        Path gameDirectory = FMLPaths.GAMEDIR.get();
        Path definitionsDirectory = FMLPaths.CONFIGDIR.get().resolve(MOD_ID);
        try {
            List<Path> configs = new PackConfigManager().prepareAndList(definitionsDirectory);
            List<String> errors = new ArrayList<>();
            // New drafts are disabled, and they are not in configs, so this start never runs them.
            AutogenDraftWriter drafts = new AutogenDraftWriter();
            for (Path template : drafts.listTemplates(definitionsDirectory)) {
                attempt(template, errors, () -> drafts.writeDraft(template, definitionsDirectory));
            }
            PackConfigLoader loader = new PackConfigLoader();
            PackGenerator generator = new PackGenerator();
            for (Path config : configs) {
                attempt(config, errors, () -> {
                    Optional<PackDefinition> definition = loader.loadIfEnabled(config);
                    if (definition.isPresent()) {
                        // The definitions directory holds the URL cache, in its cache folder.
                        generator.generate(definition.get(), gameDirectory, definitionsDirectory);
                    }
                });
            }
            writeErrors(definitionsDirectory, errors);
        } catch (IOException | RuntimeException exception) {
            System.err.println("Resource Derivator could not process " + definitionsDirectory + ": " + exception);
        }
    }

    /** One file's failure is recorded under its name and skips only that file. */
    private static void attempt(Path file, List<String> errors, FileStep step) {
        try {
            step.run();
        } catch (IOException | RuntimeException exception) {
            errors.add(file.getFileName() + ": " + exception.getMessage());
        }
    }

    /** errors.txt describes only the latest start, so it is rewritten or removed every time. */
    private static void writeErrors(Path definitionsDirectory, List<String> errors) throws IOException {
        Path errorsFile = definitionsDirectory.resolve(ERRORS_FILE_NAME);
        if (errors.isEmpty()) {
            Files.deleteIfExists(errorsFile);
        } else {
            Files.write(errorsFile, errors, StandardCharsets.UTF_8);
        }
    }

    private interface FileStep {
        void run() throws IOException;
    }
}
