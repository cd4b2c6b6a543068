package com.talnora.android.followme;

/**
 * A person of the device's address book, as ContactAbstractor reads and writes it.
 */
public class ContactInfo {

	/**
	 * Package-private so ContactAbstractor fills them directly. Any of them may be null.
	 */
	String displayName;
	String emailAddress;
	String phoneNumber;
	String company;
	String title;
	String photoUri;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Company and title have no setters, and saveContact writes neither.
	 */
	public String getCompany() {
		return company;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The contact's photo, as a content URI, or null.
	 */
	public String getPhotoUri() {
		return photoUri;
	}
}
