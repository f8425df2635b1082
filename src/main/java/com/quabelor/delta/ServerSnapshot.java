package com.quabelor.delta;

import com.quabelor.epic.snapshot.Snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites a snapshot's select query: drops excluded aliases, applies substitutions, turns non-key
 * columns into NULL for remove queries, strips ORDER BY, trims GROUP BY and inserts the org
 * filter.
 */
class ServerSnapshot {
	
	private String jobType;
	private String dbms;	
	private String query;	
	private List<String> columns;
	boolean isRemoveQuery;
	private List<String> aliasExcludes;	
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerSnapshot.class);	
	
	public ServerSnapshot(String jobType, Snapshot snapshot, long orgId, boolean isRemoveQuery, List<String> aliasExcludes) {
		this.jobType = jobType;
		this.dbms = snapshot.getDbms();
		this.columns = new ArrayList<String>();
		this.isRemoveQuery = isRemoveQuery;
		this.aliasExcludes = aliasExcludes;
		initQuery(snapshot, orgId);
	}
	
	
	public String getQuery() {
		return query;
	}
	
	/**
	 * For remove queries, 'R' stands in for ALARMPOINT_ACTION and NULL for non-key columns,
	 * matching initQuery. With no columns, substring(0, -1) throws.
	 */
	public String getColumns() {
		StringBuilder sb = new StringBuilder();
		for (String column : columns) {
			if (isRemoveQuery) {
				if("ALARMPOINT_ACTION".equals(column)) {
					sb.append("'R' AS ");
				} else {
					// Same key rule as remove queries in initQuery: WORKER_TEAM_KEY counts as
					// non-key.
					if(!column.contains("KEY") || "WORKER_TEAM_KEY".equals(column)) {
						sb.append("NULL AS ");
					}
				}
			}

			sb.append(column);
			sb.append(",");
		}		
		return sb.substring(0, sb.length() - 1);
	}

	public String getColumnNames() {
		StringBuilder sb = new StringBuilder();
		for (String column : columns) {
			sb.append(column);
			sb.append(",");
		}		
		return sb.substring(0, sb.length() - 1);
	}
	
	//Loop through aliases (everything that begins with ", " or "SELECT " and ends with "AS ").
	//Consider exclude columns and substitutions.
	private void initQuery(Snapshot snapshot, long orgId) {
		boolean collectColumns = true;
        
		// Only \n is replaced, so a \r stays in the text.
		this.query = snapshot.getQuery().replaceAll("\n", " "); //Convert multi-line to single line
		String tempQuery = "";  //We'll build up a temp query as we modify it from the original
		// Only an uppercase "AS " is matched. The alias stops at a comma, quote, caret or
		// whitespace.
		Pattern p = Pattern.compile("AS \"?([^,^\"^\\s]*)\"?"); //Matches "AS Alias", capturing the alias name
		Matcher m = p.matcher(query);
		
		//The last matcher.  We'll advance to this value during each loop.  That way we can operate
		//on the remainder of the string as we use matcher find() to advance to each column.
		int lastMatchIndex = 0; 		
		
		//This variable keeps track of whether we removed the last column for the purpose of determining if
		//we need to remove the comma following it.
		boolean isLastClauseSkipped = false; 
		
			
		// Loop through each column alias found in the select statement.  Omit unneeded columns.
		while (m.find()) {			
			String aliasToken = m.group(); //i.e. AS Alias
			String alias = m.group(1); //i.e. Alias
			
			//Determine whether this alias is a key column. Remove queries treat WORKER_TEAM_KEY as a non-key column.
			boolean keyColumn = alias.contains("KEY") || alias.contains("MEMBER_SEQUENCE_NUMBER") ||	alias.contains("FIELD_VALUE");
			if (isRemoveQuery) {
				keyColumn = alias.contains("KEY") && !"WORKER_TEAM_KEY".equals(alias);								
			} 						

			int startIndex = m.start();
			String content = this.query.substring(lastMatchIndex, startIndex);
			String contentTrimmed = content.trim();
			
			//The "content offset" variable represents the characters that, after being trimmed, start with
			//a comma, the word SELECT, or the word FROM.  We want to strip those off because later we will
			//be rebuilding the optimized query by appending the output of this function to itself.
			int contentOffset = 0;
			if (contentTrimmed.startsWith(",")) {
				contentOffset = content.indexOf(",") + 1;
			} else if (contentTrimmed.startsWith("SELECT")) {
				contentOffset = content.indexOf("SELECT") + 6;
			} else if (contentTrimmed.startsWith("FROM")) {
				// After FROM, later aliases are no longer added to columns, and Postgres casts
				// apply.
				contentOffset = content.indexOf("SELECT") + 6;
				collectColumns = false;
			}
			
			//Strip out the initial comma and surrounding whitespace.  We'll replace it later.
			//Also append the alias token (i.e. AS Alias) to our cleaned str
			content = content.substring(contentOffset);
			String clause = content.trim() + " " + aliasToken;
			clause = clause.trim();
			
			LOGGER.trace("Current Clause \"" + clause + "\".");
			
			//Parse our leading tokens.  If the clause is excluded, or if the last clause was skipped and
			//no column has been added yet, we want to remove the comma from the end.
						
			String leadingTokens = this.query.substring(lastMatchIndex, lastMatchIndex + contentOffset);
			boolean isSkipClause = (this.aliasExcludes != null && this.aliasExcludes.contains(alias));	

			// Example: in "SELECT a AS X, b AS Y" with X excluded, Y's leading ", " loses its
			// comma, which gives "SELECT b AS Y".
			if ((isLastClauseSkipped && this.columns.size() == 0) || isSkipClause) {
				if(leadingTokens.trim().endsWith(",")) {
					leadingTokens = leadingTokens.substring(0, leadingTokens.lastIndexOf(","));
				}
			}
			
			tempQuery += " " + leadingTokens + " ";
			LOGGER.trace("Appended leading tokens: " + leadingTokens);
							
			//If this is an exclude column, we won't process it further. 
			if(isSkipClause) {
				LOGGER.trace("Skipped clause \"" + clause + "\" because alias " + "\"" + alias + "\" is part of the exclude list.");
				isLastClauseSkipped = true;
			} else {						
				isLastClauseSkipped = false;
				
				//Get the string that this column should be substituted with.  This value can be
				//null if no substitution exists.
				String substitution = DeltaSubtitutionFactory.getSelectSubstition(jobType, this.dbms, snapshot.getTableName(), alias);
				
				//If this query is a REMOVE query and the current alias is not a key column,
				//then make this substitution a null.
				if (this.isRemoveQuery && !keyColumn) {
					substitution = "NULL";
					if("ALARMPOINT_ACTION".equals(alias)) {
						substitution="'R'";
					}
					//On Postgres, cast the substituted value to text outside the select list
					if(!collectColumns && this.dbms.equals("postgresql")) { 
						// Applies only once FROM has been passed.
						substitution = substitution + "::text";
					}					
				}
												
				if (substitution != null) {
					substitution = " " + substitution + " ";
					// The whole original expression is replaced and only the alias token is kept.
					clause = substitution + aliasToken;
					LOGGER.trace("Substituted \""+content+"\" with \""+substitution+"\"");											
				} else if(keyColumn && content.contains("|")){
					//A pipe in a key column expression without a substitution is treated as an error.
					LOGGER.error("Key column contains the pipe character. Query substitution for table '" + snapshot.getTableName() + "' may not be working correctly.");
					LOGGER.debug("Query so far: \n" + tempQuery);
					// Ends the process with -1 rather than build a query from an unsubstituted key
					// expression.
					System.exit(-1);
				}
				
				tempQuery += clause;
				LOGGER.trace("Appended clause: " + clause);
				// Only select-list aliases are collected, in order, so getColumns lines up with
				// the query.
				if(collectColumns) {
					this.columns.add(alias);
				}
			}
			// The next clause's text starts right after this alias token.
			lastMatchIndex = m.end();
		}				
	
		String restOfQuery = this.query.substring(lastMatchIndex,this.query.length());
		int orderByIndex = restOfQuery.lastIndexOf("ORDER ");

		if(orderByIndex >= 0) {
			//find the ending parenthesis indicating order by inside a function (ex: group_concat) 
			int endOfOrder = restOfQuery.indexOf(")", orderByIndex);	
			//no ending paren - probably a top level order by
			if(endOfOrder <= 0) {
				restOfQuery = restOfQuery.substring(0, orderByIndex);
			//ending paren found -- drop the order by but keep the text from the paren onward
			} else  {
				 restOfQuery = restOfQuery.substring(0, orderByIndex) + restOfQuery.substring(endOfOrder);
			}
		} 
		
		//Excluded columns are removed from the group by clause.
		if(this.aliasExcludes != null && aliasExcludes.size() > 0){
			
			//check for group by
			int idxGroupBy = restOfQuery.toUpperCase().lastIndexOf("GROUP BY");
			if(idxGroupBy > -1){
				// Runs on an uppercased copy, from the last GROUP BY, so the rebuilt GROUP BY list
				// is uppercase.
				Pattern groupByPattern = Pattern.compile("GROUP BY ([A-Z ,_0-9]*)");
			    Matcher groupByMatcher = groupByPattern.matcher(restOfQuery.toUpperCase());
			    List<String> wantedColumns = new ArrayList<String>();
			    
			    //put the group by columns into an array after removing excluded columns.
			    groupByMatcher.find(idxGroupBy);
				String columns = groupByMatcher.group(1);
				for(String c: columns.split(",")){
					if(!aliasExcludes.contains(c.trim())){
						wantedColumns.add(c);
					}
				}
				
				// Text after the matched column list is appended again. If no columns remain, the
				// GROUP BY words are left out.
				String afterColumns = restOfQuery.substring(groupByMatcher.end());
				restOfQuery = restOfQuery.substring(0, idxGroupBy);
				
				//add the group by columns not in the exclude list back.
				if(wantedColumns.size() > 0){
					restOfQuery += "GROUP BY ";
					for(String c : wantedColumns){
						restOfQuery += c + ","; 
					}
					
					//remove trailing comma
					restOfQuery = restOfQuery.substring(0, restOfQuery.lastIndexOf(","));
				}
				restOfQuery += afterColumns;
			}					
		}
		
		tempQuery += restOfQuery;
		LOGGER.trace("Appended reaminder of query: " + restOfQuery);
					
		//Finish by substituting the filters.
		this.query = tempQuery;
		String orgFilter = DeltaSubtitutionFactory.getFilters(snapshot.getTableName(), orgId);

		if (orgFilter == null) {
			LOGGER.error("Missing org filter for table " + snapshot.getTableName());
			// A query without an org filter is never returned. The process ends instead.
			System.exit(-1);
		}
		
		// Every copy of the marker is replaced. Since the query is now one line, an unreplaced
		// "--" would comment out the rest of it.
		this.query = this.query.replace("-- REPLACE_WITH_ORG_FILTER", orgFilter);
	}
}
