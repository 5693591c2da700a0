/*
 * Checks that redirectDNS leaves a library logger with its parent handlers switched off, even
 * after several garbage collections that could drop loggers held only weakly.
 */
package prideria.foxgate.proxy.common;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LogInterceptorTest {

    @Test
    void silencedLibraryLoggersOutlastAGarbageCollection() {
        LogInterceptor.redirectDNS();
        for (int i = 0; i < 3; i++) System.gc();
        assertFalse(Logger.getLogger("prideria.foxgate.shared.org.xbill.DNS.NioClient").getUseParentHandlers());
    }
}
