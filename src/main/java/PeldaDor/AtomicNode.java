package PeldaDor;

/**
 * A plan node that is planned whole, its children included.
 */
public interface AtomicNode extends PlanElement
{
}
