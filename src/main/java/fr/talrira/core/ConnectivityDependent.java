/*
 * Declares a single callback, online(), taking no arguments and returning nothing.
 */
package fr.talrira.core;

public interface ConnectivityDependent {
	
	void online();	
	
}
