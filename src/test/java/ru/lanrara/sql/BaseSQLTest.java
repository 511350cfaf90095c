/*
 * Tests BaseSQL against a live database: results match across the synchronous, join and callback
 * query forms, updates return their row counts, and a failing asynchronous query never calls its
 * callback. connect builds base_items once for all tests; tests needing other tables create their
 * own.
 */
package ru.lanrara.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BaseSQLTest
{

	private static BaseSQL sql;

	@BeforeAll
	static void connect() throws SQLException
	{
		sql = TestDatabase.connect();
		sql.executeUpdate("DROP TABLE IF EXISTS base_items");
		sql.executeUpdate("CREATE TABLE base_items (id int, label varchar(20))");
		sql.executeUpdate("INSERT INTO base_items VALUES (1, 'one'), (2, 'two'), (3, 'three')");
	}

	/**
	 * Renders each row as its key set plus label, such as [label]=three, so one comparison checks
	 * the selected columns and the row order.
	 */
	private static List<String> labels(QueryResult res)
	{
		return res.all().stream().map(s -> s.keys() + "=" + s.lookupValue("label")).toList();
	}

	@Test
	void connectsToTheDatabase() throws SQLException
	{
		// The alias makes db the lookup key; the expected value is the database named in
		// TestDatabase's settings.
		QueryResult res = sql.executeQuery("SELECT DATABASE() AS db");
		assertEquals("backend", res.all().iterator().next().lookupValue("db"));
	}

	@Test
	void queriesReturnEveryRowInOrder() throws Exception
	{
		String query = "SELECT label FROM base_items ORDER BY id DESC";
		List<String> expected = List.of("[label]=three", "[label]=two", "[label]=one");
		assertEquals(expected, labels(sql.executeQuery(query)));
		assertEquals(expected, labels(sql.executeQueryAsyncJoin(query)));
		CompletableFuture<QueryResult> async = new CompletableFuture<>();
		// The callback completes the future, and get waits ten seconds at most.
		sql.executeQueryAsync(query, async::complete);
		assertEquals(expected, labels(async.get(10, TimeUnit.SECONDS)));
		// No id exceeds 3, so the result is empty rather than an error.
		assertTrue(sql.executeQuery("SELECT * FROM base_items WHERE id > 3").isEmpty());
	}

	@Test
	void updatesCountTheRowsChanged() throws Exception
	{
		sql.executeUpdate("DROP TABLE IF EXISTS base_counts");
		sql.executeUpdate("CREATE TABLE base_counts (id int)");
		// A three-row insert counts 3; deleting ids 2 and 3 counts 2.
		assertEquals(3, sql.executeUpdate("INSERT INTO base_counts VALUES (1), (2), (3)"));
		assertEquals(2, sql.executeUpdateAsync("DELETE FROM base_counts WHERE id >= 2").get(10, TimeUnit.SECONDS));
	}

	@Test
	void queryOnAMissingTableThrows() throws Exception
	{
		assertThrows(SQLException.class, () -> sql.executeQuery("SELECT * FROM base_missing"));
		// A separate BaseSQL, so its pool's completed-task count reflects only this query.
		BaseSQL own = TestDatabase.connect();
		List<QueryResult> given = new CopyOnWriteArrayList<>();
		own.executeQueryAsync("SELECT * FROM base_missing", given::add);
		// Waits until the pool has finished at least one task, then checks that the callback got
		// nothing.
		TestDatabase.waitFor(own.getPool()::getCompletedTaskCount, done -> done > 0);
		own.getDataSource().close();
		assertTrue(given.isEmpty());
	}
}
