/*
 * Holds one catalogue interest, filled from JSON by key name under the "interests" key.
 * InterestDao stores and returns these objects locally.
 */
package com.garvaro.dto;

/**
 * An entry of the interest catalogue. area_id: 1 hobby, 2 professional, 3 personal.
 */
public class Interest extends AbstractEntity {

	/**
	 * An Integer, so List.remove(getInterest_id()) removes the id rather than an index.
	 */
	private Integer interest_id;
	/**
	 * Compare with equals or unbox first, because == on two Integers compares references.
	 */
	private Integer area_id;
	private String name;

	public Interest() {
	}

	/**
	 * Hides AbstractEntity.getJsonFieldName for interest arrays.
	 */
	public static String getJsonFieldName() {
		return "interests";
	}

	public Integer getInterest_id() {
		return interest_id;
	}
	public void setInterest_id(Integer interest_id) {
		this.interest_id = interest_id;
	}
	public Integer getArea_id() {
		return area_id;
	}
	public void setArea_id(Integer area_id) {
		this.area_id = area_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
