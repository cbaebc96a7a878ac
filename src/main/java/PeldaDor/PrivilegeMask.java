package PeldaDor;

/**
 * Privileges granted on a table or view.
 */
public class PrivilegeMask
{
}
