/*
 * Settings for one connection: an enabled flag, a name and a label set one by one, and a user and
 * password given to the constructor; only enabled is read back here.
 */
package PeldaDor;

class ConnectionOptions {

    private boolean enabled;
    private String name;
	private String user;
	private String password;
	private String label;
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public ConnectionOptions(){}

	public ConnectionOptions(final String user, final String password){
		this.user = user;
		this.password =password;
	}

}
