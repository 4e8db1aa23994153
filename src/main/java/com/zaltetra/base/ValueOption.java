/*
 * Pairs a display text, valueShow, with the value it stands for, valueOption. The no-argument
 * constructor leaves both null.
 */
package com.zaltetra.base;

public class ValueOption {
	String valueShow;
	String valueOption;

	public ValueOption() {
	}
	
	public ValueOption(String valueShow, String valueOption) {
		this.valueShow = valueShow;
		this.valueOption = valueOption;
	}

	public String getValueShow() {
		return valueShow;
	}

	public void setValueShow(String valueShow) {
		this.valueShow = valueShow;
	}

	public String getValueOption() {
		return valueOption;
	}

}
