/*
 * Evaluates conditions against one fixed JSON response for the address 1.2.3.4. The test expects
 * {IP} to stand for that address and {.} to step into the nested object. So {{IP}{.}risk} reaches
 * the risk of 80, even though the key itself holds dots. Values after the operator may hold
 * spaces, as United States does.
 */
package prideria.foxgate.proxy.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import prideria.foxgate.shared.com.google.gson.JsonParser;
import prideria.foxgate.shared.com.google.gson.JsonObject;

class ConditionEvaluatorTest {

    static final JsonObject RESPONSE = JsonParser.parseString(
            "{\"1.2.3.4\":{\"risk\":80},\"country\":\"United States\"}").getAsJsonObject();

    static boolean holds(String condition) {
        return ConditionEvaluator.evaluate(RESPONSE, List.of(condition), "1.2.3.4");
    }

    @Test
    void bracedPlaceholderAndSeparatorInTheFieldPath() {
        assertTrue(holds("{{IP}{.}risk} >= 70"));
        assertFalse(holds("{{IP}{.}risk} < 70"));
    }

    @Test
    void valuesWithSpaces() {
        assertTrue(holds("{country} = United States"));
        assertFalse(holds("{country} != United States"));
        assertTrue(holds("{country} != United Kingdom"));
    }
}
