// Stand-in for WaterdogPE's CommandSettings (dev.waterdog.waterdogpe): a command's aliases, made
// with builder(); the description, usage and permission it is given are not kept, as nothing reads them.
package dev.waterdog.waterdogpe.command;

public class CommandSettings {

    private final String[] aliases;

    private CommandSettings(Builder b) {
        this.aliases = b.aliases;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String[] getAliases() {
        return aliases;
    }

    public static class Builder {

        private String[] aliases = new String[0];

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setUsageMessage(String usageMessage) {
            return this;
        }

        public Builder setPermission(String permission) {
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
