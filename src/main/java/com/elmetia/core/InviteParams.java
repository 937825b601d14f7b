/*
 * Holds an invite's target user ids and type as public fields; the setter stores the caller's list
 * itself, not a copy.
 */
package com.elmetia.core;

import java.util.ArrayList;

public class InviteParams{
	public ArrayList<String> targetUserIds;
	public int inviteType;
	public void setTargetUserIds(ArrayList<String> ktUserIds){
		this.targetUserIds = ktUserIds;
	}
	public void setInviteType(int inviteType) {
		this.inviteType = inviteType;
	}
}
