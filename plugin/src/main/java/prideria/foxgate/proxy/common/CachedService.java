/*
 * Holds one service definition as public fields set by the constructor, which normalizes vls,
 * fills the key into header values and turns null bypass or flag maps into empty ones.
 */
package prideria.foxgate.proxy.common;

import java.util.Collections;
import java.util.List;
import java.util.Map;

// A service definition held in memory.
public class CachedService {

  public final String name;
  public final String url;
  public final String key;
  public final String model;
  public final String vls;
  public final Map<String, String> headers;
  public final List<String> fields;
  public final List<String> type;
  public Map<String, List<String>> bypass = Collections.emptyMap();
  public Map<String, List<String>> flag = Collections.emptyMap();

  public CachedService(
    String name,
    String url,
    String key,
    String model,
    String vls,
    Map<String, String> headers,
    List<String> fields,
    List<String> type,
    Map<String, List<String>> bypass,
    Map<String, List<String>> flag
  ) {
    this.name = name;
    this.url = url;
    this.key = key;
    this.model = model;
    // A vls of "0" or "-2" becomes "1" while "5" is kept; a null or non-numeric vls makes parseInt
    // throw, so construction fails.
    this.vls = Integer.parseInt(vls) > 0 ? vls : String.valueOf(1);
    // {KEY} in a header value is the entry's key, as in the URL.
    headers.replaceAll((header, value) -> value.replace("{KEY}", key));
    // The stored map is the caller's own, edited in place by replaceAll above, so headers must be
    // non-null and mutable.
    this.headers = headers;
    this.fields = fields;
    this.type = type;
    this.bypass = (bypass != null) ? bypass : Collections.emptyMap();
    this.flag = (flag != null) ? flag : Collections.emptyMap();
  }
}
