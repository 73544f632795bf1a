// Stand-in for the maker's business AI code API model: a licence of an account in a Cloud project and region.
package com.google.cloud.businessaicode;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class License extends GenericJson {
  @Key private String userTier;
  @Key private String tierDisplayName;
  @Key private String projectId;
  @Key private String location;

  public String getUserTier() { return userTier; }

  public void setUserTier(String userTier) { this.userTier = userTier; }

  public String getTierDisplayName() { return tierDisplayName; }

  public void setTierDisplayName(String tierDisplayName) { this.tierDisplayName = tierDisplayName; }

  public String getProjectId() { return projectId; }

  public void setProjectId(String projectId) { this.projectId = projectId; }

  public String getLocation() { return location; }

  public void setLocation(String location) { this.location = location; }
}
