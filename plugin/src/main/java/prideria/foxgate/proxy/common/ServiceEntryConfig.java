package prideria.foxgate.proxy.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comment;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comments;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Header;

/**
 * Configuration for an third-party API service.
 * <p>
 * This class defines the configuration structure for external API services that can be used
 * for VPN/Proxy detection, geolocation, or other validation purposes. Each service is configured
 * with an API endpoint, authentication headers, response parsing rules, and control logic for
 * detection and bypass conditions.
 * </p>
 */
@Header({
    " __                 _              ",
    "/ _\\ ___ _ ____   _(_) ___ ___ ___ ",
    "\\ \\ / _ | '__\\ \\ / | |/ __/ _ / __|",
    "_\\ |  __| |   \\ V /| | (_|  __\\__ \\",
    "\\__/\\___|_|    \\_/ |_|\\___\\___|___/",
    " ",
    "The configuration is generated with our File Manager,",
    "which overrides the real comments. See the description of",
    "every available services in our GitHub repository of",
    "issues and wiki.",
    " ",
    "\ud83d\udcbc GitHub:",
    "https://wiki.example/Services",
    " ",
    "\ud83d\udcda Note: Use 'Ctrl+F' to search the service, and put the file",
    "name for search more easy. ^^"
})

public class ServiceEntryConfig extends OkaeriConfig {

    // Off by default, so a newly generated service entry does nothing until it is enabled in the
    // file.
    @Comments({
        @Comment(""),
        @Comment("\ud83d\udd29 Enable this service?")
    })
    private boolean enabled = false;

    @Comment({
        "\ud83d\udd11 Add this field in case require key.",
        "- This is used for '{KEY}' variable in the",
        "  headers or URL fields."
    })
    private String key = "";

    @Comments({
        @Comment(""),
        @Comment({
            "\ud83d\udcda Model of the response.",
            "- Add the model to handle the response of",
            "  the API. Check the response type and set one",
            "  correctly for making this works properly.",
            " ",
            "\ud83d\udcc1 Supported values:",
            "- HTML",
            "- JSON",
            "- CONTAINS"
        })
    })
    private String model = "JSON";

    // Stored as a string. getVls and setVls both fall back to '1' when it does not parse as an
    // integer: '3' stays '3', but 'abc' becomes '1'.
    @Comment({
        "\ud83d\udea9 Flags to add when it's detected in this service.",
        "- Option for add more VLs to reach the maxFlags",
        "  in each services. Useful if you trust in a service",
        "  and want make it count more VLs."
    })
    private String vls = "1";

    @Comment({
        "\ud83d\udd17 URL of the API.",
        "- This field is important, insert the URL of",
        "  the service for response.",
        " ",
        "\ud83d\udcc1 Supported placeholders:",
        "- {IP} - Return the player's IP.",
        "- {KEY} - Return 'key' field value."
    })
    private String url = "";

    // Typed as Object so the file can hold either a list of 'name: value' strings or a map.
    // getHeaders turns both into a Map<String, String>.
    @Comment({
        "\u26d3 Headers to use.",
        "- Set custom headers in case it's required.",
        "  The values can be in List or Map.",
        " ",
        "\ud83d\udcda Note: Set to '[]' or '{}' to disable."
    })
    private Object headers = new HashMap<>();

    @Comments({
        @Comment(""),
        @Comment("\ud83d\udca1 Values to check.")
    })
    private ValueEntry values = new ValueEntry();

    // Per-service response rules: which fields to read, which value type counts as a detection,
    // and the bypass and flag condition groups.
    public static class ValueEntry extends OkaeriConfig {
        /**
         * Object so that '{}', a map, can switch field checks off. getFields treats a map as no
         * fields.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "\ud83e\udde9 Fields to check.",
                "- Disable the fields to check with using", 
                "  the value '{}'. If you exclude this value,",
                "  field 'type' will check if the final",
                "  response contains that value."
            })
        })
        private Object fields = new ArrayList<>();

        /**
         * Either a single string or a list of strings. getTypeAsList turns both into a list.
         */
        @Comment({
            "\ud83d\udea9 Type to determine.",
            "- Determine which value needs to determine", 
            "  if the connection it's a VPN/Proxy or another,",
            "  this will check for a String.",
            " ",
            "\ud83d\udcda Note: Use 'boolean' for check for any boolean",
            "boolean, like: 'true'/'false' or '0'/'1'."
        })
        private Object type = "boolean";

        /**
         * Public, and setBypass and setFlag write through it directly, so it must not be null when
         * those are called.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "\ud83d\udcda Custom conditions to determine bypass or detection logic.",
                "- These conditions allow advanced control based on fields from the", 
                "  API response.",
                " ",
                "\ud83d\udcc1 Structure:",
                "- Each key (e.g. '1', '2', etc.) holds a list of conditions.",
                "- Each list works with AND logic (all conditions must match).",
                "- Multiple keys result in OR logic (at least one group must match).",
                " ",
                "\ud83e\udde9 Syntax:",
                "- Use {field} to refer to response fields (e.g. {score}).",
                "- Supported operators: '=', '!=', '>', '>=', '<', '<='.",
                "- Values can be strings (true/false) or numbers.",
                " ",
                "\ud83d\udcda Note: This feature only works in 'JSON' and 'HTML' type,",
                "and for make this works in HTML, always use '{foxgate_check}' for",
                "use field (only exists this in HTML)."
            })
        })
        public ConditionEntry conditions = new ConditionEntry();

        public ConditionEntry getConditions() {
            return conditions;
        }

        public static class ConditionEntry extends OkaeriConfig {

            /**
             * Collections.emptyMap is immutable, so setBypass replaces the map instead of adding
             * to it.
             */
            @Comments({
                @Comment(""),
                @Comment({
                    "\ud83d\udcbc Conditions for Bypass",
                    "- If any group of conditions here matches, the player will be", 
                    "  ignored (not flagged). Use this for trusted connections like mobile",
                    "  users or low score in risk/fraud.",
                    " ",
                    "\ud83d\udcda Note: Disable this condition with 'bypass: {}'."
                })
            })
            private Map<String, List<String>> bypass = Collections.emptyMap();

            /**
             * Same immutability rule as bypass. Use setFlag to change it.
             */
            @Comments({
                @Comment(""),
                @Comment({
                    "\ud83d\udea9 Conditions for Flag.",
                    "- If any group of conditions here matches, the player will",
                    "  be flagged (detected). Useful for detecting based on high",
                    "  risk/fraud score, known abuse, etc.",
                    " ",
                    "\ud83d\udcda Note: Disable this condition with 'flag: {}'."
                })
            })
            private Map<String, List<String>> flag = Collections.emptyMap();

            public Map<String, List<String>> getBypass() {
                return bypass;
            }

            public Map<String, List<String>> getFlag() {
                return flag;
            }

        }

        /**
         * Always returns a new list. A null, a map or any other shape gives an empty list.
         */
        public List<String> getFields() {
            if (fields == null) return List.of();

            // Non-string entries are dropped. For example, [risk, 5, proxy] gives [risk, proxy]
            // when 5 is read as a number.
            if (fields instanceof List) {
                return ((List<?>) fields).stream()
                    .filter(String.class::isInstance)
                        .map(String.class::cast)
                    .collect(java.util.stream.Collectors.toList());
            }

            // A map here is the '{}' form that turns field checks off.
            if (fields instanceof Map) return List.of();

            return List.of();
        }

        public List<String> getTypeAsList() {
            return convertToList(type);
        }

        /**
         * A single string becomes a one-element list, and a list keeps only its string entries.
         * Anything else, such as an unquoted true or a number, becomes empty.
         */
        private List<String> convertToList(Object value) {
            if (value == null) return List.of();

            if (value instanceof String) return List.of((String) value);

            if (value instanceof List) {
                return ((List<?>) value).stream()
                    .filter(String.class::isInstance)
                        .map(String.class::cast)
                    .collect(java.util.stream.Collectors.toList());
            }

            return List.of();
        }

    }

    /**
     * Get if service it's enabled.
     * 
     * @return True if it's enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Get service key.
     * <p>
     * Returns the API key required for this service. This value can be
     * used in headers or URL path placeholders as {@code {KEY}}.
     * </p>
     *
     * @return Service key from file or empty-string.
     */
    public String getKey() {
        return key;
    }

    /**
     * Get model of the service.
     * <p>
     * This parse/models the response of the API to a correct format to
     * read the response properly to start the detection.
     * </p>
     *
     * @return Service model ("JSON" by default). 
     */
    public String getModel() {
        return model;
    }

    /**
     * Get VLs to give.
     * <p>
     * Stored as string; if the value can't be parsed as a number,
     * returns "1" as default.
     * </p>
     *
     * @return VL configured or '1' if can't parse the value.
     */
    public String getVls() {
        // The parsed number is thrown away; only the check matters. Catching Throwable means any
        // parse failure, whatever its type, gives '1'.
        String vl = null;
        
        try {
            Integer.parseInt(vls);

            vl = vls;
        } catch (Throwable ignored) {
            vl = "1";
        }

        return vl;
    }

    /**
     * Get the URL to fetch.
     *
     * @return URL of the endpoint.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Get headers to use.
     * <p>
     * The headers can be declared in 'MAP' or 'Strings List' style.
     * </p>
     * 
     * <p>An example of list is: {@code ['accept: application/json', 'key: test']}</p>
     * <p>An example of map is: {@code {'accept': 'application/json', 'key': 'test'}}</p>
     *
     * @return The headers declared in 'list' or 'map' style.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getHeaders() {
        // Always returns a new map, so editing the result does not change the stored headers.
        if (headers == null) return new HashMap<>();

        // Keys and values are converted with toString, so a numeric value like 1 becomes "1", and an
        // empty value, read as null, becomes "".
        if (headers instanceof Map) {
            return ((Map<Object, Object>) headers).entrySet().stream()
                .collect(Collectors.toMap(
                    e -> e.getKey().toString(),
                    e -> Objects.toString(e.getValue(), "")
                ));
        }

        if (headers instanceof List) {
            Map<String, String> map = new HashMap<>();

            ((List<?>) headers).forEach(item -> {

                if (item instanceof String) {
                    // Limit 2 splits at the first colon only. 'Authorization: Bearer a:b' gives
                    // the key 'Authorization' and the value 'Bearer a:b'. Both parts are trimmed.
                    String[] parts = ((String) item).split(":", 2);

                    // Entries without a colon and non-string items are skipped. A later entry with
                    // the same name replaces an earlier one.
                    if (parts.length == 2)
                        map.put(parts[0].trim(), parts[1].trim());
                }

            });

        return map;
        }

        // Any other shape, such as a plain string, gives no headers.
        return new HashMap<>();
    }

    /**
     * Get Values declared.
     *
     * @return Values decleared.
     */
    public ValueEntry getValues() {
        return values;
    }

    /**
     * Set the API service use.
     *
     * @param enabled True/False
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Set the service key.
     *
     * @param key Service key.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Set the service model.
     *
     * @param model Service model.
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Set the VLs to give.
     *
     * @param vls VLs to give in string format; '1' is stored if it can't be parsed.
     */
    public void setVls(String vls) {
        // Same check as getVls, so a value set here is always parseable text or '1'.
        String vl = null;
        
        try {
            Integer.parseInt(vls);

            vl = vls;
        } catch (Throwable ignored) {
            vl = "1";
        }

        this.vls = vl;
    }

    /**
     * Set the URL to fetch.
     *
     * @param url URL of the endpoint.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Set the headers to use.
     * 
     * @param headers Map of headers.
     */
    public void setHeaders(Map<String, String> headers) {
        // Stores the given map itself, not a copy, so later changes to it show up in getHeaders.
        this.headers = headers;
    }

    /**
     * Set the values to use.
     * <p>
     * The values config can define fields, type and conditions used to
     * check whether the response indicates a VPN/Proxy or not.
     * </p>
     * 
     * @param values Values of the service.
     */
    public void setValues(ValueEntry values) {
        this.values = values;
    }

    /**
     * Set the bypass condition.
     *
     * @param bypass Bypass value.
     */
    public void setBypass(Map<String, List<String>> bypass) {
        // Writes into the current ValueEntry's conditions, so after setValues this targets the new
        // entry. values must not be null.
        this.values.conditions.bypass = bypass;
    }

    /**
     * Set the flag condition.
     *
     * @param flag Flag value.
     */
    public void setFlag(Map<String, List<String>> flag) {
        this.values.conditions.flag = flag;
    }

}
