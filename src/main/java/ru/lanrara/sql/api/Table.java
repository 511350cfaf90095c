/*
 * Describes one table as an ordered list of columns plus primary-key names, and turns that
 * description into SQL text run through BaseSQL. Columns must be registered with add before
 * create, insert or replace, since those methods walk the list in order. Reads come in two forms:
 * callback methods on executeQueryAsync and WithSleep methods that block on executeQueryAsyncJoin.
 * Rows are returned either as QueryResult sections or mapped onto objects of a given class by
 * reflection. Writes go through executeUpdateAsync and their futures are dropped.
 */
package ru.lanrara.sql.api;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.lanrara.sql.BaseSQL;
import ru.lanrara.sql.QueryResult;

public class Table {

	/**
	 * The SQL table name is prefix followed directly by name, with no separator.
	 */
	private String prefix, name;
	/**
	 * The order of this list is the order in which insert and replace expect their values.
	 */
	private final List<TableObject> types;
	private final List<String> primaries;

	/**
	 * The class is mapped through TableType.getByClass, which gives null for a class it does not
	 * know, and that null is stored as the column type.
	 */
	public void add(String column, Class type, boolean primary) {
		types.add(new TableObject(column, TableType.getByClass(type)));
		if (primary) {
			primaries.add(column);
		}
	}

	public void add(String column, TableType type, boolean primary) {
		types.add(new TableObject(column, type));
		if (primary) {
			primaries.add(column);
		}
	}

	/**
	 * An empty result gives an empty HashSet rather than null. onAttach runs on a pool thread and
	 * is skipped entirely when the query fails.
	 */
	public void selectAll(BaseSQL sql, Consumer<Collection<QueryResult.SQLSection>> onAttach) {
		sql.executeQueryAsync("SELECT * FROM `" + prefix + name + "`;", res -> {
			if (res.isEmpty()) {
				onAttach.accept(new HashSet<>());
			} else {
				onAttach.accept(res.all());
			}
		});
	}

	/**
	 * Blocks until the query finishes; a database error reaches the caller as a
	 * CompletionException.
	 */
	public Collection<QueryResult.SQLSection> selectAllWithSleep(BaseSQL sql) {
		QueryResult res = sql.executeQueryAsyncJoin("SELECT * FROM `" + prefix + name + "`;");
		if (res.isEmpty()) {
			return new HashSet<>();
		}
		return res.all();
	}

	/**
	 * Same as selectAll, except each row is mapped to a new clz instance. A reflection failure
	 * inside build is printed by BaseSQL, and onAttach is not reached.
	 */
	public <T> void selectAll(Class<T> clz, BaseSQL sql, Consumer<Collection<T>> onAttach) {
		sql.executeQueryAsync("SELECT * FROM `" + prefix + name + "`;", res -> {
			if (res.isEmpty()) {
				onAttach.accept(new HashSet<>());
			} else {
				onAttach.accept(build(clz, res));
			}
		});
	}

	public <T> Collection<T> selectAllWithSleep(Class<T> clz, BaseSQL sql) {
		QueryResult res = sql.executeQueryAsyncJoin("SELECT * FROM `" + prefix + name + "`;");
		if (res.isEmpty()) {
			return new HashSet<>();
		}
		return build(clz, res);
	}

	public void create(BaseSQL sql) {
		String query = "CREATE TABLE IF NOT EXISTS `" + prefix + name + "` (";
		// Example: prefix p, name users, columns id INTEGER (primary) and name STRING give CREATE
		// TABLE IF NOT EXISTS `pusers` (`id` int(11) NOT NULL, `name` varchar(50) NOT NULL,
		// PRIMARY KEY (`id`)) ENGINE=InnoDB DEFAULT CHARSET=utf8.
		query += columnDefinitions(types) + ((!primaries.isEmpty()) ? (", PRIMARY KEY (" + primaries.stream().map(column -> "`" + column + "`").collect(Collectors.joining(",")) + ")") : "") + ") ";
		query += "ENGINE=InnoDB DEFAULT CHARSET=utf8";
		// The statement runs asynchronously and its future is dropped, so the table may not exist
		// yet when this method returns.
		sql.executeUpdateAsync(query);
	}

	public void update(BaseSQL sql, String what, String where) {
		// what and where are inserted verbatim, e.g. what "score=5" and where "id=1" give UPDATE
		// `pusers` SET score=5 WHERE id=1;
		String query = String.format("UPDATE `%s%s` SET %s WHERE %s;", prefix, name, what, where);
		sql.executeUpdateAsync(query);
	}

	public void delete(BaseSQL sql, String where) {
		String query = String.format("DELETE FROM `%s%s` WHERE %s;", prefix, name, where);
		sql.executeUpdateAsync(query);
	}

	public void select(BaseSQL sql, String where, Consumer<Collection<QueryResult.SQLSection>> onAttach) {
		sql.executeQueryAsync("SELECT * FROM `" + prefix + name + "` WHERE " + where + ";", res -> {
			if (res.isEmpty()) {
				onAttach.accept(new HashSet<>());
			} else {
				onAttach.accept(res.all());
			}
		});
	}

	public Collection<QueryResult.SQLSection> selectWithSleep(BaseSQL sql, String where) {
		QueryResult res = sql.executeQueryAsyncJoin("SELECT * FROM `" + prefix + name + "` WHERE " + where + ";");
		if (res.isEmpty()) {
			return new HashSet<>();
		}
		return res.all();
	}

	public <T> void select(Class<T> clz, BaseSQL sql, String where, Consumer<Collection<T>> onAttach) {
		sql.executeQueryAsync("SELECT * FROM `" + prefix + name + "` WHERE " + where + ";", res -> {
			if (res.isEmpty()) {
				onAttach.accept(new HashSet<>());
			} else {
				onAttach.accept(build(clz, res));
			}
		});
	}

	public <T> Collection<T> selectWithSleep(Class<T> clz, BaseSQL sql, String where) {
		QueryResult res = sql.executeQueryAsyncJoin("SELECT * FROM `" + prefix + name + "` WHERE " + where + ";");
		if (res.isEmpty()) {
			return new HashSet<>();
		}
		return build(clz, res);
	}

	/**
	 * An empty result passes null to onAttach. Otherwise only the first section of res.all() is
	 * passed, and any further rows are ignored.
	 */
	public void selectSingleton(BaseSQL sql, String where, Consumer<QueryResult.SQLSection> onAttach) {
		sql.executeQueryAsync("SELECT * FROM `" + prefix + name + "` WHERE " + where + ";", res -> {
			if (res.isEmpty()) {
				onAttach.accept(null);
			} else {
				onAttach.accept(res.all().stream().findFirst().get());
			}
		});
	}

	public QueryResult.SQLSection selectSingletonWithSleep(BaseSQL sql, String where) {
		QueryResult res = sql.executeQueryAsyncJoin("SELECT * FROM `" + prefix + name + "` WHERE " + where + ";");
		if (res.isEmpty()) {
			return null;
		}
		return res.all().stream().findFirst().get();
	}

	public <T> void selectSingleton(Class<T> clz, BaseSQL sql, String where, Consumer<T> onAttach) {
		sql.executeQueryAsync("SELECT * FROM `" + prefix + name + "` WHERE " + where + ";", res -> {
			if (res.isEmpty()) {
				onAttach.accept(null);
			} else {
				onAttach.accept(buildSingleton(clz, res));
			}
		});
	}

	public <T> T selectSingletonWithSleep(Class<T> clz, BaseSQL sql, String where) {
		QueryResult res = sql.executeQueryAsyncJoin("SELECT * FROM `" + prefix + name + "` WHERE " + where + ";");
		if (res.isEmpty()) {
			return null;
		}
		return buildSingleton(clz, res);
	}

	/**
	 * Requires a no-argument constructor usable by newInstance. Reflective failures are rethrown
	 * as IllegalStateException.
	 */
	private <T> T buildSingleton(Class<T> clz, QueryResult res) {
		try {
			QueryResult.SQLSection section = res.all().stream().findFirst().get();
			T obj = clz.newInstance();
			buildFromSection(clz, obj, section);
			return obj;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Results are kept in a HashSet, so rows whose objects are equal under T's equals and hashCode
	 * collapse into one. Iteration order is not row order.
	 */
	private <T> Collection<T> build(Class<T> clz, QueryResult res) {
		Set<T> set = new HashSet<>();
		try {
			for (QueryResult.SQLSection sec : res.all()) {
				T obj = clz.newInstance();
				buildFromSection(clz, obj, sec);
				set.add(obj);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return set;
	}

	private <T> void buildFromSection(Class<T> clz, Object obj, QueryResult.SQLSection sec) {
		try {
			for (String label : sec.keys()) {
				try {
					Field f = clz.getDeclaredField(label);
					f.setAccessible(true);
					// The section's value is assigned as is, so its runtime type must fit the
					// field, or set throws IllegalArgumentException.
					f.set(obj, sec.lookupValue(label));
				} catch (NoSuchFieldException exc) {
					for (Field f : clz.getDeclaredFields()) {
						if (f.isAnnotationPresent(SerializedName.class)) {
							SerializedName serializedName = f.getAnnotation(SerializedName.class);
							if (serializedName.value().equals(label)) {
								f.setAccessible(true);
								f.set(obj, sec.lookupValue(label));
								break;
							}
						}
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * objects[i] is the value for the i-th added column. A missing value throws
	 * ArrayIndexOutOfBoundsException, and extra values are ignored.
	 */
	public void insert(BaseSQL sql, Object... objects) {
		String query = "INSERT INTO `" + prefix + name + "` (";
		String[] columnNames = new String[types.size()];
		String[] values = new String[types.size()];
		for (int index = 0; index < types.size(); index++) {
			TableObject column = types.get(index);
			String key = column.getName();
			TableType type = column.getType();
			columnNames[index] = "`" + key + "`";
			// String-like types are quoted. INTEGER, BOOLEAN and LONG are cast and printed, and
			// any other type is treated as double. The casts unbox, so a Long passed for an
			// INTEGER column throws ClassCastException. Example: columns id INTEGER and name
			// STRING with (5, "O'Neil") give VALUES (5,'O''Neil').
			values[index] = (type.equals(TableType.STRING) || type.equals(TableType.BIGSTRING) || type.equals(TableType.TEXT) || type.equals(TableType.MEDIUMTEXT)) ? quote((String) objects[index]) :
					(type.equals(TableType.INTEGER) ? String.valueOf((int) objects[index]) :
							(type.equals(TableType.BOOLEAN) ? String.valueOf((boolean) objects[index]) :
									(type.equals(TableType.LONG) ? String.valueOf((long) objects[index]) :
											String.valueOf((double) objects[index])
									)));

		}
		query += Stream.of(columnNames).collect(Collectors.joining(","));
		query += ") VALUES (" +
				Stream.of(values).collect(Collectors.joining(",")) +
				");";
		sql.executeUpdateAsync(query);
	}



	/**
	 * Uses the same value rules as insert. REPLACE INTO removes an existing row that clashes on a
	 * primary or unique key before writing the new one.
	 */
	public void replace(BaseSQL sql, Object... objects) {
		String query = "REPLACE INTO `" + prefix + name + "` (";
		String[] columnNames = new String[types.size()];
		String[] values = new String[types.size()];
		for (int index = 0; index < types.size(); index++) {
			TableObject column = types.get(index);
			String key = column.getName();
			TableType type = column.getType();
			columnNames[index] = "`" + key + "`";
			values[index] = (type.equals(TableType.STRING) || type.equals(TableType.BIGSTRING) || type.equals(TableType.TEXT) || type.equals(TableType.MEDIUMTEXT)) ? quote((String) objects[index]) :
					(type.equals(TableType.INTEGER) ? String.valueOf((int) objects[index]) :
							(type.equals(TableType.BOOLEAN) ? String.valueOf((boolean) objects[index]) :
									(type.equals(TableType.LONG) ? String.valueOf((long) objects[index]) :
											String.valueOf((double) objects[index])
									)));

		}
		query += Stream.of(columnNames).collect(Collectors.joining(","));
		query += ") VALUES (" +
				Stream.of(values).collect(Collectors.joining(",")) +
				");";
		sql.executeUpdateAsync(query);
	}

	// Escapes backslashes and quotes so the value cannot leave the string literal
	private static String quote(String value) {
		// A null value becomes the text null through String.valueOf and is written as 'null'.
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
	}


	private static String columnDefinitions(List<TableObject> columns) {
		String[] definitions = new String[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			TableObject column = columns.get(i);
			definitions[i] = columnDefinition(column.getName(), column.getType());
		}
		return Stream.of(definitions).collect(Collectors.joining(", "));
	}

	private static String columnDefinition(String name, TableType type) {
		// Every column is declared NOT NULL.
		return "`" + name + "` " + type.getS() + " NOT NULL";
	}

	public String getPrefix() {
		return prefix;
	}

	public String getName() {
		return name;
	}

	public List<TableObject> getTypes() {
		return types;
	}

	public List<String> getPrimaries() {
		return primaries;
	}

	public Table(String prefix, String name) {
		this.prefix = prefix;
		this.name = name;
		this.types = new ArrayList<>();
		this.primaries = new ArrayList<>();
	}
}
