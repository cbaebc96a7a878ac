package PeldaDor;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A holder for Statement Context properties.
 */
public class StatementState implements StatementInfo {
	/**
	 * The counter is shared by all instances. Because it is incremented before use, the first id
	 * is 1.
	 */
	private static AtomicLong idCounter = new AtomicLong();

	static {
		idCounter.set(0);
	}

	private String id;
	private int timeout;
	private DriverConnection connection;
	private StatementContext session;
	private BindParams handle;
	private BaseStatement owner;

	private boolean queryPassthrough;
	private Hashtable<String, String> attributes;
	private final StatementOptions options = new StatementOptions(null);

	public StatementState(DriverConnection connection, StatementContext session) {
		this.connection = connection;
		this.session = session;

		this.id = nextId() + "";
		try {
			// If the property is missing, unparsable, or lookup throws, query passthrough is off.
			queryPassthrough = StringUtil.toBoolean(this.connection.getProperty("QueryPassthrough"), false);
		} catch (Exception err) {
			queryPassthrough = false;
		}
	}

	private static long nextId() {
		long statementId = idCounter.incrementAndGet();
		// keep the id within the int range
		if (statementId >= Integer.MAX_VALUE) {
			idCounter.compareAndSet(statementId, 0);
			statementId = 0;
		}
		return statementId;
	}
	
	@Override
	public DriverConnection getConnection() {
		return connection;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void close() throws Exception {
	}

	@Override
	public StatementContext getContext() {
		return session;
	}

	@Override
	public BindParams getBindParams() {
		return handle;
	}

	@Override
	public void setBindParams(BindParams handle) {
		this.handle = handle;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public boolean isQueryPassthrough() {
		return queryPassthrough;
	}

	@Override
	public void setQueryPassthrough(boolean queryPassthrough) {
		this.queryPassthrough = queryPassthrough;
	}

	@Override
	public void setAttribute(String att, String val) {
		// A null or empty attribute name is silently ignored.
		if (!StringUtil.isEmpty(att)) {
			if (attributes == null) {
				// The map is created on the first attribute set.
				attributes = new Hashtable<String, String>();
			}
			// Keys are stored in lower case, so "Foo" and "foo" name the same attribute. Hashtable
			// rejects a null value with a NullPointerException.
			String key = att.toLowerCase();
			attributes.put(key, val);
		}
	}

	@Override
	public StatementOptions getOptions() {
		return options;
	}
	void setOwner(BaseStatement owner){
	    this.owner = owner;
	  }
	  public BaseStatement getOwner(){
	    return owner;
	  }

}
