// Stand-in for Velocity's PreLoginEvent (com.velocitypowered.api): fired before a player logs in;
// its result allows or denies the login.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.InboundConnection;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public final class PreLoginEvent {

    private final InboundConnection connection;
    private final String username;
    private final UUID uniqueId;
    private volatile PreLoginComponentResult result = PreLoginComponentResult.allowed();

    public PreLoginEvent(InboundConnection connection, String username, UUID uniqueId) {
        this.connection = connection;
        this.username = username;
        this.uniqueId = uniqueId;
    }

    public InboundConnection getConnection() {
        return connection;
    }

    public String getUsername() {
        return username;
    }

    /** May be null: the client need not send one. */
    public UUID getUniqueId() {
        return uniqueId;
    }

    public PreLoginComponentResult getResult() {
        return result;
    }

    /**
     * Stores null as given, unlike Velocity, which rejects a null result.
     */
    public void setResult(PreLoginComponentResult result) {
        this.result = result;
    }

    public static final class PreLoginComponentResult {

        private static final PreLoginComponentResult ALLOWED = new PreLoginComponentResult(true, null);

        private final boolean allowed;
        private final Component reason;

        private PreLoginComponentResult(boolean allowed, Component reason) {
            this.allowed = allowed;
            this.reason = reason;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }

        public static PreLoginComponentResult allowed() {
            return ALLOWED;
        }

        /**
         * Accepts a null reason, unlike Velocity, which rejects one.
         */
        public static PreLoginComponentResult denied(Component reason) {
            return new PreLoginComponentResult(false, reason);
        }
    }
}
