package prideria.foxgate.proxy.common;

import java.util.concurrent.locks.LockSupport;

/**
 * Coordinates a waiting login thread with the thread that completes the login.
 * 
 * <p>Lifecycle:</p>
 * <ol>
 *   <li>{@link #registerIntent()} — No-op marker step.</li>
 *   <li>{@link #register()} — Park the calling thread until unparked.</li>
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
     * Unparks the bound login thread, allowing it to proceed.
     *
     * @see LockSupport#unpark(Thread)
     * @see #register()
     */
    public void completeIntent() {
        // May run before register: the permit it grants is kept until used, and repeated calls
        // still grant only one.
        LockSupport.unpark(thread);
    }

    /**
     * Parks the current thread until it is unparked, e.g. by {@link #completeIntent()}.
     * <p>
     * The bound thread is passed as the blocker object.
     * </p>
     *
     * @see LockSupport#park(Object)
     * @see #completeIntent()
     */
    public void register() {
        // Parks the calling thread. The unpark in completeIntent only reaches it if the caller is
        // the bound thread, because that thread is used here only as the blocker object.
        LockSupport.park(thread);
    }
}
