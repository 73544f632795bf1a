package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.designer.compose.preview.agents.SkillBasedComposePreviewGenerator

/**
 * Generates a compose preview using a skill-based generator.
 */
class GenerateComposePreviewAction : com.android.studio.ml.designer.compose.preview.GenerateComposePreviewAction(SkillBasedComposePreviewGenerator())
