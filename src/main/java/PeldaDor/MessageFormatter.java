package PeldaDor;

/**
 * Fills "{0}", "{1}"... in a message with the given values. Quotes are kept as they stand, so
 * "'{0}'" gives the value in quotes.
 */
public class MessageFormatter {

    public static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0)
            return message;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < message.length()) {
            char c = message.charAt(i);
            int end = c == '{' ? message.indexOf('}', i) : -1;
            if (end > i + 1 && message.substring(i + 1, end).chars().allMatch(Character::isDigit)) {
                int n = Integer.parseInt(message.substring(i + 1, end));
                if (n < args.length) {
                    sb.append(args[n]);
                    i = end + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
