// Stand-in for the maker's code assist API model (cloudcode-pa v1internal): an onboarding's status, with a message for the user.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class OnboardUserStatus extends GenericJson {
  @Key private String displayMessage;

  public String getDisplayMessage() { return displayMessage; }

  public void setDisplayMessage(String displayMessage) { this.displayMessage = displayMessage; }
}
