package com.zenlador.network;

/**
 *  when something gets wrong in @NetworkFactory or derived classes
 */
public class FactoryException extends Exception {

	/**
	 * A fixed serial version keeps serialized instances compatible.
	 */
	static final long serialVersionUID = 1L;

	public FactoryException(String error) {
		super(error);
	}
}
