// Stand-in for the maker's code assist API model (cloudcode-pa v1internal): the project the account was onboarded to, or why not.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class OnboardUserResponse extends GenericJson {
  @Key private CloudaicompanionProject cloudaicompanionProject;
  @Key private OnboardUserStatus status;

  public CloudaicompanionProject getCloudaicompanionProject() { return cloudaicompanionProject; }

  public void setCloudaicompanionProject(CloudaicompanionProject cloudaicompanionProject) { this.cloudaicompanionProject = cloudaicompanionProject; }

  public OnboardUserStatus getStatus() { return status; }

  public void setStatus(OnboardUserStatus status) { this.status = status; }
}
