// Stand-in for the maker's code assist API model (cloudcode-pa v1internal): a project that holds a tier.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class CloudaicompanionProject extends GenericJson {
  @Key private String id;

  public String getId() { return id; }

  public void setId(String id) { this.id = id; }
}
