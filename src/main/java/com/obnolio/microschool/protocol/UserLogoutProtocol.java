/*
 * Logout message with no fields or wire code of its own; everything is inherited from
 * DefaultProtocol.
 */
package com.obnolio.microschool.protocol;

public class UserLogoutProtocol extends DefaultProtocol{
	private static final long serialVersionUID = -2817115422561287688L;

}
