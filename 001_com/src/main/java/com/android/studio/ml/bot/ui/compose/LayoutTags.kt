/*
 * Builds the dotted string tags that tests use to find UI nodes, all starting with "chat". Each
 * nested object keeps a private base made from an enclosing base plus one segment, and its public
 * tags add a final segment. So a tag's text usually follows its nesting, except where a member
 * starts from another ancestor's base or from a root. Fixed parts of the screen are compile-time
 * constants. Repeated items such as messages, chunks, attachments, list rows and provider headers
 * are classes whose constructors put an index or name into every string they expose. Sub-tag
 * classes take their parent instance and read its base or root, so one constructed Message carries
 * all of its child tags.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.bot.ui.compose.timeline.messages.ThoughtTags

/**
 * Central repository for UI Test Tags.
 *
 * This object organizes test tags in a hierarchical structure mirroring the UI component tree.
 *
 * Dynamic items (like list items) are created per index, e.g. `withIndex(index)`.
 *
 * Use the grep-style query `\.root\W` to trace the hierarchy.
 */
@StabilityInferred(parameters = 1)
object LayoutTags {
    /**
     * Every tag in this object starts with this segment. Nested objects reach it as
     * LayoutTags.base because types nested in an object can see that object's private members.
     */
    private const val base = "chat"

    /**
     * Holds "chat.onboarding". Onboarding.base below builds the same text, so every Onboarding tag
     * extends this root.
     */
    const val onboardingRoot = "$base.onboarding"

    /**
     * Holds "chat.login". Login below has no base of its own and appends its page tags directly to
     * this value.
     */
    const val loginRoot = "$base.login"

    /**
     * Holds the same text as Timeline.base, so every Timeline tag starts with this root.
     */
    const val timelineRoot = "$base.timeline"

    const val unsupportedRoot = "$base.unsupported"

    /**
     * This is "chat.loading", which is a different string from Timeline.loadingRoot
     * ("chat.timeline.loading").
     */
    const val loadingRoot = "$base.loading"

    // =========================================================================================
    // Chat Timeline
    // =========================================================================================
    @StabilityInferred(parameters = 1)
    object Timeline {
        /**
         * Shadows the outer base inside Timeline. An unqualified $base resolves to the nearest
         * enclosing declaration, so outer values must be named explicitly, as here.
         */
        private const val base = "${LayoutTags.base}.timeline"

        /**
         * Holds "chat.timeline.loading".
         */
        const val loadingRoot = "$base.loading"

        // ---------------------------------------------------------------------------------------------
        // Chat Timeline -> Content
        // ---------------------------------------------------------------------------------------------
        @StabilityInferred(parameters = 1)
        object Content {
            /**
             * Holds "chat.timeline.content". It prefixes History, QueryBox and EmptyState, and
             * also the pickers and popups that sit inside QueryBox.
             */
            private const val base = "${Timeline.base}.content"

            /**
             * Holds "chat.timeline.content.root". The two banners below build on this root rather
             * than on base.
             */
            const val root = "$base.root"

            const val legalDisclaimer = "$base.legalDisclaimer"

            const val tierBanner = "$base.tierBanner"

            /**
             * Holds "chat.timeline.content.queryStatusBanner". The segment differs from the
             * property name, so a test search must use the string, not the name.
             */
            const val thinker = "$base.queryStatusBanner"

            /**
             * Groups two tags under a prefix the caller supplies. Banner("x") yields root
             * "x.Banner" and markdown "x.Banner.markdown". Content and EmptyState both build
             * instances of it with different prefixes.
             */
            @StabilityInferred(parameters = 1)
            class Banner(
                baseRoot: String,
            ) {
                val root = "$baseRoot.Banner"

                val markdown = "$root.markdown"
            }

            /**
             * Privacy-related banners for disclaiming how the data is used.
             */
            val privacyBanner = Banner("$root.privacyBanner")

            /**
             * A licensing-related banner for disclaiming how the product is licensed.
             */
            val licensingBanner = Banner("$root.licensingBanner")

            // ---------------------------------------------------------------------------------------------
            // Chat Timeline -> Content -> History
            // ---------------------------------------------------------------------------------------------
            @StabilityInferred(parameters = 1)
            object History {
                // Holds "chat.timeline.content.history".
                private const val base = "${Content.base}.history"

                const val root = "$base.root"

                // This list tag, "…history.messages", stays apart from per-message tags, which use
                // "message" plus an index with no dot, as in "…history.message0.root".
                const val messages = "$base.messages"

                const val autoScrollToggle = "$base.autoScrollToggle"

                const val topicLabel = "$base.topicLabel"

                // Tags for one chat message at a given position. The index is put into the string
                // unchecked, so index 3 gives "chat.timeline.content.history.message3.root", -1
                // gives "message-1", and equal indices give equal tags. The dot after the number
                // keeps message1 and message10 apart.
                @StabilityInferred(parameters = 0)
                class Message(
                    val index: Int,
                ) {
                    /**
                     * Private, yet ChunkWithIndex reads parent.base, because nested classes see
                     * the private members of the class that contains them. Attachments, Feedback
                     * and the other sub-groups start from root instead.
                     */
                    private val base = "${History.base}.message$index"

                    val root = "$base.root"

                    val avatar = "$base.avatar"

                    val chunksContainer = "$base.chunksContainer"

                    val shimmerPlaceholder = "$base.shimmerPlaceholder"

                    val deleteButton = "$base.deleteButton"

                    val editButton = "$base.editButton"

                    val editInput = "$base.editInput"

                    val editCancelButton = "$base.editCancelButton"

                    val editUpdateButton = "$base.editUpdateButton"

                    val regenerateButton = "$base.regenerateButton"

                    /**
                     * Tags for one chunk inside a message, built on the message's base rather than
                     * its root. Message 2, chunk 0 gives "…history.message2.chunk0.root". There is
                     * no factory, so callers construct it with the Message they already hold.
                     */
                    @StabilityInferred(parameters = 0)
                    class ChunkWithIndex(
                        val parent: Message,
                        val index: Int,
                    ) {
                        private val base = "${parent.base}.chunk$index"

                        val root = "$base.root"

                        /**
                         * Actions and Thought are built eagerly with each chunk and receive this
                         * instance, so they read the chunk's base. ToolCall is not held here and
                         * is constructed separately from a chunk.
                         */
                        val actions = Actions(this)

                        val thought = Thought(this)

                        @StabilityInferred(parameters = 0)
                        class Thought(
                            val parent: ChunkWithIndex,
                        ) {
                            // Public, unlike the sibling bases. For message 2, chunk 0 it reads
                            // "…message2.chunk0.thought" and is handed to ThoughtTags.build.
                            val base = "${parent.base}.thought"

                            private val tags = ThoughtTags.build(base)

                            // title and contentRoot are copied once, at construction, from what
                            // ThoughtTags.build returned.
                            val title = tags.title

                            val contentRoot = tags.contentRoot
                        }

                        @StabilityInferred(parameters = 0)
                        class Actions(
                            val parent: ChunkWithIndex,
                        ) {
                            /**
                             * Yields "…chunk0.actions.root" for chunk 0.
                             */
                            private val base = "${parent.base}.actions"

                            val root = "$base.root"
                        }

                        /**
                         * Tags for a tool call inside a chunk, such as "…chunk0.toolCall.root".
                         * Its three sub-groups are created at construction with this instance as
                         * their parent.
                         */
                        @StabilityInferred(parameters = 0)
                        class ToolCall(
                            val parent: ChunkWithIndex,
                        ) {
                            private val base = "${parent.base}.toolCall"

                            val root = "$base.root"

                            val writeFile = WriteFile(this)

                            val readFileOutline = ReadFileOutline(this)

                            val acceptVerbs = AcceptVerbs(this)

                            @StabilityInferred(parameters = 0)
                            class ReadFileOutline(
                                val parent: ToolCall,
                            ) {
                                private val base = "${parent.base}.readFileOutline"

                                // Unlike its siblings, this root has no ".root" suffix. It equals
                                // base, "…toolCall.readFileOutline", and the other tags of this
                                // class extend it.
                                val root = base

                                val expandButton = "$base.expandButton"

                                val fileName = "$base.fileName"

                                val itemCount = "$base.itemCount"
                            }

                            @StabilityInferred(parameters = 0)
                            class WriteFile(
                                val parent: ToolCall,
                            ) {
                                private val base = "${parent.base}.writeFile"

                                /**
                                 * Yields "…toolCall.writeFile.fileName".
                                 */
                                val fileName = "$base.fileName"
                            }

                            @StabilityInferred(parameters = 0)
                            class AcceptVerbs(
                                val parent: ToolCall,
                            ) {
                                /**
                                 * The segment is approvalVerbs although the class is named
                                 * AcceptVerbs, so the strings read
                                 * "…toolCall.approvalVerbs.acceptButton".
                                 */
                                private val base = "${parent.base}.approvalVerbs"

                                val acceptButton = "$base.acceptButton"

                                val rejectButton = "$base.rejectButton"

                                val autoAcceptButton = "$base.autoAcceptButton"
                            }
                        }
                    }

                    /**
                     * Message attachments hang off the message's root, not its base, giving
                     * "…message3.root.attachments.root" for message 3.
                     */
                    @StabilityInferred(parameters = 0)
                    class Attachments(
                        val parent: Message,
                    ) {
                        private val base = "${parent.root}.attachments"

                        val root = "$base.root"

                        /**
                         * Each call builds a fresh ImageAttachment. Two calls with the same index
                         * yield equal strings.
                         */
                        fun imageWithIndex(index: Int) = ImageAttachment(this, index)

                        @StabilityInferred(parameters = 0)
                        class ImageAttachment(
                            val parent: Attachments,
                            val index: Int,
                        ) {
                            // Starts from the attachments root, so image 0 of message 3 is
                            // "…message3.root.attachments.root.image0.root".
                            private val base = "${parent.root}.image$index"

                            val root = "$base.root"

                            val loadedImage = "$base.image"

                            val loadingIndicator = "$base.loadingIndicator"

                            val errorPlaceholder = "$base.errorPlaceholder"
                        }
                    }

                    /**
                     * Built on parent.root, as are the other message sub-groups that follow, so
                     * message 1's upvote is "…message1.root.feedback.upvote". feedbackButton uses
                     * the segment provideFeedback.
                     */
                    @StabilityInferred(parameters = 0)
                    class Feedback(
                        val parent: Message,
                    ) {
                        private val base = "${parent.root}.feedback"

                        val root = "$base.root"

                        val upvoteButton = "$base.upvote"

                        val downvoteButton = "$base.downvote"

                        val feedbackButton = "$base.provideFeedback"
                    }

                    /**
                     * Uses the agentFeedback segment, so its upvote tag,
                     * "…root.agentFeedback.upvote", never equals the Feedback upvote tag on the
                     * same message.
                     */
                    @StabilityInferred(parameters = 0)
                    class AgentFeedback(
                        val parent: Message,
                    ) {
                        private val base = "${parent.root}.agentFeedback"

                        val root = "$base.root"

                        val upvoteButton = "$base.upvote"

                        val downvoteButton = "$base.downvote"
                    }

                    /**
                     * One class serves both web and prompt citations. The enum constant becomes a
                     * path segment, so WEB on message 0 gives "…message0.root.WEB.root".
                     */
                    @StabilityInferred(parameters = 0)
                    class Citations(
                        val parent: Message,
                        val type: Type,
                    ) {
                        enum class Type {
                            WEB,
                            PROMPT,
                        }

                        /**
                         * $type uses the enum's default toString, which is the constant name.
                         * Renaming a constant therefore changes every tag of that kind.
                         */
                        private val base = "${parent.root}.$type"

                        val root = "$base.root"

                        val headerButton = "$base.headerButton"

                        val titleLabel = "$base.titleLabel"

                        val titleIcon = "$base.titleIcon"

                        val markdown = "$base.markdown"
                    }

                    /**
                     * Has the same five-tag shape as Citations, but with the fixed segment
                     * fileUsage, for example "…message0.root.fileUsage.headerButton".
                     */
                    @StabilityInferred(parameters = 0)
                    class FileUsage(
                        val parent: Message,
                    ) {
                        private val base = "${parent.root}.fileUsage"

                        val root = "$base.root"

                        val headerButton = "$base.headerButton"

                        val titleLabel = "$base.titleLabel"

                        val titleIcon = "$base.titleIcon"

                        val markdown = "$base.markdown"
                    }

                    /**
                     * Every sub-group is created when the Message is constructed, so withIndex
                     * builds all child strings at once. The two citation groups differ only by
                     * their type segment.
                     */
                    val feedbackActions = Feedback(this)

                    val agentFeedback = AgentFeedback(this)

                    val attachments = Attachments(this)

                    val webCitations = Citations(this, Citations.Type.WEB)

                    val promptCitations = Citations(this, Citations.Type.PROMPT)

                    val fileUsage = FileUsage(this)

                    /**
                     * These two sit directly on base, not root, giving "…message3.modelId" and
                     * "…message3.modelDisplayName".
                     */
                    val modelId = "$base.modelId"

                    val modelDisplayName = "$base.modelDisplayName"

                    companion object {
                        /**
                         * The constructor is public too, so withIndex(4) and Message(4) produce
                         * identical tags.
                         */
                        fun withIndex(index: Int) = Message(index)
                    }
                }
            }

            // ---------------------------------------------------------------------------------------------
            // Chat Timeline -> Content -> QueryBox
            // ---------------------------------------------------------------------------------------------
            @StabilityInferred(parameters = 1)
            object QueryBox {
                /**
                 * Holds "chat.timeline.content.queryBox". Only ActionsBar and ContextDrawer below
                 * build on it.
                 */
                private const val base = "${Content.base}.queryBox"

                const val root = "$base.root"

                const val contentRoot = "$base.contentRoot"

                const val textArea = "$base.textArea"

                @StabilityInferred(parameters = 1)
                object ActionsBar {
                    /**
                     * Holds "…queryBox.actionsBar".
                     */
                    private const val base = "${QueryBox.base}.actionsBar"

                    const val root = "$base.root"

                    /**
                     * The segment is attachFileButton, which differs from the property name.
                     */
                    const val attachButton = "$base.attachFileButton"

                    const val historyButton = "$base.historyButton"

                    const val submitButton = "$base.submitButton"

                    const val stopButton = "$base.stopButton"

                    const val quotaButton = "$base.quotaButton"

                    @StabilityInferred(parameters = 1)
                    object Attachments {
                        /**
                         * Holds "…queryBox.actionsBar.attachments".
                         */
                        private const val base = "${ActionsBar.base}.attachments"

                        const val root = "$base.root"

                        /**
                         * Unlike the message attachment class, this root has no ".root" suffix and
                         * builds on the enclosing object's base. Image 2 gives
                         * "…actionsBar.attachments.image2", and the tags below extend that.
                         */
                        @StabilityInferred(parameters = 1)
                        class ImageAttachment(
                            val index: Int,
                        ) {
                            val root = "$base.image$index"

                            val loadedImage = "$root.image"

                            val loadingIndicator = "$root.loadingIndicator"

                            /** Icon for failing to load attachment */
                            val errorIcon = "$root.errorIcon"

                            /** Error message for failing to load attachment */
                            val errorText = "$root.errorText"

                            val removeButton = "$root.removeButton"
                        }

                        /**
                         * Returns a new instance on each call. Equal indices give equal tags.
                         */
                        fun imageWithIndex(index: Int) = ImageAttachment(index)
                    }
                }

                /**
                 * Although nested in QueryBox, this is built on Content.base. Its root is
                 * "chat.timeline.content.optionsButton.root", with no queryBox segment.
                 */
                @StabilityInferred(parameters = 1)
                object OptionsButton {
                    private const val base = "${Content.base}.optionsButton"
                    const val root = "$base.root"

                    @StabilityInferred(parameters = 1)
                    object OptionsDialog {
                        /**
                         * Holds "…content.optionsButton.optionsDialog".
                         */
                        private const val base = "${OptionsButton.base}.optionsDialog"
                        const val root = "$base.root"

                        @StabilityInferred(parameters = 1)
                        object Header {
                            /**
                             * Header declares no base of its own, so $base resolves to
                             * OptionsDialog's base, giving "…optionsDialog.header".
                             */
                            const val root = "$base.header"
                        }
                    }
                }

                /**
                 * Also built on Content.base, so its root is
                 * "chat.timeline.content.modelPicker.root".
                 */
                @StabilityInferred(parameters = 1)
                object ModelPicker {
                    private const val base = "${Content.base}.modelPicker"

                    const val root = "$base.root"

                    @StabilityInferred(parameters = 1)
                    object Button {
                        /**
                         * Button has no base of its own and uses ModelPicker's, giving
                         * "…modelPicker.button". The next two tags extend this root, as in
                         * "…button.activeModel".
                         */
                        const val root = "$base.button"

                        const val activeModelName = "$root.activeModel"

                        const val notificationDot = "$root.notificationDot"
                    }

                    @StabilityInferred(parameters = 1)
                    object Dialog {
                        /**
                         * Holds "…modelPicker.dialog".
                         */
                        private const val base = "${ModelPicker.base}.dialog"

                        /**
                         * The segment repeats, giving "…modelPicker.dialog.dialog".
                         */
                        const val root = "$base.dialog"

                        const val list = "$base.list"

                        /**
                         * The provider name is appended with no separator, so "X" gives
                         * "…dialog.providerX". Any dots or spaces in the name pass into the tag
                         * unchanged.
                         */
                        @StabilityInferred(parameters = 1)
                        class HeaderRow(
                            providerName: String,
                        ) {
                            val root = "$base.provider$providerName"
                        }

                        @StabilityInferred(parameters = 1)
                        object Divider {
                            /**
                             * One tag is shared by every divider, "…dialog.divider", so dividers
                             * cannot be told apart by tag.
                             */
                            const val root = "$base.divider"
                        }

                        const val manageModelsRow = "$base.manageModels"

                        const val newModelsAvailableRow = "$base.newModelsAvailable"

                        /**
                         * signInRow is "…dialog.signIn" and its label is "…dialog.signInLabel".
                         * Both are siblings under the dialog base, not nested.
                         */
                        const val signInRow = "$base.signIn"

                        /** Label inside [signInRow] */
                        const val signInLabel = "$base.signInLabel"
                    }
                }

                /**
                 * Follows the ModelPicker pattern on Content.base:
                 * "chat.timeline.content.modePicker.root".
                 */
                @StabilityInferred(parameters = 1)
                object ModePicker {
                    private const val base = "${Content.base}.modePicker"

                    const val root = "$base.root"

                    @StabilityInferred(parameters = 1)
                    object Button {
                        /**
                         * Holds "…modePicker.button". activeModeName extends it to
                         * "…button.activeMode".
                         */
                        const val root = "$base.button"

                        const val activeModeName = "$root.activeMode"
                    }

                    @StabilityInferred(parameters = 1)
                    object Dialog {
                        private const val base = "${ModePicker.base}.dialog"

                        /**
                         * The segment repeats here too: "…modePicker.dialog.dialog".
                         */
                        const val root = "$base.dialog"

                        const val list = "$base.list"
                    }
                }

                @StabilityInferred(parameters = 1)
                object ContextDrawer {
                    /**
                     * Built on QueryBox.base with a capital C, giving
                     * "…queryBox.ContextDrawer.root". Tag matching is case-sensitive, so the
                     * capital must be kept.
                     */
                    private const val base = "${QueryBox.base}.ContextDrawer"

                    const val root = "$base.root"

                    const val placeHolder = "$base.placeHolder"

                    const val header = "$base.header"

                    const val collapseToggle = "$base.collapseToggle"

                    const val userHeader = "$base.userHeader"

                    const val excluded = "$base.excluded"

                    const val clear = "$base.clear"

                    const val geminiDisabledMessage = "$base.geminiDisabledMessage"
                }

                @StabilityInferred(parameters = 1)
                object CompletionPopup {
                    /**
                     * Built on Content.base, so its root is
                     * "chat.timeline.content.completionPopup.root".
                     */
                    private const val base = "${Content.base}.completionPopup"

                    const val root = "$base.root"

                    /**
                     * The row index is appended to "category", so row 3 gives
                     * "…completionPopup.category3.name". Categories, options and deprecation
                     * messages use different prefixes, so the same row index in two kinds never
                     * collides.
                     */
                    @StabilityInferred(parameters = 1)
                    class Category(
                        rowIndex: Int,
                    ) {
                        val root = "${CompletionPopup.base}.category$rowIndex"

                        val name = "$root.name"

                        val description = "$root.description"
                    }

                    @StabilityInferred(parameters = 1)
                    class CompletionOption(
                        rowIndex: Int,
                    ) {
                        /**
                         * Row 1 gives "…completionPopup.option1", plus ".icon", ".name",
                         * ".details" or ".moduleName".
                         */
                        val root = "${CompletionPopup.base}.option$rowIndex"

                        val icon = "$root.icon"

                        val name = "$root.name"

                        val details = "$root.details"

                        val moduleName = "$root.moduleName"
                    }

                    @StabilityInferred(parameters = 1)
                    class ToolsDeprecationMessage(
                        rowIndex: Int,
                    ) {
                        /**
                         * Row 0 gives "…completionPopup.toolsDeprecationMessage0" and
                         * "…toolsDeprecationMessage0.content".
                         */
                        val root = "${CompletionPopup.base}.toolsDeprecationMessage$rowIndex"

                        val content = "$root.content"
                    }
                }
            }

            // ---------------------------------------------------------------------------------------------
            // Chat Timeline -> Content -> EmptyState
            // ---------------------------------------------------------------------------------------------
            @StabilityInferred(parameters = 1)
            object EmptyState {
                /**
                 * Holds "chat.timeline.content.emptyState".
                 */
                private const val base = "${Content.base}.emptyState"

                const val root = "$base.root"

                const val greetingFirstRow = "$base.greetingFirstRow"

                /** Second line of the greeting */
                const val greetingSecondRow = "$base.greetingSecondRow"

                /**
                 * These banners build on base, not root, so the tips card is
                 * "…emptyState.tipsCard.Banner". Content's own banners instead include ".root".
                 */
                val tipsCard = Banner("$base.tipsCard")

                val announcementCard = Banner("$base.announcementCard")

                val informationMessage = Banner("$base.informationMessage")

                /**
                 * The segment is bringYourOwnKeyBanner, which differs from the property name.
                 */
                val emptyStateBanner = Banner("$base.bringYourOwnKeyBanner")
            }
        }
    }

    // =========================================================================================
    // Chat Recent Chats
    // =========================================================================================
    @StabilityInferred(parameters = 1)
    object RecentChats {
        /**
         * Holds "chat.recentChats". It has no root tag of its own.
         */
        private const val base = "${LayoutTags.base}.recentChats"

        @StabilityInferred(parameters = 1)
        object Initializing {
            private const val base = "${RecentChats.base}.initializing"

            /**
             * Holds "chat.recentChats.initializing.root".
             */
            const val root = "$base.root"
        }

        @StabilityInferred(parameters = 1)
        object Content {
            private const val base = "${RecentChats.base}.content"

            const val root = "$base.root"

            /**
             * Holds "chat.recentChats.content.list".
             */
            const val list = "$base.list"

            /**
             * Lets tests treat session rows and new-chat rows alike through root, title and
             * subtitle. The two implementations build title and subtitle from different prefixes.
             */
            interface ChatItem {
                val root: String

                val title: String

                val subtitle: String
            }

            /**
             * The constructor is private, so withIndex is the only way to get one. Index 2 gives
             * "…content.item2.root" and "…content.item2.title".
             */
            @StabilityInferred(parameters = 1)
            class ChatSessionItem private constructor(
                val index: Int,
            ) : ChatItem {
                private val base = "${Content.base}.item$index"

                override val root = "$base.root"

                override val title = "$base.title"

                override val subtitle = "$base.subtitle"

                /**
                 * Only session items expose a delete tag: "…content.item2.deleteButton".
                 */
                val deleteButton = "$base.deleteButton"

                companion object {
                    fun withIndex(index: Int) = ChatSessionItem(index)
                }
            }

            /**
             * Title and subtitle extend root rather than base, so index 0 gives
             * "…content.newChatItem0.root.title".
             */
            @StabilityInferred(parameters = 1)
            class NewChatItem private constructor(
                val index: Int,
            ) : ChatItem {
                private val base = "${Content.base}.newChatItem$index"

                override val root = "$base.root"

                override val title = "$root.title"

                override val subtitle = "$root.subtitle"

                companion object {
                    fun withIndex(index: Int) = NewChatItem(index)
                }
            }
        }
    }

    @StabilityInferred(parameters = 1)
    object Deprecation {
        /**
         * Yields the single tag "chat.deprecation.banner".
         */
        private const val base = "${LayoutTags.base}.deprecation"

        const val banner = "$base.banner"
    }

    // =========================================================================================
    // Chat Onboarding
    // =========================================================================================
    @StabilityInferred(parameters = 1)
    object Onboarding {
        /**
         * Holds the same text as onboardingRoot, so loading is "chat.onboarding.loading".
         */
        private const val base = "${LayoutTags.base}.onboarding"

        const val loading = "$base.loading"

        const val available = "$base.available"

        /**
         * Logo at the top of the onboarding view
         */
        const val topLogo = "$base.topLogo"

        @StabilityInferred(parameters = 1)
        object Scaffold {
            /**
             * Holds "chat.onboarding.scaffold". Its buttons read like "…scaffold.nextButton".
             */
            private const val base = "${Onboarding.base}.scaffold"

            const val root = "$base.root"

            const val backButton = "$base.backButton"

            const val nextButton = "$base.nextButton"

            const val cancelButton = "$base.cancelButton"
        }

        @StabilityInferred(parameters = 1)
        object PrivacyBanner {
            /**
             * A separate object rather than a Banner instance, so its tags end in ".root" and
             * ".markdown" instead of ".Banner" and ".Banner.markdown".
             */
            private const val base = "${Onboarding.base}.privacyBanner"

            const val root = "$base.root"

            const val markdown = "$base.markdown"
        }

        @StabilityInferred(parameters = 1)
        object Authentication {
            /**
             * Holds "chat.onboarding.authentication".
             */
            private const val base = "${Onboarding.base}.authentication"

            /** The root of the authentication view */
            const val root = "$base.root"

            /** Welcome header for the authentication view */
            const val welcomeLabel = "$base.welcome"

            /** Button that starts the authorization */
            const val authButton = "$base.authButton"

            /** The label that indicates user has been authorized */
            const val authorizedLabel = "$base.authorizedLabel"
        }

        @StabilityInferred(parameters = 1)
        object Aida {
            /**
             * Holds "chat.onboarding.aida". It exposes no tags itself, only the Simplified pages.
             */
            private const val base = "${Onboarding.base}.aida"

            @StabilityInferred(parameters = 1)
            object Simplified {
                private const val base = "${Aida.base}.simplified"

                @StabilityInferred(parameters = 1)
                object Page1 {
                    /**
                     * Holds "chat.onboarding.aida.simplified.page1".
                     */
                    private const val base = "${Simplified.base}.page1"

                    const val root = "$base.root"

                    const val giasLockup = "$base.giasLockup"

                    const val welcomeTitle = "$base.welcomeTitle"

                    const val welcomeBlurb = "$base.welcomeBlurb"

                    const val authButton = "$base.authButton"

                    /**
                     * A function, not a constant, because the index sits between "bullet" and
                     * "Icon": 2 gives "…page1.bullet2Icon".
                     */
                    fun bulletIcon(index: Int) = "$base.bullet${index}Icon"

                    const val previewNotice = "$base.previewNotice"

                    const val previewNoticeBlurb = "$base.previewNoticeBlurb"

                    const val authorizedLabel = "$base.authorizedLabel"

                    const val termsCheckbox = "$base.termsCheckbox"
                }

                @StabilityInferred(parameters = 1)
                object Page2 {
                    /**
                     * Holds "…simplified.page2".
                     */
                    private const val base = "${Simplified.base}.page2"

                    const val root = "$base.root"

                    const val boxTitle = "$base.boxTitle"

                    const val boxBlurb1 = "$base.boxBlurb1"

                    const val boxBlurb2 = "$base.boxBlurb2"
                }

                @StabilityInferred(parameters = 1)
                object Page3 {
                    /**
                     * Holds "…simplified.page3".
                     */
                    private const val base = "${Simplified.base}.page3"

                    const val root = "$base.root"

                    const val boxTitle = "$base.boxTitle"

                    const val boxBlurb = "$base.boxBlurb"

                    const val allowContextRadioButton = "$base.allowContextRadioButton"

                    const val allowContextInfo = "$base.allowContextInfo"

                    /** Radio button used when user explicitly prefers to include no context */
                    const val noContextRadioButton = "$base.noContextRadioButton"

                    const val dontAskAgainCheckBox = "$base.dontAskAgainCheckBox"

                    const val noContextInfo = "$base.noContextInfo"
                }
            }
        }

        @StabilityInferred(parameters = 1)
        object Dasher {
            /**
             * Yields "chat.onboarding.dasher.free" and "chat.onboarding.dasher.business".
             */
            private const val base = "${Onboarding.base}.dasher"

            const val free = "$base.free"

            const val business = "$base.business"
        }
    }

    @StabilityInferred(parameters = 1)
    object Login {
        /**
         * Login keeps no base and appends directly to the top-level loginRoot, giving
         * "chat.login.projectSelectionPage".
         */
        const val projectSelectionPage = "$loginRoot.projectSelectionPage"

        /**
         * The segment is tierSelectionPage, which differs from the property name.
         */
        const val productVariantSelectionPage = "$loginRoot.tierSelectionPage"

        const val loginPage = "$loginRoot.loginPage"
    }
}
