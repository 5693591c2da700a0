// Small stand-in for okaeri-configs, written for this project (FoxGate).
package eu.okaeri.configs.yaml.snakeyaml;

import eu.okaeri.configs.configurer.Configurer;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** YAML through snakeyaml: block style, two-space indent, unicode written as itself, long lines kept whole. */
public class YamlSnakeYamlConfigurer extends Configurer {
    private final Yaml yaml;

    public YamlSnakeYamlConfigurer() {
        LoaderOptions loading = new LoaderOptions();
        DumperOptions dumping = new DumperOptions();
        dumping.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumping.setIndent(2);
        dumping.setAllowUnicode(true);
        dumping.setWidth(4096);
        dumping.setSplitLines(false);
        dumping.setProcessComments(true);
        dumping.setLineBreak(DumperOptions.LineBreak.UNIX);
        this.yaml = new Yaml(new TextDates(loading), new Representer(dumping), dumping, loading);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> load(String text) {
        Object data = yaml.load(text);
        if (data == null) {
            return new LinkedHashMap<>();
        }
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("the file must hold keys at its top, found " + data.getClass().getSimpleName() + " '" + data + "'");
        }
        return (Map<String, Object>) data;
    }

    @Override
    public String write(Map<String, Object> data, List<String> header, Map<List<String>, List<String>> comments) {
        Node root = yaml.represent(data);
        attachComments(root, new ArrayList<>(), comments);
        StringWriter out = new StringWriter();
        for (CommentLine line : commentLines(header)) {
            out.append(line.getCommentType() == CommentType.BLANK_LINE ? "\n" : "#" + line.getValue() + "\n");
        }
        yaml.serialize(root, out);
        // snakeyaml indents the blank lines of nested sections; keep them empty
        return out.toString().replaceAll("(?m)^[ \t]+$", "");
    }

    private static void attachComments(Node node, List<String> path, Map<List<String>, List<String>> comments) {
        if (!(node instanceof MappingNode)) {
            return;
        }
        for (NodeTuple tuple : ((MappingNode) node).getValue()) {
            List<String> keyPath = new ArrayList<>(path);
            keyPath.add(((ScalarNode) tuple.getKeyNode()).getValue());
            List<String> lines = comments.get(keyPath);
            if (lines != null) {
                tuple.getKeyNode().setBlockComments(commentLines(lines));
            }
            attachComments(tuple.getValueNode(), keyPath, comments);
        }
    }

    // "" gives a blank line, anything else "# " and the text.
    private static List<CommentLine> commentLines(List<String> lines) {
        List<CommentLine> out = new ArrayList<>();
        for (String text : lines) {
            for (String line : text.split("\\R", -1)) {
                out.add(line.isEmpty()
                        ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                        : new CommentLine(null, null, " " + line, CommentType.BLOCK));
            }
        }
        return out;
    }

    // Dates stay text, so a value such as 2024-01-01 reads into a String field unchanged.
    private static final class TextDates extends SafeConstructor {
        TextDates(LoaderOptions options) {
            super(options);
            this.yamlConstructors.put(Tag.TIMESTAMP, new ConstructYamlStr());
        }
    }
}
