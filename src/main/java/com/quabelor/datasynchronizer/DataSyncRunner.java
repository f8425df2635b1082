package com.quabelor.datasynchronizer;

import com.mitebex.apex.datasynchronizer.DataSynchronizerImpl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;

public class DataSyncRunner
{
	private static final String FILE_URL_PREFIX = "file:";
	private static final String DATASYNC_CONFIG = "alarmpoint-import.xml";
	private static final String DS_DB_CONFIG = ".ds.common.properties";

	/**
	 * @param orgId 		The Org id to sync
	 * @param pathToDsLib	The directory containing .ds.common.properties files
	 * @throws Exception
	 */
	public static DataSynchronizerImpl.SyncReturnValue runDataSyncForOrg(final long orgId, final String pathToDsLib, final String sourceName, final String dateSuffix)
			throws Exception
	{		
		// pathToDsLib goes onto the thread's class path before doWork runs, and -P gets only a bare
		// file name. For org 42 that name is "42.ds.common.properties".
		addToPath(pathToDsLib);
		
		final String[] args = new String[]{"-f", getPathToConfig(), "-P", orgId + DS_DB_CONFIG, "-c", sourceName};
		
		return DataSynchronizerImpl.doWork(args, false, dateSuffix);
	}

	private static String getPathToConfig() throws IOException
	{
		final URL url = DataSyncRunner.class.getClassLoader().getResource(DATASYNC_CONFIG);
		if (url == null)
		{
			throw new IOException("Could not find " + DATASYNC_CONFIG + " on the classpath");
		}

		// This strips "file:" and URL-decodes, so "file:/opt/a%20b/alarmpoint-import.xml" becomes
		// "/opt/a b/alarmpoint-import.xml"; a plus stays a plus. A resource inside a jar gives no
		// plain file and fails the check below.
		final File configFile = new File(URLDecoder.decode(url.toString().substring(FILE_URL_PREFIX.length()).replace("+", "%2B"), "UTF-8"));
		if (!configFile.isFile())
		{
			throw new IOException("Could not find " + DATASYNC_CONFIG + " on the classpath");
		}
		return configFile.getAbsolutePath();
	}
	
	/**
	 * Puts a folder on the class path of the current thread: since Java 9 the system class loader
	 * is no URLClassLoader, so the folder goes onto a URLClassLoader set as the thread's context
	 * class loader, where DataSync looks its -P file up.
	 */
	public static void addToPath(String fileName) throws Exception
	{
		File file = new File(fileName);
		URL url = file.toURI().toURL();
		Thread thread = Thread.currentThread();
		thread.setContextClassLoader(new URLClassLoader(new URL[]{url}, thread.getContextClassLoader()));
	}
}
