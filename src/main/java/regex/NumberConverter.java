package regex;

import java.util.regex.Matcher;

import text.RegexMatch;

public final class NumberConverter {
    private NumberConverter() {
    }

    /** The first match at or after from, or null when there is none. */
    public static RegexMatch find(Matcher matcher, int from, CharSequence input) {
        return matcher.find(from) ? new RegexMatch(matcher.toMatchResult()) : null;
    }
}
