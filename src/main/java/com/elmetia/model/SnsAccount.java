/*
 * Pairs an SNS user with an integer state set by callers; it has no JSON form, and getId always
 * returns null.
 */
package com.elmetia.model;

import com.lanvotec.plugin.sns.KTSNSUser;
import com.elmetia.core.Identifiable;

public class SnsAccount implements Identifiable {

	private KTSNSUser snsUser;
	private int state;
	@Override
	public String getId() {
		return null;
	}
	public KTSNSUser getSnsUser() {
		return snsUser;
	}
	public void setSnsUser(KTSNSUser snsUser) {
		this.snsUser = snsUser;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}

}
