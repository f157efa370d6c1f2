/*
 * Supplies the user id that AbstractEvent stores under user_id; when none is set, a fixed
 * placeholder is used.
 */
package com.jalsanex.event.model;

public interface UserIdProvider {

	String getUserId();
	
}
