package PeldaDor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Base of the driver's JDBC objects. Each stands for a java.sql interface and answers only the
 * calls a JDBC client makes of it; any other call fails with SQLFeatureNotSupportedException.
 * An error of the engine reaches the client as SQLException with the engine's message.
 */
abstract class JdbcObject implements InvocationHandler
{
  /** The java.sql object handed to the client. */
  protected Object self;

  protected <T> T wrap(Class<T> type)
  {
    self = Proxy.newProxyInstance(JdbcObject.class.getClassLoader(), new Class<?>[] {type}, this);
    return type.cast(self);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    Object[] a = args == null ? new Object[0] : args;
    switch (method.getName())
    {
      case "equals": return proxy == a[0];
      case "hashCode": return System.identityHashCode(proxy);
      case "toString": return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
      case "isWrapperFor": return ((Class<?>)a[0]).isInstance(proxy);
      case "unwrap":
        if (((Class<?>)a[0]).isInstance(proxy)) return proxy;
        throw new SQLException("Not a wrapper for " + a[0]);
      case "getWarnings": return null;
      case "clearWarnings": return null;
    }
    try
    {
      return call(method.getName(), a);
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new SQLException(StringUtil.getMessage(e), e);
    }
  }

  /**
   * Answers a call by its method name; the value must be of the method's return type.
   */
  protected abstract Object call(String method, Object[] args) throws Exception;

  protected static SQLFeatureNotSupportedException unsupported(String method)
  {
    return new SQLFeatureNotSupportedException(method + " is not supported.");
  }
}
