// Stand-in for the maker's code assist API model (cloudcode-pa v1internal): onboards the account to a tier in a project.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class OnboardUserRequest extends GenericJson {
  @Key private String tierId;
  @Key private String cloudaicompanionProject;

  public String getTierId() { return tierId; }

  public void setTierId(String tierId) { this.tierId = tierId; }

  public String getCloudaicompanionProject() { return cloudaicompanionProject; }

  public void setCloudaicompanionProject(String cloudaicompanionProject) { this.cloudaicompanionProject = cloudaicompanionProject; }
}
