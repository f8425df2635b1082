// Stand-in for the host platform's table-summary audit event: one table's sync totals.
package com.mitebex.apex.audit;

public class SynchronizerTableSummaryAuditEvent extends SynchronizerAuditEvent {
}
