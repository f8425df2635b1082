/*
 * Starts the control server, checks the Java version, and reads two arguments: a command and an
 * installation directory. It points user.dir at that directory, runs the Importer for the only
 * accepted command, "import", and turns the outcome into an exit code: 0 for success, 2 when the
 * import reports errors, -1 for bad input or any exception.
 */
package com.quabelor.epic.control.server;

import com.quabelor.epic.util.EpicVersionUtil;
import com.quabelor.epic.util.JavaVersionVerifier;

import java.io.IOException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
	private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);
	/**
	 * Escaped so that it matches a literal pipe when used as a regular expression, such as with
	 * String.split.
	 */
	public static final String PROPERTY_DELIMITER  = "\\|";
	
	private static final String USAGE = 
			"Usage:\n"
					+ "  epic import <EPIC Installation Directory> (Imports database export files into the staging tables, then runs the DataSynchronizer)";
	
	public static void main(String[] args) {		
		LOGGER.info("E.P.I.C. Control Server " + EpicVersionUtil.getEpicVersion());

		JavaVersionVerifier.verifyJava6();
		
		// Checked before either argument is read, so a short argument list exits instead of
		// indexing past the array.
		if(args.length < 2) {
			LOGGER.error("Missing parameter. \n" + USAGE);
			System.exit(-1);
		}
		String command = args[0].trim();			
		String epicDir = args[1].trim();
		
		//Point user.dir at the installation directory.
		System.setProperty("user.dir", epicDir);
		
		if ("import".equals(command)) {
			// Every catch branch exits, so only the Importer's return value can reach the check
			// below.
			boolean success = true;
			try {
				success = new Importer().importEpicUploads();
			} catch (IOException e) {
				LOGGER.error("Could not create database connection.  " + e.getLocalizedMessage(), e);
				System.exit(-1);
			} catch (SQLException e) {
				LOGGER.error("Could not create database connection.  " + e.getLocalizedMessage(), e);
				System.exit(-1);
			} catch (Exception e) {
				LOGGER.error("An exception occured during the processing of EPIC upload files. " + e.getLocalizedMessage(), e);
				System.exit(-1);
			}
			
			if (!success){
				LOGGER.error("One or more errors occurred during the processing of EPIC upload files");
				// Exit code 2 tells reported processing errors apart from the -1 used for setup
				// failures and exceptions.
				System.exit(2);
			}
			LOGGER.info("EPIC upload process completed successfully");
			System.exit(0);
		} else {
			LOGGER.error("Invalid command '" + command + "'.");
			System.exit(-1);
		}
	}
}
