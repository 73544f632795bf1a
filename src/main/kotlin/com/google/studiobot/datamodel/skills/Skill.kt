package com.google.studiobot.datamodel.skills

/** A skill an agent can load; the conversation reports the skills it loads. */
class Skill(val name: String)
