/*
 * Runs SQL text against a Hikari connection pool, either on the caller's thread or on a private
 * thread pool through CompletableFuture. Every async method delegates to executeQuery or
 * executeUpdate, so each call borrows one pooled connection and statement and releases them before
 * returning. In the callback style, a query failure is only printed. The join and update variants
 * pass failures on as CompletionException.
 */
package ru.lanrara.sql;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class BaseSQL
{

	private SQL info;
	private HikariDataSource dataSource;
	private ThreadPoolExecutor pool;


	public BaseSQL(SQL info)
	{
		this.info = info;
		// The data source is built once from the SQL settings and shared by every statement this
		// object runs.
		dataSource = new HikariDataSource(info.createConfig());
		// With no core threads and a SynchronousQueue, each task goes straight to an idle worker
		// or a newly started thread. Idle workers end after 10 seconds, so the pool shrinks to
		// zero when quiet.
		pool = new ThreadPoolExecutor(0,
				Integer.MAX_VALUE,
				10L, TimeUnit.SECONDS, new SynchronousQueue<>());
		pool.allowCoreThreadTimeOut(true);
		// A refused task runs on the submitting thread instead of failing.
		pool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
	}

	/**
	 * Runs the query off-thread and hands the result to onAttach on the thread that completes the
	 * future. If the query fails, the stack trace is printed and onAttach is never called.
	 */
	public void executeQueryAsync(final String query, Consumer<QueryResult> onAttach)
	{
		CompletableFuture.supplyAsync(() -> {
			try
			{
				return executeQuery(query);
			} catch (Exception ex)
			{
				throw new CompletionException(ex);
			}
		}, pool).whenComplete((res, thr) -> {
			if (thr != null)
			{
				thr.printStackTrace();
			}
			else
			{
				try
				{
					// A RuntimeException thrown by the callback is printed here, because the
					// future returned by whenComplete is discarded.
					onAttach.accept(res);
				} catch (RuntimeException ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Blocks the caller until a pool thread finishes the query. A SQLException reaches the caller
	 * as an unchecked CompletionException from join.
	 */
	public QueryResult executeQueryAsyncJoin(final String query)
	{
		return CompletableFuture.supplyAsync(() -> {
			try
			{
				return executeQuery(query);
			} catch (Exception ex)
			{
				throw new CompletionException(ex);
			}
		}, pool).join();
	}

	public CompletableFuture<Integer> executeUpdateAsync(final String sql)
	{
		return CompletableFuture.supplyAsync(() -> {
			try
			{
				return executeUpdate(sql);
			}
			catch (Exception ex)
			{
				// Callers that ignore the returned future still see the failure through this
				// printed trace.
				ex.printStackTrace();
				throw new CompletionException(ex);
			}
		}, pool);
	}

	public QueryResult executeQuery(final String query) throws SQLException
	{
		// QueryResult is built while the ResultSet is still open. The block then closes result
		// set, statement and connection, in that order.
		try (Connection connection = dataSource.getConnection();
			 Statement statement = connection.createStatement();
			 ResultSet rs = statement.executeQuery(query))
		{
			return new QueryResult(rs);
		}
	}

	public int executeUpdate(final String sql) throws SQLException
	{
		try (Connection connection = dataSource.getConnection();
			 Statement stmt = connection.createStatement())
		{
			return stmt.executeUpdate(sql);
		}
	}


	public SQL getInfo()
	{
		return info;
	}

	public HikariDataSource getDataSource()
	{
		return dataSource;
	}

	public ThreadPoolExecutor getPool()
	{
		return pool;
	}
}
