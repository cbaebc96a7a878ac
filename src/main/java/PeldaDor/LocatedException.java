/*
 * Function error that records the source file and line of the token that caused it, and appends
 * both to the message when the file is known.
 */
package PeldaDor;

class LocatedException extends FunctionException {
    String file = "";
    int    line = 0;
    SourceToken token;

    public LocatedException(String functionName, String desc, SourceToken token) {
        super(functionName, desc, describeLocation(token));

        if (token != null && token.location != null) {
            file = ValueUtils.getPathString(token.location.file);
            line = token.line - token.location.baseLine;
        }

        this.token = token;
    }

    public static String describeLocation(SourceToken token) {
        String descLocation = "";
        if (token != null && token.location != null && token.location.file != null) {
            String path = ValueUtils.getPathString(token.location.file);
            descLocation = "\n File: " + path + "\n Line: " + (token.line - token.location.baseLine);
        }

        return descLocation;
    }
}
