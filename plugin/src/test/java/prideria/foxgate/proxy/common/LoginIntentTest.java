/*
 * Checks that LoginIntent.register keeps the login thread waiting until completeIntent is called,
 * through a stray unpark and an interrupt.
 */
package prideria.foxgate.proxy.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;

class LoginIntentTest {

    @Test
    void registerWaitsThroughWakeupsAndInterruptsUntilCompleted() throws Exception {
        LoginIntent[] intent = new LoginIntent[1];
        Thread login = new Thread(() -> intent[0].register());
        // The intent needs the thread, so it is built after it; the one-element array lets the
        // lambda read it, and it is set before start.
        intent[0] = new LoginIntent(login);
        login.start();
        // Neither wakeup may end the wait: the thread must still be alive after the 300 ms join.
        LockSupport.unpark(login);
        login.interrupt();
        login.join(300);
        assertTrue(login.isAlive());
        intent[0].completeIntent();
        login.join(5000);
        assertFalse(login.isAlive());
    }
}
