// Stand-in for the host platform's job-details audit event: one step of an import job.
package com.mitebex.apex.audit;

public class DatasyncJobDetailsAuditEvent extends SynchronizerAuditEvent {
	private long id;

	public DatasyncJobDetailsAuditEvent(long orgId) {
		super(orgId);
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public void setParam1(String param1) { this.param1 = param1; }
	public void setParam2(String param2) { this.param2 = param2; }
}
