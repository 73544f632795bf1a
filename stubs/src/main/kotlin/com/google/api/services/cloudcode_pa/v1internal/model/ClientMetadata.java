// Stand-in for the maker's code assist API model (cloudcode-pa v1internal): the IDE and plug-in that make a request.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class ClientMetadata extends GenericJson {
  @Key private String ideType;

  public String getIdeType() { return ideType; }

  public void setIdeType(String ideType) { this.ideType = ideType; }
}
