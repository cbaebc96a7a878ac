package PeldaDor;

/**
 * GRANT: gives privileges on an object, run by the session.
 */
public class GrantStatement extends BaseStatement
{
}
