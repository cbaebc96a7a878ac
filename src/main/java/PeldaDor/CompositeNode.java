package PeldaDor;

/**
 * A plan node made of other nodes, such as an expression over several columns.
 */
public interface CompositeNode extends PlanElement
{
    /**
     * Appends the identifier in brackets, a closing bracket doubled: a]b gives [a]]b].
     */
    static StringBuilder appendIdentifier(StringBuilder sb, String identifier)
    {
        return sb.append('[').append(identifier.replace("]", "]]")).append(']');
    }
}
