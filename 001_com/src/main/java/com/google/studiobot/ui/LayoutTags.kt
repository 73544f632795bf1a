package com.google.studiobot.ui

import com.android.studio.ml.bot.ui.compose.timeline.messages.ThoughtTags

/**
 * Represents the stable identity tags for the Agent Panel layout components, used for automated
 * testing.
 *
 * This hierarchical structure makes it easy to target specific components, even when they are
 * deeply nested within the UI layout.
 */
object LayoutTags {

  /** The base semantic tag for all components within the Agent Panel. */
  private const val base = "trajectory"

  /** The root semantic tag for the main timeline container. */
  const val timelineRoot = "$base.timeline"

  /**
   * The semantic tags for the top navigation bar and its popups within the Agent Panel. These tags
   * represent specific components or areas of the UI and are used for automation and testing. They
   * are arranged in a hierarchical structure to help with targeted component identification.
   */
  object TopBar {
    /** The base tag for the top bar and all its nested components. */
    private const val base = "${LayoutTags.base}.topBar"

    /** The root tag for the entire top bar area. */
    const val root = "$base.root"

    /** The tag for the conversation title. */
    const val title = "$base.title"

    /** The tag for the button to start a new conversation. */
    const val newConversationButton = "$base.newConversationButton"

    /** The tag for the button to open recent conversations and show the list. */
    const val recentConversationsButton = "$base.recentConversationsButton"

    /** The tag for the button to open the conversation in a new tab. */
    const val openInNewTabButton = "$base.openInNewTabButton"

    /** The tag for the default popup containing top-bar actions. */
    const val defaultPopUp = "$base.defaultPopup"

    /**
     * The tag for the popup panel shown when the agent is waiting for user interaction (e.g.
     * granting permission).
     */
    const val waitingForUserPopUp = "$base.waitingForUserPopUp"

    /** The tag for the popup panel for Creating a Conversation while the Agent is `Generating`. */
    const val runningConversationPopUp = "$base.runningConversationPopUp"

    /** The semantic tags for the Agent Selector UI component. */
    object AgentSelector {
      /** The base tag for the Agent Selector and its nested components. */
      private const val base = "${TopBar.base}.agentSelector"

      /** The root tag for the Agent Selector dropdown. */
      const val root = "$base.root"

      /** The semantic tags for the Agent Selector dropdown UI component. */
      object Dropdown {
        /** The base tag for the dropdown and its nested components. */
        private const val base = "${AgentSelector.base}.dropdown"

        /** The root tag for the dropdown trigger. */
        const val root = "${base}.root"
        /** The tag for the agent's icon in the dropdown trigger. */
        const val agentIcon = "${base}.agentIcon"
        /** The tag for the loading indicator in the dropdown trigger. */
        const val loadingIndicator = "${base}.loadingIndicator"

        /** The semantic tags for the Agent Selector Popup UI component. */
        object Popup {
          /** The base tag for the Popup popup and its nested components. */
          private const val base = "${Dropdown.base}.popup"
          /** The root tag for the Popup popup. */
          const val root = "${base}.root"
          /** The tag for the "Configure agents" button in the Agent Popup. */
          const val configureButton = "${base}.configureButton"
          /** The tag for the preview experimental banner. */
          const val previewBanner = "${base}.previewBanner"

          /** Returns the tag for an agent item in the list. */
          fun item(id: String) = "${base}.item.$id"

          /** Returns the tag for the Agent's icon. */
          fun agentIcon(id: String) = "${base}.agentIcon.$id"
        }
      }
    }

    /** The popup panel for recently active conversations. */
    object RecentPopup {
      /** The base tag for the Recent Conversations popup and its nested components. */
      private const val base = "${TopBar.base}.recentPopup"
      /** The root popup container. */
      const val root = "${base}.root"
      /** The column listing recent conversations. */
      const val list = "${base}.list"

      /** Returns the tag for a recent conversation item in the list. */
      fun item(id: String) = "${base}.item.$id"

      /** Returns the tag for the delete button of a recent conversation item. */
      fun deleteButton(id: String) = "${base}.deleteButton.$id"

      /** Returns the tag for the open in new tab button of a recent conversation item. */
      fun openInNewTabButton(id: String) = "${base}.openInNewTabButton.$id"

      /** Returns the tag for the rename button of a recent conversation item. */
      fun renameButton(id: String) = "${base}.renameButton.$id"

      /** Returns the tag for the rename text field of a recent conversation item. */
      fun renameTextField(id: String) = "${base}.renameTextField.$id"

      /** Returns the tag for the rename save button of a recent conversation item. */
      fun renameSaveButton(id: String) = "${base}.renameSaveButton.$id"

      /** Returns the tag for the rename cancel button of a recent conversation item. */
      fun renameCancelButton(id: String) = "${base}.renameCancelButton.$id"

      /** Returns the tag for the agent's icon of a recent conversation item. */
      fun agentIcon(id: String) = "${base}.agentIcon.$id"
    }
  }

  /** The semantic tags for the Timeline UI components within ConversationContent. */
  object Timeline {
    // The base identifier for the timeline and its nested elements.
    private const val base = "${LayoutTags.base}.timeline"

    /** Root component tags within the conversation content structure. */
    object Content {
      /** Base identifier for the root conversation container. */
      private const val base = "${Timeline.base}.content"

      /** Tag for the top-level container wrapping the scrollable history and the input area. */
      const val root = "$base.root"

      /** Tag for the UI badge indicating the semantic state or tier (e.g., Standard). */
      const val tierBadge = "$base.tierBadge"

      /** Tags for elements rendered inside the scrolling conversation history. */
      object History {
        /** Base identifier for the scrolling history container. */
        private const val base = "${Content.base}.history"

        /** Tag for the main list container. */
        const val root = "$base.root"

        /**
         * @param index The ordinal index of the specific image attachment.
         * @return A unique testing tag targeting a specific image thumbnail within the history panel.
         */
        fun imageAttachment(index: Int) = "${base}.imageAttachment.$index"

        /**
         * Generates a unique semantic tag for a user query bubble to distinguish it from model
         * responses.
         */
        fun userQuery(key: String) = "${base}.userQuery.$key"

        /**
         * Generates a unique semantic tag for a background notification bubble.
         */
        fun backgroundNotification(key: String) = "${base}.backgroundNotification.$key"

        /** The tag for the Auto-scroll switch toggle. */
        const val autoScrollToggle = "${base}.autoScrollToggle"

        /**
         * Returns the tag for the thought bubble.
         *
         * @param index The ordinal for this specific thought instance.
         * @return A [ThoughtTags] instance built from the thought's base tag.
         */
        fun thoughtWithIndex(index: Int): ThoughtTags = ThoughtTags.build("$base.thought$index")

        /** The tag for the shimmering loading placeholder. */
        const val shimmerPlaceholder = "${base}.shimmerPlaceholder"

        /** The tag for the conversation status footer. */
        const val footer = "${base}.footer"

        /** The tag for the loading spinner displayed in the history footer. */
        const val footerLoading = "${base}.footerLoading"

        /** The tag for the text bubble within a user query message. */
        const val userQueryTextBubble = "${base}.userQueryTextBubble"

        /** The tag for the comments toggle on a user query message. */
        const val userQueryCommentsToggle = "${base}.userQueryCommentsToggle"

        /** The tag for the image attachments row within a user query message. */
        const val imageAttachments = "${base}.imageAttachments"

        /** The tag for the edit button on a user query bubble. */
        const val editButton = "${base}.editButton"

        /** The tag for the inline text field used when editing a user query. */
        const val editInput = "${base}.editInput"

        /** The tag for the "Update" button in the inline edit mode. */
        const val editUpdateButton = "${base}.editUpdateButton"

        /** The tag for the "Cancel" button in the inline edit mode. */
        const val editCancelButton = "${base}.editCancelButton"

        /** The tag for the copy button on a user query bubble. */
        const val copyButton = "${base}.copyButton"

        /** The tag for the copy button in the model's text response footer. */
        const val modelFooterCopyButton = "${base}.modelFooterCopyButton"

        /** The tag for the timer shown when a model response step completes. */
        const val stepTimer = "${base}.stepTimer"

        /** The tag for the "Thumbs Up" feedback button in the text response footer. */
        const val thumbsUpFeedbackButton = "${base}.thumbsUpFeedbackButton"

        /** The tag for the "Thumbs Down" feedback button in the text response footer. */
        const val thumbsDownFeedbackButton = "${base}.thumbsDownFeedbackButton"

        /** The tag for the feedback submitted text label. */
        const val feedbackSubmittedLabel = "${base}.feedbackSubmittedLabel"
      }

      /** Tags for elements rendered within the Sub-Agent. */
      object SubAgent {
        /**
         * The base identifier for the entire Sub-Agent, including its header, container and body
         * sections.
         */
        private const val base = "${Content.base}.task"

        /**
         * The tag for the Sub-Agent container that represents the overall Sub-Agent component,
         * including its header and body sections.
         */
        const val container = "${base}.container"

        /**
         * The tag for the header of the Sub-Agent, containing the trigger for collapsing/expanding
         * and displaying delegation details.
         */
        const val header = "${base}.header"

        /**
         * The tag for the body of the Sub-Agent.
         */
        const val body = "${base}.body"

        /** The tag for the "Sub-Agent is running" indicator. */
        const val runningIndicator = "${base}.runningIndicator"
      }

      /** The semantic tags for the Input Area UI component. */
      object UserInputArea {
        /** The base tag for the Input Area component and its nested elements. */
        const val base = "${Content.base}.userInputArea"

        /** The root tag for the entire Input Area container. */
        const val root = "${base}.root"

        /** The tag for the box shown when an agent is being installed. */
        const val installingAgentBox = "${base}.installingAgentBox"

        /** The tag for the box shown when an agent is starting. */
        const val startingAgentBox = "${base}.startingAgentBox"

        /** The tag for the box shown while an agent is authenticating. */
        const val authenticatingAgentBox = "${base}.authenticatingAgentBox"

        /** The tag for the setup required indicator. */
        const val setupRequiredBox = "${base}.setupRequiredBox"

        /** The tag for the box shown when an agent failed. */
        const val agentFailedBox = "${base}.agentFailedBox"

        /** The semantic tags for the Query Box UI component. */
        object QueryBox {
          /** The base tag for the Query Box component and its nested elements. */
          private const val base = "${UserInputArea.base}.queryBox"

          /** The root tag for the entire Query Box container. */
          const val root = "${base}.root"

          /** The tag for the main text input field of the Query Box. */
          const val textField = "${base}.textField"

          /** The tag for the button used to submit the query. */
          const val submitButton = "${base}.submitButton"

          /** The tag for the "stop generation" button shown in the query box. */
          const val stopButton = "${base}.stopButton"

          /** The tag for the button to open the model selection dropdown. */
          const val modelPickerButton = "${base}.modelPickerButton"

          /** The tag for the button to open the ACP config options dropdown. */
          const val acpConfigPickerButton = "${base}.acpConfigPickerButton"

          /** The tag for the loading indicator shown inside the ACP config picker. */
          const val acpConfigPickerLoadingIndicator = "${base}.acpConfigPickerLoadingIndicator"

          /** The tag for the button to open the thinking level selection dropdown. */
          const val thinkingLevelPickerButton = "${base}.thinkingLevelPickerButton"

          /** The tag for the header in the thinking level dropdown. */
          const val thinkingLevelPickerHeader = "${base}.thinkingLevelPickerHeader"

          /** The tag for the "Default" option in the thinking level dropdown. */
          const val thinkingLevelPickerDefaultItem = "${base}.thinkingLevelPickerDefaultItem"

          /** The tag for the row of image attachments in the Query Box. */
          const val imageAttachments = "${base}.imageAttachments"

          /** The tag for the agent badge, which indicates the selected agent. */
          const val agentBadge = "${base}.agentBadge"

          /** The tag for the "Add context" button in the Query Box. */
          const val addContextButton = "${base}.addContextButton"

          /**
           * Returns the tag for the provider family header in the model picker.
           *
           * @param providerName The name of the provider family.
           */
          fun modelPickerHeaderBadge(providerName: String): String =
            "${base}.modelPickerHeaderBadge.$providerName"

          /**
           * Returns the tag for an ACP model or config picker item.
           *
           * @param configId The ID of the config option or discovered model.
           * @param value The value of the discovered model or config option.
           */
          fun acpPickerItem(configId: String, value: String): String =
            "${base}.acpPickerItem.$configId.$value"

          /**
           * Returns the tag for an item in the thinking level picker dropdown.
           *
           * @param thinkingLevelName The name of the thinking level option (e.g., "High").
           */
          fun thinkingLevelPickerItem(thinkingLevelName: String): String =
            "${base}.thinkingLevelPickerItem.$thinkingLevelName"

          /**
           * Returns the tag for an item in the ACP config picker dropdown.
           *
           * @param configId The ID of the config option (e.g., "mode", "model").
           * @param value The value of the config item.
           */
          fun acpConfigPickerItem(configId: String, value: String): String =
            "${base}.acpConfigPickerItem.$configId.$value"

          /**
           * Returns the tag for an individual image attachment thumbnail.
           *
           * @param id The unique identifier for the image attachment.
           */
          fun imageAttachment(id: String): String = "${base}.imageAttachment.$id"

          /**
           * Returns the tag for the button to remove an image attachment.
           *
           * @param id The unique identifier for the image attachment whose remove button is being targeted.
           */
          fun removeImageAttachmentButton(id: String): String =
            "${base}.removeImageAttachmentButton.$id"

          /**
           * Returns the tag for the button to remove an inline reference from the text input.
           *
           * @param referenceText The reference text to target.
           */
          fun removeInlineReferenceButton(referenceText: String): String =
            "${base}.removeInlineReferenceButton.$referenceText"

          /**
           * Returns the tag for completion agent icons within completion menu rows.
           *
           * @param commandName The command name associated with the agent row.
           */
          fun completionAgentIcon(commandName: String): String =
            "${base}.completionAgentIcon.$commandName"
        }

        /** The semantic tags for the Permission Panel UI component. */
        object PermissionPanel {
          /** The root tag for the entire Permission Panel container. */
          const val root = "${UserInputArea.base}.permissionPanel"
        }

        /** The semantic tags for the Auth Method Selector UI component. */
        object AuthMethodSelector {
          /** The root tag for the entire Auth Method Selector container. */
          const val root = "${UserInputArea.base}.authMethodSelector"

          /** The tag for the cancel button. */
          const val cancelButton = "${UserInputArea.base}.authMethodSelector.cancelButton"

          /** The tag for the error message text. */
          const val errorMessage = "${UserInputArea.base}.authMethodSelector.errorMessage"

          /**
           * Returns the tag for an auth method option item.
           *
           * @param id The unique identifier for the auth method.
           */
          fun methodOption(id: String): String =
            "${UserInputArea.base}.authMethodSelector.methodOption.$id"
        }

        /** The semantic tags for the Icon Selector UI component. */
        object IconSelector {
          /** The root tag for the entire Icon Selector container. */
          const val root = "${UserInputArea.base}.iconSelector"

          /** The tag for the cancel button. */
          const val cancelButton = "${UserInputArea.base}.iconSelector.cancelButton"

          /** The tag for the show more button. */
          const val showMoreButton = "${UserInputArea.base}.iconSelector.showMoreButton"

          /** The tag for the show less button. */
          const val showLessButton = "${UserInputArea.base}.iconSelector.showLessButton"

          /**
           * Returns the tag for an icon option item.
           *
           * @param name The name of the icon.
           */
          fun iconOption(name: String): String =
            "${UserInputArea.base}.iconSelector.iconOption.$name"
        }
      }
    }
  }

  /** The semantic tags for the Agent Selection UI component. */
  object AgentSelection {
    /** The base tag for the Agent Selection component and its nested elements. */
    private const val base = "${LayoutTags.base}.agentSelection"

    /** The root tag for the entire Agent Selection container. */
    const val root = "$base.root"

    /** The tag for the main card of the Agent Selection view. */
    const val card = "$base.card"

    /** The tag for the Studio agent item. */
    const val studioAgentItem = "$base.studioAgentItem"

    /** The tag for the Add Agent item. */
    const val addAgentItem = "$base.addAgentItem"

    /** The tag for the preview warning banner. */
    const val previewBanner = "$base.previewBanner"

    /** The tag for the Terms & Conditions card. */
    const val termsCard = "$base.termsCard"

    /** The tag for the title text in the Terms card. */
    const val termsTitle = "$base.termsTitle"

    /** The tag for the description text in the Terms card. */
    const val termsDescription = "$base.termsDescription"

    /** The tag for the Back button in the Terms card. */
    const val termsBackButton = "$base.termsBackButton"

    /** The tag for the Continue button in the Terms card. */
    const val termsContinueButton = "$base.termsContinueButton"

    /** The tag for the agent installation progress indicator. */
    const val installingIndicator = "$base.installingIndicator"

    /** The tag for the cancel button of the agent installation. */
    const val installingCancelButton = "$base.installingCancelButton"

    /** The tag for the failed installation card. */
    const val installFailedCard = "$base.installFailedCard"

    /** The tag for the Retry button in the failed installation card. */
    const val retryButton = "$base.retryButton"

    /**
     * Returns the tag for an agent item in the Agent Selection view.
     *
     * @param id The unique identifier for the agent.
     */
    fun agentItem(id: String): String = "$base.agentItem.$id"
  }

  /** The semantic tags for the ACP Promotion banner. */
  object AcpPromotion {
    /**
     * Private base for the banner's tags, built on the shared root so every tag here starts with
     * "trajectory.acpPromotion". Renaming this segment changes every tag below it, and tests that
     * match on the full string would then stop finding their nodes.
     */
    private const val base = "${LayoutTags.base}.acpPromotion"
    /**
     * Root tag for the banner container, which resolves to "trajectory.acpPromotion.root".
     */
    const val root = "$base.root"
    /**
     * Tag for the button that dismisses the banner, which resolves to
     * "trajectory.acpPromotion.closeButton".
     */
    const val closeButton = "$base.closeButton"
  }

  /** The semantic tags for the Onboarding UI components. */
  object Onboarding {
    /** The base tag for the Onboarding component and its nested elements. */
    private const val base = "${LayoutTags.base}.onboarding"

    /** A generic tag that can be placed on the root of the onboarding layout. */
    const val root = "$base.root"

    /**
     * The semantic tags for the Gemini onboarding screens. Each nested screen object builds its
     * tags on this object's base, so they all share the "trajectory.onboarding.gemini" prefix.
     */
    object Gemini {
      /**
       * This is private, but the nested screen objects can still read it as Gemini.base, because
       * Kotlin lets nested objects see the private members of the object that encloses them. It
       * has to stay qualified in the nested objects, since each declares its own private base that
       * shadows this one.
       */
      private const val base = "${Onboarding.base}.gemini"

      /** The semantic tags for the Login Screen. */
      object Login {
        /**
         * Base for the Login screen, which resolves to "trajectory.onboarding.gemini.login". For
         * example, authButton becomes "trajectory.onboarding.gemini.login.authButton".
         */
        private const val base = "${Gemini.base}.login"

        /** The root tag for the Login screen container. */
        const val root = "$base.root"

        /** The tag for the Lockup icon. */
        const val lockup = "$base.lockup"

        /** The tag for the authentication button. */
        const val authButton = "$base.authButton"
      }

      /** The semantic tags for the Gemini Product Variant. */
      object ProductVariant {
        /**
         * Base for the Product Variant screen, which resolves to
         * "trajectory.onboarding.gemini.productVariant". For example, freeOption becomes
         * "trajectory.onboarding.gemini.productVariant.freeOption".
         */
        private const val base = "${Gemini.base}.productVariant"

        /** The root tag for the Product Variant screen container. */
        const val root = "$base.root"

        /** The tag for the free option listed in the Product Variant screen. */
        const val freeOption = "$base.freeOption"

        /** The tag for the business option listed in the Product Variant screen. */
        const val businessOption = "$base.businessOption"
      }

      /** The semantic tags for the Gemini GCP selection. */
      object GcpSelection {
        /**
         * Base for the GCP selection screen, which resolves to
         * "trajectory.onboarding.gemini.gcpSelection". For example, selectButton becomes
         * "trajectory.onboarding.gemini.gcpSelection.selectButton".
         */
        private const val base = "${Gemini.base}.gcpSelection"

        /** The root tag for the GCP selection container. */
        const val root = "$base.root"

        /** The tag for the GCP selection button. */
        const val selectButton = "$base.selectButton"
      }

      /** The semantic tags for the Gemini License Selection. */
      object LicenseSelection {
        /**
         * Base for the license selection screen, which resolves to
         * "trajectory.onboarding.gemini.licenseSelection". selectedLicense appends the id without
         * escaping it, so an id "a.b" yields
         * "trajectory.onboarding.gemini.licenseSelection.selectedLicense.a.b". An empty id leaves
         * a trailing dot.
         */
        private const val base = "${Gemini.base}.licenseSelection"

        /** The root tag for the license selection screen container. */
        const val root = "$base.root"

        /** The tag for the option to auto-assign the license. */
        const val autoAssignButton = "$base.autoAssignButton"

        /** The tag for the GCA option. */
        const val gcaButton = "$base.gcaButton"

        /**
         * Returns the tag for the currently selected license.
         *
         * @param id The identifier of the license.
         */
        fun selectedLicense(id: String): String = "$base.selectedLicense.$id"
      }

      /** The semantic tags for the Gemini Self-Assign License Selection screen. */
      object SelfAssignLicenseSelection {
        /**
         * Base for the self-assign license screen, which resolves to
         * "trajectory.onboarding.gemini.selfAssignLicenseSelection". selectedRegion appends the
         * region id verbatim after ".selectedRegion.", so two equal ids give the same tag.
         */
        private const val base = "${Gemini.base}.selfAssignLicenseSelection"

        /** The root tag for the self-assign license selection screen container. */
        const val root = "$base.root"

        /** The tag for the project ID text field on the self-assign license selection screen. */
        const val projectIdTextField = "$base.projectIdTextField"

        /**
         * Returns the tag for a region option on the self-assign license selection screen.
         *
         * @param id The region identifier.
         */
        fun selectedRegion(id: String): String = "$base.selectedRegion.$id"
      }
    }
  }
}
