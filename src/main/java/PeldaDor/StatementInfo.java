package PeldaDor;

/**
 * Per-statement state of a connection: id, timeout, bound parameters, passthrough flag,
 * attributes and options, around the StatementContext being run.
 */
public interface StatementInfo
{
  DriverConnection getConnection();
  String getId();
  void close() throws Exception;
  StatementContext getContext();
  BindParams getBindParams();
  void setBindParams(BindParams params);
  int getTimeout();
  void setTimeout(int timeout);
  boolean isQueryPassthrough();
  void setQueryPassthrough(boolean queryPassthrough);
  void setAttribute(String name, String value);
  StatementOptions getOptions();
}
