package com.obririo.tinychat.presentation;

/**
 * The enum Social type.
 */
public enum SocialType {
	/**
	 * Facebook social type.
	 */
	Facebook,
	/**
	 * Twitter social type.
	 */
	Twitter
}
