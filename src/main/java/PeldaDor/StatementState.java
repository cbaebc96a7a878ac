/*
 * Holds the state of one statement: a process-wide numeric id, the connection and context given to
 * the constructor, a timeout, bound parameters, a passthrough flag, lower-cased attributes, its
 * options and its owner. The passthrough flag starts from the connection's QueryPassthrough
 * property and can be overridden later.
 */
package PeldaDor;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A holder for the properties of one statement: its id, timeout, bound values, passthrough flag
 * and attributes.
 */
public class StatementState implements StatementInfo {
	/**
	 * Shared by all instances, so ids are unique across statements until the counter wraps.
	 */
	private static AtomicLong idCounter = new AtomicLong();

	static {
		idCounter.set(0);
	}

	private String id;
	private int timeout;
	private DriverConnection connection;
	private StatementContext context;
	private BindParams bindParams;
	private BaseStatement owner;

	private boolean queryPassthrough;
	private Hashtable<String, String> attributes;
	private final StatementOptions options = new StatementOptions(null);

	public StatementState(DriverConnection connection, StatementContext context) {
		this.connection = connection;
		this.context = context;

		this.id = nextId() + "";
		try {
			// A missing or unreadable property, or any exception thrown while reading it, leaves
			// passthrough off.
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
		return context;
	}

	@Override
	public BindParams getBindParams() {
		return bindParams;
	}

	@Override
	public void setBindParams(BindParams bindParams) {
		this.bindParams = bindParams;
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
		// Empty names are ignored. The map is created on the first use, and keys are lower-cased,
		// so "Foo" and "foo" share one entry.
		if (!StringUtil.isEmpty(att)) {
			if (attributes == null) {
				attributes = new Hashtable<String, String>();
			}
			String key = att.toLowerCase();
			// Hashtable does not accept null values, so a null val throws NullPointerException
			// here.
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
