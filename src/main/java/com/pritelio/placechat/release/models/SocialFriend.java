/*
 * Plain record of a social-network friend, marked checked when created.
 */
package com.pritelio.placechat.release.models;

public class SocialFriend {

	public String name;
	public Long id;

	public boolean checked;
	public String photoUrl;

	public SocialFriend(String n, Long id_, String uri_photo) {
		this.name = n;
		this.id = id_;
		this.checked = true;
		this.photoUrl = uri_photo;
	}

}
