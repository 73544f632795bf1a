package com.android.studio.ml.bot.agents.tools.dependency

/** Upgrades of a project's library dependencies. */
object LibraryUpgrade {
  /** One artifact's upgrade. */
  class IndividualUpgrade
}
