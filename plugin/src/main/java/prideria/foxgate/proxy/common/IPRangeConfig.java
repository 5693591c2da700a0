/*
 * Holds the settings for IP-range access control as a tree of OkaeriConfig sections: a top-level
 * switch, a bypass section, and a blocker section with nested known-list, provider and database
 * sections. Defaults come from field initializers, and the header and comment annotations supply
 * the text that the config library writes alongside each value. Callers reach nested sections
 * through getter chains such as getBlocker().getKnown().getProvider(). Most settings are declared
 * static, so their values belong to the class rather than to one loaded instance. The list getters
 * swap null for an empty list so callers can iterate without checks.
 */
package prideria.foxgate.proxy.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comment;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comments;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Header;

/**
 * The header strings only describe the entry formats; this class stores entries as raw strings and
 * does no matching or validation of them.
 */
@Header(
  {
    "  _____  ___  __                        ",
    "  \\_   \\/ _ \\/__\\ __ _ _ __   __ _  ___ ",
    "   / /\\/ /_)/ \\/// _` | '_ \\ / _` |/ _ \\",
    "/\\/ /_/ ___/ _  \\ (_| | | | | (_| |  __/",
    "\\____/\\/   \\/ \\_/\\__,_|_| |_|\\__, |\\___|",
    "                             |___/      ",
    " ",
    "Limit the access to certain IP ranges.",
    "This feature will blocks to certain ranges of an ISP.",
    "If you find an ISP but you can't block it because legit",
    "connection but has hosting services, this feature it's",
    "for you. Block only the IP's that you want or make",
    "bypass If neccessary.",
    " ",
    "\ud83d\udcda Note: This feature supports Regex patterns.",
    "Keep your expressions simple to avoid performance issues when",
    "checking large lists. Below are the supported matching formats:",
    " ",
    " \ud83e\udde9 '1.1.1.1'",
    " Normal, no regex and simple. For single IP blocking.",
    " \ud83e\udde9 '1.1.[X-Z].*'",
    " Blocks a range of IPs. For example, if [X-Z] = [0-2],",
    " the range 1.1.0.1 to 1.1.2.255 will be blocked. The '*' acts as a",
    " wildcard matching any value between 0 and 255.",
    " \ud83e\udde9 '1.1.(X|Y|Z).4'",
    " Blocks multiple specific ranges. For example, if (X|Y|Z) = (2|4),",
    " the addresses 1.1.2.4 and 1.1.4.4 will be matched. You can extend",
    " this pattern to cover more fields for more flexible targeting.",
    " ",
    "\u2753 Has questions? Join to the discord server:",
    "- https://discord.community-one.example/",
    "- https://discord.community-two.example/"
  }
)

public class IPRangeConfig extends OkaeriConfig {
  // The top-level switch is read through getEnabled, a name that differs from the field's, and it
  // defaults to true.
  @Comments({
    @Comment(""),
    @Comment("\ud83d\udcc1 Enable this feature?"),
  })
  private static boolean enable = true;

  // The bypass section is created in the initializer, so getBypass returns a non-null section even
  // before anything is loaded.
  @Comments({
    @Comment(""),
    @Comment("Bypass detections of FoxGate."),
  })
  private static IPBypassConfig bypass = new IPBypassConfig();
  // The blocker section is also created up front; the allow/deny list and every nested setting
  // below hang off it.
  @Comments({
    @Comment(""),
    @Comment(
      {
        "Whitelist/blacklist connections from X IPRange.",
        "The player is blocked from joining but the IP doesn't get verified!",
      }
    ),
  })
  private static IPBlockerConfig blocker = new IPBlockerConfig();

  // Per its own annotations, this section lists ranges exempted from VPN detection, plus names and
  // IPs that may not use that exemption.
  public static class IPBypassConfig extends OkaeriConfig {
    @Comments({
      @Comment(""),
      @Comment(
        {
          "\ud83d\udea9 Add the list of Ranges allowed for bypass detections",
          "of VPN in FoxGate. Use the value \"[]\" to disable, like:",
          " ",
          " list: []",
          " ",
          "\ud83d\udcda Example of this configuration.",
          " ",
          "list:",
          "- \"162.159.193.*\"",
          "- \"1.1.1.*\"",
        }
      ),
    })
    private static List<String> list = Collections.emptyList();

    /**
     * List.of is immutable, so adding to the list returned by getBN throws
     * UnsupportedOperationException while the default is still in place.
     */
    @Comment("\ud83d\udc64 Blacklist the bypass to these name's.")
    private static List<String> blacklist_name =
      List.of("PlayerAlpha", "PlayerBeta", "PlayerGamma");

    /**
     * singletonList is immutable too, holding one loopback entry by default.
     */
    @Comment("\ud83d\udc64 Blacklist the bypass to these IP's.")
    private static List<String> blacklist_ip =
      Collections.singletonList("127.0.0.1");

    /**
     * This returns the stored list itself, not a copy, and substitutes an immutable empty list
     * when the field is null, so callers can loop over the result without a null check.
     */
    public List<String> getList() {
      return list != null ? list : Collections.emptyList();
    }

    /**
     * This uses the same null-to-empty fallback as getList, but for the name list.
     */
    public List<String> getBN() {
      return blacklist_name != null ? blacklist_name : Collections.emptyList();
    }

    /**
     * This uses the same null-to-empty fallback, applied to the IP list.
     */
    public List<String> getBI() {
      return blacklist_ip != null ? blacklist_ip : Collections.emptyList();
    }
  }

  public static class IPBlockerConfig extends OkaeriConfig {
    /**
     * type is a free string, and nothing here checks that it is 'whitelist' or 'blacklist', so
     * getType returns whatever was stored, "blacklist" by default.
     */
    @Comments({
      @Comment(""),
      @Comment(
        {
          "\ud83e\uddf0 Define the type of usage to this list.",
          "- 'whitelist': Allow the access to certain Ranges.",
          "- 'blacklist': Deny the access in certain Ranges.",
        }
      ),
    })
    private static String type = "blacklist";

    /**
     * There are three default entries, each ending in '*', which by the header's rule covers 0 to
     * 255 in the last octet, so every entry spans 256 addresses; the list is immutable.
     */
    @Comments({
      @Comment(""),
      @Comment(
        {
          "\ud83d\udcc1 Add the list of Ranges for block/allow connections",
          "to the server. Use the value \"[]\" to disable, like:",
          " ",
          " list: []",
        }
      ),
    })
    private static List<String> list =
      List.of("130.185.255.*", "145.14.133.*", "171.22.254.*");

    /**
     * The known-list section is built eagerly, and getKnown hands back this same object.
     */
    @Comments({
      @Comment(""),
      @Comment(
        {
          "\u2728 Download known malicious Range's list.",
          "- Uses Alder's Central for download a list of known",
          "  malicious Range's for blocking, available for",
          "  everyone that uses our plugin.",
          " ",
          "\ud83d\udcda Note: You can report for add a malicious or removing",
          "a false flagged Range. Some Ranges blocked in this",
          "feature, are for bad reputation or for providing",
          "hosting/VPN.",
        }
      ),
    })
    private static KnownConfig known = new KnownConfig();

    /**
     * Unlike the surrounding sections, enable, time and excluded are public instance fields with
     * no getters and are read directly; only provider is static and exposed through a method.
     */
    public static class KnownConfig extends OkaeriConfig {
      @Comments({
        @Comment(""),
        @Comment("\ud83d\udea9 Enable this feature?"),
      })
      public boolean enable = true;

      /**
       * time is kept as a String so it can hold either an hour count such as "8" or the word
       * DISABLE, and no parsing happens here, so a reader must handle both forms.
       */
      @Comment(
        {
          "\u231b Time (in hours) to scanning for downloading new",
          "information about known Range's list.",
          "- People can help in report known malicious Range's and",
          "  save in a list, which everyone with the plugin can",
          "  download and prevent more VPN's, Bot's, and others stuff.",
          " ",
          "  \u27a1 Use 'DISABLE' for disable the update.",
        }
      )
      public String time = "8";

      /**
       * Because provider is static, a single ProviderKL is shared by every KnownConfig instance.
       */
      @Comments({
        @Comment(""),
        @Comment(
          {
            "\ud83e\uddf0 External provider.",
            "- Use this option in case you want use another external",
            "  list of Ranges. The plugin tries to handle it and update",
            "  it.",
            "  \u26a0 Requeriments:",
            "    - Needs to be a JSON(5) format.",
            "    - Needs to be HTTPS always.",
            "    - Needs to return file size in header (avoid issues, If isn't raw).",
            "    - Needs to return status 200.",
            "    - Needs to be a dowloadable file in output (If isn't raw).",
            "    - Needs to be a array-json format only.",
            " ",
            "\ud83d\udcda Note: Supports JSON5, but requires to be a JSON format,",
            "without a JSON5 feature (plugin uses Gson for load and cache).",
            "\u27a1 https://discord.community-one.example/",
          }
        ),
      })
      private static ProviderKL provider = new ProviderKL();

      /**
       * With enabled false and url empty by default, the external source stays off until both are
       * set.
       */
      public static class ProviderKL extends OkaeriConfig {
        @Comments({
          @Comment,
          @Comment(
            {
              "\ud83d\udcc1 Enable this feature?",
              " ",
              "\u26a0 Warning: FoxGate will try to remove important data from the",
              "headers while using this option for prevent malicious actors,",
              "it's always recommended use original provider. USE THIS AT YOUR",
              "RISK WHILE USING THIS IN UNTRUSTED SOURCES!",
            }
          ),
        })
        public boolean enabled = false;

        /**
         * Only the string is stored here, so the HTTPS, status and JSON requirements listed above
         * are not checked in this class.
         */
        @Comment(
          {
            "\ud83d\udd17 URL to get the downloadable/raw file.",
            "- Follow all requeriments attached above first",
            "  for enabling provider. Leaving this empty will",
            "  make the feature non-functional.",
          }
        )
        public String url = "";
      }

      /**
       * excluded is a mutable ArrayList, unlike the immutable defaults elsewhere, so code holding
       * this reference can add or remove entries at runtime.
       */
      @Comments({
        @Comment(""),
        @Comment(
          {
            "\ud83d\udcbc Exclude Ranges from the known list in case one",
            "give's false flags to you. Normally the list are",
            "attached like:",
            " ",
            " - 1.1.1.*",
            " - 1.1.*.*",
            " ",
            "\ud83d\udcda Note: You can request for removing in case it's",
            "a false flag.",
          }
        ),
      })
      public List<String> excluded = new ArrayList<>();

      /**
       * This returns the shared static provider with no null fallback.
       */
      public ProviderKL getProvider() {
        return provider;
      }
    }

    /**
     * The database section is created eagerly, and getDB returns this instance.
     */
    @Comments({
      @Comment(""),
      @Comment(
        {
          "\ud83e\udde9 Add the connections to the database for prevent joining",
          "in X amount of time? This is useful if you want deny",
          "connections of bots in certain Ranges.",
          " ",
          "\"The player is blocked from joining but the IP doesn't get checked!\"",
          "In this case, FoxGate add's the player to the database like it's",
          "\"Blocked\", but doesn't save services detected, because the player",
          "isn't scanned for VPN/Proxy.",
        }
      ),
    })
    private static IPDatabaseConfig database = new IPDatabaseConfig();

    /**
     * enable and time are static, so getEnable and getTime report class-wide values; time is whole
     * hours, defaulting to 2.
     */
    public static class IPDatabaseConfig extends OkaeriConfig {
      @Comment("Enable this feature?")
      private static boolean enable = true;

      @Comment("Time (in hours) to store user in database.")
      private static int time = 2;

      public boolean getEnable() {
        return enable;
      }

      public int getTime() {
        return time;
      }
    }

    /**
     * Like the other defaults, this is built with List.of and is immutable until replaced.
     */
    @Comments({
      @Comment(""),
      @Comment("\ud83d\udc64 Whitelist the detection to this name's."),
    })
    private static List<String> whitelist_name =
      List.of("PlayerAlpha", "PlayerBeta");

    @Comment("\ud83d\udc64 Whitelist the detection to this IP's.")
    private static List<String> whitelist_ip =
      Collections.singletonList("127.0.0.1");

    @Comments({
      @Comment(""),
      @Comment(
        {
          "\ud83d\udea9 Actions to make when is detected.",
          "- Use this to kick with the plugin instantly:",
          "    - 'kick'",
          "- Or add your custom command:",
          "    - 'ipban {IP} The IP it's in a malicious range.",
          " ",
          "Disable this feature by leaving the list empty.",
        }
      ),
    })
    private static List<String> actions = Collections.singletonList("kick");

    /**
     * There is no null fallback or normalisation, so comparing against 'whitelist' or 'blacklist',
     * including any case handling, is left to the caller.
     */
    public String getType() {
      return type;
    }

    /**
     * A null list becomes an empty immutable list, so an empty blocker list and a missing one look
     * the same to callers.
     */
    public List<String> getList() {
      return list != null ? list : Collections.emptyList();
    }

    public KnownConfig getKnown() {
      return known;
    }

    /**
     * Like getKnown, this returns the section directly with no null fallback, unlike the list
     * getters.
     */
    public IPDatabaseConfig getDB() {
      return database;
    }

    /**
     * This applies the same null-to-empty fallback to the whitelisted names.
     */
    public List<String> getWN() {
      return whitelist_name != null ? whitelist_name : Collections.emptyList();
    }

    public List<String> getWI() {
      return whitelist_ip != null ? whitelist_ip : Collections.emptyList();
    }

    /**
     * An empty result, whether from a configured [] or from a null field mapped to empty, means no
     * actions per the annotation, and the default is the single entry 'kick'.
     */
    public List<String> getActions() {
      return actions != null ? actions : Collections.emptyList();
    }
  }

  // This is the entry point for bypass settings, e.g. getBypass().getList() yields the exempt
  // ranges.
  public IPBypassConfig getBypass() {
    return bypass;
  }

  // Blocker settings are reached by chaining from here, e.g.
  // getBlocker().getKnown().getProvider().url.
  public IPBlockerConfig getBlocker() {
    return blocker;
  }

  // This reads the static enable, so every IPRangeConfig instance reports the same value.
  public boolean getEnabled() {
    return enable;
  }
}
