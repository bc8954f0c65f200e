package text;

import java.util.regex.MatchResult;

/** One regular-expression match. */
public final class RegexMatch {
    public final MatchResult result;

    public RegexMatch(MatchResult result) {
        this.result = result;
    }

    public MatchGroups groupValues() {
        return new MatchGroups(result);
    }
}
