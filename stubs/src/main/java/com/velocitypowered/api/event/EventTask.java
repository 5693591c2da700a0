// Stand-in for Velocity's EventTask (com.velocitypowered.api): what a listener returns to do its
// work later; the host runs execute() (off the event thread when requiresAsync()) and waits for the
// continuation.
package com.velocitypowered.api.event;

import java.util.function.Consumer;

public abstract class EventTask {

    public abstract boolean requiresAsync();

    public abstract void execute(Continuation continuation);

    /** Runs the task, then resumes the event. */
    public static EventTask async(Runnable task) {
        return new EventTask() {
            @Override
            public boolean requiresAsync() {
                return true;
            }

            @Override
            public void execute(Continuation continuation) {
                try {
                    task.run();
                } finally {
                    continuation.resume();
                }
            }
        };
    }

    /** The task itself resumes the event through the continuation it is given. */
    public static EventTask withContinuation(Consumer<Continuation> task) {
        return new EventTask() {
            @Override
            public boolean requiresAsync() {
                return false;
            }

            @Override
            public void execute(Continuation continuation) {
                task.accept(continuation);
            }
        };
    }
}
