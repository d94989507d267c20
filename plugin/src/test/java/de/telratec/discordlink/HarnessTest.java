package de.telratec.discordlink;

import de.telratec.discordlink.Harness.Platform;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test that starts one host in a fresh server folder and stops it afterwards.
 */
abstract class HarnessTest {

    @TempDir
    Path folder;
    Harness harness;

    Harness host(final Platform platform) {
        this.harness = new Harness(platform, this.folder);
        return this.harness;
    }

    @AfterEach
    void stop() throws Exception {
        if (this.harness != null) {
            this.harness.close();
        }
    }
}
