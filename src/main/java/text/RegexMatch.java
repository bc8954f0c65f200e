package text;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

/** One regular-expression match. */
public final class RegexMatch {
    public final MatchResult result;

    public RegexMatch(MatchResult result) {
        this.result = result;
    }

    /** The first match at or after from, or null when there is none. */
    public static RegexMatch find(Matcher matcher, int from, CharSequence input) {
        return matcher.find(from) ? new RegexMatch(matcher.toMatchResult()) : null;
    }

    public MatchGroups groupValues() {
        return new MatchGroups(result);
    }
}
