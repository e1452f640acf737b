/*
 * Holds an invoice header as mutable string fields for name, company, address, phone, tax and note
 * data, plus an int type, each with a plain getter and setter. The fields are protected, so
 * subclasses and classes in this package can read and write them directly, bypassing the setters.
 * Two methods flatten parts of the header into text: toText joins six fields with decoded
 * separators and turns nulls into empty text, while toSummary wraps five other fields in decoded
 * markers. No setter checks its argument, so any field may be null.
 */
package com.velronia.sradef.billing;

import unnamed.StringDecoder;

/**
 * Container class for the header info of an invoice.
 */
public class InvoiceInfo {
	protected String	name;
	protected String	street;
	protected String	company;
	protected String	contact;
	protected String	city;
	protected String	province;
	protected String	state;
	protected String	postalCode;
	protected String	phone;
	protected String	mobile;
	protected String	fax;
	protected String	taxId;
	protected String	vatNumber;
	protected String	customerNo;
	protected String	reference;
	protected String	department;
	protected String	notes;

	/**
	 * setType stores any int without a check, and a new object starts at 0, which equals none of
	 * TYPE_1 to TYPE_4.
	 */
	protected int		type;
	public static final int	TYPE_1	= 1;
	public static final int	TYPE_2	= 2;
	public static final int	TYPE_3	= 3;
	public static final int	TYPE_4	= 4;
	protected String	website;
	protected String	memo;
	protected String	label;
	protected String	code;
	protected String	line1;
	protected String	remark;

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDepartment() {
		return department;
	}

	public String getProvince() {
		return province;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toText() {
		StringBuffer text = new StringBuffer();
		// Appends company, label, state, contact, customerNo and reference in that order, each
		// followed by a decoded separator. A null field adds nothing, but its separator is still
		// appended, so the output always has six separators whatever is set.
		text.append(company == null ? "" : company).append(StringDecoder.decode(""))
				.append(label == null ? "" : label).append(StringDecoder.decode(""));
		text.append(state == null ? "" : state).append(StringDecoder.decode("")).append(contact == null ? "" : contact)
				.append(StringDecoder.decode("")).append(customerNo == null ? "" : customerNo).append(StringDecoder.decode(""));
		text.append(reference == null ? "" : reference).append(StringDecoder.decode(""));
		return text.toString();
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Returns a summary text of line1, city, province, fax and name.
	 */
	public String toSummary() {
		// Unlike toText, nulls are not replaced here: StringBuffer.append with a null String adds
		// the text "null", so an unset city appears as that word between its markers. The fields
		// come in the order line1, city, province, fax, name, each between two decoded strings,
		// with one more decoded string at the start and at the end.
		StringBuffer buffer = new StringBuffer();
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(line1).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(city).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(province).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(fax).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode("")).append(name).append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		return buffer.toString();
	}

	public String getLabel() {
		return label;
	}

	public String getCompany() {
		return company;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setTaxId(String taxId) {
		this.taxId = taxId;
	}

	public String getNotes() {
		return notes;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getTaxId() {
		return taxId;
	}

	public String getCustomerNo() {
		return customerNo;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setCustomerNo(String customerNo) {
		this.customerNo = customerNo;
	}

	public String getWebsite() {
		return website;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getName() {
		return name;
	}

	public String getContact() {
		return contact;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getVatNumber() {
		return vatNumber;
	}

	public String getReference() {
		return reference;
	}

	public String getState() {
		return state;
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	public String getCode() {
		return code;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public String getPhone() {
		return phone;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getMemo() {
		return memo;
	}

	public String getMobile() {
		return mobile;
	}

	public int getType() {
		return type;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	/**
	 * The parameter is named type but is stored in label. The int type field is left unchanged, so
	 * use setType to change it.
	 */
	public void setLabel(String type) {
		this.label = type;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRemark() {
		return remark;
	}

	public String getFax() {
		return fax;
	}
}
