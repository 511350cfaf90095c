/*
 * Maps Java classes to the MySQL column type strings that Table uses for column definitions and
 * for choosing how insert formats values.
 */
package ru.lanrara.sql.api;

import java.lang.invoke.MethodType;

import ru.lanrara.sql.QueryResult;
import ru.lanrara.sql.SQL;

public enum TableType {

	INTEGER(Integer.class, "int(11)"),
	STRING(String.class,"varchar(50)"),
	DOUBLE(Double.class,"double"),
	BOOLEAN(Boolean.class, "boolean"),
	LONG(Long.class, "bigint"),
	/**
	 * BIGSTRING, TEXT and MEDIUMTEXT are keyed to the SQL, QueryResult and TableObject classes, so
	 * getByClass yields them only for those classes. String.class resolves to STRING.
	 */
	BIGSTRING(SQL.class, "varchar(255)"),
	TEXT(QueryResult.class, "text"),
	MEDIUMTEXT(TableObject.class, "mediumtext");

	private Class cls;
	private String sqlType;

	public static TableType getByClass(Class cls) {
		if (cls != null && cls.isPrimitive()) {
			// Primitives are boxed first, e.g. int.class becomes Integer.class and resolves to
			// INTEGER. A null or unmapped class falls through the loop and returns null.
			cls = MethodType.methodType(cls).wrap().returnType();
		}
		for (TableType type : values()) {
			if (type.getCls().equals(cls)) {
				return type;
			}
		}
		return null;
	}

	public Class getCls() {
		return cls;
	}

	public String getS() {
		return sqlType;
	}

	private TableType(Class cls, String sqlType) {
		this.cls = cls;
		this.sqlType = sqlType;
	}
}
