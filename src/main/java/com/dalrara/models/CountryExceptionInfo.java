/*
 * Plain holder of two strings and three ints, set and read directly, with no logic.
 */
package com.dalrara.models;

public class CountryExceptionInfo {

	public String countrycode;
	public String country;
	public int adddigit;
	public int deletedigit;
	public int digit;

}
