package PeldaDor;

/**
 * One of the 18 functions ExecModel registers on its connection. This cross-section holds neither
 * the class nor its SQL name, so it is registered under the class's name and fails when called.
 */
public class EngineFunction11 extends BuiltinFunction
{
    public EngineFunction11()
    {
        super("EngineFunction11", java.sql.Types.OTHER, 0, Integer.MAX_VALUE);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception
    {
        throw ErrorFactory.create(name, "The {0} function is not in this build.", new Object[] { name });
    }
}
