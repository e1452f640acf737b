/*
 * Stores a six-part name and postal address. Each setter prefixes its argument with the result of
 * StringDecoder.decode, and each getter returns that stored, prefixed value. toAddressString joins
 * the six fields in order, from firstName to zip, with decoded pieces between them.
 */
package com.velronia.sradef.profile;

import unnamed.StringDecoder;

public class Address2 {

	private String firstName;
	private String lastName;
	private String street;
	private String city;
	private String state;
	private String zip;

	/**
	 * A field whose setter was never called is still null, and StringBuilder writes it as the text
	 * null.
	 */
	public String toAddressString() {
		StringBuilder sb = new StringBuilder()
			.append(firstName).append(StringDecoder.decode(""))
			.append(lastName).append(StringDecoder.decode(""))
			.append(street).append(StringDecoder.decode(""))
			.append(city).append(StringDecoder.decode(""))
			.append(state).append(StringDecoder.decode(""))
			.append(zip);
		return sb.toString();
	}

	public String getFirstName() {
		return firstName;
	}

	public void setLastName(String lastName) {
		// String concatenation turns a null argument into the text null after the prefix, so the
		// field itself is never null once set.
		this.lastName = StringDecoder.decode("")+lastName;
	}

	public void setZip(String zip) {
		this.zip = StringDecoder.decode("")+zip;
	}

	public void setFirstName(String firstName) {
		this.firstName = StringDecoder.decode("")+firstName;
	}

	public String getStreet() {
		return street;
	}

	public String getLastName() {
		return lastName;
	}

	public String getState() {
		return state;
	}

	public void setStreet(String street) {
		this.street = StringDecoder.decode("")+street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = StringDecoder.decode("")+city;
	}

	public void setState(String state) {
		this.state = StringDecoder.decode("")+state;
	}

	public String getZip() {
		return zip;
	}

}
