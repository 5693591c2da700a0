/*
 * Holds the player names and IP addresses that bypass the check as two okaeri config lists of
 * entries, each with a subject, an optional reason and an optional timestamp. convertLegacyFormat
 * rebuilds both lists so that plain-string elements become entries with null reason and timestamp,
 * and elements of any other type are dropped. Because generics are erased, a list can hold raw
 * strings despite its declared type until that conversion runs, and reading such an element as
 * WhitelistEntry would then throw ClassCastException.
 */
package prideria.foxgate.proxy.common;

import java.util.ArrayList;
import java.util.List;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comment;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comments;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.CustomKey;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Header;

@Header({
    " __    __ _     _ _         __ _     _   ",
    "/ / /\\ \\ | |__ (_| |_ ___  / /(_)___| |_ ",
    "\\ \\/  \\/ | '_ \\| | __/ _ \\/ / | / __| __|",
    " \\  /\\  /| | | | | ||  __/ /__| \\__ | |_ ",
    "  \\/  \\/ |_| |_|_|\\__\\___\\____|_|___/\\__|",
    " ",
    "Make certain users/IPs to bypass the AntiVPN.",
    " ",
    "❓ Has questions? Join to the discord server:",
    "- https://discord.community-one.example/",
    "- https://discord.community-two.example/"
})
public class WhitelistConfig extends OkaeriConfig {

    // Each element is a map with subject, reason and timestamp keys. The list starts empty, so by
    // default no names bypass the check.
    @Comments({
        @Comment(""),
        @Comment({
            "📚 Whitelist the detection to these names.",
            "- Add usernames here to allow bypassing the AntiVPN check.",
            "- Case sensitive!",
            " ",
            "🚩 Example:",
            " ",
            "names:",
            "- subject: ExamplePlayer",
            "  reason: Developer",
            "  timestamp: 9999999999999"
        })
    })
    private List<WhitelistEntry> names = new ArrayList<>();

    @Comments({
        @Comment(""),
        @Comment({
            "🌎 Whitelist the detection to these IPs.",
            "- Add IPs here to allow bypassing the AntiVPN check.",
            "- Supports wildcard entries like 192.168.*.*",
            " ",
            "🚩 Example:",
            " ",
            "ips:",
            "- subject: \"127.0.0.1\"",
            "  reason: LocalHost",
            "  timestamp: 9999999999999"
        })
    })
    private List<WhitelistEntry> ips = new ArrayList<>();

    // Both getters return the stored list itself, so a caller that adds or removes entries changes
    // this config directly.
    public List<WhitelistEntry> getNames() {
        return names;
    }

    public List<WhitelistEntry> getIps() {
        return ips;
    }

    // The setters replace the list reference. A null list makes the next convertLegacyFormat call
    // throw NullPointerException in the loop.
    public void setNames(List<WhitelistEntry> names) {
        this.names = names;
    }

    public void setIps(List<WhitelistEntry> ips) {
        this.ips = ips;
    }

    public void convertLegacyFormat() {
        this.names = normalize(this.names);
        this.ips = normalize(this.ips);
    }

    // Takes List<?> so every element's real runtime type can be tested. The loop keeps the
    // original order and any duplicates, and it skips null elements and elements of other types.
    private List<WhitelistEntry> normalize(List<?> raw) {
        List<WhitelistEntry> result = new ArrayList<>();
        for (Object o : raw) {
            if (o instanceof WhitelistEntry) {
                result.add((WhitelistEntry) o);
            } else if (o instanceof String) {
                result.add(new WhitelistEntry((String) o, null, null));
            }
        }
        return result;
    }

    public static class WhitelistEntry extends OkaeriConfig {
        /**
         * CustomKey fixes the stored key as subject, whatever the field is named.
         */
        @CustomKey("subject")
        private String subject;
        /**
         * Reason and timestamp are wrapper and reference types, so a missing value stays null
         * rather than becoming empty or 0.
         */
        private String reason;
        private Long timestamp;

        /**
         * The no-argument constructor lets the config library create entries while loading and
         * then fill their fields.
         */
        public WhitelistEntry() {}

        public WhitelistEntry(String subject, String reason, Long timestamp) {
            this.subject = subject;
            this.reason = reason;
            this.timestamp = timestamp;
        }

        public String getIpOrName() {
            return subject;
        }

        public String getReason() {
            return reason;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public void setIpOrName(String ipOrName) {
            this.subject = ipOrName;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
        }
    }
}
