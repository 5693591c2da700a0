// Stand-in for WaterdogPE's CommandSettings (dev.waterdog.waterdogpe): a command's description,
// usage, permission and aliases, made with builder().
package dev.waterdog.waterdogpe.command;

public class CommandSettings {

    private final String description;
    private final String usageMessage;
    private final String permission;
    private final String[] aliases;

    private CommandSettings(Builder b) {
        this.description = b.description;
        this.usageMessage = b.usageMessage;
        this.permission = b.permission;
        this.aliases = b.aliases;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getDescription() {
        return description;
    }

    public String getUsageMessage() {
        return usageMessage;
    }

    public String getPermission() {
        return permission;
    }

    public String[] getAliases() {
        return aliases;
    }

    public static class Builder {

        private String description = "";
        private String usageMessage = "";
        private String permission;
        private String[] aliases = new String[0];

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setUsageMessage(String usageMessage) {
            this.usageMessage = usageMessage;
            return this;
        }

        public Builder setPermission(String permission) {
            this.permission = permission;
            return this;
        }

        public Builder setAliases(String[] aliases) {
            this.aliases = aliases;
            return this;
        }

        public CommandSettings build() {
            return new CommandSettings(this);
        }
    }
}
