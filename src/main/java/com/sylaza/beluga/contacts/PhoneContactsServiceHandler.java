/*
 * Handles the "get_phone_contacts" operation, using the same operation name and bundle key that
 * MergedContactsServiceHandler sends. It reads GetPhoneContactsParams from the bundle, delegates
 * to GetPhoneContactsHandler, and wraps the result as a success.
 */
package com.sylaza.beluga.contacts;

import android.os.Bundle;

import com.sylaza.beluga.server.BelugaServiceHandler;
import com.sylaza.beluga.server.GetContactsResult;
import com.sylaza.beluga.server.GetPhoneContactsParams;
import com.sylaza.beluga.server.OperationResult;
import com.google.inject.Inject;

public class PhoneContactsServiceHandler implements BelugaServiceHandler {
	private final GetPhoneContactsHandler getPhoneContactsHandler;
	
	@Inject
	public PhoneContactsServiceHandler(GetPhoneContactsHandler getPhoneContactsHandler) {
		this.getPhoneContactsHandler = getPhoneContactsHandler;
	}

	@Override
	public OperationResult handleOperation(String type, Bundle params) throws Exception {
		if ("get_phone_contacts".equals(type)) {
			GetPhoneContactsParams getPhoneContactsParams = params.getParcelable("getPhoneContactsParams");
			return handleGetPhoneContacts(getPhoneContactsParams);
		} else {
			throw new IllegalArgumentException("Unknown operation type: " + type);			
		}
	}
	
	/**
	 * Exceptions thrown by the delegate propagate to the caller; this method itself only ever
	 * builds successful results.
	 */
	public OperationResult handleGetPhoneContacts(GetPhoneContactsParams params) throws Exception {
		GetContactsResult result = getPhoneContactsHandler.handle(params);
		return OperationResult.forSuccess(result);
	}
}
