package com.brinofen.data;

import com.brinofen.exception.HiException;
import com.brinofen.util.HiICSProperty;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the host server's database access, over JDBC. The URL is the system property
 * ecss.db.url; by default an H2 database under the work directory, created with conf/ec_terminfo.sql.
 */
public class HiDataBaseUtil {

	public static String getUrl() {
		String dir = HiICSProperty.getWorkDir();
		return System.getProperty("ecss.db.url", "jdbc:h2:" + dir + "/data/ecss;INIT=RUNSCRIPT FROM '" + dir + "/conf/ec_terminfo.sql'");
	}

	/** One HashMap per row, keyed by upper-case column name. */
	public List execQuery(String sql) throws HiException {
		try (Connection conn = DriverManager.getConnection(getUrl());
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			List rows = new ArrayList();
			while (rs.next()) {
				HashMap row = new HashMap();
				for (int i = 1; i <= meta.getColumnCount(); i++)
					row.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new HiException(e);
		}
	}
}
