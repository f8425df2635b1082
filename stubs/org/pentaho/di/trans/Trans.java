// Stand-in for the Kettle engine's transformation run: runs the ExecSQL steps of a transformation in order.
package org.pentaho.di.trans;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pentaho.di.core.Result;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Trans {
	private static final Logger LOGGER = LoggerFactory.getLogger(Trans.class);
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	private final TransMeta transMeta;
	private final Map<String, String> variables = new HashMap<>();
	private final StringBuilder logText = new StringBuilder();
	private int errors;

	public Trans(TransMeta transMeta) {
		this.transMeta = transMeta;
	}

	public void setVariable(String name, String value) {
		variables.put(name, value);
	}

	/** Runs the steps one after another; the first SQL error counts as an error and stops the run. */
	public void execute(String[] arguments) throws KettleException {
		for (TransMeta.Step step : transMeta.getSteps()) {
			// Only ExecSQL steps run here, one after another inside execute, and other types are
			// skipped; Kettle runs every step type in its own thread.
			if (!"ExecSQL".equals(step.type)) {
				log("Step " + step.name + " of type " + step.type + " skipped");
				continue;
			}
			DatabaseMeta db = transMeta.findDatabase(step.connection);
			if (db == null) {
				throw new KettleException("Step " + step.name + " names unknown connection " + step.connection);
			}
			try (Connection connection = DriverManager.getConnection(db.getURL(), db.getUsername(), db.getPassword());
					Statement statement = connection.createStatement()) {
				for (String sql : substitute(step.sql).split(";")) {
					if (!sql.isBlank()) {
						statement.execute(sql);
					}
				}
				log("Step " + step.name + " finished");
			} catch (SQLException e) {
				errors++;
				log("Step " + step.name + " failed: " + e.getMessage());
				return;
			}
		}
	}

	/**
	 * Empty in this stub, unlike Kettle, which blocks here until the step threads end.
	 */
	public void waitUntilFinished() {
		// execute has already run every step.
	}

	public int getErrors() {
		return errors;
	}

	public Result getResult() {
		return new Result(logText.toString());
	}

	private String substitute(String sql) {
		Matcher m = VARIABLE.matcher(sql == null ? "" : sql);
		return m.replaceAll(r -> Matcher.quoteReplacement(variables.getOrDefault(r.group(1), r.group())));
	}

	private void log(String line) {
		LOGGER.info(line);
		logText.append(line).append('\n');
	}
}
