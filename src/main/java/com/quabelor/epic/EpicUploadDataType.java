package com.quabelor.epic;

/**
 * The kinds of EPIC upload: FILE is a zip of CSV files with a manifest (zip sync), EXPORT a file of
 * JSON lines (cloud sync). The data_type column of epic_uploads holds the name.
 */
public enum EpicUploadDataType {
	FILE, EXPORT;

	public static boolean isZipSync(String dataType) {
		return FILE.name().equalsIgnoreCase(dataType);
	}

	public static boolean isCloudSync(String dataType) {
		return EXPORT.name().equalsIgnoreCase(dataType);
	}
}
