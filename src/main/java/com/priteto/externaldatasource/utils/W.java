/*
 * Mutable holder of one public value, null unless given or assigned.
 */
package com.priteto.externaldatasource.utils;

public class W<T> {
	public T value = null;
	
	public W() {
		
	}
	
	public W(T value) {
		this.value = value;
	}
	
}
