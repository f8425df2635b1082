// Stand-in for the host platform's address model: the postal address of a site.
package com.mitebex.apex.model.location;

public class Address {
	private String lineOne;
	private String lineTwo;
	private String cityName;
	private String regionName;
	private String mailCode;
	private Country country;

	public String getLineOne() { return lineOne; }
	public void setLineOne(String lineOne) { this.lineOne = lineOne; }
	public String getLineTwo() { return lineTwo; }
	public void setLineTwo(String lineTwo) { this.lineTwo = lineTwo; }
	public String getCityName() { return cityName; }
	public void setCityName(String cityName) { this.cityName = cityName; }
	public String getRegionName() { return regionName; }
	public void setRegionName(String regionName) { this.regionName = regionName; }
	public String getMailCode() { return mailCode; }
	public void setMailCode(String mailCode) { this.mailCode = mailCode; }
	public Country getCountry() { return country; }
	public void setCountry(Country country) { this.country = country; }
}
