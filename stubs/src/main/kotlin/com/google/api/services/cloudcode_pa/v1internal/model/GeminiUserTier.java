// Stand-in for the maker's code assist API model (cloudcode-pa v1internal): a tier an account has or may choose.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * The setters here return nothing, unlike the Google API client's service models, whose setters
 * return the model itself so that calls can be chained.
 */
public class GeminiUserTier extends GenericJson {
  @Key private String id;
  @Key private String name;
  @Key private Boolean isDefault;
  @Key private Boolean usesGcpTos;
  @Key private Boolean userDefinedCloudaicompanionProject;
  @Key private String upgradeSubscriptionText;

  public String getId() { return id; }

  public void setId(String id) { this.id = id; }

  public String getName() { return name; }

  public void setName(String name) { this.name = name; }

  public Boolean getIsDefault() { return isDefault; }

  public void setIsDefault(Boolean isDefault) { this.isDefault = isDefault; }

  public Boolean getUsesGcpTos() { return usesGcpTos; }

  public void setUsesGcpTos(Boolean usesGcpTos) { this.usesGcpTos = usesGcpTos; }

  public Boolean getUserDefinedCloudaicompanionProject() { return userDefinedCloudaicompanionProject; }

  public void setUserDefinedCloudaicompanionProject(Boolean userDefinedCloudaicompanionProject) { this.userDefinedCloudaicompanionProject = userDefinedCloudaicompanionProject; }

  public String getUpgradeSubscriptionText() { return upgradeSubscriptionText; }

  public void setUpgradeSubscriptionText(String upgradeSubscriptionText) { this.upgradeSubscriptionText = upgradeSubscriptionText; }
}
