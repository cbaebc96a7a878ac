/*
 * Matches a name against a glob-style pattern by walking both character arrays together. The
 * two-argument forms start at index zero, and matching is case-sensitive unless ignoreCase is set.
 * A '*' is handled by calling matchChars again on the rest of the pattern at successive name
 * positions. Example: "col_1" matches "col?[0-9]" as c, o, l match literally, '?' takes '_' and
 * the range 0 to 9 takes '1'.
 */
package PeldaDor;

class WildcardMatcher {
    public static boolean matches(String name, String expression) {
        return matchChars(name.toCharArray(), 0, expression.toCharArray(), 0);
    }

    public static boolean matches(String name, String expression, boolean ignoreCase) {
        return matchChars(name.toCharArray(), 0, expression.toCharArray(), 0, ignoreCase);
    }

    public static boolean matchChars(char[] name, int nameIndex, char[] expression,
                                     int expressionIndex) {
        return matchChars(name, nameIndex, expression, expressionIndex, false);
    }

    // Supports '*', '?', character sets and ranges in brackets, and '\' escapes.
    public static boolean matchChars(char[] name, int nameIndex, char[] expression,
                                     int expressionIndex, boolean ignoreCase) {

        // Each pass consumes one pattern element and one name character, and the name must be used
        // up exactly when the pattern ends, so "ab" does not match "a".
        while (expression.length != expressionIndex) {
            char patternChar;
            char nameChar;
            // Once the name is used up, only a '*' can still match.
            if (name.length == nameIndex && expression[expressionIndex] != '*') {
                return false;
            } else if (expression[expressionIndex] == '*') {
                // A trailing '*' matches any rest, including nothing; otherwise the rest of the
                // pattern is tried from the current position onward, one recursive call per
                // position.
                ++expressionIndex;
                if (expression.length == expressionIndex) {
                    return true;
                }

                while (!matchChars(name, nameIndex, expression, expressionIndex, ignoreCase)) {
                    ++nameIndex;
                    if (name.length <= nameIndex) {
                        return false;
                    }
                }

                return true;
            } else if (expression[expressionIndex] != '?') {
                // Inside brackets the name character is compared without ignoreCase and without
                // escapes, and a set that reaches its ']' or the pattern end without a match
                // fails.
                if (expression[expressionIndex] == '[') {
                    ++expressionIndex;

                    do {
                        if (expression.length == expressionIndex) {
                            return false;
                        }

                        if (expression[expressionIndex] == ']') {
                            return false;
                        }

                        if (expression[expressionIndex] == name[nameIndex]) {
                            break;
                        }

                        if (expression.length == expressionIndex + 1 || expression[expressionIndex + 1] != '-') {
                            ++expressionIndex;
                        } else {
                            if (expression.length <= expressionIndex + 2) {
                                return false;
                            }

                            // A range matches in either direction, so [9-0] accepts the same
                            // digits as [0-9].
                            char rangeEnd = expression[expressionIndex + 2];
                            if (expression[expressionIndex] <= name[nameIndex] && rangeEnd >= name[nameIndex] ||
                                expression[expressionIndex] >= name[nameIndex] && rangeEnd <= name[nameIndex]) {
                                break;
                            }

                            expressionIndex += 2;
                            ++expressionIndex;
                        }
                    } while (true);

                    // After a match, the rest of the set up to ']' is skipped; if the pattern ends
                    // first, the set counts as closed there.
                    for (; expression.length == expressionIndex || expression[expressionIndex] != ']'; ++expressionIndex) {
                        if (expression.length == expressionIndex) {
                            --expressionIndex;
                            break;
                        }
                    }

                    ++expressionIndex;
                    ++nameIndex;
                    continue;
                } else {
                    // A backslash makes the next character literal, so "\*" matches only "*", and
                    // a trailing backslash fails.
                    if (expression[expressionIndex] == '\\') {
                        ++expressionIndex;
                        if (expression.length == expressionIndex) {
                            return false;
                        }
                    }

                    patternChar = expression[expressionIndex];
                    nameChar = name[nameIndex];
                    // Both sides are folded with Character.toUpperCase, and only outside brackets.
                    if (ignoreCase) {
                        patternChar = Character.toUpperCase(patternChar);
                        nameChar = Character.toUpperCase(nameChar);
                    }

                    if (patternChar != nameChar) {
                        return false;
                    }
                }
            }

            // A '?' comes straight here and matches any one character.
            ++expressionIndex;
            ++nameIndex;
        }

        return name.length == nameIndex;
    }
}
