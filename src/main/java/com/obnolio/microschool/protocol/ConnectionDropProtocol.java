/*
 * Adds no fields or hooks of its own over DefaultProtocol.
 */
package com.obnolio.microschool.protocol;

public class ConnectionDropProtocol extends DefaultProtocol {

	private static final long serialVersionUID = -2216122383963687655L;

}
