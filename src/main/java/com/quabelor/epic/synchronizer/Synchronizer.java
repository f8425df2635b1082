/*
 * Defines the contract for table synchronizers: rows are queued one at a time, then finish applies
 * them in the given Mode and reports the counts.
 */
package com.quabelor.epic.synchronizer;

import java.util.Map;

public interface Synchronizer {

	public void queue(Map<String, Object> row, long rowNumber);
	
	public SyncResult finish(Mode mode);
	
	public enum Mode {
		MIRROR, SYNC;
	}
	
	/**
	 * The increment methods are package-private, so only this package's synchronizers change the
	 * counts; addAll adds another result's three counts into this one.
	 */
	public static class SyncResult {
		private int successes = 0;
		private int failures = 0;
		private int partialFailures = 0;
		
		public int getSuccesses() {
			return successes;
		}

		int incSuccesses() {
			successes++;
			return successes;
		}

		public int getFailures() {
			return failures;
		}

		int incFailures() {
			failures++;
			return failures;
		}

		public int getPartialFailures() {
			return partialFailures;
		}

		int incPartialFailures() {
			partialFailures++;
			return partialFailures;
		}

		void addAll(SyncResult other) {
			successes += other.getSuccesses();
			failures += other.getFailures();
			partialFailures += other.getPartialFailures();
		}
		
	}
	
}
