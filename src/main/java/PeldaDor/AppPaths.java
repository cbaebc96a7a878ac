package PeldaDor;

import java.io.File;
import java.util.ArrayList;

public class AppPaths
{
	/**
	 * Returns the path to the "AppData" directory (on Windows), Application Support folder on MacOS
	 * or ".config" folder on Linux. This directory can be used to store applications data, that is
	 * specific for the user and the operation system.
	 */
	public static String getAppDataDir() {
		String osName = PlatformUtils.getOsName();
		if (osName != null) {
			if (osName.equals("Windows"))
				return getEnvOrDefault("AppData", null);
			if (osName.equals("Mac"))
				return PlatformUtils.getProperty("user.home", "") + "/Library/Application Support";
			if (osName.equals("Unix"))
				return PlatformUtils.getProperty("user.home", "") + "/.config";
		}
		// A null or unrecognised OS name falls back to the Mac layout.
		return PlatformUtils.getProperty("user.home", "") + "/Library/Application Support"; 
	}
	
	private static Object lock = new Object();
	private static ArrayList<EnvRoot> envRoots;

	/** A path prefix such as %APPDATA% and the folder it stands for. */
	private static class EnvRoot {
		final String prefix;
		final String value;

		EnvRoot(String prefix, String value) {
			this.prefix = prefix;
			this.value = value;
		}
	}
	
	/**
	 * Resolves the pathname to an actual path (depending on the operating system).
	 * 
	 * 	%APPDATA% = Application Data folder
	 *  %PROGRAMFILES% = Program Files folder
	 */
	public static String resolvePath(String path) {
		if (PlatformUtils.isEmpty(path))
			return path;
		
		// The roots are built once, on the first call. Their values are read then and never
		// refreshed.
		synchronized(lock) {
			if (envRoots == null) {
				envRoots = new ArrayList<EnvRoot>();
				envRoots.add(new EnvRoot("%APPDATA%", getAppDataDir()));
				
					envRoots.add(new EnvRoot("%PROGRAMFILES%",  getProgramFilesDir()));
			}
		}
		
		path = PlatformUtils.normalizePath(path);
		String pathUpper = path.toUpperCase();
		
		// The match is case-insensitive and the first matching root wins. The prefix must be
		// followed by a separator or end the path; "%APPDATA%x" is returned unchanged.
		for (EnvRoot root : envRoots) {
			if (pathUpper.startsWith(root.prefix)) {
				String subPath = path.substring(root.prefix.length());
				if (subPath.length() > 0) {
					if (subPath.charAt(0) == '/' || subPath.charAt(0) == '\\')
						subPath = subPath.substring(1);
					else
						return path;
				}
				String envVal = root.value;
				// If the variable is unset or empty, the path after the prefix is returned as a
				// relative path.
				if (PlatformUtils.isEmpty(envVal))
					return subPath;
				// Only one trailing separator is removed. For "%appdata%/x" with value "/base/",
				// the result is "/base" + File.separator + "x".
				envVal = trimTrailingSlash(envVal);
				return envVal + File.separator + subPath;
			}
		}
		return path;
	}

	private static String getProgramFilesDir() {
		return getEnvOrDefault("PROGRAMFILES", null);
	}


	private static String trimTrailingSlash(String val) {
		if (val.endsWith("/") || val.endsWith("\\")) {
			val = val.substring(0, val.length() - 1);
		}
		return val;
	}
	
	
	/**
	 * Gets the value for the given name. In case of exception returns defaultValue.
	 */
	private static String getEnvOrDefault(String name, String defaultValue) {
		String value;
		try {
			value = System.getenv(name);
		} catch (Exception ignored) {
			value = defaultValue;
		}
		return value;
	}
}
