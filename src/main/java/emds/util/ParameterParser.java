package emds.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text with placeholders "$(NAME)", parsed once and filled from a map for each use.
 */
public class ParameterParser {

    /**
     * Literal parts at even positions, placeholder names at odd ones.
     */
    private final List<String> parts = new ArrayList<String>();

    public ParameterParser(String template) {
        int start = 0;
        int open;
        while ((open = template.indexOf("$(", start)) >= 0) {
            int close = template.indexOf(')', open + 2);
            if (close < 0) {
                break;
            }
            parts.add(template.substring(start, open));
            parts.add(template.substring(open + 2, close));
            start = close + 1;
        }
        parts.add(template.substring(start));
    }

    /**
     * @return the text with each placeholder replaced by its value; one without a value becomes ""
     */
    public String buildText(Map<String, Object> values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i % 2 == 0) {
                text.append(parts.get(i));
            } else if (values.get(parts.get(i)) != null) {
                text.append(values.get(parts.get(i)));
            }
        }
        return text.toString();
    }
}
