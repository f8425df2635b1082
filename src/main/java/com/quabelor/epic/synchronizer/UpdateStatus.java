package com.quabelor.epic.synchronizer;

public enum UpdateStatus {
    CLEAN, MODIFIED, WARNING, ERROR;
    
    /**
     * Status merge strategy. The highest severity status will be returned,
     * according to the enumeration order.
     * @param status1
     * @param status2
     * @return The highest severity status.
     */
    public static UpdateStatus merge(UpdateStatus status1, UpdateStatus status2) {
        // Null counts as CLEAN. The ranking comes from these checks, not ordinal(), so reordering
        // the constants leaves it unchanged.
        if (status1 == ERROR || status2 == ERROR) return ERROR;
        else if (status1 == WARNING || status2 == WARNING) return WARNING;
        else if (status1 == MODIFIED || status2 == MODIFIED) return MODIFIED;
        else return CLEAN;
    }
}
