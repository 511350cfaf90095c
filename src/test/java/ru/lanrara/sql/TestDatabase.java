package ru.lanrara.sql;

import java.util.function.Predicate;
import java.util.function.Supplier;

// The MariaDB that scripts/start-mariadb.sh starts, and a bounded wait for Table's asynchronous writes
public class TestDatabase
{

	public static BaseSQL connect()
	{
		return new BaseSQL(new SQL("127.0.0.1", 3306, "backend", "backend", "backend"));
	}

	public static <T> T waitFor(Supplier<T> read, Predicate<T> done) throws InterruptedException
	{
		T value = read.get();
		for (long end = System.nanoTime() + 10_000_000_000L; !done.test(value) && System.nanoTime() < end; value = read.get())
		{
			Thread.sleep(20);
		}
		return value;
	}
}
