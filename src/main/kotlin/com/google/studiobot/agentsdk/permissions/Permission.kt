package com.google.studiobot.agentsdk.permissions

/** Something an agent may do, such as reading or writing project files; an agent configuration can grant some up front. */
interface Permission
