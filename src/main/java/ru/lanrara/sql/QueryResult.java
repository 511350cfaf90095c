/*
 * Copies every row of a JDBC ResultSet into memory at construction, one SQLSection per row, each
 * mapping column label to the getObject value in column order. Reads afterwards need no open
 * result set.
 */
package ru.lanrara.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryResult
{

	private final List<SQLSection> sections = new ArrayList<>();


	/**
	 * Reads rs to the end but does not close it.
	 */
	public QueryResult(ResultSet rs) throws SQLException
	{
		ResultSetMetaData meta = rs.getMetaData();
		while (rs.next())
		{
			SQLSection section = new SQLSection();
			for (int column = 1; column <= meta.getColumnCount(); column++)
			{
				// Keys are labels, so an alias such as AS db becomes the key; two columns with one
				// label keep the later value.
				section.values.put(meta.getColumnLabel(column), rs.getObject(column));
			}
			sections.add(section);
		}
	}

	public boolean isEmpty()
	{
		return sections.isEmpty();
	}

	public Collection<SQLSection> all()
	{
		// Returns the field itself, with sections in ResultSet order.
		return sections;
	}

	public static class SQLSection
	{

		private final Map<String, Object> values = new LinkedHashMap<>();


		public Set<String> keys()
		{
			return values.keySet();
		}

		public Object lookupValue(String label)
		{
			// Gives null both for an unknown label and for a SQL NULL.
			return values.get(label);
		}
	}
}
