/*
 * Callbacks for the result of a push registration; RegistrationManager implements them.
 */
package net.belnetec.androidsdk.push;

interface RegistrationListener {	
	void onRegistrationSucceeded(String registrationId, String oldRegistrationId) throws Exception;
	void onRegistrationFailed(String errorId);
}
