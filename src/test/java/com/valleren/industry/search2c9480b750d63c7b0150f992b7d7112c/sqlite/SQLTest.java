/*
 * Checks the SQL constants against a fresh in-memory SQLite database that each test opens before
 * it runs and closes after, so no rows carry over between tests. Setup creates the three tables
 * and loads the city list. Helpers bind parameters and flatten each result row into a pipe-joined
 * string such as 江西|九江|101240201|0, so whole rows compare as plain strings.
 */
package com.valleren.industry.search2c9480b750d63c7b0150f992b7d7112c.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SQLTest {
	private Connection db;
	private Statement st;

	@BeforeEach
	void open() throws SQLException {
		db = DriverManager.getConnection("jdbc:sqlite::memory:");
		st = db.createStatement();
		st.execute(SQL.CREATE_CITY_TABLE);
		st.execute(SQL.CREATE_SEARCH_TABLE);
		st.execute(SQL.CREATE_HISTORY_TABLE);
		st.execute(SQL.INSERT_CITY);
	}

	@AfterEach
	void close() throws SQLException {
		db.close();
	}

	@Test
	void cityListIsStoredInOneInsert() throws SQLException {
		List<String> cities = rows(st.executeQuery("SELECT * FROM city"));
		// Row count, distinct rows and distinct city codes all equal 360, so the one insert loads
		// 360 cities with no repeated code.
		assertEquals(360, cities.size());
		assertEquals(360, new HashSet<>(cities).size());
		assertEquals(360, rows(st.executeQuery("SELECT DISTINCT citycode FROM city")).size());
		assertTrue(cities.containsAll(Arrays.asList("北京|北京|101010100|1", "浙江|湖州|101210201|0", "广西|北海|101301301|0")));
	}

	@Test
	void hotCitiesAreThoseStoredWithIshotOne() throws SQLException {
		List<String> names = new ArrayList<>();
		for (String row : rows(st.executeQuery(SQL.SELECT_HOTCITY))) {
			// The last field is the hot flag, so each hot row must end in |1; field 1 after the
			// split is the city name.
			assertTrue(row.endsWith("|1"), row);
			names.add(row.split("\\|")[1]);
		}
		assertEquals(new HashSet<>(Arrays.asList("北京", "上海", "天津", "重庆", "香港", "澳门", "台湾", "沈阳", "郑州", "武汉",
				"长沙", "济南", "南京", "太原", "西安", "成都", "昆明", "杭州", "厦门", "广州", "深圳")), new HashSet<>(names));
		assertEquals(21, names.size());
	}

	@Test
	void citySearchMatchesNameOrProvince() throws SQLException {
		List<String> expected = new ArrayList<>();
		for (String row : rows(st.executeQuery("SELECT * FROM city"))) {
			String[] f = row.split("\\|");
			// Builds the expected rows independently of the query: a row qualifies when its
			// province (field 0) or its name (field 1) contains 江.
			if (f[0].contains("江") || f[1].contains("江")) expected.add(row);
		}
		List<String> found = findCities("%江%");
		assertTrue(found.contains("江西|九江|101240201|0"));
		assertTrue(found.contains("海南|昌江|101310206|0"));
		assertEquals(sorted(expected), sorted(found));
	}

	@Test
	void citySearchRules() throws SQLException {
		assertEquals(Arrays.asList("江西|九江|101240201|0"), findCities("九江"));
		// Without % the match is exact on either column. 九江 finds one row and 江 alone finds none.
		// 浙江 finds the 11 cities whose province is 浙江, and none of them is named 浙江.
		assertEquals(Collections.emptyList(), findCities("江"));
		List<String> zhejiang = findCities("浙江");
		assertEquals(11, zhejiang.size());
		for (String row : zhejiang) assertTrue(row.startsWith("浙江|") && !row.contains("|浙江|"), row);
		assertEquals(Collections.emptyList(), findCities("%纽约%"));
	}

	@Test
	void searchKeywordsAreListedAndCleared() throws SQLException {
		keyword("杭州");
		keyword("江");
		assertEquals(sorted(Arrays.asList("杭州", "江")), sorted(rows(st.executeQuery(SQL.SELECT_SEARCH))));
		// A keyword inserted after the clear must be the only row left.
		st.execute(SQL.DELETE_SEARCH);
		assertEquals(Collections.emptyList(), rows(st.executeQuery(SQL.SELECT_SEARCH)));
		keyword("深圳");
		assertEquals(Arrays.asList("深圳"), rows(st.executeQuery(SQL.SELECT_SEARCH)));
	}

	@Test
	void historyIsListedFoundByTitleAndCleared() throws SQLException {
		history("7", "西湖");
		history("8", "鼓浪屿");
		assertEquals(sorted(Arrays.asList("7|hotel|u|西湖|c|n|99|i|t", "8|hotel|u|鼓浪屿|c|n|99|i|t")),
				sorted(rows(st.executeQuery(SQL.SELECT_HISTORY))));
		PreparedStatement byId = db.prepareStatement(SQL.SELECT_HISTORY_BYID);
		// The parameter is matched against the title, the fourth value: 鼓浪屿 finds row 8, while the
		// id 8 finds nothing.
		byId.setString(1, "鼓浪屿");
		assertEquals(Arrays.asList("8|hotel|u|鼓浪屿|c|n|99|i|t"), rows(byId.executeQuery()));
		byId.setString(1, "8");
		assertEquals(Collections.emptyList(), rows(byId.executeQuery()));
		st.execute(SQL.DELETE_HISTORY);
		assertEquals(Collections.emptyList(), rows(st.executeQuery(SQL.SELECT_HISTORY)));
		history("9", "外滩");
		assertEquals(Arrays.asList("9|hotel|u|外滩|c|n|99|i|t"), rows(st.executeQuery(SQL.SELECT_HISTORY)));
	}

	/**
	 * Binds the same pattern to both placeholders, so the caller supplies its own % wildcards or
	 * none.
	 */
	private List<String> findCities(String pattern) throws SQLException {
		PreparedStatement find = db.prepareStatement(SQL.SELECT_CITY);
		find.setString(1, pattern);
		find.setString(2, pattern);
		return rows(find.executeQuery());
	}

	private void keyword(String word) throws SQLException {
		PreparedStatement insert = db.prepareStatement("INSERT INTO search(keyword) VALUES(?)");
		insert.setString(1, word);
		insert.executeUpdate();
	}

	/**
	 * Only the id and title vary, so whole rows are predictable: id 7 with title 西湖 gives
	 * 7|hotel|u|西湖|c|n|99|i|t.
	 */
	private void history(String id, String title) throws SQLException {
		PreparedStatement insert = db.prepareStatement("INSERT INTO history VALUES(?,?,?,?,?,?,?,?,?)");
		String[] values = {id, "hotel", "u", title, "c", "n", "99", "i", "t"};
		for (int i = 0; i < values.length; i++) insert.setString(i + 1, values[i]);
		insert.executeUpdate();
	}

	/**
	 * Closes the given result set and joins each row's columns in order with |. It reads the
	 * column count from the metadata, so it works for any query shape.
	 */
	private static List<String> rows(ResultSet rs) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (ResultSet r = rs) {
			int n = r.getMetaData().getColumnCount();
			while (r.next()) {
				StringBuilder row = new StringBuilder(r.getString(1));
				for (int i = 2; i <= n; i++) row.append('|').append(r.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/**
	 * Sorts in place and returns the same list, so order-insensitive checks can use equals. The
	 * caller's list is changed.
	 */
	private static List<String> sorted(List<String> list) {
		Collections.sort(list);
		return list;
	}
}
