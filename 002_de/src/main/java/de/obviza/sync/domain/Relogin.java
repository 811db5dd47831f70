/*
 * Carries the user id sent with a relogin message, and always reports its size as 0.
 */
package de.obviza.sync.domain;

public class Relogin  implements Content{

	private String userDnsId;
	

	public String getUserDnsId() {
		return userDnsId;
	}

	public void setUserDnsId(String userDnsId) {
		this.userDnsId = userDnsId;
	}


	public int getSize() {
		
		return 0;
	}

}
