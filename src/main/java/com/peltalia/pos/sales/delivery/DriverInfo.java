/*
 * Holds one delivery driver's id, name, code and active flag, filled from a data row by readValues
 * and keyed by its id.
 */
package com.peltalia.pos.sales.delivery;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.IKeyed;
import com.peltalia.data.loader.SerializableRead;

public class DriverInfo implements IKeyed, SerializableRead {

	/**
	 * Serialization version id
	 */
	private static final long serialVersionUID = 8906929819402L;

	private String id = null;
	private String name = null;

	private String code = null;

	/**
	 * Defaults to active, both for new objects and when the row's active column is null.
	 */
	private boolean active = true;

	@Override
	public Object getKey() {
		return id;
	}

	@Override
	public void readValues(DataRead dr) throws BasicException {

		// Columns 1 to 4 are read as id, name, code and active, in that order.
		id = dr.getString(1);
		name = dr.getString(2);
		code = dr.getString(3);
		Boolean active = dr.getBoolean(4);
		this.active = (active == null) ? true : active;

	}

	public void setID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String toString() {
		// Returns the name, so the driver shows by name wherever it is rendered as text.
		return name;
	}
}
