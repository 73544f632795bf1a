package com.google.studiobot.agentsdk.config

import java.nio.file.Path

/** The home and project folders that configuration is read from, in place of the user's and the project's. */
class ConfigProjectEnvironment(val homePath: Path?, val projectPath: Path)
