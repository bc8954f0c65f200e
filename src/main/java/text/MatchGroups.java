package text;

import java.util.regex.MatchResult;

/** The groups of one match; an unmatched group reads as "". */
public final class MatchGroups {
    public final MatchResult result;

    public MatchGroups(MatchResult result) {
        this.result = result;
    }

    public String get(int index) {
        String group = result.group(index);
        return group == null ? "" : group;
    }
}
