package PeldaDor;

/**
 * A reader that can be positioned freely; it stays scrollable when its rows are limited.
 */
public interface ScrollableReader extends ExecResult
{
}
