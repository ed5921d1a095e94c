package com.sap.jms.configuration.impl;

import java.util.ArrayList;

/**
 * The principals allowed to perform one action. toString gives the stored form
 * "principal1 principal2 ...".
 */
public class AuthorizationInfoImpl {

	private ArrayList principals = new ArrayList();

	public AuthorizationInfoImpl(String action) {
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < principals.size(); i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(principals.get(i));
		}
		return sb.toString();
	}
}
