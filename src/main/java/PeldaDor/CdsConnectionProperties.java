package PeldaDor;

/**
 * CDS connection settings.
 *
 */
public class CdsConnectionProperties extends DriverBase {
	/**
	 * Creates associated CDS settings.
	 * 
	 * @param parent The parent connection
	 */
	public CdsConnectionProperties(DriverConnection parent) {
		super(parent);
	}

	/**
	 * Get the provider connection name.
	 * 
	 * @return String
	 */
	@Override
	public String getProductName() {
		return "CDS";
	}

	/**
	 * Initializes the connection settings.
	 * 
	 * @param reconfigure Set when it runs again for the same connection
	 * @throws Exception
	 */
	@Override
	protected void configure(boolean reconfigure) throws Exception {
		super.configure(reconfigure);
		// Runs after the base initialization, so the settings created here overwrite whatever the
		// base assigned.
		configureCds();
	}

	/**
	 * Check specified driver.
	 * 
	 * @param driver The driver to check
	 * @return true | false
	 */
	public static boolean isCdsDriver(String driver) {
		// Null or empty input is rejected first. Either the provider name or the driver class name
		// is accepted.
		return !StringUtil.isEmpty(driver)
				&& (StringUtil.textEquals(driver, "CDS") || StringUtil
						.textEquals(driver, "cdata.jdbc.cds.CDSDriver"));
	}

	/**
	 * Configures settings for CDS.
	 */
	private void configureCds() {
		// Configure settings not provided by the database.
		capabilities = createCapabilities();
		capabilities.customized = true;
	}
}
