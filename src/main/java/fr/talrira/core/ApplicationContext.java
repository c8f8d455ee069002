/*
 * Contract for app-wide settings that App implements and App.getI() exposes, with a mock used
 * before startup.
 */
package fr.talrira.core;

public interface ApplicationContext {

	boolean isTesting();

	@NotNull String getSource();

	@NotNull String getVersionName();

	@NotNull String getDeviceSelector();

	boolean lookupDataInAssets();

	@NotNull String getUuid();

    String getViewDateUserTerms();

}
