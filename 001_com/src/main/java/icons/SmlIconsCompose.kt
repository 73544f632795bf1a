/*
 * Holds a fixed catalog of IntelliJIconKey values for Compose UI code to pass to Jewel icon
 * components. The keys are grouped into a top-level set plus nested objects for permissions,
 * onboarding, the status bar and tool calls. Each key passes the same resource path twice, as the
 * old-UI and the new-UI path, so both UI modes show one image. Every key, nested ones included,
 * names SmlIconsCompose::class.java as the class that anchors resource lookup. Kotlin initializes
 * each object on first access, so a nested object's keys are built only when that object is first
 * used.
 */
package icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/**
 * Singleton with no mutable state: every property is a val assigned once during object
 * initialization, so every caller reading a property gets the same key instance.
 */
object SmlIconsCompose {
  /**
   * Shows the pattern every key below follows: the first argument is the old-UI path, the second
   * the new-UI path, the third the class used to find the resource. To give one UI mode a
   * different image, change only the matching string and keep the other.
   */
  val addDependency: IntelliJIconKey =
    IntelliJIconKey(
      "icons/add-dependency.svg",
      "icons/add-dependency.svg",
      SmlIconsCompose::class.java,
    )

  val androidHead: IntelliJIconKey =
    IntelliJIconKey(
      "icons/android-head.svg",
      "icons/android-head.svg",
      SmlIconsCompose::class.java,
    )

  val aiAction: IntelliJIconKey =
    IntelliJIconKey(
      "icons/ai-action.svg",
      "icons/ai-action.svg",
      SmlIconsCompose::class.java,
    )

  val arrowRight: IntelliJIconKey =
    IntelliJIconKey(
      "icons/arrow-right.svg",
      "icons/arrow-right.svg",
      SmlIconsCompose::class.java,
    )

  val askStudioBot: IntelliJIconKey =
    IntelliJIconKey(
      "icons/ask-studio-bot.svg",
      "icons/ask-studio-bot.svg",
      SmlIconsCompose::class.java,
    )

  val botAvatar: IntelliJIconKey =
    IntelliJIconKey(
      "icons/bot-avatar.svg",
      "icons/bot-avatar.svg",
      SmlIconsCompose::class.java,
    )

  /**
   * This is the only key in the file that points at a PNG instead of an SVG, so the image it
   * yields is raster rather than vector.
   */
  val genericBotAvatar: IntelliJIconKey =
    IntelliJIconKey(
      "icons/generic-bot-avatar.png",
      "icons/generic-bot-avatar.png",
      SmlIconsCompose::class.java,
    )

  val botAvatarSmall: IntelliJIconKey =
    IntelliJIconKey(
      "icons/bot-avatar-small.svg",
      "icons/bot-avatar-small.svg",
      SmlIconsCompose::class.java,
    )

  val botAvatarLarge: IntelliJIconKey =
    IntelliJIconKey(
      "icons/bot-avatar-large.svg",
      "icons/bot-avatar-large.svg",
      SmlIconsCompose::class.java,
    )

  val botToolWindow: IntelliJIconKey =
    IntelliJIconKey(
      "icons/bot-toolwindow.svg",
      "icons/bot-toolwindow.svg",
      SmlIconsCompose::class.java,
    )

  val citations: IntelliJIconKey =
    IntelliJIconKey(
      "icons/citations.svg",
      "icons/citations.svg",
      SmlIconsCompose::class.java,
    )

  val comment: IntelliJIconKey =
    IntelliJIconKey(
      "icons/comment.svg",
      "icons/comment.svg",
      SmlIconsCompose::class.java,
    )

  val composableFunction: IntelliJIconKey =
    IntelliJIconKey(
      "icons/composable-function.svg",
      "icons/composable-function.svg",
      SmlIconsCompose::class.java,
    )

  /**
   * The property name and the file name differ here (user-profile-active.svg). Nothing links them,
   * so renaming the resource means editing this string by hand.
   */
  val defaultAvatar: IntelliJIconKey =
    IntelliJIconKey(
      "icons/user-profile-active.svg",
      "icons/user-profile-active.svg",
      SmlIconsCompose::class.java,
    )

  val diffEditor: IntelliJIconKey =
    IntelliJIconKey(
      "icons/diff-editor.svg",
      "icons/diff-editor.svg",
      SmlIconsCompose::class.java,
    )

  val dislike: IntelliJIconKey =
    IntelliJIconKey(
      "icons/dislike.svg",
      "icons/dislike.svg",
      SmlIconsCompose::class.java,
    )

  /**
   * Unlike every other key in the file, this path sits under actions/ rather than icons/. It still
   * goes through the same anchoring class, so the resource must exist under that folder where this
   * class can reach it.
   */
  val dismiss: IntelliJIconKey =
    IntelliJIconKey(
      "actions/close.svg",
      "actions/close.svg",
      SmlIconsCompose::class.java,
    )

  val error: IntelliJIconKey =
    IntelliJIconKey(
      "icons/error.svg",
      "icons/error.svg",
      SmlIconsCompose::class.java,
    )

  val errorInline: IntelliJIconKey =
    IntelliJIconKey(
      "icons/error-inline.svg",
      "icons/error-inline.svg",
      SmlIconsCompose::class.java,
    )

  /**
   * The file name is camelCase while most neighbours use hyphens. The string must match the
   * resource name exactly, including case, or the icon will not be found.
   */
  val errorOutline: IntelliJIconKey =
    IntelliJIconKey(
      "icons/errorOutline.svg",
      "icons/errorOutline.svg",
      SmlIconsCompose::class.java,
    )

  val like: IntelliJIconKey =
    IntelliJIconKey(
      "icons/like.svg",
      "icons/like.svg",
      SmlIconsCompose::class.java,
    )

  val logo: IntelliJIconKey =
    IntelliJIconKey(
      "icons/logo.svg",
      "icons/logo.svg",
      SmlIconsCompose::class.java,
    )

  val sendFeedback: IntelliJIconKey =
    IntelliJIconKey(
      "icons/send-feedback.svg",
      "icons/send-feedback.svg",
      SmlIconsCompose::class.java,
    )

  val success: IntelliJIconKey =
    IntelliJIconKey(
      "icons/success.svg",
      "icons/success.svg",
      SmlIconsCompose::class.java,
    )

  val warning: IntelliJIconKey =
    IntelliJIconKey(
      "icons/warning.svg",
      "icons/warning.svg",
      SmlIconsCompose::class.java,
    )

  val warningInline: IntelliJIconKey =
    IntelliJIconKey(
      "icons/warning-inline.svg",
      "icons/warning-inline.svg",
      SmlIconsCompose::class.java,
    )

  val skipped: IntelliJIconKey =
    IntelliJIconKey(
      "icons/skipped.svg",
      "icons/skipped.svg",
      SmlIconsCompose::class.java,
    )

  val sendPrompt: IntelliJIconKey =
    IntelliJIconKey(
      "icons/send-prompt.svg",
      "icons/send-prompt.svg",
      SmlIconsCompose::class.java,
    )

  val attach: IntelliJIconKey =
    IntelliJIconKey(
      "icons/attach.svg",
      "icons/attach.svg",
      SmlIconsCompose::class.java,
    )

  val attachImage: IntelliJIconKey =
    IntelliJIconKey(
      "icons/attach-image.svg",
      "icons/attach-image.svg",
      SmlIconsCompose::class.java,
    )

  val slashAction: IntelliJIconKey =
    IntelliJIconKey(
      "icons/slash-action.svg",
      "icons/slash-action.svg",
      SmlIconsCompose::class.java,
    )

  val currentFileContext: IntelliJIconKey =
    IntelliJIconKey(
      "icons/current-file-context.svg",
      "icons/current-file-context.svg",
      SmlIconsCompose::class.java,
    )

  val recentFilesContext: IntelliJIconKey =
    IntelliJIconKey(
      "icons/recent-files-context.svg",
      "icons/recent-files-context.svg",
      SmlIconsCompose::class.java,
    )

  val agentContext: IntelliJIconKey =
    IntelliJIconKey(
      "icons/agent-context.svg",
      "icons/agent-context.svg",
      SmlIconsCompose::class.java,
    )

  val projectContextDisabled: IntelliJIconKey =
    IntelliJIconKey(
      "icons/project-context-disabled.svg",
      "icons/project-context-disabled.svg",
      SmlIconsCompose::class.java,
    )

  /**
   * promptCitations and fileUsage both point at codebase-references.svg, so replacing that file
   * changes both icons at once. Giving one of them its own file is the only way to make them look
   * different.
   */
  val promptCitations: IntelliJIconKey =
    IntelliJIconKey(
      "icons/codebase-references.svg",
      "icons/codebase-references.svg",
      SmlIconsCompose::class.java,
    )

  val fileUsage: IntelliJIconKey =
    IntelliJIconKey(
      "icons/codebase-references.svg",
      "icons/codebase-references.svg",
      SmlIconsCompose::class.java,
    )

  val stopQuery: IntelliJIconKey =
    IntelliJIconKey(
      "icons/stop-query.svg",
      "icons/stop-query.svg",
      SmlIconsCompose::class.java,
    )

  val thinking: IntelliJIconKey =
    IntelliJIconKey(
      "icons/thinking.svg",
      "icons/thinking.svg",
      SmlIconsCompose::class.java,
    )

  val build: IntelliJIconKey =
    IntelliJIconKey(
      "icons/build.svg",
      "icons/build.svg",
      SmlIconsCompose::class.java,
    )

  /**
   * Like errorOutline, this file name is camelCase. It is a separate resource from the
   * double-arrow-down.svg used by autoScroll, so the two arrows can differ.
   */
  val scrollDown: IntelliJIconKey =
    IntelliJIconKey(
      "icons/scrollDown.svg",
      "icons/scrollDown.svg",
      SmlIconsCompose::class.java,
    )

  val bomLibrary: IntelliJIconKey =
    IntelliJIconKey(
      "icons/bom-library.svg",
      "icons/bom-library.svg",
      SmlIconsCompose::class.java,
    )

  val agentModeQuery: IntelliJIconKey =
    IntelliJIconKey(
      "icons/agent-mode-query.svg",
      "icons/agent-mode-query.svg",
      SmlIconsCompose::class.java,
    )

  val autoScroll: IntelliJIconKey =
    IntelliJIconKey(
      "icons/double-arrow-down.svg",
      "icons/double-arrow-down.svg",
      SmlIconsCompose::class.java,
    )

  val aiStudioProvider: IntelliJIconKey =
    IntelliJIconKey(
      "icons/ai-studio-provider.svg",
      "icons/ai-studio-provider.svg",
      SmlIconsCompose::class.java,
    )

  val apiKey: IntelliJIconKey =
    IntelliJIconKey(
      "icons/api-key.svg",
      "icons/api-key.svg",
      SmlIconsCompose::class.java,
    )

  val rulesContext: IntelliJIconKey =
    IntelliJIconKey(
      "icons/rules-context.svg",
      "icons/rules-context.svg",
      SmlIconsCompose::class.java,
    )

  val skills: IntelliJIconKey =
    IntelliJIconKey(
      "icons/skills.svg",
      "icons/skills.svg",
      SmlIconsCompose::class.java,
    )

  val showRecentChats: IntelliJIconKey =
    IntelliJIconKey(
      "icons/show-recent-chats.svg",
      "icons/show-recent-chats.svg",
      SmlIconsCompose::class.java,
    )

  /**
   * Uses the top-level icons/preview.svg, which is a different resource from ToolCalls.preview at
   * icons/tool-calls/preview.svg. Editing one file does not affect the other.
   */
  val agentModePreviewBanner: IntelliJIconKey =
    IntelliJIconKey(
      "icons/preview.svg",
      "icons/preview.svg",
      SmlIconsCompose::class.java,
    )

  /**
   * This path starts with a slash, as do changeReview and every StatusBar key, while the other
   * keys use the form without one. The slash is part of the string passed to lookup, so when
   * copying or moving a key, keep its path exactly as written.
   */
  val genericBotToolWindow: IntelliJIconKey =
    IntelliJIconKey(
      "/icons/toolwindow_chat.svg",
      "/icons/toolwindow_chat.svg",
      SmlIconsCompose::class.java,
    )

  val changeReview: IntelliJIconKey =
    IntelliJIconKey(
      "/icons/change-review.svg",
      "/icons/change-review.svg",
      SmlIconsCompose::class.java,
    )

  /**
   * Paired with leftPanelOpen below: each state has its own file, so both resources must be
   * present for either state to render.
   */
  val leftPanelClose: IntelliJIconKey =
    IntelliJIconKey(
      "icons/left-panel-close.svg",
      "icons/left-panel-close.svg",
      SmlIconsCompose::class.java,
    )

  val leftPanelOpen: IntelliJIconKey =
    IntelliJIconKey(
      "icons/left-panel-open.svg",
      "icons/left-panel-open.svg",
      SmlIconsCompose::class.java,
    )

  val search: IntelliJIconKey =
    IntelliJIconKey(
      "icons/search.svg",
      "icons/search.svg",
      SmlIconsCompose::class.java,
    )

  /**
   * Groups the three policy icons under icons/permissions/. As a nested object it is initialized
   * independently, on first access to Permissions, not when the outer object's keys are built.
   */
  object Permissions {
    // Passes SmlIconsCompose::class.java rather than Permissions::class.java, so lookup is
    // anchored to the outer class, keeping the anchor the same for every key in the file.
    val policyStrict: IntelliJIconKey =
      IntelliJIconKey(
        "icons/permissions/strict.svg",
        "icons/permissions/strict.svg",
        SmlIconsCompose::class.java,
      )

    val policySupervised: IntelliJIconKey =
      IntelliJIconKey(
        "icons/permissions/supervised.svg",
        "icons/permissions/supervised.svg",
        SmlIconsCompose::class.java,
      )

    val policyUnrestricted: IntelliJIconKey =
      IntelliJIconKey(
        "icons/permissions/unrestricted.svg",
        "icons/permissions/unrestricted.svg",
        SmlIconsCompose::class.java,
      )
  }

  /**
   * Holds no keys of its own and only nests Aida, so callers write SmlIconsCompose.Onboarding.Aida
   * plus the key name. The nesting mirrors the icons/onboarding/aida/ folder.
   */
  object Onboarding {
    object Aida {
      val giasLockup: IntelliJIconKey =
        IntelliJIconKey(
          "icons/onboarding/aida/gias-lockup.svg",
          "icons/onboarding/aida/gias-lockup.svg",
          SmlIconsCompose::class.java,
        )

      /**
       * The four valueProp keys share one naming scheme in the same folder, value-prop followed by
       * a topic. Adding another would follow the same pattern in both the property name and the
       * path.
       */
      val valuePropChat: IntelliJIconKey =
        IntelliJIconKey(
          "icons/onboarding/aida/value-prop-chat.svg",
          "icons/onboarding/aida/value-prop-chat.svg",
          SmlIconsCompose::class.java,
        )

      val valuePropCommitMessage: IntelliJIconKey =
        IntelliJIconKey(
          "icons/onboarding/aida/value-prop-commit-message.svg",
          "icons/onboarding/aida/value-prop-commit-message.svg",
          SmlIconsCompose::class.java,
        )

      val valuePropSuggestions: IntelliJIconKey =
        IntelliJIconKey(
          "icons/onboarding/aida/value-prop-suggestions.svg",
          "icons/onboarding/aida/value-prop-suggestions.svg",
          SmlIconsCompose::class.java,
        )

      val valuePropTransform: IntelliJIconKey =
        IntelliJIconKey(
          "icons/onboarding/aida/value-prop-transform.svg",
          "icons/onboarding/aida/value-prop-transform.svg",
          SmlIconsCompose::class.java,
        )
    }
  }

  /**
   * Four state icons, each with a leading slash in its path. Adding a new state means adding both
   * a key here and its matching SVG resource, since nothing here checks that the file exists.
   */
  object StatusBar {
    val active: IntelliJIconKey =
      IntelliJIconKey(
        "/icons/status-bar-active.svg",
        "/icons/status-bar-active.svg",
        SmlIconsCompose::class.java,
      )

    val inactive: IntelliJIconKey =
      IntelliJIconKey(
        "/icons/status-bar-inactive.svg",
        "/icons/status-bar-inactive.svg",
        SmlIconsCompose::class.java,
      )

    val ignored: IntelliJIconKey =
      IntelliJIconKey(
        "/icons/status-bar-ignored.svg",
        "/icons/status-bar-ignored.svg",
        SmlIconsCompose::class.java,
      )

    /**
     * Completes the set of four status icons. Each is a distinct file, so the four states can be
     * told apart only while all four resources are present.
     */
    val offline: IntelliJIconKey =
      IntelliJIconKey(
        "/icons/status-bar-offline.svg",
        "/icons/status-bar-offline.svg",
        SmlIconsCompose::class.java,
      )
  }

  /**
   * Icons for tool-call categories, all under icons/tool-calls/ and all anchored to the outer
   * class like every other key. The object and its keys are built on first access to ToolCalls.
   */
  object ToolCalls {
    val adb: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/adb.svg",
        "icons/tool-calls/adb.svg",
        SmlIconsCompose::class.java,
      )

    val connection: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/connection.svg",
        "icons/tool-calls/connection.svg",
        SmlIconsCompose::class.java,
      )

    val deployToDevice: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/deploy-to-device.svg",
        "icons/tool-calls/deploy-to-device.svg",
        SmlIconsCompose::class.java,
      )

    val deviceManager: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/device-manager.svg",
        "icons/tool-calls/device-manager.svg",
        SmlIconsCompose::class.java,
      )

    /**
     * Unlike its neighbours, whose names each point to a specific topic, this key's name carries
     * none.
     */
    val generic: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/generic.svg",
        "icons/tool-calls/generic.svg",
        SmlIconsCompose::class.java,
      )

    val gitignore: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/gitignore.svg",
        "icons/tool-calls/gitignore.svg",
        SmlIconsCompose::class.java,
      )

    val gradle: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/gradle.svg",
        "icons/tool-calls/gradle.svg",
        SmlIconsCompose::class.java,
      )

    val image: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/image.svg",
        "icons/tool-calls/image.svg",
        SmlIconsCompose::class.java,
      )

    val knowledge: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/knowledge.svg",
        "icons/tool-calls/knowledge.svg",
        SmlIconsCompose::class.java,
      )

    val logcat: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/logcat.svg",
        "icons/tool-calls/logcat.svg",
        SmlIconsCompose::class.java,
      )

    val plan: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/plan.svg",
        "icons/tool-calls/plan.svg",
        SmlIconsCompose::class.java,
      )

    /**
     * A different resource from the top-level agentModePreviewBanner, which uses
     * icons/preview.svg, even though both files are named preview.svg.
     */
    val preview: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/preview.svg",
        "icons/tool-calls/preview.svg",
        SmlIconsCompose::class.java,
      )

    val question: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/question.svg",
        "icons/tool-calls/question.svg",
        SmlIconsCompose::class.java,
      )

    val screenshot: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/screenshot.svg",
        "icons/tool-calls/screenshot.svg",
        SmlIconsCompose::class.java,
      )

    val security: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/security.svg",
        "icons/tool-calls/security.svg",
        SmlIconsCompose::class.java,
      )

    val shell: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/shell.svg",
        "icons/tool-calls/shell.svg",
        SmlIconsCompose::class.java,
      )

    val task: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/task.svg",
        "icons/tool-calls/task.svg",
        SmlIconsCompose::class.java,
      )

    val timer: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/timer.svg",
        "icons/tool-calls/timer.svg",
        SmlIconsCompose::class.java,
      )

    val uiCheck: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/ui-check.svg",
        "icons/tool-calls/ui-check.svg",
        SmlIconsCompose::class.java,
      )

    /**
     * Last key in the file. Like the others it is created once, when ToolCalls is initialized, and
     * that same instance is returned on every later read.
     */
    val web: IntelliJIconKey =
      IntelliJIconKey(
        "icons/tool-calls/web.svg",
        "icons/tool-calls/web.svg",
        SmlIconsCompose::class.java,
      )
  }
}
