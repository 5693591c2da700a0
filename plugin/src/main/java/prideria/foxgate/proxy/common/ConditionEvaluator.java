/*
 * Decides whether a JSON object satisfies a list of condition strings of the form {path}operator
 * value. evaluate requires every condition to pass, evaluateSingle parses and compares one
 * condition, and getNestedFieldValue walks the dotted path, substituting the given IP into path
 * segments. Any parse or lookup failure counts as a failed condition rather than an error.
 */
package prideria.foxgate.proxy.common;

import java.util.List;

import prideria.foxgate.shared.com.google.gson.JsonElement;
import prideria.foxgate.shared.com.google.gson.JsonObject;

public class ConditionEvaluator {

    /**
     * Stops at the first failing condition; an empty list passes.
     */
    public static boolean evaluate(JsonObject root, List<String> conditions, String ip) {
        for (String condition : conditions) {
            if (!evaluateSingle(root, condition, ip)) {
                return false;
            }
        }
        return true;
    }

    private static boolean evaluateSingle(JsonObject root, String condition, String ip) {
        try {
            // Whitespace around braces and operators is stripped first, so "{risk} >= 70" reads as
            // "{risk}>=70", while a value such as "United States" keeps its inner spaces.
            condition = condition.trim().replaceAll("\\s*([{}<>=!])\\s*", "$1");
            if (!condition.startsWith("{") || !condition.contains("}")) return false;

            // The field path ends at the brace that closes the first one, so "{IP}" and "{.}"
            // inside it stay part of the path.
            int end = 1;
            // Unbalanced braces run charAt past the end, and the resulting exception makes the
            // condition fail through the catch.
            for (int depth = 1; depth > 0; end++) {
                char c = condition.charAt(end);
                if (c == '{') depth++;
                else if (c == '}') depth--;
            }
            String fieldPath = condition.substring(1, end - 1);
            String expression = condition.substring(end);

            JsonElement element = getNestedFieldValue(root, fieldPath, ip);
            if (element == null || element.isJsonNull()) return false;

            // A value that cannot be read as a string throws and fails the condition.
            String actual = element.getAsString();

            // Two-character operators are tested before =, > and <; otherwise ">=70" would be read
            // as ">" with value "=70". Example: risk "85" against ">=70" gives 85.0 >= 70.0, true;
            // a non-numeric side throws NumberFormatException and fails.
            if (expression.startsWith(">=")) {
                return Double.parseDouble(actual) >= Double.parseDouble(expression.substring(2));
            } else if (expression.startsWith("<=")) {
                return Double.parseDouble(actual) <= Double.parseDouble(expression.substring(2));
            } else if (expression.startsWith("!=")) {
                // Equality tests compare text ignoring case, so "us" equals "US", while the other
                // four operators parse both sides as doubles.
                return !actual.equalsIgnoreCase(expression.substring(2));
            } else if (expression.startsWith("=")) {
                return actual.equalsIgnoreCase(expression.substring(1));
            } else if (expression.startsWith(">")) {
                return Double.parseDouble(actual) > Double.parseDouble(expression.substring(1));
            } else if (expression.startsWith("<")) {
                return Double.parseDouble(actual) < Double.parseDouble(expression.substring(1));
            }

            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    private static JsonElement getNestedFieldValue(JsonObject jsonObject, String fieldPath, String ip) {
        if (jsonObject == null) return null;

        // "{.}" is treated as a path separator, same as "."
        fieldPath = fieldPath.replace("{.}", ".");
        String[] fieldNames = fieldPath.split("\\.");
        JsonObject currentObject = jsonObject;

        for (int i = 0; i < fieldNames.length; i++) {
            String name = fieldNames[i].replace("{IP}", ip).replace("%IP%", ip);
            if (!currentObject.has(name)) return null;

            JsonElement jsonElement = currentObject.get(name);

            if (i == fieldNames.length - 1) return jsonElement;
            if (!jsonElement.isJsonObject()) return null;

            currentObject = jsonElement.getAsJsonObject();
        }

        // Reached only when the split yields no segments, as for a path made only of dots.
        return null;
    }
}
