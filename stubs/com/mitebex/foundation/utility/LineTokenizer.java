// Stand-in for the host platform's CSV line tokenizer: splits one CSV line into its fields.
package com.mitebex.foundation.utility;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class LineTokenizer {

	/** Quoted fields keep their commas, trailing empty fields are kept, and "" gives one empty field. */
	public String[] getTokens(String line) {
		try (CSVParser parser = CSVParser.parse(line, CSVFormat.DEFAULT)) {
			List<CSVRecord> records = parser.getRecords();
			return records.isEmpty() ? new String[] {""} : records.get(0).values();
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read CSV line: " + line, e);
		}
	}
}
