/*
 * Handlers turn an operation type and params into a result; filters may answer themselves or
 * delegate to the next handler.
 */
package com.sylaza.beluga.server;

import android.os.Bundle;

public interface BelugaServiceHandler {

	public OperationResult handleOperation(String type, Bundle params)
			throws Exception;

	public interface Filter {

		public OperationResult handleOperation(String type, Bundle params,
				BelugaServiceHandler next) throws Exception;
	}

}
