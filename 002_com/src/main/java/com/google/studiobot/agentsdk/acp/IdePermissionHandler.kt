/*
 * Picks one permission option out of a list, matching first on its kind and then on its id or
 * display name, all case-insensitively. The exact once or always matchers feed broader finders
 * that fall back to keyword scans. Each function returns the first match in list order, or null
 * when nothing matches, including for an empty list.
 */
package com.google.studiobot.agentsdk.acp

import com.google.studiobot.agentsdk.conversations.AcpPermissionOption

/**
 * Kind wins over naming: an option of kind ALLOW_ONCE is returned even if an earlier option has id
 * allow_once. The other three exact matchers repeat this two-step lookup.
 */
fun List<AcpPermissionOption>.findAllowOnce(): AcpPermissionOption? =
  this.firstOrNull { it.kind.equals("ALLOW_ONCE", ignoreCase = true) }
    ?: firstOrNull { it.id.equals("allow_once", ignoreCase = true) || it.name.equals("allow once", ignoreCase = true) }

fun List<AcpPermissionOption>.findAllowAlways(): AcpPermissionOption? =
  this.firstOrNull { it.kind.equals("ALLOW_ALWAYS", ignoreCase = true) }
    ?: firstOrNull { it.id.equals("allow_always", ignoreCase = true) || it.name.equals("allow always", ignoreCase = true) }

fun List<AcpPermissionOption>.findRejectOnce(): AcpPermissionOption? =
  this.firstOrNull { it.kind.equals("REJECT_ONCE", ignoreCase = true) }
    ?: firstOrNull { it.id.equals("reject_once", ignoreCase = true) || it.name.equals("reject once", ignoreCase = true) }

fun List<AcpPermissionOption>.findRejectAlways(): AcpPermissionOption? =
  this.firstOrNull { it.kind.equals("REJECT_ALWAYS", ignoreCase = true) }
    ?: firstOrNull { it.id.equals("reject_always", ignoreCase = true) || it.name.equals("reject always", ignoreCase = true) }

/**
 * The fallback matches substrings, so an id such as deny_edits or a name such as Rejected is taken
 * when no exact once or always option exists.
 */
fun List<AcpPermissionOption>.findReject(): AcpPermissionOption? =
  findRejectOnce() ?: findRejectAlways() ?: firstOrNull {
      it.id.contains("reject", ignoreCase = true) || it.id.contains("deny", ignoreCase = true) ||
      it.name.contains("reject", ignoreCase = true) || it.name.contains("deny", ignoreCase = true)
  }

fun List<AcpPermissionOption>.findAllow(): AcpPermissionOption? {
  return findAllowOnce() ?: findAllowAlways() ?: firstOrNull {
      val id = it.id
      val name = it.name
      
      // Skip negated forms such as "disallow" or "not allow"
      if (id.contains("disallow", ignoreCase = true) || name.contains("disallow", ignoreCase = true) ||
          id.contains("not_allow", ignoreCase = true) || name.contains("not allow", ignoreCase = true)) {
          // This check covers both fields, so an id of disallow_x drops the option even if its
          // name reads Allow.
          return@firstOrNull false
      }

      // Does it contain allow/grant/approve/accept related strings?
      val isAllow = id.contains("allow", ignoreCase = true) || id.contains("grant", ignoreCase = true) ||
                    id.contains("approve", ignoreCase = true) || id.contains("accept", ignoreCase = true) ||
                    name.contains("allow", ignoreCase = true) || name.contains("grant", ignoreCase = true) ||
                    name.contains("approve", ignoreCase = true) || name.contains("accept", ignoreCase = true)
      
      isAllow
  }
}

fun List<AcpPermissionOption>.findDeny(): AcpPermissionOption? =
  findReject()

/**
 * JvmName keeps these overloads from clashing on the JVM with the extension functions of the same
 * name, which also take just a List.
 */
@JvmName("findAllowIn") fun findAllow(options: List<AcpPermissionOption>): AcpPermissionOption? = options.findAllow()

@JvmName("findRejectIn") fun findReject(options: List<AcpPermissionOption>): AcpPermissionOption? = options.findReject()

fun List<AcpPermissionOption>.findOptionById(id: String): AcpPermissionOption? =
  this.firstOrNull { it.id.equals(id, ignoreCase = true) }

fun List<AcpPermissionOption>.findOptionByName(name: String): AcpPermissionOption? =
  this.firstOrNull { it.name.equals(name, ignoreCase = true) }

/**
 * Prefers allow always over allow once, the reverse of findAllow, before it falls back to the
 * keyword scan.
 */
fun List<AcpPermissionOption>.selectAutoApproveOption(): AcpPermissionOption? {
  return findAllowAlways() ?: findAllowOnce() ?: findAllow()
}
