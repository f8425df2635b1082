/*
 * Checks that UpdateStatus.merge keeps the more severe of two statuses, in the order CLEAN,
 * MODIFIED, WARNING, ERROR. A null leaves the other status unchanged, and two nulls give CLEAN.
 */
package com.quabelor.epic.synchronizer;

import static com.quabelor.epic.synchronizer.UpdateStatus.CLEAN;
import static com.quabelor.epic.synchronizer.UpdateStatus.ERROR;
import static com.quabelor.epic.synchronizer.UpdateStatus.MODIFIED;
import static com.quabelor.epic.synchronizer.UpdateStatus.WARNING;
import static com.quabelor.epic.synchronizer.UpdateStatus.merge;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UpdateStatusTest {

	@Test
	public void mergeKeepsHighestSeverity() {
		assertEquals(CLEAN, merge(null, null));
		assertEquals(MODIFIED, merge(CLEAN, MODIFIED));
		assertEquals(WARNING, merge(WARNING, MODIFIED));
		assertEquals(ERROR, merge(WARNING, ERROR));
		assertEquals(ERROR, merge(ERROR, null));
	}
}
