/*
 * Tests Table against a live database. Before each test the people table is dropped, rebuilt from
 * six typed columns keyed by name and given two rows; each test then checks one operation. After a
 * write the tests poll with TestDatabase.waitFor until the expected rows appear. Rows are compared
 * as sorted Person.toString strings, so select order does not matter and every field, including
 * nick read into alias, is checked in one comparison.
 */
package ru.lanrara.sql.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.lanrara.sql.TestDatabase.waitFor;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import ru.lanrara.sql.BaseSQL;
import ru.lanrara.sql.QueryResult;
import ru.lanrara.sql.TestDatabase;

public class TableTest
{

	/**
	 * Fields match column names except alias, which SerializedName binds to nick; toString joins
	 * all six with spaces, the form ANN and BOB use.
	 */
	public static class Person
	{
		String name;
		int age;
		boolean ok;
		double score;
		long big;
		@SerializedName("nick")
		String alias;

		@Override
		public String toString()
		{
			return name + " " + age + " " + ok + " " + score + " " + big + " " + alias;
		}
	}

	/**
	 * Holds a String field for the integer age column, so mapping a row into it is expected to
	 * throw.
	 */
	public static class Misfit
	{
		String age;
	}

	/**
	 * The Java literal holds a single backslash, so the stored nick reads it's a \ path: both the
	 * quote and the backslash must survive the insert.
	 */
	private static final String ANN = "ann 20 true 2.5 5000000000 it's a \\ path";
	private static final String BOB = "bob 30 false 1.0 -1 b";

	private static BaseSQL sql;
	/**
	 * JUnit creates one instance per test method, so each test gets a fresh Table and the columns
	 * are added only once to it.
	 */
	private final Table table = new Table("test_", "people");

	@BeforeAll
	static void connect()
	{
		sql = TestDatabase.connect();
	}

	@BeforeEach
	void createWithTwoRows() throws Exception
	{
		sql.executeUpdate("DROP TABLE IF EXISTS test_people");
		table.add("name", String.class, true);
		table.add("age", Integer.class, false);
		table.add("ok", Boolean.class, false);
		table.add("score", Double.class, false);
		// big is given as a TableType rather than a class; the test expects bigint(20).
		table.add("big", TableType.LONG, false);
		table.add("nick", String.class, false);
		table.create(sql);
		// Waits until information_schema lists all six columns before inserting.
		waitFor(this::columns, c -> c.size() == 6);
		// 5_000_000_000 is beyond int range, so the long column must keep it whole.
		table.insert(sql, "ann", 20, true, 2.5, 5_000_000_000L, "it's a \\ path");
		table.insert(sql, "bob", 30, false, 1.0, -1L, "b");
		waitFor(this::rows, r -> r.size() == 2);
	}

	private List<String> columns()
	{
		// Each column becomes name, type, nullability and key, such as name varchar(50) NO PRI;
		// ORDINAL_POSITION keeps the order the columns were added in.
		return sql.executeQueryAsyncJoin("SELECT * FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'test_people' ORDER BY ORDINAL_POSITION").all()
				.stream().map(s -> s.lookupValue("COLUMN_NAME") + " " + s.lookupValue("COLUMN_TYPE") + " " + s.lookupValue("IS_NULLABLE") + " " + s.lookupValue("COLUMN_KEY"))
				.collect(Collectors.toList());
	}

	private List<String> rows()
	{
		// The condition 1 matches every row.
		return strings(table.selectWithSleep(Person.class, sql, "1"));
	}

	private static List<String> strings(Collection<?> objects)
	{
		return objects.stream().map(Objects::toString).sorted().collect(Collectors.toList());
	}

	/**
	 * Turns a callback-style select into a value by passing a consumer that completes a future,
	 * then waiting ten seconds at most.
	 */
	private static <T> T callback(Consumer<Consumer<T>> select) throws Exception
	{
		CompletableFuture<T> result = new CompletableFuture<>();
		select.accept(result::complete);
		return result.get(10, TimeUnit.SECONDS);
	}

	@Test
	void createMakesNotNullColumnsWithThePrimaryKey()
	{
		// Each column is NOT NULL, String maps to varchar(50) and Boolean to tinyint(1); only name
		// carries the key.
		assertEquals(List.of("name varchar(50) NO PRI", "age int(11) NO ", "ok tinyint(1) NO ", "score double NO ",
				"big bigint(20) NO ", "nick varchar(50) NO "), columns());
	}

	@Test
	void insertKeepsQuotesAndBackslashes()
	{
		assertEquals(List.of(ANN, BOB), rows());
	}

	@Test
	void replaceOverwritesTheRowWithTheSameKey() throws Exception
	{
		table.replace(sql, "bob", 31, true, 0.5, 7L, "robert");
		// Waits until the old Bob line is gone; two rows remain, so replace overwrote Bob instead
		// of adding a row.
		assertEquals(List.of(ANN, "bob 31 true 0.5 7 robert"), waitFor(this::rows, r -> !r.contains(BOB)));
	}

	@Test
	void updateChangesTheMatchingRows() throws Exception
	{
		// Only bob matches, and his age goes from 30 to 31 with the other fields unchanged.
		table.update(sql, "age = age + 1", "name = 'bob'");
		assertEquals(List.of(ANN, "bob 31 false 1.0 -1 b"), waitFor(this::rows, r -> !r.contains(BOB)));
	}

	@Test
	void deleteRemovesTheMatchingRows() throws Exception
	{
		table.delete(sql, "name = 'ann'");
		// Waits until fewer than two rows remain; only bob's row is left.
		assertEquals(List.of(BOB), waitFor(this::rows, r -> r.size() < 2));
	}

	@Test
	void selectGivesSectionsOrAnEmptyCollection() throws Exception
	{
		Collection<QueryResult.SQLSection> all = callback(c -> table.selectAll(sql, c));
		assertEquals(List.of("ann", "bob"), all.stream().map(s -> s.lookupValue("name")).toList());
		assertEquals(2, table.selectAllWithSleep(sql).size());
		Collection<QueryResult.SQLSection> some = callback(c -> table.select(sql, "age > 25", c));
		// age > 25 keeps only bob, and the int column returns a value equal to the boxed 30.
		assertEquals(30, some.iterator().next().lookupValue("age"));
		assertEquals(1, table.selectWithSleep(sql, "age > 25").size());
		assertTrue(table.selectWithSleep(sql, "age > 99").isEmpty());
		// With no match the callback receives an empty collection, not null.
		Collection<QueryResult.SQLSection> none = callback(c -> table.select(sql, "age > 99", c));
		assertTrue(none.isEmpty());
		sql.executeUpdate("DELETE FROM test_people");
		assertTrue(table.selectAllWithSleep(sql).isEmpty());
	}

	@Test
	void selectSingletonGivesTheFirstRowOrNull() throws Exception
	{
		// The condition may carry ORDER BY after the expression; age descending puts bob, aged 30,
		// first.
		QueryResult.SQLSection first = callback(c -> table.selectSingleton(sql, "1 ORDER BY age DESC", c));
		assertEquals("bob", first.lookupValue("name"));
		assertEquals("bob", table.selectSingletonWithSleep(sql, "1 ORDER BY age DESC").lookupValue("name"));
		QueryResult.SQLSection missing = callback(c -> table.selectSingleton(sql, "age > 99", c));
		// With no matching row the callback receives null.
		assertNull(missing);
		assertNull(table.selectSingletonWithSleep(sql, "age > 99"));
	}

	@Test
	void rowsComeBackAsObjects() throws Exception
	{
		Collection<Person> all = callback(c -> table.selectAll(Person.class, sql, c));
		assertEquals(List.of(ANN, BOB), strings(all));
		assertEquals(List.of(ANN, BOB), strings(table.selectAllWithSleep(Person.class, sql)));
		Collection<Person> some = callback(c -> table.select(Person.class, sql, "age > 25", c));
		assertEquals(List.of(BOB), strings(some));
		Person first = callback(c -> table.selectSingleton(Person.class, sql, "1 ORDER BY age DESC", c));
		assertEquals(BOB, String.valueOf(first));
		assertEquals(BOB, String.valueOf(table.selectSingletonWithSleep(Person.class, sql, "1 ORDER BY age DESC")));
		assertNull(table.selectSingletonWithSleep(Person.class, sql, "age > 99"));
		// age holds an int while Misfit.age is a String, so the mapping throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> table.selectSingletonWithSleep(Misfit.class, sql, "1"));
	}

	@Test
	void getByClassGivesTheColumnType()
	{
		// Looking up each TableType's own class gives that type back.
		for (TableType type : TableType.values())
		{
			assertEquals(type, TableType.getByClass(type.getCls()));
		}
		// The primitive long maps to LONG as well.
		assertEquals(TableType.LONG, TableType.getByClass(long.class));
		// A class with no column type gives null.
		assertNull(TableType.getByClass(Object.class));
	}
}
