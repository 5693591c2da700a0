package prideria.foxgate.proxy.common;

import java.util.concurrent.locks.LockSupport;

/**
 * Coordinates a waiting login thread with the thread that completes the login.
 * 
 * <p>Lifecycle:</p>
 * <ol>
 *   <li>{@link #registerIntent()} — No-op marker step.</li>
 *   <li>{@link #register()} — Park the calling thread until the intent is completed.</li>
 *   <li>{@link #completeIntent()} — Unpark the bound thread.</li>
 * </ol>
 *
 * @see LockSupport#park(Object)
 * @see LockSupport#unpark(Thread)
 */
public class LoginIntent {

    /**
     * The thread to wake. completeIntent unparks this thread no matter which thread called
     * register.
     */
    private final Thread thread;

    /**
     * Set by completeIntent, so that register waits through spurious wakeups and interrupts.
     */
    private volatile boolean completed = false;

    /**
     * Creates a new LoginIntent bound to the specified login thread.
     *
     * @param thread The Thread that will be unparked by {@link #completeIntent()}.
     */
    public LoginIntent(Thread thread) {
        this.thread = thread;
    }

    /**
     * Marks the start of the intent lifecycle.
     * <p>
     * No state is stored in this method.
     * </p>
     *
     * @see #register()
     * @see #completeIntent()
     */
    public void registerIntent() {}

    /**
     * Marks the intent completed and unparks the bound login thread, allowing it to proceed.
     *
     * @see LockSupport#unpark(Thread)
     * @see #register()
     */
    public void completeIntent() {
        // May run before register: the permit it grants is kept until used, and repeated calls
        // still grant only one.
        completed = true;
        LockSupport.unpark(thread);
    }

    /**
     * Parks the current thread until {@link #completeIntent()} has been called.
     * <p>
     * The bound thread is passed as the blocker object. An interrupt does not end the wait; the
     * interrupt status is restored once the intent is completed.
     * </p>
     *
     * @see LockSupport#park(Object)
     * @see #completeIntent()
     */
    public void register() {
        // Parks the calling thread. The unpark in completeIntent only reaches it if the caller is
        // the bound thread, because that thread is used here only as the blocker object.
        boolean interrupted = false;
        while (!completed) {
            LockSupport.park(thread);
            interrupted |= Thread.interrupted();
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
