/*
 * SkillSource uses these scopes to record where a skill was found.
 */
package com.google.studiobot.datamodel.config

/** Where an agent's configuration (such as a skill) comes from: the IDE itself, the user's home, or the project. */
enum class ConfigScope {
  IDE,
  USER_HOME,
  PROJECT_ROOT,
}
