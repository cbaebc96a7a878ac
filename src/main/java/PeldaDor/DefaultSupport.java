/*
 * Concrete subclass of SupportBase that adds no members of its own.
 */
package PeldaDor;

class DefaultSupport extends SupportBase
{

}
