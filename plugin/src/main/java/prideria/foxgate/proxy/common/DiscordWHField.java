/*
 * A serializable Discord embed field made of a name, a value stored as description, and an inline
 * flag, used as the map entries in DiscordWHConfig.
 */
package prideria.foxgate.proxy.common;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;

public class DiscordWHField extends OkaeriConfig {

	public String name = "";
	public String description = "";
	public boolean inline = false;

	public DiscordWHField() {
	
	}
	public DiscordWHField(final String name, final String description,
		final boolean inline) {
		
		this.name = name;
		this.description = description;
		this.inline = inline;
	}
}
