/*
 * Empty base for contexts, constructible only by subclasses or its package.
 */
package com.sap.jms.server.context.impl;

import com.sap.jms.server.context.RootContext;

public class RootContextImpl implements RootContext {

	/**
	 * Default constructor
	 */
	protected RootContextImpl() {}
	
}
