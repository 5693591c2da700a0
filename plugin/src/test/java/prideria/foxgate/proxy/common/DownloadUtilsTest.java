/*
 * Copies a stream over an existing file and reads the result back. The old content is longer than
 * the new, so reading exactly "new" shows the file was replaced and not overwritten in place. The
 * directory listing shows nothing else remains beside it.
 */
package prideria.foxgate.proxy.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadUtilsTest {

    @TempDir
    Path dir;

    @Test
    void copyReplacesExistingFile() throws IOException {
        SharedFunctions.logger = Logger.getLogger("test");
        Path target = dir.resolve("known-ranges.json5");
        Files.writeString(target, "old content that is longer");
        byte[] data = "new".getBytes(StandardCharsets.UTF_8);
        // The length given is the stream's full size, three bytes for "new".
        DownloadUtils.copyWithProgress(new ByteArrayInputStream(data), target, data.length, "TEST");
        assertEquals("new", Files.readString(target));
        try (Stream<Path> s = Files.list(dir)) {
            // No temporary file is left beside the target.
            assertEquals(List.of(target), s.collect(Collectors.toList()));
        }
    }
}
