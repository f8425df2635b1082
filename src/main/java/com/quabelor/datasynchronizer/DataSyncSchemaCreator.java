/*
 * Builds a per-organization staging schema for DataSync. The static factory picks an Oracle or
 * Postgres subclass from the JDBC URL, and createDataSyncSchemaForOrg then drops and recreates the
 * schema, copies each table TableInfo lists three times into it, and writes a properties file
 * pointing at it. The base class holds the production settings and the order of steps, while each
 * subclass supplies dialect SQL through the abstract hooks. The schema name sits in a static
 * field, so schemaName reports what the last call on any instance built. The config file name ends
 * in the org id plus .ds.common.properties, matching what DataSyncRunner passes with -P.
 */
package com.quabelor.datasynchronizer;

import com.mitebex.apex.database.AlarmPointSupportedDBMS;
import com.mitebex.apex.exceptions.AlarmPointUnsupportedDatabaseException;
import com.mitebex.foundation.security.SymmetricCipherException;
import com.mitebex.foundation.security.UniversalTripleDES;
import com.quabelor.epic.serialization.TableInfo;
import com.quabelor.epic.util.DataSourceCreator;
import com.quabelor.epic.util.PropertiesLoader;
import com.quabelor.epic.util.TableInfoUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

abstract public class DataSyncSchemaCreator
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DataSyncSchemaCreator.class);
	
	/**
	 * Every staging schema name starts with this, followed by the org id and the database user id,
	 * for example DS_42_105.
	 */
	public static final String DS_SCHEMA_PREFIX = "DS_";
	/**
	 * Extra column every staging table gets, filled with -1 by the CREATE TABLE ... AS SELECT in
	 * both dialects.
	 */
	public static final String DS_LINE_NUMBER_COLUMN = "LINE_NUMBER";
	
	/**
	 * Config for the privileged connection the Oracle subclass uses; the Postgres subclass works
	 * with the production properties instead.
	 */
	public static final String DBA_DB_CONFIG = "epic.properties";
	private static final String DS_DB_CONFIG = ".ds.common.properties";
	
	// each source table is created once per suffix
	private static final String[] DS_TABLE_SUFFIX = {"", "_T", "_D"};
	
	/**
	 * Shared by all instances and set at the start of createDataSyncSchemaForOrg, so it keeps the
	 * last name built even if later steps failed, and is null before the first call.
	 */
	private static String epic_ds_schema;

	/**
	 * Production connection settings read once from the given properties; URL, password and driver
	 * are copied into each org's config file.
	 */
	private String prodDbUrl;
	private String prodDbUser;
	private String prodDbPass;
	private String prodDbDriver;
	private String sanPath;

	private DataSyncSchemaCreator(final Properties props, final String sanPath) throws IOException
	{
		this.prodDbUrl = PropertiesLoader.getMandatoryProperty(props, "JDBC_URL");
		this.prodDbUser = PropertiesLoader.getMandatoryProperty(props, "JDBC_USERNAME");
		this.prodDbPass = PropertiesLoader.getMandatoryProperty(props, "JDBC_PASSWORD");
		this.prodDbDriver = PropertiesLoader.getMandatoryProperty(props, "JDBC_DRIVER_CLASS_NAME");
		
		this.sanPath = sanPath;
	}
	
	/**
	 * Any database type other than Oracle or Postgres throws
	 * AlarmPointUnsupportedDatabaseException, so callers get a working creator or an exception.
	 */
	public static DataSyncSchemaCreator newInstance(final Properties props, final String sanPath) throws IOException
	{
		AlarmPointSupportedDBMS dbms = AlarmPointSupportedDBMS.getDBType(PropertiesLoader.getMandatoryProperty(props, "JDBC_URL"));
		switch (dbms)
		{
			case ORACLE:
				return new OracleDataSyncSchemaCreator(props, sanPath);
			
			case POSTGRES:
				return new PostgresDataSyncSchemaCreator(props, sanPath);
				
			default:
				throw new AlarmPointUnsupportedDatabaseException("Database not supported: " + dbms);
		}
	}
	
	public static String schemaName()
	{
		return epic_ds_schema;
	}
	
	/**
	 * The staging schema reuses the production password: Oracle sets it on the new user and the
	 * org config file stores it.
	 */
	public String dbPasswordToUse()
	{
		return this.prodDbPass;
	}
	
	/**
	 * Steps run in a fixed order: name the schema, recreate it, build the tables, write the config
	 * file, then open a data source from that file; each needs the one before it.
	 */
	public DataSource createDataSyncSchemaForOrg(final long orgId)
			throws DataAccessException, SymmetricCipherException, IOException, SQLException
	{
		try
		{
			// For org 42 and a database user id of 105 this gives DS_42_105, and dsUser becomes
			// ds_42_105.
			epic_ds_schema = DS_SCHEMA_PREFIX + orgId + "_"
					+ getDatabaseUserId();

			final String dsUser = epic_ds_schema.toLowerCase();
	
			createSchema(dsUser);
	        	
			createStagingTablesForSchema(dsUser);
	
			final String dsConfigFile = createDbConfigForSchema(dsUser, orgId);
			final DataSource dsDataSource = DataSourceCreator.getDataSource(dsConfigFile);
			// Getting a connection here makes a config file with wrong settings fail now, with
			// SQLException, instead of at first use.
			dsDataSource.getConnection().setAutoCommit(true);
				
			return dsDataSource;
		}
		finally
		{
			// This runs on success and on failure. Only a SingleConnectionDataSource is reset: its
			// connection is closed and a new one opens on the next organization's use.
			closeConnection();
		}
	}

	/**
	 * The outer loop runs over suffixes, so every table is built plain, then with _T, then with
	 * _D; with N tables that is 3N CREATE TABLE statements plus their keys.
	 */
	private void createStagingTablesForSchema(final String dsUser) throws DataAccessException
	{
		for (final String tableSuffix : DS_TABLE_SUFFIX)
		{
			for (String tableName : TableInfo.getTableNames())
			{
				final String tableNameToCreate = tableName + tableSuffix;
				// Keys are looked up by the base name, so the three copies of a table share the
				// same key columns.
				final String primaryKey = StringUtils.join(TableInfo.getPrimaryKeys(tableName), ", ");
		        
				LOGGER.info("Creating table " + tableNameToCreate);
		        
				final String qualifiedTableName = (dsUser + "." + tableNameToCreate);
				
		        final String columns = getTableColumns(tableName);

		        createTable(tableName, qualifiedTableName, columns);

		        // Make every copied column nullable in the staging table
		        for (final String c : columns.split(","))
		        {
		        	try
					{
		        		// Each piece of the comma-split column list is altered alone, so one
		        		// failing column does not stop the others.
		        		makeColumnNullable(qualifiedTableName, c);
					}
					catch (Exception ex)
					{
						// not treated as an error; the column may already be nullable
						LOGGER.debug("Warning: Cannot make column nullable: " + ex.getMessage());
					}
		        }
		        
		        // Drops the first three characters, so DS_USERS gives USERS_PK and DS_USERS_T
		        // gives USERS_T_PK; the suffix keeps the three constraint names apart.
		        final String primaryKeyName = tableNameToCreate.substring(3, tableNameToCreate.length()) + "_PK";
		        LOGGER.info("Adding Primary Key Constraint " + primaryKeyName + " for table "
		                + tableNameToCreate);
		        final String createPrimaryKeyQuery = "ALTER TABLE "
		                + qualifiedTableName
		                + " \n" +
		                "  ADD CONSTRAINT " + primaryKeyName + " PRIMARY KEY ("
		                + primaryKey + ")";
		        execute(createPrimaryKeyQuery);
		        
		        // Compares the base name, so the plain, _T and _D copies of DS_USERS all get the
		        // unique user_id constraint.
		        if (tableName.equals("DS_USERS"))
		        {
		            execute("ALTER TABLE " + qualifiedTableName + " ADD UNIQUE (user_id)");
		        }
			}
		}
    }

	private String createDbConfigForSchema(final String dsUser, final long orgId)
			throws SymmetricCipherException
	{
		// With sanPath /san and org 42 this is /san/42/42.ds.common.properties where the separator
		// is a slash.
		final String dsConfigFilePath = this.sanPath + File.separator + orgId
				+ File.separator + orgId
				+ DS_DB_CONFIG;

		final UniversalTripleDES cipher = new UniversalTripleDES();
		cipher.initialize();

		Properties props = new Properties();
		// getUser decides the login: Oracle uses the new schema user, Postgres keeps the
		// production user and relies on DEFAULT_SCHEMA to reach the staging schema.
		props.setProperty("JDBC_USERNAME", getUser(dsUser));
		props.setProperty("JDBC_URL", this.prodDbUrl);
		props.setProperty("JDBC_PASSWORD", this.prodDbPass);
		props.setProperty("JDBC_DRIVER_CLASS_NAME", this.prodDbDriver);
		props.setProperty("DEFAULT_SCHEMA", dsUser);
		cipher.storeProperties(props, dsConfigFilePath);

		LOGGER.info("updating dsDbConfigFile at " + dsConfigFilePath);

		return dsConfigFilePath;
	}

    /**
     * Resets only the privileged data source from getDataSource; the data source built from the
     * org file goes back to the caller untouched.
     */
    private void closeConnection()
    {
		LOGGER.debug("Closing database connection");
		final DataSource dataSource = getDataSource();
		if (dataSource instanceof SingleConnectionDataSource)
		{
			((SingleConnectionDataSource)dataSource).resetConnection();
		}
    }
    
    /**
     * Executes a sql statement using a connection with permission to create schemas
     */
    abstract void execute(final String sql);
    
    /**
     * Get the privileged connection's data source
     */
    abstract DataSource getDataSource();
    
    /**
     * Must leave an empty schema named after dsUser; both subclasses drop an existing one with
     * CASCADE first, so earlier staging data is lost.
     */
    abstract void createSchema(final String dsUser);
    /**
     * Maps the schema name to the login written into the org config file.
     */
    abstract String getUser(final String dsUser);
    
	/**
	 * Returns a comma-separated column list for tableName in the production schema;
	 * createStagingTablesForSchema both selects it and splits it on commas.
	 */
	abstract String getTableColumns(String tableName);
	abstract void createTable(String tableName, final String qualifiedTableName, final String columns);
	abstract void makeColumnNullable(String tableName, String columnExpression);
    
	/**
	 * Becomes the last part of the schema name, so orgs synced under different database users get
	 * different schemas.
	 */
	abstract long getDatabaseUserId();
    /**
     * Schema holding the production tables that createTable copies from.
     */
    abstract String getQuabelorSchema();
    
    private final static class OracleDataSyncSchemaCreator extends DataSyncSchemaCreator
    {
    	private static final String QUERY_USER = "SELECT count(*) FROM all_users WHERE username = ?";
    	private static final String QUERY_USER_ID = "SELECT user_id FROM all_users WHERE upper(username) = ?";
    	
    	/**
    	 * Built from epic.properties, apart from the production credentials; as a field
    	 * initializer it runs after the superclass constructor has stored those.
    	 */
    	private JdbcTemplate dbaTemplate = new JdbcTemplate(DataSourceCreator.getDataSource(DBA_DB_CONFIG));
    	
    	private OracleDataSyncSchemaCreator(final Properties props, final String sanPath) throws IOException
    	{
			super(props, sanPath);
    	}
    	
    	@Override
    	void createSchema(final String dsUser)
    	{
    		final String user = getUser(dsUser);
    		// The name is upper-case, as Oracle stores unquoted user names; a nonzero count means
    		// the user exists and is dropped with all its objects.
    		if (0 != dbaTemplate.queryForInt(QUERY_USER, new Object[]{ user }))
    		{
        		LOGGER.info("Dropping DataSync schema " + user);
    			dbaTemplate.execute("DROP USER " + user + " CASCADE");
    		}
    		
    		LOGGER.info("Creating DataSync Schema " + user);
    		// The new user gets the production password and can log in, create tables and use
    		// unlimited space in the USERS tablespace.
    		dbaTemplate.execute("CREATE USER " + user + " IDENTIFIED BY \"" + dbPasswordToUse() + "\" DEFAULT TABLESPACE USERS");
    		dbaTemplate.execute("GRANT CONNECT to " + user);
    		dbaTemplate.execute("GRANT CREATE table to " + user);
    		dbaTemplate.execute("ALTER user " + user + " QUOTA unlimited ON USERS");
    	}
    	
    	@Override
    	String getTableColumns(final String tableName)
    	{
            return TableInfoUtil.queryColumnsForTable(dbaTemplate, getQuabelorSchema(), tableName);
    	}

    	@Override
    	void createTable(final String tableName, final String table, final String columns)
    	{
    		// WHERE 1 = 2 matches no rows, so only the column layout is copied, plus LINE_NUMBER
    		// as -1; the schema name is quoted, so it must match the stored upper-case name.
    		final String createTableQuery = "CREATE TABLE "
		        + table
		        + " AS SELECT "
		        + columns
		        + " , -1 "
		        + DS_LINE_NUMBER_COLUMN
			    + " FROM \""
			    + getQuabelorSchema()
			    + "\"."
			    + tableName
			    + " WHERE 1 = 2";
    		dbaTemplate.execute(createTableQuery);
    	}
    	
    	@Override
    	void makeColumnNullable(final String tableName, final String columnName)
    	{
    		execute("ALTER TABLE " + tableName + " MODIFY (" + columnName + " NULL)");
    	}
    	
    	@Override
    	long getDatabaseUserId()
    	{
    		// Looks up all_users.user_id for the production login, with both sides compared in
    		// upper case.
    		return dbaTemplate.queryForLong(QUERY_USER_ID, new Object[]{ getUser(super.prodDbUser) });
    	}
    	
    	@Override
    	String getUser(final String dsUser)
    	{
    		return dsUser.toUpperCase();
    	}
    	
    	@Override
    	String getQuabelorSchema()
    	{
    		return super.prodDbUser.toUpperCase();
    	}
    	
    	@Override
    	void execute(final String sql)
    	{
    		dbaTemplate.execute(sql);
    	}
    	
    	@Override
    	DataSource getDataSource()
    	{
    		return this.dbaTemplate.getDataSource();
    	}
    }
    
    private final static class PostgresDataSyncSchemaCreator extends DataSyncSchemaCreator
	{
    	private static final String QUERY_SCHEMA = "SELECT count(*) from pg_namespace WHERE nspname = ?";
    	private static final String QUERY_USER_ID = "SELECT oid FROM pg_roles WHERE rolname = ?";
    	
		private JdbcTemplate dbTemplate;
		
		private PostgresDataSyncSchemaCreator(final Properties props, final String sanPath) throws IOException
		{
			super(props, sanPath);
			// Every statement here, including DROP SCHEMA, runs with the production credentials,
			// unlike the separate DBA connection of the Oracle subclass.
			this.dbTemplate = new JdbcTemplate(DataSourceCreator.getDataSource(props));
		}
    	
		@Override
    	void createSchema(final String dsUser)
    	{
    		// Checks pg_namespace with the lower-case name, which is how Postgres stores the
    		// unquoted name CREATE SCHEMA uses.
    		if (0 != dbTemplate.queryForInt(QUERY_SCHEMA, new Object[]{ dsUser }))
    		{
        		LOGGER.info("Dropping DataSync schema " + dsUser);
        		dbTemplate.execute("DROP SCHEMA " + dsUser + " CASCADE");
    		}
    		
    		LOGGER.info("Creating DataSync Schema " + dsUser);
    		dbTemplate.execute("CREATE SCHEMA " + dsUser);
    	}

    	@Override
    	String getTableColumns(final String tableName)
    	{
            return TableInfoUtil.queryColumnsForTable(dbTemplate, getQuabelorSchema(), tableName);
    	}
    	
    	@Override
    	void createTable(final String tableName, final String table, final String columns)
    	{
    		// Same no-row copy as Oracle, but the source schema is always public and is not
    		// quoted.
    		this.dbTemplate.execute("CREATE TABLE " + table
		        + " AS SELECT "
		        + columns
		        + " , -1 "
		        + DS_LINE_NUMBER_COLUMN
		        + " FROM "
		        + getQuabelorSchema()
		        + "."
		        + tableName
		        + " WHERE 1 = 2");
    	}
    	
    	@Override
    	void makeColumnNullable(final String tableName, final String columnName)
    	{
    		execute("ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " DROP NOT NULL");
    	}
    	
    	@Override
    	long getDatabaseUserId()
    	{
    		// Returns the oid of the production role from pg_roles, which becomes the number in
    		// the schema name.
    		return dbTemplate.queryForLong(QUERY_USER_ID, new Object[]{ super.prodDbUser });
    	}
    	
    	@Override
    	String getUser(final String dsUser)
    	{
    		// Ignores dsUser: the org config logs in as the production user.
    		return super.prodDbUser;
    	}
    	
    	@Override
    	String getQuabelorSchema()
    	{
    		return "public";
    	}
    	
    	@Override
    	void execute(final String sql)
    	{
    		dbTemplate.execute(sql);
    	}
    	
    	@Override
    	DataSource getDataSource()
    	{
    		return this.dbTemplate.getDataSource();
    	}
	}
}
