// Stand-in for the maker's code assist API model (cloudcode-pa v1internal): the models a licence offers, by id, and the
// groups of model ids the agent may use.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class FetchAvailableModelsResponse extends GenericJson {
  @Key private java.util.Map<String, Model> models;
  @Key private java.util.List<ModelSort> agentModelSorts;

  public java.util.Map<String, Model> getModels() { return models; }

  public java.util.List<ModelSort> getAgentModelSorts() { return agentModelSorts; }

  public static class Model extends GenericJson {
    @Key private String displayName;

    public String getDisplayName() { return displayName; }
  }

  public static class ModelSort extends GenericJson {
    @Key private java.util.List<ModelGroup> groups;

    public java.util.List<ModelGroup> getGroups() { return groups; }
  }

  public static class ModelGroup extends GenericJson {
    @Key private java.util.List<String> modelIds;

    public java.util.List<String> getModelIds() { return modelIds; }
  }
}
