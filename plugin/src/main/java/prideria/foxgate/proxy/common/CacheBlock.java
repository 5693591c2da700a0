package prideria.foxgate.proxy.common;

/**
 * A cached block: the kick text and when the block ends (epoch milliseconds), null when it never
 * ends.
 */
public class CacheBlock {

    private final String reason;
    private final Long expiration;

    public CacheBlock(String reason, Long expiration) {
        this.reason = reason;
        this.expiration = expiration;
    }

    public String getReason() {
        return reason;
    }

    public Long getExpiration() {
        return expiration;
    }
}
