/*
 * Creates a three-column table, writes two people, replaces and updates them, prints every row as
 * sections, deletes one and prints the rest as Person objects. After each write it polls with
 * waitFor until a query shows the write's effect, so each step sees the rows the previous one
 * left. It ends by closing the data source and shutting down the pool.
 */
import java.util.function.BooleanSupplier;

import ru.lanrara.sql.BaseSQL;
import ru.lanrara.sql.QueryResult;
import ru.lanrara.sql.SQL;
import ru.lanrara.sql.api.SerializedName;
import ru.lanrara.sql.api.Table;

// Writes rows to the local MariaDB through a Table and reads them back, as sections and as objects.
public class Example
{

	public static class Person
	{
		String name;
		int age;
		/**
		 * Binds the city column to town, whose own name matches no column; name and age bind by
		 * field name.
		 */
		@SerializedName("city")
		String town;
	}

	public static void main(String[] args) throws Exception
	{
		BaseSQL sql = new BaseSQL(new SQL("127.0.0.1", 3306, "backend", "backend", "backend"));
		// Starts from an empty table on every run, so the two inserts below are the only rows.
		sql.executeUpdate("DROP TABLE IF EXISTS example_people");

		// Prefix and name combine into example_people, the name that the DROP and SHOW TABLES use.
		Table people = new Table("example_", "people");
		// The true flag makes name the key, which lets replace overwrite Bob's row instead of
		// adding a third.
		people.add("name", String.class, true);
		people.add("age", Integer.class, false);
		people.add("city", String.class, false);
		people.create(sql);
		waitFor(() -> !sql.executeQueryAsyncJoin("SHOW TABLES LIKE 'example_people'").isEmpty());

		// Values follow the order the columns were added; the apostrophe in Land's End must
		// survive the insert.
		people.insert(sql, "Ann", 30, "Land's End");
		people.insert(sql, "Bob", 25, "Paris");
		waitFor(() -> people.selectAllWithSleep(sql).size() == 2);
		// Same key as Bob, so the wait below looks for city Lyon on the one Bob row.
		people.replace(sql, "Bob", 26, "Lyon");
		waitFor(() -> "Lyon".equals(people.selectSingletonWithSleep(sql, "name = 'Bob'").lookupValue("city")));
		// Both arguments are raw SQL fragments: Ann's age goes from 30 to 31.
		people.update(sql, "age = age + 1", "name = 'Ann'");
		waitFor(() -> Integer.valueOf(31).equals(people.selectSingletonWithSleep(sql, "name = 'Ann'").lookupValue("age")));

		for (QueryResult.SQLSection row : people.selectAllWithSleep(sql))
		{
			System.out.println("section: " + row.lookupValue("name") + ", " + row.lookupValue("age") + ", " + row.lookupValue("city"));
		}

		people.delete(sql, "name = 'Bob'");
		waitFor(() -> people.selectAllWithSleep(sql).size() == 1);
		// Prints a single line, object: Ann, 31, Land's End.
		for (Person person : people.selectAllWithSleep(Person.class, sql))
		{
			System.out.println("object: " + person.name + ", " + person.age + ", " + person.town);
		}

		sql.getDataSource().close();
		sql.getPool().shutdown();
	}

	// Table's writes are asynchronous: poll for their effect, for ten seconds at most
	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// The condition is tested before any sleep, so a true result returns at once; the deadline
		// is checked only after a false one.
		for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(20))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new IllegalStateException("the write did not land in time");
			}
		}
	}
}
