package prideria.foxgate.proxy.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class DownloadUtils {

    /**
     * Writes in to a temporary file beside target, then moves it over target, so a broken transfer
     * never leaves target half written. When size is known (not -1), progress is logged every 25%
     * with the label, e.g. "[ISP] Downloading... 50% (1024/2048 KB)".
     */
    public static void copyWithProgress(InputStream in, Path target, long size, String label) throws IOException {
        Path abs = target.toAbsolutePath();
        Files.createDirectories(abs.getParent());
        Path tmp = Files.createTempFile(abs.getParent(), abs.getFileName().toString(), ".part");
        try {
            try (OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int step = 0;
                int r;
                while ((r = in.read(buf)) != -1) {
                    out.write(buf, 0, r);
                    done += r;
                    if (size > 0 && step < 4 && done * 4 / size > step) {
                        step = (int) Math.min(4, done * 4 / size);
                        SharedFunctions.logger.info("[" + label + "] Downloading... " + (step * 25) + "% ("
                            + done / 1024 + "/" + size / 1024 + " KB)");
                    }
                }
            }
            try {
                Files.move(tmp, abs, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, abs, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(tmp);
        }
    }
}
