package PeldaDor;

/**
 * SHOW: lists the session's objects or settings.
 */
public class ShowStatement extends BaseStatement
{
}
