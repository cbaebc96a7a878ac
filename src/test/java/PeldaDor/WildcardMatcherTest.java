/*
 * Checks WildcardMatcher.matches. * matches any run of characters, ? matches exactly one, and
 * matching is case-sensitive unless the third argument is true. Square brackets hold character
 * sets and ranges, where the reversed range c-a still matches b, and an empty or unclosed bracket
 * matches nothing. A backslash makes the next character literal, and a pattern that ends in a bare
 * backslash matches nothing.
 */
package PeldaDor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WildcardMatcherTest {
    @Test
    void matchesNamesAgainstPatterns() {
        assertTrue(WildcardMatcher.matches("abbc", "a*c"));
        assertTrue(WildcardMatcher.matches("Orders", "ord?rs", true));
        assertFalse(WildcardMatcher.matches("Orders", "ord?rs"));
        assertFalse(WildcardMatcher.matches("abcd", "a*c"));
        assertTrue(WildcardMatcher.matches("", ""));
        assertFalse(WildcardMatcher.matches("abc", ""));
        assertFalse(WildcardMatcher.matches("", "*a"));
    }

    @Test
    void bracketSetsRangesAndEscapes() {
        assertTrue(WildcardMatcher.matches("b", "[c-a]"));
        assertFalse(WildcardMatcher.matches("d", "[a-c]"));
        assertFalse(WildcardMatcher.matches("a", "[]"));
        assertTrue(WildcardMatcher.matches("a*", "a\\*"));
        assertFalse(WildcardMatcher.matches("ab", "a\\*"));
        assertFalse(WildcardMatcher.matches("a", "a\\"));
        assertFalse(WildcardMatcher.matches("x", "[ab"));
        assertFalse(WildcardMatcher.matches("x", "[a"));
    }
}
