// Stand-in for the host platform's DataSync report keeper: the failure totals of one run.
package com.mitebex.apex.datasynchronizer.reporting;

public final class ReportKeeper {

	private ReportKeeper() {
	}

	public static class SummaryReport {
		private final int failureCount;
		private final int partiallyFailureCount;

		public SummaryReport(int failureCount, int partiallyFailureCount) {
			this.failureCount = failureCount;
			this.partiallyFailureCount = partiallyFailureCount;
		}

		public int getFailureCount() { return failureCount; }
		public int getPartiallyFailureCount() { return partiallyFailureCount; }
	}
}
