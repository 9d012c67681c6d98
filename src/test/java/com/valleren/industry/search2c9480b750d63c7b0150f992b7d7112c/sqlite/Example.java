/*
 * Builds a throwaway in-memory SQLite database from the SQL constants and prints its hot cities.
 * For each command-line word it then prints the cities whose name or province contains that word,
 * and stores the word in the search table. It ends by printing every stored keyword. The tables
 * and city rows are created first because every later query depends on them.
 */
package com.valleren.industry.search2c9480b750d63c7b0150f992b7d7112c.sqlite;

import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * What a caller does with SQL: an in-memory SQLite database stands in for the app's own.
 * Prints the hot cities, the cities found for each word given, and the kept keywords.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// An autoflushing UTF-8 stream lets the Chinese city names print correctly whatever the
		// platform's default encoding is.
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		try (Connection db = DriverManager.getConnection("jdbc:sqlite::memory:");
				Statement st = db.createStatement()) {
			st.execute(SQL.CREATE_CITY_TABLE);
			st.execute(SQL.CREATE_SEARCH_TABLE);
			st.execute(SQL.CREATE_HISTORY_TABLE);
			st.execute(SQL.INSERT_CITY);
			out.println("hot: " + cities(st.executeQuery(SQL.SELECT_HOTCITY)));
			try (PreparedStatement find = db.prepareStatement(SQL.SELECT_CITY);
					PreparedStatement keep = db.prepareStatement("INSERT INTO search(keyword) VALUES(?)")) {
				for (String word : args) {
					// Wrapping the word in % turns the exact match into a substring match, so 江
					// becomes %江%. The same pattern fills both placeholders of the city query.
					String pattern = "%" + word + "%";
					find.setString(1, pattern);
					find.setString(2, pattern);
					out.println(word + ": " + cities(find.executeQuery()));
					keep.setString(1, word);
					keep.executeUpdate();
				}
			}
			StringBuilder kept = new StringBuilder();
			try (ResultSet rs = st.executeQuery(SQL.SELECT_SEARCH)) {
				while (rs.next()) kept.append(rs.getString("keyword")).append(' ');
			}
			out.println("keywords: " + kept);
		}
	}

	/**
	 * Closes the result set it is given and returns cityparent/cityname pairs, each followed by a
	 * space. An empty result gives an empty string.
	 */
	private static String cities(ResultSet rs) throws Exception {
		StringBuilder names = new StringBuilder();
		try (ResultSet r = rs) {
			while (r.next()) names.append(r.getString("cityparent")).append('/').append(r.getString("cityname")).append(' ');
		}
		return names.toString();
	}
}
