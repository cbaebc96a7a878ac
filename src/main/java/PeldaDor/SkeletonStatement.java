package PeldaDor;

/**
 * A statement of a connection in skeleton mode, run by the session without conversion.
 */
public class SkeletonStatement extends BaseStatement
{
}
