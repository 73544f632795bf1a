// Stand-in for the maker's code assist API model (cloudcode-pa v1internal): the account's current, paid and allowed tiers and its project.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Each setter here returns nothing, unlike the Google API client's service models, whose setters
 * return the model itself so that calls can be chained.
 */
public class LoadCodeAssistResponse extends GenericJson {
  @Key private GeminiUserTier currentTier;
  @Key private GeminiUserTier paidTier;
  @Key private java.util.List<GeminiUserTier> allowedTiers;
  @Key private String cloudaicompanionProject;
  @Key private ProjectValidationError projectValidationError;

  public GeminiUserTier getCurrentTier() { return currentTier; }

  public void setCurrentTier(GeminiUserTier currentTier) { this.currentTier = currentTier; }

  public GeminiUserTier getPaidTier() { return paidTier; }

  public void setPaidTier(GeminiUserTier paidTier) { this.paidTier = paidTier; }

  public java.util.List<GeminiUserTier> getAllowedTiers() { return allowedTiers; }

  public void setAllowedTiers(java.util.List<GeminiUserTier> allowedTiers) { this.allowedTiers = allowedTiers; }

  public String getCloudaicompanionProject() { return cloudaicompanionProject; }

  public void setCloudaicompanionProject(String cloudaicompanionProject) { this.cloudaicompanionProject = cloudaicompanionProject; }

  public ProjectValidationError getProjectValidationError() { return projectValidationError; }

  public void setProjectValidationError(ProjectValidationError projectValidationError) { this.projectValidationError = projectValidationError; }
}
