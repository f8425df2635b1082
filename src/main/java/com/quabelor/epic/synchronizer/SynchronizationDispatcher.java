/*
 * Routes rows by table name to the synchronizer registered for that table, and finishes them all
 * together. The constructor gets the organisation and site services by bean name, loads the
 * organisation once, and registers a site synchronizer under DS_SITES.
 */
package com.quabelor.epic.synchronizer;

import com.mitebex.apex.datasynchronizer.DataSynchronizerLogManager;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.SiteService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.BeanFactory;

public class SynchronizationDispatcher {

  private final Map<String, Synchronizer> synchronizerByTableName = new HashMap<>();
  
  public SynchronizationDispatcher(final BeanFactory factory,
                                   final Long orgId,
                                   final DataSynchronizerLogManager dsLogManager) {
    OrganizationService orgService = 
      (OrganizationService) factory.getBean("transactionalOrganizationService");
    SiteService siteService = 
      (SiteService) factory.getBean("transactionalSiteService");
    
    Organization organization = orgService.fetchOrganization(orgId);

    SiteSynchronizer siteSynchronizer = new SiteSynchronizer(organization, siteService);
    siteSynchronizer.setLogManager(dsLogManager);
    this.synchronizerByTableName.put("DS_SITES", siteSynchronizer);
  }
  
  public boolean canHandle(final String tableName) {
    // Lookups upper-case the name, so ds_sites also matches. handle must only get names that
    // canHandle accepts, or the missing entry fails with a NullPointerException.
    return this.synchronizerByTableName.containsKey(tableName.toUpperCase());
  }
  
  public void handle(final String tableName, 
                     final Map<String, Object> params,
                     final long rowNumber) {
    this.synchronizerByTableName.get(tableName.toUpperCase()).queue(params, rowNumber);
  }
  
  public Synchronizer.SyncResult finish(final Synchronizer.Mode mode) {
    Synchronizer.SyncResult total = new Synchronizer.SyncResult();
    // Adds every synchronizer's counts into one result; the HashMap's iteration order decides
    // which finishes first.
    for (Synchronizer synchronizer : this.synchronizerByTableName.values()) {
      total.addAll(synchronizer.finish(mode));
    }
    return total;
  }
  
  
}
