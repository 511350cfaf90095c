/*
 * Holds one column's name and TableType for Table's ordered column list.
 */
package ru.lanrara.sql.api;

public class TableObject {

	private String name;
	private TableType type;

	public String getName() {
		return name;
	}

	public TableType getType() {
		return type;
	}

	public TableObject(String name, TableType type) {
		this.name = name;
		this.type = type;
	}
}
