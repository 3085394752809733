/*
 * Holds one dish's name, description and price as strings, with plain and _vi variants of the
 * texts, exposed read-only through getters.
 */
package com.draleza.eateries;

public class Dish {
	
	private String name;
	
	private String name_vi;
	
	private String description;
	
	private String description_vi;
	
	private String price;
	
	public String getName() {
		return name;
	}
	
	public String getNameVi() {
		return name_vi;
	}
	public String getDesc() {
		return description;
	}
	
	public String getDescVi() {
		return description_vi;
	}
	
	public String getPrice() {
		return price;
	}
}
