// Stand-in for the maker's code assist API model (cloudcode-pa v1internal): why the chosen project can't be used.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class ProjectValidationError extends GenericJson {
  @Key private String message;

  public String getMessage() { return message; }

  public void setMessage(String message) { this.message = message; }
}
