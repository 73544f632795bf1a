// Stand-in for the maker's code assist API model (cloudcode-pa v1internal): asks which tiers an account has, for a project if one is chosen.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class LoadCodeAssistRequest extends GenericJson {
  @Key private ClientMetadata metadata;
  @Key private String cloudaicompanionProject;

  public ClientMetadata getMetadata() { return metadata; }

  public void setMetadata(ClientMetadata metadata) { this.metadata = metadata; }

  public String getCloudaicompanionProject() { return cloudaicompanionProject; }

  public void setCloudaicompanionProject(String cloudaicompanionProject) { this.cloudaicompanionProject = cloudaicompanionProject; }
}
